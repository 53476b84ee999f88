/*
 * Downloads files into the public Downloads folder in two ways. The first builds a DownloadManager
 * request itself, using the download manager that the constructor fetches once from the activity.
 * The second hands the URL to RxDownloader, passing a MIME type taken from the title. Both show a
 * toast as soon as they are called, and both return before the download ends.
 */
package com.dorveria.app.helper;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.esafirm.rxdownloader.RxDownloader;

public class FileDownloadHelper {
    public final AppCompatActivity activity;
    public final DownloadManager downloadManager;

    public FileDownloadHelper(AppCompatActivity activity) {
        this.activity = activity;
        downloadManager =
                (DownloadManager) activity.getSystemService(
                        Context.DOWNLOAD_SERVICE);
    }

    public void DownLoadFileFromApi(
            String fileUrl, String title, String description, String extension) {
        Toast.makeText(activity, "درحال دریافت فایل ...", Toast.LENGTH_LONG).show();
        Uri uri = Uri.parse(fileUrl);
        // The saved file name is everything after the last slash, so a URL ending in "/docs/a.pdf"
        // gives "a.pdf". A URL that ends in a slash gives an empty name, and any query string
        // stays in the name.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription(description);
        request.setTitle(title);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, fileName);
        // The id returned by enqueue is not kept, so progress shows only in the system
        // notification set above.
        downloadManager.enqueue(request);
    }
    @SuppressLint("CheckResult")
    public void DownLoadFileFromApi2(String fileUrl, String fileTitle) {
        // The extension is read from the title rather than the URL, so a title such as
        // "report.pdf" gives "pdf" and a matching type. The title must carry the extension for any
        // type to be found.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileTitle);
        String fileType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Toast.makeText(activity, "درحال دریافت فایل ...", Toast.LENGTH_LONG).show();

        RxDownloader rxDownloader = new RxDownloader(activity);
        // The path is discarded and an error is shown; CheckResult is suppressed because the
        // subscription is not kept.
        rxDownloader.download(
                        fileUrl, fileTitle, Environment.DIRECTORY_DOWNLOADS, fileType, true)
                .subscribe(
                        path -> {
                        },
                        throwable -> Toast.makeText(
                                activity, "دریافت فایل ناموفق بود", Toast.LENGTH_LONG).show());
    }

}
