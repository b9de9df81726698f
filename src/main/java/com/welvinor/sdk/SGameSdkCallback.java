/*
 * Receives the JSON result string for the request with the given id.
 */
package com.welvinor.sdk;

public interface SGameSdkCallback {
    void onResult(String requestId, String resultJson);
}
