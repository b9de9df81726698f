// Stand-in for the channel SDK's QuickSdkSplashActivity: shows getBackgroundColor() full screen,
// then calls onSplashStop() on the main thread after a short delay. The real SDK is not part of
// this build.
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class QuickSdkSplashActivity extends Activity {
    /**
     * Fixed at 1.5 s here and showing only the colour; the channel SDK's splash runs as long as
     * the channel's own splash images.
     */
    private static final long SPLASH_MS = 1500L;

    public abstract int getBackgroundColor();

    public abstract void onSplashStop();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View background = new View(this);
        background.setBackgroundColor(getBackgroundColor());
        setContentView(background);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onSplashStop();
                }
            }
        }, SPLASH_MS);
    }
}
