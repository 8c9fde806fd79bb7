/*
 * Robolectric tests of the IronSource wrapper that drive its ad windows by tapping their labelled
 * buttons. They cover an interstitial that reports each step and reloads, a rewarded video that
 * reports watched only when it ran long enough, the offerwall and its credits, and one consent
 * call reaching every mediated network.
 */
package com.beldavel.LLIronSourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.Answers;
import com.beldavel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The game's screen initialises IronSource with the shipped key. */
@RunWith(RobolectricTestRunner.class)
public class LLIronSourceManagerTest {
    /**
     * Shared by the tests: present answers true when an ad opened, and the video's dismiss answers
     * whether it was watched.
     */
    private final Answers present = new Answers();
    private final Answers dismiss = new Answers();

    @Before
    public void startApp() throws Exception {
        TestApp.start();
    }

    @Test
    public void interstitialShowsReportsAndReloads() {
        Answers clicked = new Answers();
        Answers loaded = new Answers();
        LLIronSourceManager.LLIronSourceSetInterstitialCallbacks(present, dismiss, clicked, loaded);
        assertTrue(LLIronSourceManager.LLIronSourceIsInterstitialAvailable());

        LLIronSourceManager.LLIronSourceShowInterstitial();
        // Tapping the ad counts one click; closing it dismisses it and starts a new load, so the
        // interstitial is available again afterwards.
        TestApp.tapWindow("Open ad");
        TestApp.tapWindow("Close");
        assertEquals("[[true]]", present.toString());
        assertEquals(1, clicked.calls.size());
        assertEquals(1, dismiss.calls.size());
        assertEquals(1, loaded.calls.size());
        assertTrue(LLIronSourceManager.LLIronSourceIsInterstitialAvailable());
    }

    @Test
    public void videoReportsWatchedWhenRewardedAndNotWhenClosedEarly() {
        LLIronSourceManager.LLIronSourceSetVideoCallbacks(present, dismiss);
        assertTrue(LLIronSourceManager.LLIronSourceIsVideoAvailable());

        LLIronSourceManager.LLIronSourceShowVideoAd();
        // Idling twenty seconds lets the first video run long enough to be rewarded before it
        // closes. The second is closed at once, so dismiss answers false and only one reward is
        // logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        TestApp.tapWindow("Close");
        LLIronSourceManager.LLIronSourceShowVideoAd();
        TestApp.tapWindow("Close");

        assertEquals("[[true], [true]]", present.toString());
        assertEquals("[[true], [false]]", dismiss.toString());
        assertEquals(1, ShadowLog.getLogsForTag("LLIronSourceManager").stream().filter(l -> l.msg.equals("onRewardedVideoAdRewarded")).count());
    }

    @Test
    public void offerwallOpensAndCreditsWhatWasEarned() {
        Answers initialized = new Answers();
        Answers credits = new Answers();
        LLIronSourceManager.LLIronSourceSetOfferwallCallbacks(initialized, credits, present);
        // The callbacks are set before this init so that the offerwall's ready answer, true,
        // reaches them.
        LLIronSourceManager.LLIronSourceInit("other-key");
        TestApp.idle();
        assertEquals("[[true]]", initialized.toString());

        LLIronSourceManager.LLIronSourceShowOfferwall();
        TestApp.tapWindow("Complete offer");
        TestApp.tapWindow("Close");
        // Credits come only on request after the offerwall closes; the first argument of the first
        // call is the amount earned, ten in this run.
        LLIronSourceManager.LLIronSourceReceiveCredits();
        TestApp.idle();
        assertEquals("[[true]]", present.toString());
        assertEquals(10, credits.calls.get(0).get(0));
    }

    @Test
    public void consentReachesEveryNetworkAndIntegrationValidates() {
        // One consent call must reach IronSource and each network in its own form: Chartboost as a
        // restriction flag set true, Tapjoy as 0, UnityAds as gdpr.consent metadata.
        LLIronSourceManager.LLIronSourceSetUserConsent(false);
        LLIronSourceManager.LLIronSourceValidateIntegration();
        assertTrue(TestApp.logged("IronSource", "consent false"));
        assertTrue(TestApp.logged("AppLovin", "user consent false"));
        assertTrue(TestApp.logged("Chartboost", "data collection restricted true"));
        assertTrue(TestApp.logged("Tapjoy", "user consent 0"));
        assertTrue(TestApp.logged("UnityAds", "metadata {gdpr.consent=false}"));
        assertTrue(TestApp.logged("IronSource", "Integration VERIFIED"));
    }
}
