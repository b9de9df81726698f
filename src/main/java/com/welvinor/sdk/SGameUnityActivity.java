/*
 * Hosts the Unity player in an Activity that first requires privacy consent, and forwards system
 * events to both the player and SGameSdkBridge. onCreate sends users without an accepted policy to
 * PrivacyActivity and finishes without building a player, so later callbacks check hasPlayer
 * before touching the player or the bridge. Once the player exists, lifecycle, memory,
 * configuration, focus, key and touch events go to it. Lifecycle events, new intents, activity
 * results and permission results also reach the bridge's providers.
 */
package com.welvinor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class SGameUnityActivity extends Activity implements IUnityPlayerLifecycleEvents {
    /**
     * Stays null when consent was missing; hasPlayer tests exactly this.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (!PrivacyConsent.isAccepted(this)) {
            Intent intent = new Intent(this, PrivacyActivity.class);
            // Starts the privacy screen in a fresh task that replaces this one, and finish then
            // removes this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // The possibly rewritten arguments are stored back in the launch intent before the player
        // is created.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Runs after the view is set and records this activity for later bridge requests.
        SGameSdkBridge.onCreate(this);
    }

    /**
     * Subclass hook; by default the arguments, including null, pass through unchanged.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }

    private boolean hasPlayer() {
        return mUnityPlayer != null;
    }

    public void onUnityPlayerQuitted() {
    }

    public void onUnityPlayerUnloaded() {
        // Sends the whole task to the background instead of finishing the activity.
        moveTaskToBack(true);
    }

    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent.
        setIntent(intent);
        if (hasPlayer()) {
            mUnityPlayer.newIntent(intent);
            SGameSdkBridge.onNewIntent(this, intent);
        }
    }

    @Override protected void onDestroy()
    {
        if (hasPlayer()) {
            mUnityPlayer.destroy();
        }

        super.onDestroy();

        // destroy does not null mUnityPlayer, so this check still passes whenever a player was
        // created.
        if (hasPlayer()) {
            SGameSdkBridge.onDestroy(this);
        }
    }

    @Override protected void onStart()
    {
        super.onStart();
        if (hasPlayer()) {
            mUnityPlayer.onStart();
            SGameSdkBridge.onStart(this);
        }
    }

    /**
     * Only the bridge is told; the player gets no restart call.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (hasPlayer()) {
            SGameSdkBridge.onRestart(this);
        }
    }

    @Override protected void onStop()
    {
        super.onStop();
        if (hasPlayer()) {
            mUnityPlayer.onStop();
            SGameSdkBridge.onStop(this);
        }
    }

    @Override protected void onPause()
    {
        super.onPause();
        if (hasPlayer()) {
            mUnityPlayer.onPause();
            SGameSdkBridge.onPause(this);
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (hasPlayer()) {
            mUnityPlayer.onResume();
            SGameSdkBridge.onResume(this);
        }
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        if (hasPlayer()) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Other trim levels are ignored. Only TRIM_MEMORY_RUNNING_CRITICAL reaches the player.
        if (level != TRIM_MEMORY_RUNNING_CRITICAL) { return; }
        if (hasPlayer()) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (hasPlayer()) {
            mUnityPlayer.configurationChanged(newConfig);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasPlayer()) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (hasPlayer()) {
            // Results go only to the bridge's providers, not to the player.
            SGameSdkBridge.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (hasPlayer()) {
            SGameSdkBridge.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events, which carry repeated keys or a character string, go
        // straight to the player; the rest take the normal path to onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && hasPlayer()) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Without a player, keys fall back to default Activity handling.
        return hasPlayer() ? mUnityPlayer.onKeyUp(keyCode, event) : super.onKeyUp(keyCode, event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return hasPlayer() ? mUnityPlayer.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return hasPlayer() ? mUnityPlayer.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return hasPlayer() ? mUnityPlayer.onGenericMotionEvent(event) : super.onGenericMotionEvent(event);
    }
}
