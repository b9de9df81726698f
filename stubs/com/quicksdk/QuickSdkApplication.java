// Stand-in for the channel SDK's QuickSdkApplication: a plain Application. The real SDK is not
// part of this build.
package com.quicksdk;

import android.app.Application;

public class QuickSdkApplication extends Application {
}
