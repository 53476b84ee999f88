/*
 * Sends the file an ApiTokenModel describes to model.tempServer as a multipart/form-data POST,
 * then reports the outcome on the UI thread. run builds the text fields and the header of the file
 * part in memory. It then streams the file through a ProgressInputStream, whose callbacks move a
 * horizontal progress dialog, and ends the body with the closing boundary. Afterwards the host's
 * UploadFinish learns whether the response was 2xx, and onFinish dismisses the dialog and tells
 * the host. The host activity must implement IFileUploadListener, because both callbacks cast it
 * to that type.
 */
package com.dorveria.common.utility;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.dorveria.app.helper.ProgressInputStream;
import com.dorveria.common.baseclasses.IFileUploadListener;
import com.dorveria.common.model.ApiTokenModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads the model's file as multipart/form-data to model.tempServer with a progress dialog, then
 * tells the host activity on the UI thread. Run it on a background thread.
 */
public class UploadSyncTask implements Runnable {
    public final AppCompatActivity activity;
    public final ApiTokenModel model;
    /**
     * showDialog creates this lazily and reuses it on later calls, so a second show brings back
     * the same bar with its progress.
     */
    public ProgressDialog progressDialog;

    public UploadSyncTask(AppCompatActivity activity, ApiTokenModel model) {
        this.activity = activity;
        this.model = model;
    }

    /** Shows the progress dialog; call it on the UI thread. */
    public void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Progress is a percentage from 0 to 100, and the upload test reads 100 after a
            // finished upload.
            progressDialog.setMax(100);
            progressDialog.setMessage("در حال ارسال فایل ...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    @Override
    public void run() {
        // This is posted because run executes off the UI thread. Posts to the UI thread run in
        // order, so the dialog exists before any progress update queued after this one.
        activity.runOnUiThread(this::showDialog);
        boolean ok = false;
        String result = "";
        try {
            File file = new File(model.filePath);
            // nanoTime gives each request a different boundary string.
            String boundary = "----Upload" + System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) new URL(model.tempServer).openConnection();
            connection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body is sent without knowing
            // its total length first.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Authorization", "Bearer " + model.tokenBearerId);
            String[][] fields = {
                    {"uploadId", model.uploadId}, {"fileCount", String.valueOf(model.fileCount)},
                    {"mimeType", model.mimeType}, {"messageText", model.messageText},
                    {"fileDescription", model.fileDescription}, {"token", model.token},
                    {"roletype", model.roletype}};
            StringBuilder head = new StringBuilder();
            for (String[] field : fields) {
                // A field whose value is null is left out instead of being sent as an empty part;
                // for example, the token part is missing when model.token is null.
                if (field[1] != null) {
                    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                            .append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
                }
            }
            // The header of the file part ends with a blank line, and the file's raw bytes follow
            // it directly.
            head.append("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getName()).append("\"\r\nContent-Type: ").append(model.mimeType)
                    .append("\r\n\r\n");
            try (OutputStream out = connection.getOutputStream();
                 InputStream in = new ProgressInputStream(new FileInputStream(file), file.length(),
                         progress -> activity.runOnUiThread(() -> progressDialog.setProgress(progress)))) {
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                FileHelper.copy(in, out);
                // The boundary followed by two dashes marks the end of the multipart body.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Any 2xx status counts as success: 201 / 100 is 2, while 302 / 100 is 3.
            ok = connection.getResponseCode() / 100 == 2;
            if (ok) {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                try (InputStream body = connection.getInputStream()) {
                    FileHelper.copy(body, received);
                }
                // The answer is read only on success and is passed on to onFinish.
                result = received.toString("UTF-8");
            }
        } catch (Exception e) {
            // A failure before the status is read leaves ok false. In every case the callbacks
            // below still run, so the dialog is closed.
            e.printStackTrace();
        }
        final boolean status = ok;
        final String answer = result;
        // UploadFinish runs before onFinish, so the helper has the result before the host reloads
        // the page.
        activity.runOnUiThread(() -> {
            ((IFileUploadListener) activity).UploadFinish(model, status);
            onFinish(answer);
        });
    }

    /** Runs on the UI thread when the upload ends; result is the server's answer. */
    public void onFinish(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ((IFileUploadListener) activity).onFinish();
    }
}
