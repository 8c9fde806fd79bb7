/*
 * Tests the Tapdaq wrapper, which the game's screen initialises at start, by showing an
 * interstitial, closing it through the ad window's button and checking that it is ready again, and
 * by checking that init with an empty key logs consent but no initialisation.
 */
package com.beldavel.LLTapdaqManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldavel.Answers;
import com.beldavel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's screen initialises Tapdaq with the shipped keys and placement tag. */
@RunWith(RobolectricTestRunner.class)
public class LLTapdaqManagerTest {
    @Before
    public void startApp() throws Exception {
        TestApp.start();
    }

    @Test
    public void interstitialLoadsShowsClosesAndReloads() {
        Answers show = new Answers();
        Answers finish = new Answers();
        LLTapdaqManager.LLTapdaqSetCallbacks(show, finish);
        // Available right after start, with no init call from the test.
        assertTrue(LLTapdaqManager.LLTapdaqIsInterstitialAvailable());

        LLTapdaqManager.LLTapdaqShowInterstitial();
        TestApp.idle();
        assertEquals("[[true]]", show.toString());
        // Closing through the ad window's button fires the finish callback once, and a new
        // interstitial is then available.
        TestApp.tapWindow("Close");
        assertEquals(1, finish.calls.size());
        assertTrue(LLTapdaqManager.LLTapdaqIsInterstitialAvailable());
    }

    @Test
    public void initWithoutKeysSetsNothingUp() {
        LLTapdaqManager.LLTapdaqSetUserConsent(true);
        // With an empty second key nothing is initialised, though consent is still logged.
        LLTapdaqManager.LLTapdaqInit("app", "", "other", false, false);
        TestApp.idle();
        assertTrue(TestApp.logged("Tapdaq", "content given true"));
        assertFalse(TestApp.logged("Tapdaq", "initialize app"));
    }
}
