// Stand-in for the channel SDK's UserInfo: the account that a login or an account switch
// answers with. The real SDK is not part of this build.
package com.quicksdk.entity;

public class UserInfo {
    private String uid;
    private String token;
    private String userName;

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
