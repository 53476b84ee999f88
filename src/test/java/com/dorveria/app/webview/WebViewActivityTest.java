/*
 * Checks with Robolectric that WebViewActivity, once created, started and resumed, has loaded the
 * site_url string resource into its webView and exposed a WebAppInterface to page scripts under
 * the name Android.
 */
package com.dorveria.app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorveria.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void startsWithTheSiteAndItsBridge() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The shadow records the last URL passed to loadUrl, so this checks the request rather
        // than a page that actually loaded.
        assertEquals(activity.getString(R.string.site_url), shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof WebAppInterface);
    }
}
