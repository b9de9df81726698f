// Stand-in for the channel SDK's PayNotifier: how the SDK answers a payment. The real SDK is not part of this build.
package com.quicksdk.notifier;

public interface PayNotifier {
    void onSuccess(String sdkOrderId, String cpOrderId, String extra);

    void onCancel(String cpOrderId);

    void onFailed(String cpOrderId, String message, String trace);
}
