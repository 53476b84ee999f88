/*
 * Lets the user pick or capture media, asks for a name and description, then uploads the files one
 * at a time. UploadFileFromFileManager stores a chooser launcher in a static field and asks for
 * camera permission; RequestPermissionsResult runs that launcher once permission is granted. The
 * host activity must pass its results to onActivityResult, which collects the chosen URIs, shows
 * NameDescriptionDialog and fills uploadQueue. uploadNext takes one item, copies content URIs to a
 * temp file, compresses heavy videos and calls startUpload. Its finish or refusal calls uploadNext
 * again until the queue is empty.
 */
package com.dorveria.app.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.dorveria.app.R;
import com.dorveria.app.webview.WebAppInterface;
import com.dorveria.common.baseclasses.IFileUploadListener;
import com.dorveria.common.config.PrefManager;
import com.dorveria.common.model.ApiTokenModel;
import com.dorveria.common.model.MediaFileContext;
import com.dorveria.common.model.UploadFileItem;
import com.dorveria.common.model.namevalue;
import com.dorveria.common.utility.FileHelper;
import com.dorveria.common.utility.UploadSyncTask;
import com.fxn.utility.PermUtil;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileUploadHelper {
    public final AppCompatActivity activity;
    /**
     * Holds the task for the file now uploading; each startUpload replaces it. It stays null until
     * the first upload, so ShowUploadDialog needs an upload to have started.
     */
    public UploadSyncTask uploadTask;
    /**
     * Static so the permission callback can reach it. Each UploadFileFromFileManager call replaces
     * it, and RequestPermissionsResult runs whichever action was stored last.
     */
    public static Runnable permissionGrantedAction;

    public FileUploadHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void UploadFileFromFileManager(
            final String uploadId,
            final String chooserId,
            final String messageType) {

        List<namevalue> permissionItemList = new ArrayList<>();

        // Only the camera permission is checked before the chooser opens, since one of the offered
        // intents captures a photo.
        permissionItemList.add(new namevalue("دوربین", Manifest.permission.CAMERA));
        // The chooser is built inside this runnable, so it opens only after every requested
        // permission is reported as granted.
        permissionGrantedAction = () -> {
            Intent documentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);

            Intent chooserIntent;
            galleryIntent.setType("image/*");
            documentIntent.setType("*/*");
            documentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            documentIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
            documentIntent.setAction(Intent.ACTION_GET_CONTENT);

            chooserIntent = Intent.createChooser(documentIntent, "انتخاب فایل ...");

            // The document picker is the chooser's main target; these initial intents add entries
            // for the camera and the gallery.
            Intent[] intentArray = {cameraIntent, galleryIntent, documentIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Request code 3422 is the one onActivityResult checks, so the two values must change
            // together.
            activity.startActivityForResult(chooserIntent, 3422);
        };
        PermUtil.OnRequestPermissionsResultCallback listener =
                (requestCode, permissions, grantResults) -> RequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);

        // In RequestPermissionsResult, 9923 is the code that runs the stored chooser action; 9921
        // is only checked there for denials.
        PermUtil.checkForPermissions(
                activity, 9923, permissionItemList, listener);
    }

    /**
     * Acts only on request code 3422 with RESULT_OK and ignores every other result. It reads the
     * result in one of three shapes, in this order: several items in ClipData, a single data URI,
     * or a camera bitmap under the "data" extra.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3422 && resultCode == Activity.RESULT_OK) {
            ArrayList<UploadFileItem> uploadFileItems = new ArrayList<>();

            if (data != null) {
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    // Each selected item becomes one upload entry, in the order the picker
                    // returned them.
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        uploadFileItems.add(new UploadFileItem(
                                item.getUri(), false));
                    }
                } else if (data.getData() != null) {
                    uploadFileItems.add(new UploadFileItem(data.getData(), false));
                } else if (data.getExtras() != null && data.getExtras().containsKey("data")) {
                    // The camera returned only a bitmap, so it is written as a JPEG at quality 90
                    // to a temp file in the cache dir. That file is exposed through the
                    // FileProvider authority made of the package name plus ".provider", and the
                    // item is built with true rather than the false used for picked files.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    Uri fileUri = null;
                    try {
                        File tempFile = File.createTempFile("captured_", ".jpg", activity.getCacheDir());
                        FileOutputStream out = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                        fileUri = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".provider",
                                tempFile
                        );
                    } catch (IOException e) {
                    }
                    // If writing the JPEG failed, fileUri is still null and the capture is
                    // dropped. When it was the only item, this leads to the "nothing chosen"
                    // toast.
                    if (fileUri != null) {
                        uploadFileItems.add(new UploadFileItem(fileUri, true));
                    }
                }
            }

            if (!uploadFileItems.isEmpty()) {
                boolean showDescription = true;
                for (UploadFileItem item : uploadFileItems) {
                    String type = activity.getContentResolver().getType(item.uri);
                    if (type == null || !type.startsWith("image/")) {
                        break;
                    }
                }
                // The flag depends only on the count: one file keeps etName visible in the dialog,
                // and two or more hide it.
                if (uploadFileItems.size() == 1) {
                    showDescription = true;
                } else {
                    showDescription = false;
                }

                // Runs when Send is pressed. It starts a fresh queue, so items still waiting from
                // an earlier batch are dropped. Every item gets the same name and description, and
                // then the upload chain starts.
                NameDescriptionDialog dialog = new NameDescriptionDialog(showDescription, (name, description) -> {
                    uploadQueue = new LinkedList<>();
                    for (UploadFileItem item : uploadFileItems) {
                        item.setMessageText(name);
                        item.setFileDescription(description);
                        uploadQueue.offer(item);
                    }
                    uploadNext();
                });
                dialog.show(activity.getSupportFragmentManager(), "name_description_dialog");
            } else {
                Toast.makeText(activity, "هیچ فایلی انتخاب یا گرفته نشد", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts only on codes 9921 and 9923. One denied result shows the settings prompt and stops. If
     * all are granted, only 9923 runs the stored action; an empty grantResults array passes the
     * loop the same way.
     */
    public void RequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode == 9921 || requestCode == 9923) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    SetPermission(PermUtil.permissionStr);
                    return;
                }
            }
            if (requestCode == 9923) {
                permissionGrantedAction.run();
            }
        }
    }

    /**
     * Deletes the local file after an upload only when the model is marked temporary and the file
     * name contains "TmpSendFileToApp" in any letter case. That prefix matches the copies that
     * uploadNext creates.
     */
    public void UploadFinish(ApiTokenModel tokenModel, boolean status) {
        if (tokenModel.isTemp) {
            File file = new File(tokenModel.filePath);
            if (file.exists()) {
                String tempPrefix = "TmpSendFileToApp";
                String fileName = file.getName();
                if (fileName.toLowerCase().contains(tempPrefix.toLowerCase())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Shows a dialog naming the missing permission. Its positive button opens this app's system
     * settings page through a "package" URI, so the user can grant the permission there.
     */
    public void SetPermission(String permissionName) {
        new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("عدم دسترسی")
                .setMessage(
                        "برنامه به " + permissionName + " دسترسی ندارد")
                .setPositiveButton(
                        "رفتن به تنظیمات",
                        (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        })
                .setNegativeButton(
                        "بستن",
                        (dialog, which) -> dialog.dismiss())
                .show();
    }

    public void ShowUploadDialog() {
        uploadTask.showDialog();
    }

    /**
     * First-in, first-out list of files waiting to upload. The dialog callback assigns it and
     * uploadNext drains it, so uploadNext must not run before it is assigned.
     */
    public LinkedList<UploadFileItem> uploadQueue;
    /**
     * Starts one upload on a background thread after loading the user token and role from
     * PrefManager into the model.
     */
    public final void startUpload(final ApiTokenModel value) {
        // Files at or above maxSize are refused; that path calls the activity's onFinish, then the
        // next queued item starts.
        if (value.fileSize < value.maxSize) {
            // Token and role are read fresh from preferences for each file, just before its task
            // starts.
            PrefManager pref = new PrefManager(activity.getBaseContext());
            value.token = pref.UserToken();
            value.roletype = pref.RoleType();
            // The subclass passes an empty string to the parent instead of the result and then
            // moves on, so each onFinish call starts the next queued file.
            uploadTask = new UploadSyncTask(activity, value) {
                @Override
                public void onFinish(String result) {
                    super.onFinish("");
                    uploadNext();
                }
            };
            // Each file gets a new single-thread executor, shut down once its task ends; ordering
            // comes from the queue chaining, not from a shared executor.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(uploadTask);
            executor.shutdown();
        } else {
            new AlertDialog.Builder(activity)
                    .setCancelable(true)
                    .setMessage("حجم فایل انتخاب شده بیشتر از حد مجاز می باشد")
                    .setNegativeButton("می\u200cپذیرم", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((IFileUploadListener) activity).onFinish();
                            uploadNext();
                        }
                    })
                    .setOnCancelListener(dialog -> uploadNext())
                    .show();
        }
    }

    /**
     * Takes the next item and turns it into an ApiTokenModel. It returns quietly on an empty
     * queue, which ends the chain. Every other path ends in startUpload or another uploadNext
     * call, so items run one after another.
     */
    public final void uploadNext() {
        if (uploadQueue.isEmpty()) return;

        UploadFileItem uploadFileItem = uploadQueue.poll();
        Uri uri = uploadFileItem.uri;
        // For a content URI the path is usually not a real file, so the exists check fails and the
        // stream is copied below. A file URI points straight at the file.
        String path = uri.getPath();
        File file = new File(path);

        MediaFileContext mediaFileContext = new MediaFileContext();
        mediaFileContext.isTemp = false;

        boolean fileExists = file.exists();

        if (!fileExists) {

            String FileName = path;
            String FileExt = "";
            // With no dot anywhere in the path, the display name is looked up through the content
            // resolver so that its extension can be used.
            if ((path.lastIndexOf('.') == -1)) {
                Cursor returnCursor = activity.getContentResolver().query(uri, FileHelper.FILE_PROJECTION, null, null, null);
                returnCursor.moveToFirst();
                FileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                returnCursor.close();
            }
            int posOfDelimiter = FileName.lastIndexOf('.');
            posOfDelimiter = posOfDelimiter + 1;
            int posOfDir = FileName.lastIndexOf('/');
            posOfDir = posOfDir + 1;
            // A dot after the last slash means the name has an extension. For "/a.b/file", the dot
            // gives 3 and the slash gives 5; 5 > 3, so the MIME subtype is used, e.g. "image/jpeg"
            // gives "jpeg". A name with neither gives 0 and 0 and uses the subtype too.
            if (posOfDir >= posOfDelimiter) {
                ContentResolver cr = activity.getApplicationContext().getContentResolver();
                String mimeType = cr.getType(uri);
                mimeType = mimeType.substring(mimeType.lastIndexOf('/') + 1);
                FileExt = mimeType;
            } else {
                FileExt = FileName.substring(posOfDelimiter);
            }
            try {
                InputStream is = activity.getContentResolver().openInputStream(uri);
                // The copy goes to the default temp directory with the prefix that UploadFinish
                // looks for before deleting. isTemp is set only after the whole copy succeeds.
                file = File.createTempFile("TmpSendFileToApp", "." + FileExt);
                FileHelper.copyFile(is, file);
                mediaFileContext.isTemp = true;
            } catch (Exception exp) {
                exp.printStackTrace();
                // A partial copy is removed, so the check below skips the item.
                file.delete();
            }
            // assign context file
            mediaFileContext.mediaFile = FileHelper.FileToMediaFile(file, true);
        } else {
            // assign context file
            mediaFileContext.mediaFile = FileHelper.FileToMediaFile(file, false);
        }
        mediaFileContext.file = file;
        // These values come from static WebAppInterface fields read at this moment, so each item
        // uses whatever they hold when it is taken from the queue.
        final String uploadId = WebAppInterface.UPLOAD_ID;
        final Long maxSize = WebAppInterface.UPLOAD_MAX_SIZE;
        final String tokenBearerId = WebAppInterface.TOKEN_BEARER_ID;
        final String tempServer = WebAppInterface.TEMP_SERVER;
        // Any exception in the block below drops this item and moves on to the next one.
        try {
            if (!file.exists()) {
                uploadNext();
            } else {
                final String mimeType = mediaFileContext.mediaFile.getMimeType();
                ApiTokenModel value = new ApiTokenModel(
                        uploadId, mediaFileContext.mediaFile.getPath(),
                        1, mimeType,
                        uploadFileItem.getMessageText(),
                        uploadFileItem.getFileDescription(),
                        tokenBearerId, mediaFileContext.isTemp, tempServer);
                // Size is measured on the local file or its temp copy, and startUpload compares it
                // with maxSize.
                value.fileSize = file.length();
                value.maxSize = maxSize;
                // Only videos are checked for compression; every other type goes straight to
                // startUpload.
                if (mimeType.startsWith("video/")) {
                    // getVideoFrameCount returns the frame count, defaulting to 15, so this is KB per
                    // frame: 3000 KB over 300 frames gives 10 and uploads uncompressed. A count of
                    // 0 throws ArithmeticException, which the catch turns into a skip.
                    int frameCount = getVideoFrameCount(activity, file);
                    long fileSizeInKb = value.fileSize / 1024;
                    long kbPerFrame = fileSizeInKb / frameCount;

                    if (kbPerFrame <= 10) {
                        startUpload(value);
                    } else {
                        String outputPath = activity.getCacheDir().getPath() +
                                File.separator +
                                "CVID_" +
                                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) +
                                ".mp4";

                        // The dialog is created here but shown only when compression starts. It
                        // has a 0 to 100 bar that onProgress updates.
                        ProgressDialog progressDialog = new ProgressDialog(activity);
                        // Compression reads the local path of the original file or its temp copy,
                        // not the URI.
                        VideoCompress.compressVideoLow(
                                mediaFileContext.mediaFile.getPath(), outputPath,
                                new VideoCompress.CompressListener() {
                                    @Override
                                    public void onStart() {
                                        progressDialog.setIndeterminate(false);
                                        progressDialog.setProgress(0);
                                        progressDialog.setMax(100);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setMessage("در حال فشرده سازی فیلم ... با حجم " + (value.fileSize / 1024) + " kb");
                                        progressDialog.setCancelable(false);
                                        progressDialog.setButton(
                                                DialogInterface.BUTTON_POSITIVE,
                                                "انصراف", (dialog, which) -> {

                                                });
                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onSuccess() {
                                        progressDialog.dismiss();

                                        File compressedFile = new File(outputPath);

                                        // The new model points at the compressed output and takes
                                        // its size from it, so the size limit applies to the
                                        // compressed file, not the original.
                                        ApiTokenModel newModel = new ApiTokenModel(
                                                uploadId, outputPath,
                                                1, mimeType,
                                                uploadFileItem.getMessageText(),
                                                uploadFileItem.getFileDescription(),
                                                tokenBearerId, mediaFileContext.isTemp, tempServer
                                        );
                                        newModel.fileSize = compressedFile.length();
                                        newModel.maxSize = maxSize;
                                        startUpload(newModel);
                                    }

                                    @Override
                                    public void onFail() {
                                        // The video is skipped and the next queued item starts.
                                        progressDialog.dismiss();
                                        uploadNext();
                                    }

                                    @Override
                                    public void onProgress(float percent) {
                                        // The percent is truncated to an int, so 42.9 shows as 42.
                                        progressDialog.setProgress((int) percent);
                                    }
                                });
                    }
                } else {
                    startUpload(value);
                }
            }
        } catch (Exception e) {
            uploadNext();
        }
    }

    /**
     * Reads the frame count from the video's metadata through the FileProvider URI, so the file
     * must lie under a path that the provider exposes. Missing metadata gives 15, and non-numeric
     * text throws NumberFormatException.
     */
    public static int getVideoFrameCount(AppCompatActivity appCompatActivity, File file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(appCompatActivity, FileProvider.getUriForFile(appCompatActivity, appCompatActivity.getPackageName() + ".provider", file));
        String frameCountText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        int frameCount = Integer.parseInt(frameCountText == null ? "15" : frameCountText);
        retriever.release();
        return frameCount;
    }

    /**
     * Asks for a name and a description before the upload. When Send is pressed it passes both to
     * the listener and then closes itself.
     */
    public static class NameDescriptionDialog extends DialogFragment {

        public interface OnResultListener {
            void onResult(String name, String description);
        }

        public final boolean showDescription;
        public final OnResultListener resultListener;
        public EditText etName;
        public EditText etDescription;
        public Button sendButton;

        public NameDescriptionDialog(boolean showDescription, OnResultListener listener) {
            this.showDescription = showDescription;
            this.resultListener = listener;
        }

        /** Used when the system re-creates the dialog; the picked files are gone, so it closes. */
        public NameDescriptionDialog() {
            this(true, null);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (resultListener == null) {
                dismiss();
            }
        }

        @Nullable
        @Override
        public View onCreateView(
                @NonNull LayoutInflater inflater,
                @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_name_description, container, false);
        }

        @Override
        public void onStart() {
            super.onStart();

            Dialog dialog = getDialog();
            // Styling is done in onStart because the dialog's window exists by then. The window is
            // 90% of the screen width with white 32-pixel rounded corners. Back and outside
            // touches are blocked, so only Close or Send dismiss it.
            if (dialog != null) {
                Button btnClose = dialog.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(v -> dismiss());
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9); // ۹۰٪ عرض صفحه
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.WHITE);
                background.setCornerRadius(32); // گردی گوشه‌ها
                dialog.getWindow().setBackgroundDrawable(background);
            }
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // etName is bound to the view with id etFileDescription, and etDescription to
            // etMessagetext. Hiding etName for several files therefore hides the etFileDescription
            // view.
            etName = view.findViewById(R.id.etFileDescription);
            etDescription = view.findViewById(R.id.etMessagetext);
            sendButton = view.findViewById(R.id.btnSend);

            if (!showDescription) {
                etName.setVisibility(View.GONE);
            }
            // Both texts are trimmed, and empty input is passed on as empty strings. The listener
            // runs before the dialog is dismissed.
            sendButton.setOnClickListener(v -> {
                String name = etName.getText().toString().trim();
                String description = etDescription.getText().toString().trim();
                resultListener.onResult(name, description);
                dismiss();
            });
        }
    }
}
