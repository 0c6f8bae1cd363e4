/*
 * Drives a phone-number and SMS-code screen whose mode (registration, password reset or other)
 * comes from the isResetPwd intent extra. The user enters a phone number, requests a code, types
 * it into six one-character boxes that move focus forward on input and back on delete, and submits
 * it. The server check must succeed and its returned message must decrypt to the app's version
 * name; only then is SMSSetPasswordActivity opened with the phone, code, team code and name.
 * CountdownTimer locks the request button for a minute after each sent code. ProtocolSpan turns
 * the register tip's link into one that opens the user agreement in ProtocolWebActivity.
 */
package com.garnonia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.GenericRequest;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.CodeUtil;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.android.util.Logger;

public class SMSResetPasswordActivity extends BaseActivity implements View.OnClickListener{

    //重置或找回密码的code
    private int resetType = 1002 ;

    private LinearLayout rootLayout ;

    private LinearLayout buttonContainer ;

    private ImageView closeButton ;

    private TextView   titleView ;

    private AppCompatEditText  phoneEdit ;//手机号码

    private AppCompatEditText codeEdit1 ;//验证码
    private AppCompatEditText codeEdit2 ;
    private AppCompatEditText codeEdit3 ;
    private AppCompatEditText codeEdit4 ;
    private AppCompatEditText codeEdit5 ;
    private AppCompatEditText codeEdit6 ;

    private Button getCodeButton ;//获取验证码按钮

    private TextView    codeTipView ;//成功获取验证码提示

    private TextView  codeErrorView ;//验证码错误提示

    private Button submitButton ;//提交按钮

    private TextView registerTipView ; //注册提示文案

    private AppCompatEditText teamCodeEdit ; //团队码，注册时使用

    private TextView teamCodeLabel ;//团队码标签

    private TextView nickLabel ;//姓名标签

    private AppCompatEditText nickEdit ;//姓名

