// Stand-in for the channel SDK's LoginNotifier: how the SDK answers login. The real SDK is not part of this build.
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface LoginNotifier {
    void onSuccess(UserInfo userInfo);

    void onCancel();

    void onFailed(String message, String trace);
}
