/*
 * Splash screen built on the SDK's BaseSplashActivity. When the splash ends, it simply finishes
 * itself. When the SDK signals a quit, it removes every app task from recents and then ends the
 * process.
 */
package com.braletor.bill;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.braletor.engine_common.utils.LogUtils;
import com.netease.yofun.external.BaseSplashActivity;

public class YofunSplashActivity extends BaseSplashActivity {
    @Override
    public void onSplashEnd() {
        LogUtils.i(this.getClass().getName() + " splash end");
        this.finish();
    }

    @Override
    public void onQuit() {
        LogUtils.i(this.getClass().getName() + " onQuit");
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                task.finishAndRemoveTask();
            }
        }

        System.exit(0);
        Process.killProcess(Process.myPid());
    }
}
