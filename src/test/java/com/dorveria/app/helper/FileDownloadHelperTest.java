/*
 * Drives FileDownloadHelper through the page's bridge, as the page would, and inspects the
 * DownloadManager requests through Robolectric's shadow. The tests expect DownloadFile to save
 * under the file name that ends the URL, using the given title and description. DownloadFile2 is
 * expected to name the file by its title and take the MIME type from it. It must also register a
 * completion receiver that is removed once the download finishes.
 */
package com.dorveria.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import com.dorveria.app.webview.WebAppInterface;
import com.dorveria.app.webview.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadHelperTest {
    public WebViewActivity activity;
    public WebAppInterface bridge;
    public ShadowDownloadManager downloads;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The bridge is fetched from the WebView under the name the activity gave it, so calls
        // pass through the same object the page uses.
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        // The shadow wraps the helper's own DownloadManager, so it records the requests the helper
        // enqueues.
        downloads = shadowOf(activity.fileDownloadHelper.downloadManager);
    }

    @Test
    public void downloadsIntoDownloadsUnderTheNameInTheUrl() {
        // The call is made on the main thread, where runOnUiThread runs the helper at once, so the
        // request is queued before the next line.
        bridge.DownloadFile("http://127.0.0.1:8080/docs/report.pdf", "کارنامه", "ترم اول", "pdf");
        assertEquals("درحال دریافت فایل ...", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("http://127.0.0.1:8080/docs/report.pdf", shadowOf(request).getUri().toString());
        assertEquals("کارنامه", shadowOf(request).getTitle());
        assertEquals("ترم اول", shadowOf(request).getDescription());
        // Only the end of the path is checked, because the location of the Downloads folder
        // depends on the environment.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));
    }

    @Test
    public void downloadsUnderTheTitleAndEndsWhenTheDownloadCompletes() {
        bridge.DownloadFile2("http://127.0.0.1:8080/file?id=3", "report.pdf");
        assertEquals("درحال دریافت فایل ...", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("http://127.0.0.1:8080/file?id=3", shadowOf(request).getUri().toString());
        assertEquals("report.pdf", shadowOf(request).getTitle());
        // The MIME type must come from the .pdf in the title, because the URL has no extension.
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));

        String complete = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
        // While the download runs, exactly one receiver for the completion broadcast is
        // registered.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(complete)).size());
        // Marking request 0 successful and broadcasting id 0 plays the part of DownloadManager
        // finishing it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(complete).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // After the download completes, the receiver must have unregistered itself.
        assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(complete)).size());
    }
}
