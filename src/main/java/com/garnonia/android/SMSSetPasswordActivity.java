/*
 * Takes a new password, checks it locally, and sends it with the login name, verification code and
 * other intent extras, either to register an account or to reset a password. initData reads the
 * mode from the "isResetPwd" extra, 1002 by default, which means registration; any other value
 * means a reset. submit builds a GenericRequest whose URL and parameters depend on the mode,
 * encrypts each value with CodeUtil.encrypt, and on success opens MainActivity with login extras.
 * Validation, server and transport errors all appear in pwdErrorTip.
 */
package com.garnonia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.GenericRequest;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.CodeUtil;
import com.garnonia.android.util.GuideHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSSetPasswordActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout llRoot;
    private RelativeLayout menuBackLayout;
    private ImageView ivBack;
    private LinearLayout btnContainer;
    private TextView titleText;
    private AppCompatEditText passwordEdit;
    private ImageView visibleIcon;
    private TextView pwdTipView;
    private TextView pwdErrorTip;
    private Button setCompleteButton;

    /**
     * 1002 registers; 1018 is a reset that also clears the stored login on success; any other
     * value is a plain reset.
     */
    private int mode = 0;
    private String loginName = "";
    private boolean passwordVisible = false;
    private String verifyCode = "";
    private String teamCode;
    private String nickName;

    private void initViews(){
        llRoot = (LinearLayout)findViewById(R.id.ll_root);
        menuBackLayout = (RelativeLayout)findViewById(R.id.menuBack);
        ivBack = (ImageView)findViewById(R.id.iv_back);
        btnContainer = (LinearLayout)findViewById(R.id.btn_container);
        titleText = (TextView)findViewById(R.id.txt_title);
        passwordEdit = (AppCompatEditText)findViewById(R.id.etPassword);
        visibleIcon = (ImageView)findViewById(R.id.ivVisible);
        pwdTipView = (TextView)findViewById(R.id.pwdTip);
        pwdErrorTip = (TextView)findViewById(R.id.pwdErrorTip);
        setCompleteButton = (Button)findViewById(R.id.btnSetComplete);
    }

    /**
     * Matches the whole string: letters, digits, underscore and ~!@#$%^&*? are allowed. "abc12345"
     * passes, "12345678" fails the lookahead, "abc 1234" fails on the space, and a 17-character
     * string fails the length.
     */
    private boolean isValidPassword(String password){
        // 8-16 characters, not only digits, only letters or only symbols
        String pattern = "(?!^(\\d+|[a-zA-Z]+|[~!@#$%^&*?]+)$)^[\\w~!@#$%^&*?]{8,16}$";
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(password);
        return m.matches();
    }

    private void initData(){
        mode = mSafeIntent.getIntExtra("isResetPwd", 1002);
        // These extras may be null; they are passed to CodeUtil.encrypt unchanged in submit.
        loginName = mSafeIntent.getStringExtra("loginName");
        verifyCode = mSafeIntent.getStringExtra("verifyCode");
        teamCode = mSafeIntent.getStringExtra("teamCode");
        nickName = mSafeIntent.getStringExtra("nickName");
        // Registration labels the button Next; a reset labels it Complete.
        if(mode == 1002){
            titleText.setText(R.string.title_register_pwd);
            setCompleteButton.setText(R.string.btn_next);
        }else{
            titleText.setText(R.string.title_forget_pwd);
            setCompleteButton.setText(R.string.btn_complete);
        }
    }

    /**
     * A null or empty message leaves the error line as it was.
     */
    private void showError(String error){
        if(!TextUtils.isEmpty(error)){
            pwdErrorTip.setVisibility(View.VISIBLE);
            pwdErrorTip.setText(error);
        }
    }

    private void bindListeners(){
        setCompleteButton.setOnClickListener(this);
        menuBackLayout.setOnClickListener(this);
        visibleIcon.setOnClickListener(this);
    }

    private void submit(){
        // Leading and trailing spaces are trimmed, so an input of only spaces counts as empty and
        // gets the mode-specific prompt.
        String password = passwordEdit.getText().toString().trim();
        if(TextUtils.isEmpty(password)){
            pwdErrorTip.setVisibility(View.VISIBLE);
            if(mode == 1002){
                pwdErrorTip.setText(R.string.saas_please_input_pwd);
            }else{
                pwdErrorTip.setText(R.string.saas_please_input_new_pwd);
            }
            return;
        }
        // A rule failure shows both the rule hint and the error line and sends nothing.
        if(!isValidPassword(password)){
            pwdTipView.setVisibility(View.VISIBLE);
            pwdErrorTip.setVisibility(View.VISIBLE);
            pwdErrorTip.setText(R.string.saas_not_match_pwd_rule);
            return;
        }

        GenericRequest request = new GenericRequest();
        // Registration sends the login name, password, team key and nickname with useType "3"; a
        // reset sends the phone number and new password with useType "1". Both add the
        // verification code below.
        if(mode == 1002){
            request.setUrl(ApiUrls.registerUrl());
            request.addParam("loginName", CodeUtil.encrypt(this.loginName));
            request.addParam("plainPassword", CodeUtil.encrypt(password));
            request.addParam("useType", CodeUtil.encrypt("3"));
            request.addParam("teamKey", CodeUtil.encrypt(this.teamCode));
            request.addParam("name", CodeUtil.encrypt(nickName));
        } else {
            request.setUrl(ApiUrls.retrievePasswordUrl());
            request.addParam("telphone", CodeUtil.encrypt(this.loginName));
            request.addParam("password", CodeUtil.encrypt(password));
            request.addParam("useType", CodeUtil.encrypt("1"));
        }
        request.addParam("verificationCode", CodeUtil.encrypt(this.verifyCode));
        request.setCallback(new BaseRequest.ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                // Both callbacks close the dialog that submit opens right after execute.
                dismissProgressDialog();
                if(result.isSuccess()){
                    Intent intent = new Intent(SMSSetPasswordActivity.this, MainActivity.class);
                    // MainActivity gets 1006 as the origin. Registration adds loginType 1016 with
                    // the name and the password just entered; resets add loginType 1017.
                    intent.putExtra("activityComeFrom", 1006);
                    if(mode == 1002){
                        shortToast(R.string.saas_register_ok);
                        intent.putExtra("loginType", 1016);
                        intent.putExtra("loginName", loginName);
                        intent.putExtra("loginPwd", password);
                    }else{
                        if(mode == 1018){
                            // For mode 1018 the token, saved password, login status and username
                            // are cleared before MainActivity starts.
                            TokenStore.getInstance().clearToken();
                            GuideHelper.setPassword(""); GuideHelper.setLoginStatus(false);
                            GuideHelper.setUsername("");
                        }
                        shortToast(R.string.saas_register_pwd_set_ok);
                        intent.putExtra("loginType", 1017);
                    }
                    startActivity(intent);
                }else{
                    showError(result.getMessage());
                }
            }

            @Override
            public void onError(String errorMsg, int code) {
                dismissProgressDialog();
                showError(errorMsg);
            }
        });
        request.execute();
        showProgressDialog();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.menuBack:
                finish();
                break;
            case R.id.ivVisible:
                // Switches between masked and plain text and swaps the eye icon; setSelection then
                // puts the cursor back at the end of the password.
                if(passwordVisible){
                    visibleIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_invisible));
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                }else{
                    visibleIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_visible));
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                }
                setSelection(passwordEdit.getText());
                break;
            case R.id.btnSetComplete:
                submit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_set_pwd);
        // On systems below 6.0, BaseActivity turns this white into color_666666.
        setStatusBarColor(R.color.color_ffffff);
        // Views must be found and listeners bound before initData writes the title and button
        // label into them.
        initViews();
        bindListeners();
        initData();
    }
}
