/*
 * Contract for a provider: an id used for routing, plus the request handler.
 */
package com.welvinor.sdk;

import android.app.Activity;

import org.json.JSONObject;

public interface SGameSdkProvider {
    String providerId();

    void request(Activity activity, String requestId, String action, JSONObject params, SGameSdkCallback callback);
}
