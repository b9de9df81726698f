/*
 * Builds SGameUnityActivity with and without stored consent. Without consent, it forwards to
 * PrivacyActivity in a cleared task and never creates the player. With consent, the player fills
 * the content view, the activity becomes UnityPlayer.currentActivity, the launch intent is kept
 * and the channel provider starts. Unloading the player then sends the task to the background.
 */
package com.welvinor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.welvinor.sdk.providers.SGameQuickSdkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The game activity is never destroyed here: the channel provider's onDestroy ends the process. */
@RunWith(RobolectricTestRunner.class)
public class SGameUnityActivityTest {

    @Test
    public void withoutConsentClearsTaskIntoPrivacy() {
        // Nothing is stored, so onCreate must take the redirect.
        PrivacyConsent.clear(RuntimeEnvironment.getApplication());
        SGameUnityActivity game = Robolectric.buildActivity(SGameUnityActivity.class).setup().get();

        assertTrue(game.isFinishing());
        // A null player shows that the redirect happened before the player was built.
        assertNull(game.mUnityPlayer);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void withConsentHostsPlayerAndStartsChannel() {
        PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), PrivacyConsent.CURRENT_POLICY_VERSION);
        // Registered before the build so that the activity's startup uses this provider.
        SGameSdkBridge.registerProvider(new SGameQuickSdkProvider());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SGameUnityActivity.class)
                .putExtra("unity", "-force-gles");
        SGameUnityActivity game = Robolectric.buildActivity(SGameUnityActivity.class, intent).setup().get();

        ViewGroup content = game.findViewById(android.R.id.content);
        assertSame(game.mUnityPlayer, content.getChildAt(0));
        assertSame(game, UnityPlayer.currentActivity);
        // The intent's unity extra reaches getIntent unchanged.
        assertEquals("-force-gles", game.getIntent().getStringExtra("unity"));

        // The channel provider starts channel init by itself, with the manifest's product keys.
        assertTrue(ShadowLog.getLogsForTag("QuickSDK").get(0).msg.contains("product_code=YOUR_PRODUCT_CODE"));

        game.onUnityPlayerUnloaded();
        // Unloading the player moves the task to the background.
        assertTrue(shadowOf(game).isTaskMovedToBack());
    }
}
