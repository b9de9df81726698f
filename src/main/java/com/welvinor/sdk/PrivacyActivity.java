/*
 * Gates the game behind the privacy notice. onCreate either forwards at once to SGameUnityActivity
 * when consent for the current policy version is stored, or builds the notice and its two buttons
 * in code. Agreeing stores the version and then forwards; declining only closes this screen.
 */
package com.welvinor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 隐私协议页：已同意当前版本时直接进入游戏，否则展示协议，同意后记录版本并进入游戏。
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view is built, so a user who already consented never sees the notice.
        if (PrivacyConsent.isAccepted(this)) {
            openGame();
            return;
        }

        TextView notice = new TextView(this);
        notice.setText("欢迎进入游戏！在使用前，请阅读并同意《用户协议》与《隐私政策》。"
                + "我们会按照协议收集和使用您的账号、设备与支付信息，用于登录、充值与保障游戏安全。");

        Button agree = new Button(this);
        agree.setText("同意");
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before openGame, since SGameUnityActivity checks consent itself and would
                // send a user without it back here.
                PrivacyConsent.setAccepted(PrivacyActivity.this, PrivacyConsent.CURRENT_POLICY_VERSION);
                openGame();
            }
        });

        Button decline = new Button(this);
        decline.setText("不同意");
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不同意则不记录任何内容，直接离开。
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(notice);
        layout.addView(agree);
        layout.addView(decline);
        setContentView(layout);
    }

    private void openGame() {
        startActivity(new Intent(this, SGameUnityActivity.class));
        // Finishing keeps this screen off the back stack behind the game.
        finish();
    }
}
