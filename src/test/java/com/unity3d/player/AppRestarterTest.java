/*
 * Checks that AppRestarter.restartApp, given a running SGameUnityActivity, asks for
 * SGameQuickSdkSplashActivity in a new, cleared task and then ends the process with status 0. A
 * temporary security manager turns that exit into an exception, so the test survives it and can
 * inspect the recorded start afterwards.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvinor.sdk.PrivacyConsent;
import com.welvinor.sdk.SGameUnityActivity;
import com.welvinor.sdk.quick.SGameQuickSdkSplashActivity;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRestarterTest {

    @Test
    public void restartRelaunchesLauncherInClearedTaskAndExits() {
        // Consent is stored first; without it the game activity would finish at once and hand over
        // to PrivacyActivity.
        PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), PrivacyConsent.CURRENT_POLICY_VERSION);
        SGameUnityActivity game = Robolectric.buildActivity(SGameUnityActivity.class).setup().get();

        // The process exit is stopped here so that the test run goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Left empty so that every other permission check passes, including the reset in
            // finally.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            AppRestarter.restartApp(game);
            // fail throws AssertionError, which the catch does not take, so a return without
            // exiting fails the test.
            fail("restartApp returned without ending the process");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SGameQuickSdkSplashActivity.class.getName(), relaunch.getComponent().getClassName());
        // Masking limits the check to these two flags, so any other flags on the intent don't
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
