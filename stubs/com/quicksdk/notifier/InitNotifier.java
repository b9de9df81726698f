// Stand-in for the channel SDK's InitNotifier: how the SDK answers init. The real SDK is not part of this build.
package com.quicksdk.notifier;

public interface InitNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
