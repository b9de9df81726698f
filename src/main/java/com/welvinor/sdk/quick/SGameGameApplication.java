/*
 * Application class that only delegates creation to its parent class.
 */
package com.welvinor.sdk.quick;

public class SGameGameApplication extends SGameQuickSdkApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
