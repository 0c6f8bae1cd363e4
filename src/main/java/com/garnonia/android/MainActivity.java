/*
 * Runs the login step. onCreate reads an int loginType from the intent, which is 0 when the extra
 * is absent. It then either forwards at once to gesture verification or the web shell, or it shows
 * the name and password form. login() checks both fields and sends a LoginRequest with them. On a
 * successful response it saves the credentials through GuideHelper and opens MainWebActivity with
 * the session id and both credentials. The form's two links open SMSResetPasswordActivity.
 */
package com.garnonia.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garnonia.android.gesture.GestureVerifyActivity;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.LoginRequest;
import com.garnonia.android.response.LoginResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.GuideHelper;

/**
 * The login screen. Started without a loginType it first tries the saved gesture, then the
 * remember-me token; otherwise, and for every loginType, it shows the form.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private EditText loginNameEdit;
    private EditText loginPwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only loginType 0 runs the automatic checks. The gesture check comes first, so a saved
        // gesture is used even when a token is also stored.
        int loginType = mSafeIntent.getIntExtra("loginType", 0);
        if (loginType == 0) {
            if (GuideHelper.hasGesturePassword()) {
                startActivity(new Intent(this, GestureVerifyActivity.class));
                finish();
                return;
            }
            if (TokenStore.getInstance().hasToken()) {
                Intent intent = new Intent(this, MainWebActivity.class);
                // This path gives the web shell the npl extra and no session_id, unlike the form
                // path in login().
                intent.putExtra("npl", true);
                startActivity(intent);
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_main);
        loginNameEdit = findViewById(R.id.edt_login_name);
        loginPwdEdit = findViewById(R.id.edt_login_pwd);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.txt_register).setOnClickListener(this);
        findViewById(R.id.txt_forget_pwd).setOnClickListener(this);
        // 1013 and 1017 only prefill the saved user name. 1016 fills both fields from the intent
        // and submits at once, which is why login() can run inside onCreate after the views are
        // bound.
        if (loginType == 1013 || loginType == 1017) {
            loginNameEdit.setText(GuideHelper.getUsername());
        } else if (loginType == 1016) {
            loginNameEdit.setText(mSafeIntent.getStringExtra("loginName"));
            loginPwdEdit.setText(mSafeIntent.getStringExtra("loginPwd"));
            login();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            login();
        } else if (id == R.id.txt_register) {
            openSmsScreen(1002);
        } else if (id == R.id.txt_forget_pwd) {
            openSmsScreen(1003);
        }
    }

    /**
     * resetType is passed on as the int isResetPwd extra: 1002 from the register link and 1003
     * from the forgot-password link.
     */
    private void openSmsScreen(int resetType) {
        Intent intent = new Intent(this, SMSResetPasswordActivity.class);
        intent.putExtra("isResetPwd", resetType);
        startActivity(intent);
    }

    private void login() {
        // The name is trimmed but the password is not, so spaces in the password are sent as
        // typed. An empty value in either field stops with a toast before any request.
        final String loginName = loginNameEdit.getText().toString().trim();
        final String loginPwd = loginPwdEdit.getText().toString();
        if (TextUtils.isEmpty(loginName)) {
            shortToast(R.string.saas_login_name_empty);
            return;
        }
        if (TextUtils.isEmpty(loginPwd)) {
            shortToast(R.string.saas_login_pwd_empty);
            return;
        }
        showProgressDialog();
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.addParam("username", loginName);
        loginRequest.addParam("password", loginPwd);
        loginRequest.setCallback(new BaseRequest.ResultCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                // Each callback closes the progress dialog before acting, so the dialog opened
                // before execute() does not stay up on success or error.
                dismissProgressDialog();
                if (response.isSuccess()) {
                    // Credentials are saved only when the server reports success. A failed
                    // response just shows its message and leaves the form filled.
                    GuideHelper.setUsername(loginName);
                    GuideHelper.setPassword(loginPwd);
                    Intent intent = new Intent(MainActivity.this, MainWebActivity.class);
                    intent.putExtra("session_id", response.getSessionId());
                    intent.putExtra("loginName", loginName);
                    intent.putExtra("loginPwd", loginPwd);
                    startActivity(intent);
                    finish();
                } else {
                    shortToast(response.getMessage());
                }
            }

            @Override
            public void onError(String msg, int errorCode) {
                dismissProgressDialog();
                shortToast(msg);
            }
        });
        loginRequest.execute();
    }
}
