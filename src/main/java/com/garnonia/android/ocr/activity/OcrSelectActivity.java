/*
 * Lets the user pick one of four recognition kinds and supply a photo from the camera or the
 * album, then opens the matching result screen. Clicking a kind stores its code in ocrType (2 ID
 * card, 17 bank card, 18 handwriting, 19 printed text) and updates the label, ticks and sample
 * picture. The camera button first asks for permission with code 99, and dealRequestPermission
 * then starts the capture into the OCR picture file. onActivityResult turns request codes 1000 and
 * 1001 into an image URI and hands it to startOcrActivity, which routes by ocrType.
 */
package com.garnonia.android.ocr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.android.BaseActivity;
import com.garnonia.android.ocr.config.ApiConfig;
import com.garnonia.android.saas.R;

public class OcrSelectActivity extends BaseActivity implements View.OnClickListener {

    //返回键
    private ImageView mImgBack;
    //标题
    private TextView mTxtCenter;

    //已选择
    private RelativeLayout mRelSelected;
    //类型显示
    private TextView mTxtSelected;
    //伸缩键
    private ImageView mImgExtend;

    //选择布局
    private LinearLayout mLSelect;
    //拍照与相册按钮
    private Button mBtnCamera;
    private Button mBtnPic;
    //样例图片
    private ImageView mImgSample;

    //身份证选择布局
    private RelativeLayout mRelIdSelect;
    //身份证选择图标
    private ImageView mImgIdSelected;
    //银行卡选择布局
    private RelativeLayout mRelBankSelect;
    //银行卡选择图标
    private ImageView mImgBankSelected;
    //手写识别选择布局
    private RelativeLayout mRelHandWriteSelect;
    //手写识别选择图标
    private ImageView mImgHandWriteSelected;
    //印刷文字识别选择布局
    private RelativeLayout mRelPrintSelect;
    //印刷文字识别選擇图标
    private ImageView mImgPrintSelected;

    /**
     * Selected kind; it starts as 2, the ID card, until a selection row is clicked, and
     * startOcrActivity reads the same values.
     */
    private int ocrType = 2;


    /**
     * Binds the views and registers this activity as click listener for the back key, the
     * collapsible header, the four kind rows and both picture buttons; the sample image and the
     * ticks get no listener.
     */
    private void initViews() {

        //返回键
        mImgBack = (ImageView) findViewById(R.id.img_back);
        //标题
        mTxtCenter = (TextView) findViewById(R.id.txt_center);

        //已选择
        mRelSelected = (RelativeLayout) findViewById(R.id.rel_selected);
        //类型显示
        mTxtSelected = (TextView) findViewById(R.id.txt_selected);
        //伸缩键
        mImgExtend = (ImageView) findViewById(R.id.img_extend);

        //选择布局
        mLSelect = (LinearLayout) findViewById(R.id.l_select);
        //拍照与相册按钮
        mBtnCamera = (Button) findViewById(R.id.btn_camera);
        mBtnPic = (Button) findViewById(R.id.btn_pic);
        //样例图片
        mImgSample = (ImageView) findViewById(R.id.img_sample);

        //银行卡选择布局
        mRelBankSelect = (RelativeLayout) findViewById(R.id.rel_bank_select);
        //身份证选择图标
        mImgIdSelected = (ImageView) findViewById(R.id.img_id_selected);
        //身份证选择布局
        mRelIdSelect = (RelativeLayout) findViewById(R.id.rel_id_select);
        //银行卡选择图标
        mImgBankSelected = (ImageView) findViewById(R.id.img_bank_selected);
        //手写识别选择布局
        mRelHandWriteSelect = (RelativeLayout) findViewById(R.id.rel_hand_write_select);
        //手写识别选择图标
        mImgHandWriteSelected = (ImageView) findViewById(R.id.img_hand_wirite_selected);
        //印刷文字识别选择布局
        mRelPrintSelect = (RelativeLayout) findViewById(R.id.rel_print_select);
        //印刷文字识别選擇图标
        mImgPrintSelected = (ImageView) findViewById(R.id.img_print_selected);

        mTxtCenter.setText(R.string.saas_ocr_tool_title);

        mImgBack.setOnClickListener(this);
        mRelSelected.setOnClickListener(this);
        mRelIdSelect.setOnClickListener(this);
        mRelBankSelect.setOnClickListener(this);
        mRelHandWriteSelect.setOnClickListener(this);
        mRelPrintSelect.setOnClickListener(this);
        mBtnPic.setOnClickListener(this);
        mBtnCamera.setOnClickListener(this);
    }

    /**
     * Codes above 17, handwriting and printed text, go to OcrToolResultActivity with the code that
     * screen sends: 18 becomes 1, 19 becomes 2 and anything else -1. ID and bank card codes go
     * unchanged to OcrResultActivity. For example, ocrType 19 opens the text result screen with
     * extra ocrType 2, while 17 opens the card screen with 17. The image travels as the intent's
     * data URI.
     */
    private void startOcrActivity(Uri imageUri) {
        int ocrTypeTemp;
        Intent intent = new Intent();
        //手写与印刷识别交由文字识别结果页处理
        if (this.ocrType > 17) {
            intent.setClass(this, OcrToolResultActivity.class);
            ocrTypeTemp = this.ocrType == 18 ? 1 : (this.ocrType == 19 ? 2 : -1);
        } else {
            ocrTypeTemp = this.ocrType;
            intent.setClass(this, OcrResultActivity.class);
        }
        intent.putExtra("ocrType", ocrTypeTemp);
        intent.setData(imageUri);
        startActivity(intent);
    }

