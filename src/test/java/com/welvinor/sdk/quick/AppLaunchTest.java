/*
 * Each activity is built from the intent the previous one recorded, so the test walks the real
 * chain rather than naming classes itself. Consent is cleared first, so the chain must stop at the
 * notice. The screens it reaches are printed to the output of the start command.
 */
package com.welvinor.sdk.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welvinor.sdk.PrivacyActivity;
import com.welvinor.sdk.PrivacyConsent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's application, then its launcher intent, through
 * the splash to the privacy screen. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launcherShowsSplashThenPrivacyScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SGameGameApplication);
        PrivacyConsent.clear(RuntimeEnvironment.getApplication());

        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        // Null would mean the manifest declares no launcher activity.
        assertNotNull(launch);
        Activity splash = start(launch);
        assertTrue(splash instanceof SGameQuickSdkSplashActivity);
        View background = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // The content's first child is the full-screen view that the splash base class fills with
        // getBackgroundColor.
        assertEquals(Color.parseColor("#0B0E14"), ((ColorDrawable) background.getBackground()).getColor());
        System.out.println("screen: splash " + splash.getClass().getName());

        // Five seconds of main-looper time is longer than the splash delay, so onSplashStop has
        // run before the checks that follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());

        Activity privacy = start(next);
        // Not finishing means the notice is shown rather than skipped, since no consent is stored.
        assertFalse(privacy.isFinishing());
        System.out.println("screen: privacy " + privacy.getClass().getName());
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Passing the intent keeps its component and extras visible to the activity through
        // getIntent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
