/*
 * Application class whose startup is QuickSdkApplication's onCreate, nothing added.
 */
package com.welvinor.sdk.quick;

import com.quicksdk.QuickSdkApplication;

public class SGameQuickSdkApplication extends QuickSdkApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