    /**
     * Only request code 99, the one used by the camera button, is handled here; a refusal shows
     * the camera-permission toast instead of opening the camera.
     */
    @Override
    protected void dealRequestPermission(boolean granted, int requestCode) {
        super.dealRequestPermission(granted, requestCode);
        if (requestCode == 99) {
            if (granted) {
                getPicFromCamera(webArchiveManager.getOcrPicFile());
            } else {
                shortToast(getResources().getString(R.string.saas_permission_header_photo_camera_not_allowed));
            }
        }
    }

    /**
     * Code 1000 reads the photo back from the OCR picture file, the same file given to
     * getPicFromCamera, while code 1001 takes the URI returned in data. A known code without
     * RESULT_OK falls through to the failure toast, whereas any other code returns silently so
     * that unrelated results are not reported as failures.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri imageUri = null;

        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                imageUri = Uri.fromFile(webArchiveManager.getOcrPicFile());
                startOcrActivity(imageUri);
                return;
            }
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                imageUri = data.getData();
                startOcrActivity(imageUri);
                return;
            }
        } else {
            return;
        }

        shortToast(R.string.saas_ocr_get_pic_fail);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            // The header toggles the kind list and swaps the arrow icon to match the list's new
            // state.
            case R.id.rel_selected:
                if (mLSelect.getVisibility() == View.VISIBLE) {
                    mLSelect.setVisibility(View.GONE);
                    mImgExtend.setImageResource(R.drawable.ic_stretch);
                } else {
                    mLSelect.setVisibility(View.VISIBLE);
                    mImgExtend.setImageResource(R.drawable.ic_shrink);
                }
                break;
            // Each kind row sets ocrType, shows its name, collapses the list, ticks only itself
            // and shows its sample picture; all four cases must hide the other ticks to keep
            // exactly one marked.
            case R.id.rel_id_select:
                ocrType = 2;
                mTxtSelected.setText(R.string.saas_ocr_id_card);
                mLSelect.setVisibility(View.GONE);
                mImgIdSelected.setVisibility(View.VISIBLE);
                mImgBankSelected.setVisibility(View.INVISIBLE);
                mImgHandWriteSelected.setVisibility(View.INVISIBLE);
                mImgPrintSelected.setVisibility(View.INVISIBLE);
                mImgExtend.setImageResource(R.drawable.ic_stretch);
                mImgSample.setImageResource(R.drawable.ic_ocr_id_card_sample);
                break;
            case R.id.rel_bank_select:
                ocrType = 17;
                mTxtSelected.setText(R.string.saas_ocr_bank_card);
                mLSelect.setVisibility(View.GONE);
                mImgIdSelected.setVisibility(View.INVISIBLE);
                mImgBankSelected.setVisibility(View.VISIBLE);
                mImgHandWriteSelected.setVisibility(View.INVISIBLE);
                mImgPrintSelected.setVisibility(View.INVISIBLE);
                mImgExtend.setImageResource(R.drawable.ic_stretch);
                mImgSample.setImageResource(R.drawable.ic_ocr_bank_card_sample);
                break;
            case R.id.rel_hand_write_select:
                ocrType = 18;
                mTxtSelected.setText(R.string.saas_ocr_hand_write_analysis);
                mLSelect.setVisibility(View.GONE);
                mImgIdSelected.setVisibility(View.INVISIBLE);
                mImgBankSelected.setVisibility(View.INVISIBLE);
                mImgHandWriteSelected.setVisibility(View.VISIBLE);
                mImgPrintSelected.setVisibility(View.INVISIBLE);
                mImgExtend.setImageResource(R.drawable.ic_stretch);
                mImgSample.setImageResource(R.drawable.ic_hand_write_analysis_sample);
                break;
            case R.id.rel_print_select:
                ocrType = 19;
                mTxtSelected.setText(R.string.saas_ocr_print_analysis);
                mLSelect.setVisibility(View.GONE);
                mImgIdSelected.setVisibility(View.INVISIBLE);
                mImgBankSelected.setVisibility(View.INVISIBLE);
                mImgHandWriteSelected.setVisibility(View.INVISIBLE);
                mImgPrintSelected.setVisibility(View.VISIBLE);
                mImgExtend.setImageResource(R.drawable.ic_stretch);
                mImgSample.setImageResource(R.drawable.ic_print_write_analysis_sample);
                break;
            case R.id.btn_pic:
                getPicFromAlbum();
                break;
            // The camera is not opened here; it waits for dealRequestPermission to report code 99.
            case R.id.btn_camera:
                request(new com.garnonia.android.permission.PermissionInfo(null, 99));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);
        setStatusBarColor(R.color.color_ffffff);
        // Reads the key and id from manifest meta-data into ApiConfig's static fields before any
        // result screen can be opened from here.
        ApiConfig.loadMetadata(this);
        initViews();
    }
}
