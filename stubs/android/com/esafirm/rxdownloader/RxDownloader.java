/*
 * Stand-in for the RxDownloader library, which no registry here serves: download hands the file to
 * the system DownloadManager and emits the file's path when DownloadManager broadcasts that this
 * download is complete, or an error when it failed.
 */
package com.esafirm.rxdownloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;

/**
 * Each subscription enqueues its own request and registers a receiver that skips broadcasts for
 * other download ids and unregisters itself on the first matching one. A download whose row is not
 * found counts as successful, and the emitted path is built from destinationPath and filename
 * rather than read back from DownloadManager.
 */
public class RxDownloader {
    public final Context context;

    public RxDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public Observable<String> download(String url, String filename, String destinationPath,
                                       String mimeType, boolean showCompletedNotification) {
        return Observable.create(emitter -> {
            DownloadManager manager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(filename)
                    .setMimeType(mimeType)
                    .setDestinationInExternalPublicDir(destinationPath, filename)
                    .setNotificationVisibility(showCompletedNotification
                            ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                            : DownloadManager.Request.VISIBILITY_VISIBLE);
            long id = manager.enqueue(request);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    context.unregisterReceiver(this);
                    int status = DownloadManager.STATUS_SUCCESSFUL;
                    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                        if (cursor != null && cursor.moveToFirst()) {
                            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        }
                    }
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        emitter.onNext(new File(Environment.getExternalStoragePublicDirectory(
                                destinationPath), filename).getPath());
                        emitter.onComplete();
                    } else {
                        emitter.onError(new IOException("Download failed: " + url));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        });
    }
}
