// Stand-in for the channel SDK's User: login answers with a guest account and a fresh token,
// logout answers success, and a reported role is logged. The real SDK, a sign-in service, is not
// part of this build.
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.util.UUID;

public class User {
    private static final User INSTANCE = new User();

    /** One guest account for the life of the process. */
    private final String guestUid = "guest_" + UUID.randomUUID().toString().substring(0, 8);

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUID(guestUid);
        userInfo.setToken(UUID.randomUUID().toString());
        userInfo.setUserName("游客");
        QuickSDK.getInstance().getLoginNotifier().onSuccess(userInfo);
    }

    public void logout(Activity activity) {
        QuickSDK.getInstance().getLogoutNotifier().onSuccess();
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo role, boolean createRole) {
        Log.i("QuickSDK", "setGameRoleInfo createRole=" + createRole + " role=" + role);
    }
}
