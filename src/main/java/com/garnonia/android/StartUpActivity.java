/*
 * Splash screen: shows the start-up layout full screen, then 2000 ms later opens GuideActivity and
 * finishes so Back doesn't return here; if destroyed sooner, BaseActivity.onDestroy drops the
 * pending post.
 */
package com.garnonia.android;

import android.content.Intent;
import android.os.Bundle;

import com.garnonia.android.saas.R;

/**
 * 启动界面
 */
public class StartUpActivity extends BaseActivity {

    private void goToGuide() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_start_up);
        handler.postDelayed(() -> goToGuide(), 2000);
    }
}
