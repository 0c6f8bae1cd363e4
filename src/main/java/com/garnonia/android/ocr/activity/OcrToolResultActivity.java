/*
 * Shows the text read from a handwriting or printed-text photo. onCreate reads ocrType and the
 * image URI from the intent, then loads the image as Base64 and posts it with the type in an
 * OcrRequest whose callback is this activity. onSuccess and onError both end in showResult, which
 * either displays the text or shows a toast and finishes.
 */
package com.garnonia.android.ocr.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.android.BaseActivity;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.OcrRequest;
import com.garnonia.android.response.TextArrayResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;
import com.garnonia.android.image.ImageParams;

public class OcrToolResultActivity extends BaseActivity implements View.OnClickListener, BaseRequest.ResultCallback<TextArrayResponse> {

    //返回键
    private ImageView mImgBack;
    //标题
    private TextView mTxtCenter;

    //内容显示
    private TextView mTxtContent;
    //复制提示
    private RelativeLayout mRelCopyTip;

    /**
     * Sent as the type parameter; it is replaced from the intent's ocrType extra, which
     * OcrSelectActivity sets to 1 or 2, with 2 as the default.
     */
    private int ocrType = 2;

    private Uri imageUri = null;

    private OcrRequest ocrTask;

    private void initViews() {

        //返回键
        mImgBack = (ImageView) findViewById(R.id.img_back);
        //标题
        mTxtCenter = (TextView) findViewById(R.id.txt_center);

        //内容显示
        mTxtContent = (TextView) findViewById(R.id.txt_content);
        //复制提示
        mRelCopyTip = (RelativeLayout) findViewById(R.id.rel_copy_tip);

        if (null != mProgressDialog) {
            mProgressDialog.setMessage(getString(R.string.saas_ocr_resolving));
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        mImgBack.setOnClickListener(this);

        mTxtCenter.setText(R.string.saas_ocr_resolve_result_title);
    }

    private void readIntentExtras() {
        this.ocrType = this.mSafeIntent.getIntExtra("ocrType", 2);
        this.imageUri = this.mSafeIntent.getData();
    }

    /**
     * The progress dialog is shown right after getImg is called, while the request itself starts
     * only from onImageLoaded.
     */
    private void loadImage() {
        ImageParams params = new ImageParams();
        params.setUri(this.imageUri);
        getImg(params, this::onImageLoaded);
        this.showProgressDialog();
    }

    private void onImageLoaded(ImageParams imageParams) {
        Logger.log("imgBase64 = " + imageParams.getImgString());
        startOcrRequest(imageParams.getImgString(), ocrType);
    }

    private void startOcrRequest(String base64Str, int ocrType) {
        this.ocrTask = new OcrRequest();
        this.ocrTask.setCallback(this);
        this.ocrTask.addParam("type", String.valueOf(ocrType));
        this.ocrTask.addParam("imageBase64", base64Str);
        this.ocrTask.execute();
    }

    @Override
    public void onSuccess(TextArrayResponse response) {
        // A failed answer, or empty text, takes showResult's failure path.
        this.showResult(response.isSuccess(), response.getText());
    }

    /**
     * Error details are not shown; showResult(false, null) leads to the generic failure toast.
     */
    @Override
    public void onError(String msg, int type) {
        this.showResult(false, null);
    }

    /**
     * On failure or empty text it shows the grey no-result note and a toast, then finishes. The
     * toast carries the text itself when a failed answer still has one, and the generic failure
     * message otherwise. Only a successful, non-empty text is displayed.
     */
    private void showResult(boolean isSuccess, String text) {
        this.dismissProgressDialog();
        if (!isSuccess || TextUtils.isEmpty(text)) {
            mTxtContent.setText(R.string.saas_ocr_no_result);
            mTxtContent.setTextColor(this.getResources().getColor(R.color.color_cccccc));

            if (TextUtils.isEmpty(text)) {
                shortToast(getString(R.string.saas_ocr_resolve_fail));
            } else {
                shortToast(text);
            }
            finish();
        } else {
            mTxtContent.setText(text);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.img_back:

                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ocr_tool_result);

        setStatusBarColor(R.color.color_ffffff);

        initViews();
        readIntentExtras();
        loadImage();
    }

    /**
     * Dismisses the dialog and detaches this activity from a request that may still be running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.dismissProgressDialog();
        if (this.ocrTask != null ) {
            this.ocrTask.setCallback(null);
        }
    }
}
