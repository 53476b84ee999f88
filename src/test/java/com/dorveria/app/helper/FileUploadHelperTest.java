/*
 * End-to-end tests of the upload flow. Each test starts a local UploadServer on a free port, opens
 * WebViewActivity and calls the bridge's UploadFile as the page would. pick feeds a chooser result
 * back through the activity. send fills in and submits the name dialog, then polls until the page
 * has reloaded once per uploaded file. saved and fields read what the server stored. The cases
 * cover several picked files, a single file, a camera bitmap, the dialog closing on recreation, a
 * compressed video, a refused size, an empty result and a denied camera permission.
 */
package com.dorveria.app.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.dorveria.app.webview.WebAppInterface;
import com.dorveria.app.webview.WebViewActivity;
import com.dorveria.common.config.PrefManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class FileUploadHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public ActivityController<WebViewActivity> controller;
    public WebViewActivity activity;
    public WebAppInterface bridge;
    public File uploads;
    public String server;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static map, but each test has a new cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is not public, so reflection must be allowed to read it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Each test gets its own upload folder, so saved and fields count uploads from 1 within
        // it.
        uploads = folder.newFolder();
        int port;
        // Binding to port 0 lets the system choose a free port. The socket is closed again so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        UploadServer.main(new String[]{String.valueOf(port), uploads.getPath()});
        server = "http://127.0.0.1:" + port + "/upload";
        // setup takes the activity through resume, so the helpers and the bridge exist before any
        // test uses them.
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        // Granting the camera permission in advance keeps the permission check from stopping
        // UploadFile. namesTheDeniedPermission revokes it again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // commit writes synchronously, and the value later appears as token=user-1 among the
        // stored fields.
        activity.getSharedPreferences(PrefManager.PREF_NAME, 0).edit().putString("UserToken", "user-1").commit();
    }

    /** The page asks for an upload; the chooser's result goes back to the activity. */
    public void pick(long maxSize, Intent result) {
        bridge.UploadFile("up-7", maxSize, "bearer-1", server, "chooser", "message");
        // The chooser must have been started for a result, and its intent is reused to route the
        // answer back.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // receiveResult calls the activity's onActivityResult, which passes the result to the
        // upload helper.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        // Idling runs the work the helper posted, such as showing the name dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the name dialog, sends, and waits until the page has reloaded after each file. */
    public FileUploadHelper.NameDescriptionDialog send(String name, String description, int files)
            throws Exception {
        FileUploadHelper.NameDescriptionDialog dialog = (FileUploadHelper.NameDescriptionDialog)
                activity.getSupportFragmentManager().findFragmentByTag("name_description_dialog");
        dialog.etName.setText(name);
        dialog.etDescription.setText(description);
        dialog.sendButton.performClick();
        // Uploads run on a background thread, so the loop sleeps and drains the main looper up to
        // 200 times, at 50 ms each, about 10 seconds in all.
        for (int i = 0; i < 200 && shadowOf(activity.webView).getReloadInvocations() < files; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count must match exactly, so an extra reload fails the test too; a refused file
        // expects 0.
        assertEquals(files, shadowOf(activity.webView).getReloadInvocations());
        return dialog;
    }

    public File cacheFile(String name, byte[] content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    public Uri contentUri(File file) {
        // The authority has to match the app's FileProvider, or the URI won't resolve to the cache
        // file.
        return FileProvider.getUriForFile(activity, "com.dorveria.app.provider", file);
    }

    /** The file the server saved as its n-th upload, and that upload's fields. */
    public File saved(int n) {
        // Leaving out fields.txt makes the uploaded file the only entry in folder n.
        return new File(uploads, n + "").listFiles((dir, name) -> !name.equals("fields.txt"))[0];
    }

    public String fields(int n) throws Exception {
        return new String(Files.readAllBytes(new File(uploads, n + "/fields.txt").toPath()), StandardCharsets.UTF_8);
    }

    public String[] tempCopies() {
        // Files with this prefix in the JVM's temp directory are counted, to show that copies made
        // for the upload are removed afterwards.
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("TmpSendFileToApp"));
    }

    @Test
    public void uploadsEveryPickedFileToTheServer() throws Exception {
        String[] before = tempCopies();
        byte[] first = "first file".getBytes(StandardCharsets.UTF_8);
        byte[] second = {0, 1, 2, (byte) 255, 13, 10, 45, 45};
        Intent result = new Intent();
        // A ClipData with two items is how a chooser that allows several selections returns them.
        result.setClipData(ClipData.newRawUri("files", contentUri(cacheFile("a.txt", first))));
        result.getClipData().addItem(new ClipData.Item(contentUri(cacheFile("b.pdf", second))));
        pick(1000, result);

        // With two files the name field is hidden, so only the description goes out.
        FileUploadHelper.NameDescriptionDialog dialog = send("", "کارنامه", 2);
        assertEquals(View.GONE, dialog.etName.getVisibility());
        assertArrayEquals(first, Files.readAllBytes(saved(1).toPath()));
        assertArrayEquals(second, Files.readAllBytes(saved(2).toPath()));
        assertTrue(saved(2).getName().endsWith(".pdf"));
        String fields = fields(2);
        // Each field is matched together with its newline, so a longer value such as token=user-10
        // can't pass as token=user-1.
        for (String field : new String[]{"uploadId=up-7", "fileDescription=کارنامه", "token=user-1", "mimeType=application/pdf"}) {
            assertTrue(fields, fields.contains(field + "\n"));
        }
        // The temp listing must equal the one taken at the start, so no copy is left behind.
        assertArrayEquals(before, tempCopies());
        // The dialog of the last upload reached 100 percent.
        assertEquals(100, activity.fileUploadHelper.uploadTask.progressDialog.getProgress());
        // ShowUploadDialog shows the last task's dialog again.
        bridge.ShowUploadDialog();
        assertTrue(activity.fileUploadHelper.uploadTask.progressDialog.isShowing());
    }

    @Test
    public void uploadsASingleFileAndACameraShotWithTheirNames() throws Exception {
        byte[] png = {(byte) 137, 80, 78, 71};
        // A result with data and no ClipData stands for a single picked file.
        pick(1000, new Intent().setData(contentUri(cacheFile("one.png", png))));
        // With one file the name field is visible, and its text is sent as messageText.
        assertEquals(View.VISIBLE, send("نمره", "", 1).etName.getVisibility());
        assertArrayEquals(png, Files.readAllBytes(saved(1).toPath()));
        assertTrue(fields(1).contains("messageText=نمره\n"));

        Intent camera = new Intent();
        // A bitmap under the "data" extra is the shape of a camera result.
        camera.putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        pick(100000, camera);
        send("عکس", "", 2);
        // The capture is kept in the cache directory under this prefix, and the server's copy must
        // match it byte for byte.
        File shot = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("captured_"))[0];
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(saved(2).toPath()));
        assertTrue(fields(2).contains("mimeType=image/jpeg\n"));
    }

    @Test
    public void closesTheNameDialogWhenTheScreenTurns() throws Exception {
        pick(1000, new Intent().setData(contentUri(cacheFile("one.txt", new byte[1]))));
        // recreate destroys and rebuilds the activity the way a rotation does, and the name dialog
        // must not come back with the new instance.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("name_description_dialog"));
    }

    @Test
    public void compressesABigVideoBeforeItsUpload() throws Exception {
        // The stand-in reads no frame count, so 15 frames: over 10 KB each asks for compression.
        byte[] video = new byte[200 * 1024];
        video[5] = 7;
        pick(1 << 20, new Intent().setData(Uri.fromFile(cacheFile("clip.mp4", video))));
        send("فیلم", "", 1);
        // The CVID_ prefix on the stored name shows that the compression step ran.
        assertTrue(saved(1).getName().startsWith("CVID_"));
        assertArrayEquals(video, Files.readAllBytes(saved(1).toPath()));
    }

    @Test
    public void refusesATooLargeFileAndAnEmptyResult() throws Exception {
        // A 4-byte file is refused against a 4-byte limit, so only sizes below maxSize pass.
        pick(4, new Intent().setData(contentUri(cacheFile("big.txt", new byte[4]))));
        send("", "", 0);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("حجم فایل انتخاب شده بیشتر از حد مجاز می باشد", shadowOf(refusal).getMessage());
        // The server stored nothing.
        assertEquals(0, uploads.list().length);

        // An intent with no data, no ClipData and no camera extra counts as no file, and a toast
        // says so.
        pick(4, new Intent());
        assertEquals("هیچ فایلی انتخاب یا گرفته نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void namesTheDeniedPermission() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        bridge.UploadFile("up-7", 1000, "bearer-1", server, "chooser", "message");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The helper asks with request code 9923, and the same code is sent back so the helper
        // recognises the answer.
        assertEquals(9923, request.requestCode);
        // The answer is given by hand, because Robolectric doesn't answer permission requests
        // itself.
        activity.onRequestPermissionsResult(9923, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The refusal dialog names the denied permission.
        assertEquals("برنامه به دوربین دسترسی ندارد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
