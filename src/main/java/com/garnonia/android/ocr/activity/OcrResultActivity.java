/*
 * Shows the fields read from a photographed bank card or ID card. On creation it first posts an
 * apply request with applyType 1, and only a successful answer goes on to load the image named by
 * the launching intent. That image is encoded as unwrapped Base64 and sent with the card type in a
 * CardRecRequest. The result comes back through onResult or onError, both funnelled into
 * handleOcrResponse, which posts the matching display method through handler. A failure in the
 * apply step or the recognition shows a toast and finishes the activity, and onDestroy detaches
 * the callback from a recognition still running.
 */
package com.garnonia.android.ocr.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.android.BaseActivity;
import com.garnonia.android.archive.WebArchiveManager;
import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.GenericRequest;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.ocr.cardrec.BankCardInfo;
import com.garnonia.android.ocr.cardrec.CardRecCallback;
import com.garnonia.android.ocr.cardrec.CardRecRequest;
import com.garnonia.android.ocr.cardrec.CardRecResponse;
import com.garnonia.android.ocr.cardrec.IdCardInfo;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;
import com.garnonia.android.image.ImageParams;

/**
 * Serves as both the back button's click listener and the recognition callback, so onError here is
 * the recognition failure, separate from the apply request's own onError.
 */
public class OcrResultActivity extends BaseActivity implements View.OnClickListener, CardRecCallback<CardRecResponse> {

    /**
     * Card type sent for recognition: 2 is an ID card and 17 a bank card, matching the cases in
     * handleOcrResponse. The default is overwritten in loadImage from the intent's ocrType extra,
     * which itself falls back to 2.
     */
    private int ocrType = 2;

    //返回键
    private ImageView mImgBack;
    //标题
    private TextView mTxtCenter;

    //内容布局1
    private RelativeLayout mRelContent1;
    //内容布局2
    private RelativeLayout mRelContent2;
    //内容布局3
    private RelativeLayout mRelContent3;
    //内容布局4
    private RelativeLayout mRelContent4;
    //内容布局5
    private RelativeLayout mRelContent5;
    //内容布局6
    private RelativeLayout mRelContent6;

    //内容布局标题1
    private TextView mTxtContent1Label;
    //内容布局标题2
    private TextView mTxtContent2Label;
    //内容布局标题3
    private TextView mTxtContent3Label;
    //内容布局标题4
    private TextView mTxtContent4Label;
    //内容布局标题5
    private TextView mTxtContent5Label;
    //内容布局标题6
    private TextView mTxtContent6Label;

    //内容布局内容1
    private TextView mTxtContent1;
    //内容布局内容2
    private TextView mTxtContent2;
    //内容布局内容3
    private TextView mTxtContent3;
    //内容布局内容4
    private TextView mTxtContent4;
    //内容布局内容5
    private TextView mTxtContent5;
    //内容布局内容6
    private TextView mTxtContent6;

    /**
     * Row slots for showField, 1 to 6 from top to bottom. They are case labels in showField's
     * switch, so they must stay final with constant initializers.
     */
    private final int indexOne = 0x01;
    private final int indexTwo = 0x02;
    private final int indexThree = 0x03;
    private final int indexFour = 0x04;
    private final int indexFive = 0x05;
    private final int indexSix = 0x06;

    private Uri imageUri = null;

    /**
     * Kept so onDestroy can clear its callback; it stays null until the apply request has
     * succeeded and the image has loaded.
     */
    private CardRecRequest ocrTask;

    private GenericRequest applyRequest;

