// Stand-in for the channel SDK's SwitchAccountNotifier: how the channel tells of an account switch. The real SDK is not part of this build.
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface SwitchAccountNotifier {
    void onSuccess(UserInfo userInfo);

    void onFailed(String message, String trace);

    void onCancel();
}
