/*
 * Robolectric tests that start the app fresh before each test and drive it by clicking game-screen
 * buttons found by label, then letting pending work run through TestApp.idle. The first test
 * checks that each placement button produces the expected network's log line or AdView, closing
 * each full-screen ad through its window's Close button before the next tap. The second test
 * checks the view intent started by one link button, and the splash activity started by another.
 */
package com.solmero.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.beldavel.TestApp;
import com.google.android.gms.ads.AdView;
import com.solmero.jmgm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class testGameActivityTest {
    private testGameActivity game;

    @Before
    public void startApp() throws Exception {
        game = (testGameActivity) TestApp.start();
    }

    private void tap(String label) {
        // A label that gameButton cannot find gives a NullPointerException here, which fails the
        // test at that tap.
        TestApp.gameButton(game, label).performClick();
        TestApp.idle();
    }

    @Test
    public void placementsReachTheirAds() {
        assertEquals("IronSource 6.7.8", ((TextView) game.findViewById(R.mipmap.ic_launcher)).getText().toString());
        tap("死亡插屏");
        assertTrue(TestApp.logged("IronSource", "interstitial shown"));
        TestApp.tapWindow("Close");

        tap("普通激励视频");
        assertTrue(TestApp.logged("IronSource", "rewarded video shown"));
        TestApp.tapWindow("Close");

        tap("其他全屏視頻");
        assertTrue(TestApp.logged("Tapdaq", "interstitial shown: default"));
        TestApp.tapWindow("Close");

        tap("定時橫幅");
        assertNotNull(TestApp.onScreen(AdView.class));
        tap("外链白");
        // After the banner, tapping this other button must leave no AdView shown.
        assertNull(TestApp.onScreen(AdView.class));
    }

    @Test
    public void linkOpensTheBrowserAndSplashReplacesTheScreen() {
        tap("外链黑");
        // getNextStartedActivity takes the intent off Robolectric's queue, so the later call sees
        // only what the splash tap starts.
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.google.com", browser.getDataString());

        tap("开屏");
        assertEquals("com.solmero.SplashActivity", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // isFinishing is true only after the game activity has called finish.
        assertTrue(game.isFinishing());
    }
}
