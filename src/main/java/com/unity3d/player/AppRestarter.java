/*
 * Restarts the running app by launching its own launcher activity in a fresh task and then ending
 * the current process with exit status 0; any failure along the way still ends the process.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class AppRestarter {
   private static final String TAG = "AppRestarter";
   
   public static void restartApp(Activity currentActivity) {
      Log.i(TAG, "[RestartApp] 开始重启应用, SDK=" + Build.VERSION.SDK_INT);
      
      try {
         Context context = currentActivity.getApplicationContext();
         String packageName = context.getPackageName();
         Log.i(TAG, "[RestartApp] 包名: " + packageName);
         
         PackageManager pm = context.getPackageManager();
         Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
         
         // Without a launch entry for the package there is nothing to start, so the process just
         // exits.
         if (launchIntent == null) {
            Log.e(TAG, "[RestartApp] 获取启动Intent失败，直接退出");
            Runtime.getRuntime().exit(0);
            return;
         }
         
         Log.i(TAG, "[RestartApp] 获取启动Intent成功");
         // NEW_TASK is needed because the start uses the application context rather than an
         // activity; CLEAR_TASK removes the existing task's activities.
         launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         
         Log.i(TAG, "[RestartApp] 正在启动新实例...");
         context.startActivity(launchIntent);
         Log.i(TAG, "[RestartApp] startActivity 已调用");
         
         Log.i(TAG, "[RestartApp] 正在终止当前进程...");
         // Ending the process after the start request leaves only the newly launched instance.
         Runtime.getRuntime().exit(0);
         
      } catch (Exception e) {
         Log.e(TAG, "[RestartApp] 异常: " + e.getMessage(), e);
         Runtime.getRuntime().exit(0);
      }
   }
}