    private void initViews() {

        //返回键
        mImgBack = (ImageView) findViewById(R.id.img_back);
        //标题
        mTxtCenter = (TextView) findViewById(R.id.txt_center);

        //内容布局1
        mRelContent1 = (RelativeLayout) findViewById(R.id.rel_content_1);
        //内容布局2
        mRelContent2 = (RelativeLayout) findViewById(R.id.rel_content_2);
        //内容布局3
        mRelContent3 = (RelativeLayout) findViewById(R.id.rel_content_3);
        //内容布局4
        mRelContent4 = (RelativeLayout) findViewById(R.id.rel_content_4);
        //内容布局5
        mRelContent5 = (RelativeLayout) findViewById(R.id.rel_content_5);
        //内容布局6
        mRelContent6 = (RelativeLayout) findViewById(R.id.rel_content_6);

        //内容布局标题1
        mTxtContent1Label = (TextView) findViewById(R.id.txt_content_1_label);
        //内容布局标题2
        mTxtContent2Label = (TextView) findViewById(R.id.txt_content_2_label);
        //内容布局标题3
        mTxtContent3Label = (TextView) findViewById(R.id.txt_content_3_label);
        //内容布局标题4
        mTxtContent4Label = (TextView) findViewById(R.id.txt_content_4_label);
        //内容布局标题5
        mTxtContent5Label = (TextView) findViewById(R.id.txt_content_5_label);
        //内容布局标题6
        mTxtContent6Label = (TextView) findViewById(R.id.txt_content_6_label);

        //内容布局内容1
        mTxtContent1 = (TextView) findViewById(R.id.txt_content_1);
        //内容布局内容2
        mTxtContent2 = (TextView) findViewById(R.id.txt_content_2);
        //内容布局内容3
        mTxtContent3 = (TextView) findViewById(R.id.txt_content_3);
        //内容布局内容4
        mTxtContent4 = (TextView) findViewById(R.id.txt_content_4);
        //内容布局内容5
        mTxtContent5 = (TextView) findViewById(R.id.txt_content_5);
        //内容布局内容6
        mTxtContent6 = (TextView) findViewById(R.id.txt_content_6);


        // If the base activity provides a dialog, it gets the resolving message and ignores taps
        // outside it, so the user cannot dismiss it while work is running.
        if (null != mProgressDialog) {
            mProgressDialog.setMessage(getString(R.string.saas_ocr_resolving));
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        mImgBack.setOnClickListener(this);

        mTxtCenter.setText(R.string.saas_ocr_resolve_result_title);
    }

    /**
     * Called by getImg once the image is read; getImgString holds the Base64 text, which is logged
     * in full before recognition starts with the ocrType read in loadImage.
     */
    private void onImageLoaded(ImageParams imageParams) {
        Logger.log("imgBase64 = " + imageParams.getImgString());
        startOcr(imageParams.getImgString(), ocrType);
    }

    /**
     * A new CardRecRequest is built on each call and replaces ocrTask; the callback is set before
     * execute so that the answer has a receiver.
     */
    private void startOcr(String imgString, int cardType) {
        ocrTask = new CardRecRequest();
        ocrTask.setCallback(this);
        ocrTask.setCardType(cardType);
        ocrTask.setImageBase64(imgString);
        ocrTask.execute();
    }

    /**
     * Runs as the recognition callback, so screen work is handed to handler instead of being done
     * here. A null response (from onError), or one not marked success, shows the failure.
     * Otherwise the card type reported by the response, not the one requested, picks the layout:
     * 17 builds a BankCardInfo and 2 an IdCardInfo, both from the returned fields.
     */
    private void handleOcrResponse(CardRecResponse cardRecResponse) {
        if (cardRecResponse == null || !cardRecResponse.isSuccess()) {
            handler.post(() -> showFailure());
        } else {
            switch (cardRecResponse.getCardType()) {
                //银行卡
                case 17:
                    BankCardInfo cardInfo = new BankCardInfo(cardRecResponse.getFields());
                    handler.post(() -> showBankInfo(cardInfo));
                    break;
                //身份证
                case 2:
                    IdCardInfo idCardInfo = new IdCardInfo(cardRecResponse.getFields());
                    handler.post(() -> showIdInfo(idCardInfo));
                    break;
            }
        }
    }

    /**
     * Skipped once the activity is finishing, since posted work can run after finish. Only rows 1
     * and 2 are filled; rows 3 to 6 keep whatever the layout gave them.
     */
    private void showBankInfo(BankCardInfo cardInfo) {
        if(!isFinishing()) {
            dismissProgressDialog();

            //银行名称
            showField(getString(R.string.saas_ocr_bank_name), cardInfo.getBankName(), indexOne);

            //卡号
            showField(getString(R.string.saas_ocr_bank_number), cardInfo.getCardNumber(), indexTwo);
        }
    }

    /**
     * Uses all six rows in the order name, ID number, sex, ethnic group, birthday, address. Any
     * empty value leaves its row untouched, because showField skips it.
     */
    private void showIdInfo(IdCardInfo cardInfo) {
        if(!isFinishing()) {
            dismissProgressDialog();

            //名字
            showField(getString(R.string.saas_ocr_id_name), cardInfo.getName(), indexOne);

            //证件号码
            showField(getString(R.string.saas_ocr_id_number), cardInfo.getIdNumber(), indexTwo);

            //性别
            showField(getString(R.string.saas_ocr_id_gender), cardInfo.getSex(), indexThree);

            //民族
            showField(getString(R.string.saas_ocr_id_ethnic), cardInfo.getNation(), indexFour);

            //生日
            showField(getString(R.string.saas_ocr_id_birthday), cardInfo.getBirth(), indexFive);

            //住址
            showField(getString(R.string.saas_ocr_id_address), cardInfo.getAddress(), indexSix);
        }
    }

    /**
     * Writes the label and content into the row chosen by index and makes that row visible. Empty
     * or null content changes nothing, so a field the recognizer did not return stays absent, and
     * an index outside 1 to 6 is ignored. For example, showField(nameLabel, "", indexOne) leaves
     * row 1 as it was.
     */
    private void showField(String label, String content, int index) {
        if (!TextUtils.isEmpty(content)) {
            switch (index) {
                case indexOne:
                    mTxtContent1Label.setText(label);
                    mTxtContent1.setText(content);
                    mRelContent1.setVisibility(View.VISIBLE);
                    break;
                case indexTwo:
                    mTxtContent2Label.setText(label);
                    mTxtContent2.setText(content);
                    mRelContent2.setVisibility(View.VISIBLE);
                    break;
                case indexThree:
                    mTxtContent3Label.setText(label);
                    mTxtContent3.setText(content);
                    mRelContent3.setVisibility(View.VISIBLE);
                    break;
                case indexFour:
                    mTxtContent4Label.setText(label);
                    mTxtContent4.setText(content);
                    mRelContent4.setVisibility(View.VISIBLE);
                    break;
                case indexFive:
                    mTxtContent5Label.setText(label);
                    mTxtContent5.setText(content);
                    mRelContent5.setVisibility(View.VISIBLE);
                    break;
                case indexSix:
                    mTxtContent6Label.setText(label);
                    mTxtContent6.setText(content);
                    mRelContent6.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * First network step, started from onCreate: posts applyType 1 to the apply address using the
     * HTTP client from WebArchiveManager's instance. Both outcomes go to handleResult, and a
     * transport error counts as a failure that carries its message. The progress dialog is shown
     * before execute and, on success, stays up through image loading and recognition.
     */
    private void sendApplyRequest() {
        applyRequest = new GenericRequest();
        applyRequest.setClient(WebArchiveManager.getInstance().getHttpClient());
        applyRequest.setCallback(new BaseRequest.ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse baseResponse) {
                handleResult(baseResponse.isSuccess(), baseResponse.getMessage());
            }

            @Override
            public void onError(String msg, int errorCode) {
                handleResult(false, msg);
            }
        });
        applyRequest.setUrl(ApiUrls.ocrApplyInfoUrl());
        showProgressDialog();
        applyRequest.addParam("applyType", "1");
        applyRequest.execute();
    }

    /**
     * Ignored once the activity is finishing. Success moves on to loadImage, so recognition starts
     * only after an accepted apply request. Failure closes the dialog, toasts the server message
     * or, if that is empty, the generic failure text, and finishes.
     */
    private void handleResult(boolean isSuccess, String msg) {
        if (!isFinishing()) {
            if (isSuccess) {
                loadImage();
            } else {
                dismissProgressDialog();
                if (TextUtils.isEmpty(msg)) {
                    shortToast(getString(R.string.saas_ocr_resolve_fail));
                } else {
                    shortToast(msg);
                }
                finish();
            }
        }
    }

    /**
     * The intent is read only here, after the apply step, so ocrType and imageUri keep their
     * defaults until then. NO_WRAP keeps the Base64 text free of line breaks inside the value sent
     * in the request.
     */
    private void loadImage() {
        ocrType = mSafeIntent.getIntExtra("ocrType", 2);
        imageUri = mSafeIntent.getData();
        ImageParams imageParams = new ImageParams();
        imageParams.setUri(imageUri);
        imageParams.setBase64Flags(Base64.NO_WRAP);
        getImg(imageParams, this::onImageLoaded);
    }

    /**
     * Posted through handler on any recognition failure; it dismisses the dialog, shows a toast
     * and closes the screen.
     */
    private void showFailure() {
        dismissProgressDialog();
        shortToast(getString(R.string.saas_ocr_resolve_fail));
        finish();
    }

    @Override
    public void onResult(CardRecResponse cardRecResponse) {
        handleOcrResponse(cardRecResponse);
    }

    /**
     * The error message is dropped; passing a null response sends handleOcrResponse down its
     * failure path.
     */
    @Override
    public void onError(String message) {
        handleOcrResponse(null);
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

        setContentView(R.layout.activity_ocr_result);

        setStatusBarColor(R.color.color_ffffff);

        initViews();
        sendApplyRequest();
    }

    /**
     * Detaches this activity from a recognition that may still be running after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ocrTask != null) {
            ocrTask.clearCallback();
        }
    }
}
