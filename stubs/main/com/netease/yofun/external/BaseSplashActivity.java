// Stand-in for the channel SDK's splash screen (not served): a plain placeholder shown for a short
// while, then onSplashEnd(); back calls onQuit().
package com.netease.yofun.external;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class BaseSplashActivity extends Activity {

    private static final long SPLASH_MS = 1000;

    public abstract void onSplashEnd();

    public abstract void onQuit();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View splash = new View(this);
        splash.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0xa8));
        setContentView(splash);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing()) {
                onSplashEnd();
            }
        }, SPLASH_MS);
    }

    @Override
    public void onBackPressed() {
        onQuit();
    }
}
