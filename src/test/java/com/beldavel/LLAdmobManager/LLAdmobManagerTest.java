/*
 * Robolectric tests of the AdMob banner wrapper through its static API: showing, clicking, moving,
 * resizing and hiding the banner, reloading on a consent or unit change, and the banner staying
 * unavailable after a failed load or once the game screen is destroyed. Each test starts the app
 * fresh and registers two recorders for the click and load callbacks.
 */
package com.beldavel.LLAdmobManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.beldavel.Answers;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.TestApp;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's screen initialises the banner with the shipped unit id, at the bottom. */
@RunWith(RobolectricTestRunner.class)
public class LLAdmobManagerTest {
    /**
     * One call per banner click, and one per load result; a load result is a single boolean, true
     * on success.
     */
    private final Answers clicks = new Answers();
    private final Answers loads = new Answers();

    @Before
    public void startApp() throws Exception {
        TestApp.start();
        LLAdmobManager.LLAdmobRegisterCallbacks(clicks, loads);
    }

    /**
     * The banner's place on screen is read from the gravity in its root view's window layout
     * params.
     */
    private static int gravity(AdView banner) {
        return ((WindowManager.LayoutParams) banner.getRootView().getLayoutParams()).gravity;
    }

    @Test
    public void bannerShowsMovesResizesAndHides() {
        assertTrue(LLAdmobManager.LLAdmobIsBannerAvalaible());
        LLAdmobManager.LLAdmobShowBanner();
        AdView banner = TestApp.onScreen(AdView.class);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, gravity(banner));
        banner.performClick();
        TestApp.idle();
        assertEquals(1, clicks.calls.size());

        // Position code 2 is expected to move the banner to the top-left without a reload, since
        // loads stays at one entry.
        LLAdmobManager.LLAdmobSetPosition(2);
        assertEquals(Gravity.TOP | Gravity.LEFT, gravity(TestApp.onScreen(AdView.class)));

        // Resizing with size code 2 and position code 5 loads a new banner, so the view is looked
        // up again; the single true in loads comes from this reload.
        LLAdmobManager.LLAdmobResize(2, 5);
        TestApp.idle();
        banner = TestApp.onScreen(AdView.class);
        assertEquals(AdSize.MEDIUM_RECTANGLE, banner.getAdSize());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, gravity(banner));
        assertEquals("[[true]]", loads.toString());

        LLAdmobManager.LLAdmobHideBanner();
        assertNull(TestApp.onScreen(AdView.class));
    }

    @Test
    public void consentAndNewUnitReloadPersonalizedAds() {
        LLAdmobManager.LLAdmobSetUserConsent(true);
        LLAdmobManager.LLAdmobChangeUnitId("ca-app-pub-1/2");
        TestApp.idle();
        // Reads the newest message under the Ads tag; the expected text shows that the reload used
        // the new unit at the default 320x50 size.
        assertEquals("Banner 320x50 loaded for ca-app-pub-1/2", ShadowLog.getLogsForTag("Ads").get(ShadowLog.getLogsForTag("Ads").size() - 1).msg);
        LLAdmobManager.LLAdmobSetUserConsent(false);
    }

    @Test
    public void failedLoadHidesTheBannerAndKeepsItHidden() {
        LLAdmobManager.LLAdmobShowBanner();
        // An empty unit id makes the load fail: the failure reports false, removes the shown
        // banner, and a later show call does nothing.
        LLAdmobManager.LLAdmobChangeUnitId("");
        TestApp.idle();
        assertEquals("[[false]]", loads.toString());
        assertFalse(LLAdmobManager.LLAdmobIsBannerAvalaible());
        assertNull(TestApp.onScreen(AdView.class));
        LLAdmobManager.LLAdmobShowBanner();
        assertNull(TestApp.onScreen(AdView.class));
    }

    @Test
    public void destroyedGameScreenLeavesNoBannerToShow() {
        LLAdmobManager.LLAdmobShowBanner();
        // Destroying the game activity directly, as the system would, must leave no banner to
        // show.
        new Instrumentation().callActivityOnDestroy(LLActivity.getSelfInstance());
        assertFalse(LLAdmobManager.LLAdmobIsBannerAvalaible());
        LLAdmobManager.LLAdmobShowBanner();
        assertNull(TestApp.onScreen(AdView.class));
    }
}
