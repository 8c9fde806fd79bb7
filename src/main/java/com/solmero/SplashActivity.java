/*
 * Launcher screen that shows a full-screen splash image, then after a fixed delay starts the game
 * activity and finishes itself, so Back does not return to the splash.
 */
package com.solmero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.solmero.host.testGameActivity;
import com.solmero.jmgm.R;

/**
 * The launcher: shows the splash, then opens the game's screen and closes itself.
 */
public class SplashActivity extends Activity {
    private static final long SPLASH_MILLIS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash);
        setContentView(splash);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the switch happens on the UI thread 1.5 s later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, testGameActivity.class));
                finish();
            }
        }, SPLASH_MILLIS);
    }
}
