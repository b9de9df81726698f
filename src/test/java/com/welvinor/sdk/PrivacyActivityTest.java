/*
 * Drives PrivacyActivity through Robolectric in its three cases: agreeing, declining, and arriving
 * with consent already stored. The buttons are found by their text in the activity's own layout
 * and clicked. The outcome is then read back from the stored preference, the activity's finishing
 * state and the start it recorded.
 */
package com.welvinor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Before
    public void setUp() {
        // Clears stored consent so each test begins at the notice unless it stores consent itself.
        PrivacyConsent.clear(RuntimeEnvironment.getApplication());
    }

    @Test
    public void agreeStoresVersionAndOpensGame() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertFalse(privacy.isFinishing());
        button(privacy, "同意").performClick();

        // Reads the raw preference rather than calling isAccepted, so the exact stored number is
        // checked; a missing value reads as the default 0.
        assertEquals(PrivacyConsent.CURRENT_POLICY_VERSION, RuntimeEnvironment.getApplication()
                .getSharedPreferences(PrivacyConsent.PREFS_NAME, 0)
                .getInt(PrivacyConsent.KEY_ACCEPTED_VERSION, 0));
        assertGameOpened(privacy);
    }

    @Test
    public void declineStoresNothingAndLeaves() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        button(privacy, "不同意").performClick();

        assertFalse(PrivacyConsent.isAccepted(privacy));
        assertTrue(privacy.isFinishing());
        // Null means no activity was started.
        assertNull(shadowOf(privacy).getNextStartedActivity());
    }

    @Test
    public void storedConsentGoesStraightToGame() {
        PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), PrivacyConsent.CURRENT_POLICY_VERSION);
        // setup runs onCreate, which already finishes and forwards, so no click is needed.
        assertGameOpened(Robolectric.buildActivity(PrivacyActivity.class).setup().get());
    }

    private static void assertGameOpened(Activity privacy) {
        assertTrue(privacy.isFinishing());
        Intent next = shadowOf(privacy).getNextStartedActivity();
        assertEquals(SGameUnityActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Button button(Activity activity, String text) {
        // The content view's first child is the LinearLayout that onCreate passes to
        // setContentView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // contentEquals compares the button's CharSequence text by content, whatever class
            // holds it.
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
