/*
 * Records which privacy policy version the user accepted, as one int in an app-private
 * SharedPreferences file, and answers whether that version meets a required one. Every read and
 * write goes through the application context. The overload without a context finds the current
 * Unity activity by reflection.
 */
package com.welvinor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrivacyConsent {
    /**
     * Version checked by the overloads that take no explicit version; raising it makes earlier
     * stored acceptances fail the check.
     */
    public static final int CURRENT_POLICY_VERSION = 1;

    public static final String PREFS_NAME = "sgame_privacy";
    public static final String KEY_ACCEPTED_VERSION = "privacy_accepted_version";

    private PrivacyConsent() {
    }

    public static boolean isAccepted(Context context) {
        return isAccepted(context, CURRENT_POLICY_VERSION);
    }

    public static boolean isAccepted(Context context, int requiredVersion) {
        if (context == null || requiredVersion <= 0) {
            return false;
        }
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0 and the required version is at least 1, so no stored value
        // means false; stored 1 against required 2 also gives false.
        return preferences.getInt(KEY_ACCEPTED_VERSION, 0) >= requiredVersion;
    }

    public static boolean isAccepted(int requiredVersion) {
        return isAccepted(resolveContext(), requiredVersion);
    }

    public static void setAccepted(Context context, int version) {
        if (context == null || version <= 0) {
            return;
        }
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Overwrites any stored value, so passing a smaller version lowers the recorded one.
        editor.putInt(KEY_ACCEPTED_VERSION, version);
        editor.apply();
    }

    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        // Clears every key in this preferences file, not just the accepted version.
        context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();
    }

    private static Context resolveContext() {
        try {
            // The static field is read with a null receiver; any lookup failure, including the
            // Unity class being absent, yields null, which isAccepted treats as not accepted.
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Object activity = unityPlayerClass.getField("currentActivity").get(null);
            return activity instanceof Context ? (Context) activity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
