package com.dorveria.app.webview;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript bridge that WebViewActivity adds to its page as "Android". The page's calls arrive
 * on a background thread and are handed to the helpers on the UI thread.
 */
public class WebAppInterface {
    /** Settings of the upload that the page asked for last; FileUploadHelper.uploadNext reads them. */
    public static String UPLOAD_ID;
    public static Long UPLOAD_MAX_SIZE;
    public static String TOKEN_BEARER_ID;
    /** The address that the files are posted to. */
    public static String TEMP_SERVER;

    public final WebViewActivity activity;

    public WebAppInterface(WebViewActivity activity) {
        this.activity = activity;
    }

    /** Lets the user pick files and uploads them, at most maxSize bytes each, to tempServer. */
    @JavascriptInterface
    public void UploadFile(String uploadId, long maxSize, String tokenBearerId, String tempServer,
                           String chooserId, String messageType) {
        UPLOAD_ID = uploadId;
        UPLOAD_MAX_SIZE = maxSize;
        TOKEN_BEARER_ID = tokenBearerId;
        TEMP_SERVER = tempServer;
        activity.runOnUiThread(() -> activity.fileUploadHelper.UploadFileFromFileManager(
                uploadId, chooserId, messageType));
    }

    @JavascriptInterface
    public void ShowUploadDialog() {
        activity.runOnUiThread(activity.fileUploadHelper::ShowUploadDialog);
    }

    @JavascriptInterface
    public void DownloadFile(String url, String title, String description, String extension) {
        activity.runOnUiThread(() -> activity.fileDownloadHelper.DownLoadFileFromApi(
                url, title, description, extension));
    }

    @JavascriptInterface
    public void DownloadFile2(String url, String title) {
        activity.runOnUiThread(() -> activity.fileDownloadHelper.DownLoadFileFromApi2(url, title));
    }
}
