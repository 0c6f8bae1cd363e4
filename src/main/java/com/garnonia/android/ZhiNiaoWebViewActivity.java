/*
 * Shows a web page in the WebView that WebActivity provides as mWebView. onCreate puts it in the
 * fl_web_view container, attaches page and chrome clients and loads the "url" extra, or shows a
 * toast and finishes when that extra is empty. The page client only defers to WebViewClient's
 * defaults, while the chrome client closes the screen when the page calls prompt() with text
 * containing "JsNative.closeWebView". onDestroy empties, detaches and destroys the WebView.
 */
package com.garnonia.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;

public class ZhiNiaoWebViewActivity extends WebActivity {

    FrameLayout webContainer;
    protected WebView webView;

    /**
     * Every override defers to WebViewClient, so links keep loading inside this WebView.
     */
    private class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * 开始加载页面时回调
         * @param url 数据源在url
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * 结束加载网页时回调
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * 已经弃用，当网络异常时候或者网页找不到时候会触发
         * @param errorCode 错误代码
         * @param description 错误描述
         * @param failingUrl 出错时加载出错url
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * web 页面http error时回调，>=6.0包括6.0
         *
         * @param errorResponse 错误内容
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * 处理javascript中的prompt()消息框。消息内容含 JsNative.closeWebView 时关闭页面并返回true，
         * 否则交由默认处理。
         * @param url 被使用网页的地址
         * @param message 消息内容
         * @param defaultValue 提示输入的默认内容
         * @param result 通知WebView消息结果
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (message.contains("JsNative.closeWebView")) {
                Logger.info("js close webview");
                // cancel() completes the pending prompt so the page's prompt() call returns
                // instead of waiting; returning true stops WebView from showing its own dialog.
                result.cancel();
                finish();
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * 通知应用程序控制台消息。返回false表示没有处理该消息，返回true表示已处理。
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * 通知应用程序处理javascript中的alert()消息框
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    private void initWebView() {
        // Set after mWebView is adopted, so these clients replace any set on the view earlier.
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webContainer = (FrameLayout) findViewById(R.id.fl_web_view);
        // Uses the WebView that WebActivity.onCreate created and configured.
        webView = mWebView;
        // addView fails if the WebView already has a parent, so it is attached only here, once per
        // activity.
        webContainer.addView(webView);
        initWebView();
        String url = mSafeIntent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            shortToast("url is null");
            finish();
            // finish() doesn't stop onCreate, so the return skips loadUrl.
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("zhi niao onDestroy");
        // Loads an empty page to stop the current content, then removes the WebView from the
        // layout before destroy; clearCache(true) also drops disk-cached files, and the field is
        // nulled so nothing touches the destroyed view.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webContainer.removeView(webView);
        webView.clearCache(true);
        webView.clearHistory();
        webView.destroy();
        webView = null;
    }

}
