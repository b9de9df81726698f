// Stand-in for the channel SDK's LogoutNotifier: how the SDK answers logout, asked for or started by the channel. The real SDK is not part of this build.
package com.quicksdk.notifier;

public interface LogoutNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
