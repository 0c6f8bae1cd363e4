/*
 * Builds a WebView in onCreate and sets it up for JavaScript, DOM storage, zoom and wide pages.
 * The back key steps through the page history before the activity's own back handling runs.
 */
package com.garnonia.android;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garnonia.android.util.Logger;

public class WebActivity extends BaseActivity {
    protected WebView mWebView;

    protected void initWebViewSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch and built-in zoom stay on, while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // File URLs may be loaded, but scripts in them cannot read other files or reach other
        // origins.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from API 21, so older devices keep the WebView
            // default.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Fixing text zoom at 100 percent keeps the system font size from rescaling page text.
        settings.setTextZoom(100);
        // Remote debugging is turned on only once MyApplication's debug flag is set (initMode sets
        // it), and only where the API (19+) supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MyApplication.isDebugEnabled()) {
            //允许WebView进行调试
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.info("base onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        initWebViewSettings(mWebView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.info("onKeyDown");
        // Back goes to the previous page while there is one; with no history or no WebView, the
        // key falls through to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            Logger.info("web view go back");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
