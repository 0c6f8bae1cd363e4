/*
 * Shows one web page in a WebView under a title bar with a back button that finishes the activity.
 * The page address and title come from the launching intent's protocolUrl and protocolTitle
 * extras, and each falls back to a fixed default when empty. WebPageClient hides the progress bar
 * when a page finishes or the older error callback fires. WebChromeHandler feeds load progress
 * into the bar and logs console output and JavaScript dialogs. The WebView's cache and history are
 * cleared and the view destroyed in onDestroy.
 */
package com.garnonia.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;
import com.garnonia.android.util.UiHelper;

public class ProtocolWebActivity extends WebActivity implements View.OnClickListener{

    WebView webView ;

    RelativeLayout rootLayout ;

    ProgressBar progressBar ;

    ImageView backButton ;

    TextView titleView ;

    String url ;

    String title ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);

        setStatusBarColor(R.color.color_ffffff);
        webView = (WebView) findViewById(R.id.webView_protocol);
        progressBar = (ProgressBar) findViewById(R.id.pg_web) ;
        rootLayout = (RelativeLayout) findViewById(R.id.rel_root);
        backButton = (ImageView) findViewById(R.id.img_back);
        titleView = (TextView) findViewById(R.id.txt_title);
        backButton.setOnClickListener(this);
        url = mSafeIntent.getStringExtra("protocolUrl");
        title = mSafeIntent.getStringExtra("protocolTitle");
        // A missing or empty extra falls back to a fixed default address, so loadUrl is never
        // handed an empty string.
        if (TextUtils.isEmpty(url)){
            url = "https://www.baidu.com";
        }
        // Without a title extra the app name is shown.
        if (TextUtils.isEmpty(title)){
            title = getString(R.string.saas_app_name);
        }
        loadWebPage() ;
        titleView.setText(title);
    }

    private void loadWebPage(){
        // Both clients are attached before loadUrl so that progress and completion of the very
        // first page reach the bar.
        UiHelper.applyStatusBarPadding(this, rootLayout);
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeHandler());
        initWebViewSettings(webView) ;
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back){
            finish();
        }
    }

    private class  WebPageClient extends WebViewClient{

        /**
         * Returning the superclass result, false, lets the WebView load every link itself rather
         * than handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * 被弃用
         * @param view
         * @param errorCode
         * @param description
         * @param failingUrl
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Hides the bar on a failed load as well as in onPageFinished.
            progressBar.setVisibility(View.GONE);
        }

        /**
         * HTTP error statuses only reach the default handler; the bar is left for onPageFinished
         * to hide.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    private class  WebChromeHandler extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is written straight into the bar, so the bar
            // fills completely only while its max stays at 100.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console messages go to the app log; the superclass result decides whether the
            // WebView handles them further.
            Logger.info(consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Only logs, then returns the superclass result, so the prompt and the alert below get
            // the WebView's default handling.
            Logger.info("onJsPrompt");
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.info("onJsAlert");

            return super.onJsAlert(view, url, message, result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("onDestroy");
        // Cache, including disk files because of the true flag, and history are dropped before
        // destroy, after super.onDestroy has already run.
        webView.clearCache(true);
        webView.clearHistory();
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("web2 pause");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("web2 resume");
    }

}