    private CountdownTimer countdownTimer = new CountdownTimer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_reset_pwd);
        setStatusBarColor(R.color.color_ffffff);
        initViews();
    }

    private void initViews(){
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        closeButton = (ImageView) findViewById(R.id.menuClose);
        buttonContainer = (LinearLayout)findViewById(R.id.btn_container);
        titleView = (TextView) findViewById(R.id.textTitle);
        phoneEdit = (AppCompatEditText) findViewById(R.id.etPhoneNumber);
        codeEdit1 = (AppCompatEditText) findViewById(R.id.etValidCode1);
        codeEdit2 = (AppCompatEditText) findViewById(R.id.etValidCode2);
        codeEdit3 = (AppCompatEditText) findViewById(R.id.etValidCode3);
        codeEdit4 = (AppCompatEditText) findViewById(R.id.etValidCode4);
        codeEdit5 = (AppCompatEditText) findViewById(R.id.etValidCode5);
        codeEdit6 = (AppCompatEditText) findViewById(R.id.etValidCode6);

        getCodeButton = (Button) findViewById(R.id.btnGetValidCode);

        codeTipView = (TextView) findViewById(R.id.validCodeTip);
        codeErrorView = (TextView) findViewById(R.id.validCodeErrorTip);

        submitButton = (Button) findViewById(R.id.btnSummit);

        registerTipView = (TextView) findViewById(R.id.registerTip);

        teamCodeEdit = (AppCompatEditText) findViewById(R.id.edt_team_code);
        teamCodeLabel = (TextView) findViewById(R.id.txt_team_code);

        nickLabel = (TextView) findViewById(R.id.txt_nick);
        nickEdit = (AppCompatEditText) findViewById(R.id.edt_nick);

        // the mode must be read before the register tip decides its visibility
        configureMode();
        setupProtocolLink();

        bindListeners();

    }

    /**
     * Returns true only when the server message, run through CodeUtil.decrypt, equals the
     * installed version name exactly; a null or empty message is rejected before decrypting, and
     * any other text, even with a trailing space, fails.
     */
    private boolean checkValidCode(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String resultStr = CodeUtil.decrypt(value);
        Logger.debug("resultStr = " + resultStr);
        if(MyApplication.getVersionName().compareTo(resultStr) == 0){
            return true;
        }else{
            return false ;
        }

    }

    private void configureMode(){
        // A missing extra defaults to 1002, the registration layout with team code and name
        // fields; 1018 fills and locks the phone box with the stored username and focuses the
        // first code box; any other value only changes the title.
        resetType = mSafeIntent.getIntExtra("isResetPwd", 1002);
        if (resetType == 1002) {
            titleView.setText(R.string.saas_register_title);
            teamCodeLabel.setVisibility(View.VISIBLE);
            teamCodeEdit.setVisibility(View.VISIBLE);
            nickLabel.setVisibility(View.VISIBLE);
            nickEdit.setVisibility(View.VISIBLE);
        } else if (resetType == 1018) {
            titleView.setText(R.string.saas_reset_pwd);
            phoneEdit.setText(GuideHelper.getUsername());
            phoneEdit.setEnabled(false);
            codeEdit1.requestFocus();
        }else{
            titleView.setText(R.string.saas_forget_pwd_title);
        }
    }

    private void showCodeError(String errorMsg){
        // An empty server message falls back to the generic failure text; in both cases the
        // success tip is hidden so the two tips do not show at once.
        if (TextUtils.isEmpty(errorMsg)){
            codeErrorView.setText(R.string.tip_valid_code_get_fail);
        }else{
            codeErrorView.setText(errorMsg);
        }
        codeErrorView.setVisibility(View.VISIBLE);
        codeTipView.setVisibility(View.GONE);
    }

    private void setupProtocolLink(){
        // The protocol title fills the tip's format argument, and the result is parsed as HTML, so
        // any anchor in it becomes a URLSpan.
        String tip = getString(R.string.saas_register_tip,getString(R.string.saas_user_protocol_title));
        registerTipView.setText(Html.fromHtml(tip));
        registerTipView.setMovementMethod(LinkMovementMethod.getInstance());

        //处理自定义超言链接效果
        CharSequence seq = registerTipView.getText();
        // All spans are cleared from a builder copy and each former URLSpan range gets a
        // ProtocolSpan, so tapping the link opens the in-app agreement page instead of following
        // the anchor's href.
        if (seq instanceof Spannable){
            Spannable spanText = (Spannable) seq;
            int end = seq.length();
            Object[] spans = spanText.getSpans(0,end, URLSpan.class);
            SpannableStringBuilder spanBuilder = SpannableStringBuilder.valueOf(seq);
            spanBuilder.clearSpans();
            for (Object span:spans){
                int start = spanText.getSpanStart(span);
                int endIndex = spanText.getSpanEnd(span);
                ProtocolSpan protocolSpan = new ProtocolSpan(this);
                // SPAN_EXCLUSIVE_INCLUSIVE means text inserted at the end of the range would join
                // the link.
                spanBuilder.setSpan(protocolSpan,start,endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            registerTipView.setText(spanBuilder);

        }

        if (resetType == 1002) {
            registerTipView.setVisibility(View.VISIBLE);
        }else{
            registerTipView.setVisibility(View.GONE);
        }
    }

    private void bindListeners(){
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Each box passes focus on once it holds a character; the sixth box's watcher is given the
        // first box but never moves focus there.
        codeEdit1.addTextChangedListener(new CodeTextWatcher(codeEdit1, codeEdit2));
        codeEdit2.addTextChangedListener(new CodeTextWatcher(codeEdit2, codeEdit3));
        codeEdit3.addTextChangedListener(new CodeTextWatcher(codeEdit3, codeEdit4));
        codeEdit4.addTextChangedListener(new CodeTextWatcher(codeEdit4, codeEdit5));
        codeEdit5.addTextChangedListener(new CodeTextWatcher(codeEdit5, codeEdit6));
        codeEdit6.addTextChangedListener(new CodeTextWatcher(codeEdit6, codeEdit1));

        // Delete in an empty box, or with the cursor at its start, clears the previous box and
        // focuses it; the first box gets no such listener.
        codeEdit6.setOnKeyListener(new DeleteKeyListener(codeEdit6, codeEdit5));
        codeEdit5.setOnKeyListener(new DeleteKeyListener(codeEdit5, codeEdit4));
        codeEdit4.setOnKeyListener(new DeleteKeyListener(codeEdit4, codeEdit3));
        codeEdit3.setOnKeyListener(new DeleteKeyListener(codeEdit3, codeEdit2));
        codeEdit2.setOnKeyListener(new DeleteKeyListener(codeEdit2, codeEdit1));
    }

    /**
     * 获取验证码
     * @return
     */
    private String readValidCode(){
        // Joins the six boxes; the result must be exactly six characters, so one blank box (length
        // 5) returns null and shows the input prompt.
        StringBuilder builder = new StringBuilder();
        builder.append(codeEdit1.getText().toString());
        builder.append(codeEdit2.getText().toString());
        builder.append(codeEdit3.getText().toString());
        builder.append(codeEdit4.getText().toString());
        builder.append(codeEdit5.getText().toString());
        builder.append(codeEdit6.getText().toString());
        if (builder.toString().length() != 6) {
            codeErrorView.setText(R.string.saas_please_input_valid_code);
            codeErrorView.setVisibility(View.VISIBLE);
            return null;
        }
        return builder.toString();
    }

    /**
     * 验证手机号码
     * @return
     */
    private String readPhoneNumber(){
        String phoneNum = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNum)) {
            //未输入手机号
            codeErrorView.setText(R.string.saas_please_input_phone_number);
            codeErrorView.setVisibility(View.VISIBLE);
            return null;
        }
        // Only the trimmed length is checked: anything under 11 characters, such as 12345, is
        // rejected, and 11 or more passes with no digit check.
        if (phoneNum.length() < 11) {
            //手机长度不对
            codeErrorView.setText(R.string.saas_phone_number_format_error);
            codeErrorView.setVisibility(View.VISIBLE);
            return null;
        }
        return phoneNum;
    }

    /**
     * 提交注册
     */
    private void submitRegistration(){
        // Both readers run before the null check, so when both fail, the code prompt, written
        // last, replaces the phone message in the error view.
        String phoneNum = readPhoneNumber();
        String code = readValidCode();
        if (phoneNum == null || code == null) {
            return;
        }
        codeErrorView.setVisibility(View.GONE);
        GenericRequest request = new GenericRequest() ;
        request.setUrl(ApiUrls.checkVcodeUrl()) ;
        // Registration mode sends useType 3 and every other mode sends 1; requestValidCode uses
        // the same 3 for registration.
        request.addParam("useType", resetType == 1002 ? "3" : "1");
        request.addParam("telphone", phoneNum);
        request.addParam("verificationCode", code);
        request.setCallback(new BaseRequest.ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                dismissProgressDialog();
                // Two gates: the server must report success, and its message must pass
                // checkValidCode; only then does the flow continue.
                if (result.isSuccess()) {
                    if (checkValidCode(result.getMessage())) {
                        shortToast(R.string.saas_check_valid_code_ok);
                        //注册
                        goToSetPassword();
                    }else{
                        shortToast(R.string.saas_check_valid_code_fail);
                    }
                }else{
                    showCodeError(result.getMessage());
                }
            }

            @Override
            public void onError(String errorMsg, int errorCode) {
                dismissProgressDialog();
                showCodeError(errorMsg);
            }
        });
        request.execute();
        // The dialog is shown after execute, and both callbacks dismiss it whatever the outcome.
        showProgressDialog();
    }

    /**
     * 请求短信验证码
     */
    private void requestValidCode(){
        final String phoneNum = readPhoneNumber();
        if (phoneNum == null) {
            return;
        }
        codeErrorView.setVisibility(View.GONE);
        showProgressDialog();
        GenericRequest request = new GenericRequest() ;
        // Registration and the other modes call different endpoints and name the phone parameter
        // differently: telphone with useType 3, or phoneNo.
        if (resetType == 1002) {
            request.setUrl(ApiUrls.sendSmsUrl());
            request.addParam("telphone", phoneNum);
            request.addParam("useType", "3");
        } else{
            request.setUrl(ApiUrls.forgetPasswordSmsUrl());
            request.addParam("phoneNo", phoneNum);
        }
        request.setCallback(new BaseRequest.ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                dismissProgressDialog();
                if (result.isSuccess()) {
                    // The countdown starts only after the server confirms the send, so a failed
                    // request leaves the button as it was.
                    countdownTimer.startCountdown();
                    codeTipView.setVisibility(View.VISIBLE);
                    String tip = getResources().getString(R.string.tip_valid_code);
                    // phoneNum is final so this callback can read it; it fills the placeholder in
                    // the tip text.
                    tip = String.format(tip, phoneNum);
                    codeTipView.setText(Html.fromHtml(tip));
                    codeEdit1.requestFocus();
                }else{
                    showCodeError(result.getMessage());
                }
            }
            @Override
            public void onError(String errorMsg, int errorCode) {
                dismissProgressDialog();
                // Unlike a server-side failure, which goes to the error view, transport errors
                // show as a toast, and an empty message shows nothing.
                if (!TextUtils.isEmpty(errorMsg)) {
                    shortToast(errorMsg);
                }
            }
        });
        request.execute();
        showProgressDialog();
    }

    private void goToSetPassword(){
        // The team code is optional and goes out as an empty string when blank; the name is
        // required only in registration mode, where a blank name stops here with a toast.
        String teamCode = "";
        if (teamCodeEdit.getText() != null) {
            teamCode = teamCodeEdit.getText().toString().trim();
        }
        String nick = "";
        if (resetType == 1002) {
            if (nickEdit.getText() == null || TextUtils.isEmpty(nickEdit.getText().toString().trim())) {
                shortToast(R.string.saas_user_nick_empty_tip);
                nickEdit.requestFocus();
                return ;
            }else{
                nick = nickEdit.getText().toString().trim();
            }
        }
        Intent intent = new Intent(this, SMSSetPasswordActivity.class);
        intent.putExtra("isResetPwd", resetType);
        intent.putExtra("loginName", phoneEdit.getText().toString());
        // The code is read again from the boxes rather than kept from submitRegistration.
        intent.putExtra("verifyCode", readValidCode());
        intent.putExtra("teamCode", teamCode);
        intent.putExtra("nickName", nick);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //获取验证码
            case R.id.btnGetValidCode:
                requestValidCode();
                break;
            //提交注册
            case R.id.btnSummit:
                submitRegistration() ;
                break;
            case R.id.menuClose:
                finish();
                break;

        }
    }

    /**
     * Runs on the main looper, updating the request button once per second for 60 seconds and then
     * restoring it; the running flag both blocks a second start and ends the loop.
     */
    private class CountdownTimer implements  Runnable{

        private int secondsLeft = 60 ;
        private Handler handler = new Handler(Looper.getMainLooper());
        private boolean running = false ;

        private void startCountdown(){
            // A tap while counting is ignored, so repeated requests cannot stack extra callbacks.
            if (running) {
                return ;
            }
            secondsLeft = 60;
            running = true;
            handler.post(this);
        }

        private void stopCountdown(){
            // Only clears the flag; the next posted run sees it and calls resetButton, which
            // removes pending callbacks.
            running = false ;
        }

        private void resetButton(){
            getCodeButton.setText(getResources().getString(R.string.btn_resend_valid_code));
            running = false ;
            handler.removeCallbacks(this);
            getCodeButton.setEnabled(true);
        }

        @Override
        public void run() {
            String text ;
            if (running && secondsLeft > 0 ) {
                getCodeButton.setEnabled(false);
                // Builds mm:ss by hand: 60 shows 01:00, 10 to 59 show as 00:45 does, and 1 to 9
                // get a padding zero, so 5 becomes 00:05.
                if(secondsLeft == 60){
                    text = "01:00";
                }else if (secondsLeft <= 59 && secondsLeft >= 10) {
                    text = String.format("00:%d",secondsLeft);
                }else{
                    text = String.format("00:0%d", secondsLeft);
                }
                getCodeButton.setText(text);
                // Decrement, then repost; when the count reaches 0 the next run takes the else
                // branch and restores the button, so the 60 ticks span about a minute.
                --secondsLeft;
                handler.postDelayed(this, 1000);
            }else{
                resetButton();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the running flag so the pending tick stops rescheduling.
        countdownTimer.stopCountdown();
    }

    /**
     * On tap, tints the clicked view and opens ProtocolWebActivity with the agreement URL and
     * title under the protocolUrl and protocolTitle extras that activity reads.
     */
    private class ProtocolSpan extends ClickableSpan {

        private Context context ;

        public ProtocolSpan(Context context){
            this.context = context ;
        }

        @Override
        public void onClick(View view) {
            view.setBackgroundColor(context.getResources().getColor(R.color.translucent));
            Intent intent = new Intent(context,ProtocolWebActivity.class);
            intent.putExtra("protocolUrl",ApiUrls.userAgreementUrl());
            intent.putExtra("protocolTitle",context.getString(R.string.saas_user_protocol_title));
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Draws the link in the blue color without an underline instead of the default link
            // style.
            ds.setColor(context.getResources().getColor(R.color.color_blue_show));
            ds.setUnderlineText(false);
        }
    }

    private class CodeTextWatcher implements TextWatcher {

        private AppCompatEditText currentEdit ;

        private AppCompatEditText nextEdit ;

        public CodeTextWatcher (AppCompatEditText currentEdit,AppCompatEditText nextEdit){
            this.currentEdit = currentEdit ;
            this.nextEdit    = nextEdit ;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any change recenters the text; focus moves on only when the box holds exactly one
            // character, so deleting back to empty or pasting two characters keeps focus here.
            currentEdit.setGravity(Gravity.CENTER_HORIZONTAL);
            if (1 == charSequence.length()) {
                if (!currentEdit.equals(codeEdit6)) {
                    nextEdit.requestFocus();
                }
            }
        }


    }

    private class DeleteKeyListener implements View.OnKeyListener{

        private AppCompatEditText currentEdit ;
        private AppCompatEditText previousEdit ;

        public DeleteKeyListener(AppCompatEditText currentEt,AppCompatEditText previousEt){
            currentEdit = currentEt ;
            previousEdit = previousEt ;
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Only the key-down half of delete is handled; returning false lets the box still
            // process the key, so the current box's own text is deleted as usual.
            if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (TextUtils.isEmpty(currentEdit.getText())) {
                    previousEdit.setText("") ;
                    previousEdit.requestFocus();
                }else if (currentEdit.getSelectionStart() == 0){
                    previousEdit.setText("");
                    previousEdit.requestFocus();
                }
            }
            return false;
        }

    }
}
