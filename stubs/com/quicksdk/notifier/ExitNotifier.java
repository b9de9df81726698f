// Stand-in for the channel SDK's ExitNotifier: how the SDK answers exit. The real SDK is not part of this build.
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
