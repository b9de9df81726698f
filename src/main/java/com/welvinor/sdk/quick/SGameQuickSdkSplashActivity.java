/*
 * Splash screen on a dark background that opens the privacy screen when the splash ends.
 */
package com.welvinor.sdk.quick;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;
import com.welvinor.sdk.PrivacyActivity;

/**
 * 启动页 Activity，启动页结束后跳转到 PrivacyActivity。
 */
public class SGameQuickSdkSplashActivity extends QuickSdkSplashActivity {

    private static final int COLOR_BG = Color.parseColor("#0B0E14");

    @Override
    public int getBackgroundColor() {
        // 背景色
        return COLOR_BG;
    }

    @Override
    public void onSplashStop() {
        // 启动页结束，跳转到隐私协议页面
        Intent intent = new Intent(this, PrivacyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the privacy screen does
        // not return here.
        finish();
    }
}
