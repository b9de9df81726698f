/*
 * Routes requests to pluggable SGameSdkProvider implementations and forwards Activity lifecycle
 * events to them. A static registry maps lower-cased provider ids to instances; it is filled at
 * class load from optional provider classes and later by registerProvider. request parses the JSON
 * payload, picks the provider named by provider_id and the current Activity, and hands over the
 * callback. Any failure before or during that hand-off is reported through send as JSON with
 * success, error and data. Lifecycle methods call same-named public methods on each provider by
 * reflection, so providers implement only the ones they need.
 */
package com.welvinor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SGameSdkBridge {
    private static final String TAG = "SGameSdkBridge";
    /**
     * Keyed by trimmed lower-case id; registering the same id again replaces the earlier provider.
     */
    private static final Map<String, SGameSdkProvider> PROVIDERS = new HashMap<>();
    /**
     * Set by setActivity and by onCreate, onStart, onRestart and onResume; the pause, stop and
     * destroy forwards leave it unchanged.
     */
    private static Activity currentActivity;

    static {
        // Each class is loaded by name, so a provider that is not in the build is skipped without
        // error.
        tryRegister("com.welvinor.sdk.providers.SGameAlipayProvider");
        tryRegister("com.welvinor.sdk.providers.SGameWechatProvider");
        tryRegister("com.welvinor.sdk.providers.SGameTapTapProvider");
        tryRegister("com.welvinor.sdk.providers.SGameQuickSdkProvider");
        tryRegister("com.welvinor.sdk.providers.SGameHykbProvider");
    }

    private SGameSdkBridge() {
    }

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void registerProvider(SGameSdkProvider provider) {
        if (provider == null || provider.providerId() == null || provider.providerId().trim().isEmpty()) {
            return;
        }
        // Example: id " TapTap " is stored under "taptap", matching how request normalises
        // provider_id.
        PROVIDERS.put(provider.providerId().trim().toLowerCase(), provider);
        Log.i(TAG, "register provider: " + provider.providerId());
    }

    public static void request(String requestId, String action, String paramsJson, SGameSdkCallback callback) {
        final JSONObject params;
        try {
            // A null or blank payload becomes an empty object, which then fails the provider_id
            // check below.
            params = paramsJson == null || paramsJson.trim().isEmpty()
                ? new JSONObject()
                : new JSONObject(paramsJson);
        } catch (JSONException e) {
            send(callback, requestId, false, "payload JSON parse failed: " + e.getMessage(), null);
            return;
        }

        // A missing provider_id reads as an empty string.
        String providerId = params.optString("provider_id", "").trim().toLowerCase();
        if (providerId.isEmpty()) {
            send(callback, requestId, false, "provider_id is empty", null);
            return;
        }

        SGameSdkProvider provider = PROVIDERS.get(providerId);
        if (provider == null) {
            send(callback, requestId, false, "provider not registered: " + providerId, null);
            return;
        }

        // Falls back to Unity's current activity when setActivity was never called or was given
        // null.
        Activity activity = currentActivity != null ? currentActivity : UnityPlayer.currentActivity;
        if (activity == null) {
            send(callback, requestId, false, "current Activity is null", null);
            return;
        }

        try {
            // From here the provider holds the callback and decides when to answer.
            provider.request(activity, requestId, action, params, callback);
        } catch (Throwable e) {
            Log.e(TAG, "request failed", e);
            // A null exception message becomes an empty error string inside send.
            send(callback, requestId, false, e.getMessage(), null);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every registered provider receives every result, whatever its requestCode.
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onActivityResult",
                new Class<?>[]{Activity.class, int.class, int.class, Intent.class},
                new Object[]{activity, requestCode, resultCode, data});
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onNewIntent",
                new Class<?>[]{Activity.class, Intent.class},
                new Object[]{activity, intent});
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onRequestPermissionsResult",
                new Class<?>[]{Activity.class, int.class, String[].class, int[].class},
                new Object[]{activity, requestCode, permissions, grantResults});
        }
    }

    public static void onCreate(Activity activity) {
        // The activity is recorded before providers run, so a request made from a provider's
        // onCreate finds it.
        setActivity(activity);
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onCreate",
                new Class<?>[]{Activity.class},
                new Object[]{activity});
        }
    }

    public static void onResume(Activity activity) {
        setActivity(activity);
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onResume",
                new Class<?>[]{Activity.class},
                new Object[]{activity});
        }
    }

    public static void onStart(Activity activity) {
        setActivity(activity);
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onStart",
                new Class<?>[]{Activity.class},
                new Object[]{activity});
        }
    }

    public static void onRestart(Activity activity) {
        setActivity(activity);
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onRestart",
                new Class<?>[]{Activity.class},
                new Object[]{activity});
        }
    }

    public static void onPause(Activity activity) {
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onPause",
                new Class<?>[]{Activity.class},
                new Object[]{activity});
        }
    }

    public static void onStop(Activity activity) {
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onStop",
                new Class<?>[]{Activity.class},
                new Object[]{activity});
        }
    }

    public static void onDestroy(Activity activity) {
        for (SGameSdkProvider provider : PROVIDERS.values()) {
            invokeLifecycle(provider, "onDestroy",
                new Class<?>[]{Activity.class},
                new Object[]{activity});
        }
    }

    /**
     * Does nothing when callback is null. A null error or data becomes an empty string or an empty
     * object, so the result always carries all three keys.
     */
    public static void send(SGameSdkCallback callback, String requestId, boolean success, String error, JSONObject data) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("error", error == null ? "" : error);
            result.put("data", data == null ? new JSONObject() : data);
            callback.onResult(requestId, result.toString());
        } catch (JSONException e) {
            // The fixed fallback text keeps the same three-key shape when building the object
            // fails.
            callback.onResult(requestId, "{\"success\":false,\"error\":\"response JSON build failed\",\"data\":{}}");
        }
    }

    public static void sendUnityEvent(String eventName, JSONObject data) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("event", eventName == null ? "" : eventName);
            payload.put("data", data == null ? new JSONObject() : data);
            // Delivers {"event":..., "data":...} to the OnSdkEvent method of the Unity object
            // named SGameSdkBridgeReceiver; any failure is logged, not thrown.
            UnityPlayer.UnitySendMessage(
                "SGameSdkBridgeReceiver",
                "OnSdkEvent",
                payload.toString());
        } catch (Throwable e) {
            Log.e(TAG, "send Unity event failed: " + eventName, e);
        }
    }

    private static void tryRegister(String className) {
        try {
            Class<?> providerClass = Class.forName(className);
            // Needs an accessible no-argument constructor; a loaded class that is not an
            // SGameSdkProvider is ignored.
            Object provider = providerClass.newInstance();
            if (provider instanceof SGameSdkProvider) {
                registerProvider((SGameSdkProvider) provider);
            }
        } catch (ClassNotFoundException ignored) {
            // Optional provider is not packaged in this APK.
        } catch (Throwable e) {
            Log.e(TAG, "register provider failed: " + className, e);
        }
    }

    private static void invokeLifecycle(SGameSdkProvider provider, String methodName, Class<?>[] parameterTypes, Object[] args) {
        try {
            // getMethod finds only public methods whose parameter types match exactly, so an
            // onPause taking an Activity subclass, or Integer instead of int, is never called.
            // Exceptions thrown inside the provider arrive wrapped and are logged.
            provider.getClass().getMethod(methodName, parameterTypes).invoke(provider, args);
        } catch (NoSuchMethodException ignored) {
            // Provider does not implement this optional lifecycle method.
        } catch (Throwable e) {
            Log.e(TAG, "lifecycle dispatch failed: " + methodName + ", provider=" + provider.providerId(), e);
        }
    }
}
