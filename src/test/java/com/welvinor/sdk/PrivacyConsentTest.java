/*
 * Runs the context-free isAccepted(int) against consent stored through a Context. It checks a
 * match on the current version, a refusal of a higher version, revocation through clear, and the
 * answer when no activity is current.
 */
package com.welvinor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The consent calls that game scripts make, which find their context through UnityPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    @Test
    public void scriptsReadAndRevokeConsentThroughCurrentActivity() {
        PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), PrivacyConsent.CURRENT_POLICY_VERSION);
        // Building the game activity makes it UnityPlayer.currentActivity, which the context-free
        // calls use.
        SGameUnityActivity game = Robolectric.buildActivity(SGameUnityActivity.class).setup().get();

        assertTrue(PrivacyConsent.isAccepted(PrivacyConsent.CURRENT_POLICY_VERSION));
        // Consent to one version does not cover the next one.
        assertFalse(PrivacyConsent.isAccepted(PrivacyConsent.CURRENT_POLICY_VERSION + 1));

        PrivacyConsent.clear(UnityPlayer.currentActivity);
        assertFalse(PrivacyConsent.isAccepted(PrivacyConsent.CURRENT_POLICY_VERSION));
        SGameUnityActivity again = Robolectric.buildActivity(SGameUnityActivity.class).setup().get();
        // After clear, a newly built game activity forwards to PrivacyActivity again.
        assertEquals(PrivacyActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        PrivacyConsent.setAccepted(game, PrivacyConsent.CURRENT_POLICY_VERSION);
        UnityPlayer.currentActivity = null;
        // Consent is stored again, yet with no current activity the call answers false.
        assertFalse(PrivacyConsent.isAccepted(PrivacyConsent.CURRENT_POLICY_VERSION));
    }
}
