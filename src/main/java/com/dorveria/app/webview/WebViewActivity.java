/*
 * Shows the site's page in a WebView and routes the page's file requests to the two helpers it
 * creates. onCreate builds both helpers before it adds the bridge, so calls from WebAppInterface
 * can reach them. Chooser results and permission answers that Android delivers to this activity
 * are passed to the upload helper. UploadSyncTask reports back through the IFileUploadListener
 * methods, and onFinish reloads the page.
 */
package com.dorveria.app.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dorveria.app.R;
import com.dorveria.app.helper.FileDownloadHelper;
import com.dorveria.app.helper.FileUploadHelper;
import com.dorveria.common.baseclasses.IFileUploadListener;
import com.dorveria.common.model.ApiTokenModel;

/**
 * The app's start: shows the site in a WebView whose page uploads and downloads files through
 * WebAppInterface.
 */
public class WebViewActivity extends AppCompatActivity implements IFileUploadListener {
    public WebView webView;
    public FileUploadHelper fileUploadHelper;
    public FileDownloadHelper fileDownloadHelper;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers must exist before the page loads, because the bridge reads these fields
        // whenever the page calls it.
        fileUploadHelper = new FileUploadHelper(this);
        fileDownloadHelper = new FileDownloadHelper(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page's JavaScript reaches the bridge under the name "Android", and the tests look it
        // up by that name.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.site_url));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FileUploadHelperTest sends the chooser's result back through this call.
        fileUploadHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fileUploadHelper.RequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** An upload ended or a file was refused: the page reloads to show the files it now has. */
    @Override
    public void onFinish() {
        webView.reload();
    }

    @Override
    public void UploadFinish(ApiTokenModel tokenModel, boolean status) {
        fileUploadHelper.UploadFinish(tokenModel, status);
    }
}
