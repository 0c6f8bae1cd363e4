/*
 * Shows a bottom share sheet with WeChat, QQ and cancel entries, dims the host window while it is
 * open, and passes the chosen platform to a ShareRequest built from JSON by setShareInfo. The
 * request answers through ShareCallback. onLoadingChanged shows a progress dialog while an image
 * is prepared. onShare hides that dialog and hands the params to JShareInterface, with this object
 * as the platform listener. The complete, error and cancel callbacks, the back key on the dialog,
 * and release all end in notifyShareCancelled, which resets the request. setShareInfo must run
 * before a platform tap, or the tap is only logged.
 */
package com.garnonia.android.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.qqmodel.QQ;
import cn.jiguang.share.wechat.Wechat;

import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;
import com.garnonia.android.view.BasePopupWindow;

import java.util.HashMap;

public class ShareBoard implements View.OnClickListener, PlatActionListener, ShareRequest.ShareCallback {
    private Activity activity;
    private BasePopupWindow shareBoard;
    private ShareRequest shareRequest;

    private String shareInfo;

    /**
     * The activity's window: show lowers its alpha to 0.8, and the popup's dismiss listener raises
     * it back to 1.
     */
    private Window window;

    protected ProgressDialog progressDialog;
    private TextView cancelText;

    private LinearLayout wechatLayout;
    private LinearLayout qqLayout;

    public ShareBoard(Activity activity) {
        this.activity = activity;
        this.window = activity.getWindow();
        initShareBoard();
        initProgressDialog();
    }

    private void initShareBoard() {
        // The overridden hooks depend on each other: initData attaches click handlers to the views
        // that initViews looks up, so initViews must have run first.
        shareBoard = new BasePopupWindow(activity, R.layout.layout_share_board,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
            @Override
            protected void initViews() {
                View contentView = getContentView();
                wechatLayout = (LinearLayout) contentView.findViewById(R.id.l_wechat);
                qqLayout = (LinearLayout) contentView.findViewById(R.id.l_qq);
                cancelText = (TextView) contentView.findViewById(R.id.txt_cancel);
            }

            @Override
            protected void initData() {
                cancelText.setOnClickListener(ShareBoard.this);
                wechatLayout.setOnClickListener(ShareBoard.this);
                qqLayout.setOnClickListener(ShareBoard.this);
            }

            private void resetWindowAlpha() {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = 1f;
                window.setAttributes(lp);
            }

            @Override
            protected void setupPopupWindow() {
                super.setupPopupWindow();
                // Restoring alpha in the dismiss listener covers every way the popup closes, not
                // only the calls to dismissShareBoard.
                getPopupWindow().setOnDismissListener(() -> {
                    resetWindowAlpha();
                });
            }
        };
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        // Taps outside the dialog are ignored. While it is up, it closes through the back key,
        // which also resets the request, or through hideProgress.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener((DialogInterface dialog, int keyCode, KeyEvent event) -> {
            return onDialogKey(dialog, keyCode, event);
        });
    }

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only back cancels the share; the dialog then closes itself. Other keys change nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            notifyShareCancelled();
        }
        return false;
    }

    private void dismissShareBoard() {
        shareBoard.getPopupWindow().dismiss();
    }

    private void showProgress() {
        // A dialog cannot be shown over a finishing activity, so this returns early. The isShowing
        // check makes repeated loading signals harmless.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called alike on success, error, cancel, the back key and release. It clears the request's
     * text, title and image string and cancels any unfinished image task. The same ShareRequest
     * object is kept, along with its share type and url.
     */
    private void notifyShareCancelled(){
        if(shareRequest != null) {
            shareRequest.reset();
        }
    }

    /**
     * Hides the progress dialog, closes the popup and resets the request, so a pending image task
     * is cancelled together with the visible UI.
     */
    public void release(){
        hideProgress();
        dismissShareBoard();
        notifyShareCancelled();
    }

    /**
     * The anchor view only supplies the window. The popup is placed at the bottom of the screen
     * with zero offsets, and the host window stays at 0.8 alpha until the popup is dismissed.
     */
    public void show(View v) {
        shareBoard.getPopupWindow().setAnimationStyle(R.style.animTranslate);
        shareBoard.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.8f;
        window.setAttributes(lp);
    }

    /**
     * The popup closes right after the request starts. For image shares the request is still
     * decoding in the background when this returns.
     */
    private void shareTo(String platform) {
        if (shareRequest != null) {
            shareRequest.share(platform, this);
            dismissShareBoard();
        } else {
            Logger.log("shareInfo is null");
        }
    }

    /**
     * Each call replaces the request with a fresh one, dropping any content parsed earlier. Bad
     * JSON still leaves a non-null request whose fields are null.
     */
    public void setShareInfo(String shareInfo) {
        this.shareInfo = shareInfo;
        this.shareRequest = new ShareRequest();
        this.shareRequest.parseJson(shareInfo);
    }

    /**
     * Reached synchronously for text and webpage shares, or later from the image task for image
     * shares. The SDK then reports back through onComplete, onError or onCancel.
     */
    @Override
    public void onShare(String platform, ShareParams params) {
        hideProgress();
        JShareInterface.share(platform, params, this);
    }

    /**
     * Only the start of loading is acted on. The dialog is hidden in onShare or by the back key
     * instead.
     */
    @Override
    public void onLoadingChanged(String platform, boolean isLoading) {
        if (isLoading) {
            showProgress();
        }
    }

    /**
     * Returns 107 when the share type is image: getShareType yields 2, which concatenation turns
     * into "2". Otherwise it returns -1, including when no share info has been set.
     */
    public int getShareCode() {
        if (shareRequest != null){
            return "2".equals(shareRequest.getShareType() + "")?107:-1;
        } else {
            return -1;
        }

    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
        Logger.log("onComplete platfrom = " + platform.getName() + " index = " + action);
        notifyShareCancelled();
    }

    @Override
    public void onError(Platform platform, int action, int errorCode, Throwable error) {
        notifyShareCancelled();
        Logger.log("onError platfrom = " + platform.getName() + " index = " + action + " errorCode = " + errorCode + " errorMsg = " + error.getMessage());
    }

    @Override
    public void onCancel(Platform platform, int action) {
        Logger.log("onCancel platfrom = " + platform.getName() + " index = " + action);
        notifyShareCancelled();
    }

    @Override
    public void onClick(View v) {
        // Cancel only closes the popup, and unknown ids return without sharing, so shareTo
        // receives only the WeChat or QQ name.
        String platform = null;
        switch (v.getId()) {
            case R.id.l_wechat:
                platform = Wechat.Name;
                break;
            case R.id.l_qq:
                platform = QQ.Name;
                break;
            case R.id.txt_cancel:
                dismissShareBoard();
                return;
            default:
                return;
        }
        shareTo(platform);
    }
}
