/*
 * Tests the Tapjoy wrapper's offerwall by connecting, showing the placement, earning currency
 * through the offer window and spending it, with the callbacks collected as Answers and events
 * checked in the log.
 */
package com.beldavel.LLTapjoyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldavel.Answers;
import com.beldavel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLTapjoyManagerTest {
    private final Answers initialized = new Answers();
    private final Answers present = new Answers();
    private final Answers dismiss = new Answers();
    private final Answers earned = new Answers();
    private final Answers spent = new Answers();

    @Before
    public void startApp() throws Exception {
        TestApp.start();
        LLTapjoyManager.LLTapjoySetContentForPlacementCallbacks(initialized, present, dismiss, earned, spent);
    }

    @Test
    public void offerwallEarnsCurrencyThatSpendingLowers() {
        // Connecting with a key and the offerwall placement answers initialized true and present
        // with the placement name.
        LLTapjoyManager.LLTapjoyInit("sdk-key", false, "offerwall");
        LLTapjoyManager.LLTapjoyShowContentForPlacement();
        TestApp.idle();
        assertEquals("[[true]]", initialized.toString());
        assertEquals("[[offerwall, true]]", present.toString());

        TestApp.tapWindow("Complete offer");
        // Spent before any balance is fetched.
        LLTapjoyManager.LLTapjoySpendCurrency(10);
        // The spend of 10 made before any balance fetch is taken off the 25 earned, so dismiss
        // reports 15.
        TestApp.idle();
        TestApp.tapWindow("Close");
        assertEquals("[[15]]", dismiss.toString());
        assertEquals("[[25]]", earned.toString());

        LLTapjoyManager.LLTapjoySpendCurrency(10);
        LLTapjoyManager.LLTapjoySpendCurrency(5);
        LLTapjoyManager.LLTapjoySpendCurrency(100);
        TestApp.idle();
        // The earlier spend of 10 is followed by 10 and 5, which take the balance from 15 to 0,
        // and the spend of 100 is answered with 0.
        assertEquals("[[10], [10], [5], [0]]", spent.toString());

        LLTapjoyManager.LLTapjoyGetCurrencyBalance();
        TestApp.idle();
        // Fetching the balance adds no call to dismiss.
        assertEquals("[[15]]", dismiss.toString());

        LLTapjoyManager.LLTapjoyLogEvent("win", "level", "1", "hard");
        LLTapjoyManager.LLTapjoyLogEvent("win", "level", "1", "hard", 3);
        // The version with a value appends value and the number to the same event line.
        assertTrue(TestApp.logged("Tapjoy", "event level/win 1 hard"));
        assertTrue(TestApp.logged("Tapjoy", "event level/win 1 hard value 3"));
    }

    @Test
    public void connectWithoutAKeyFails() {
        // An empty key makes the connection answer initialized false.
        LLTapjoyManager.LLTapjoyInit("", true, "offerwall");
        TestApp.idle();
        assertEquals("[[false]]", initialized.toString());
    }
}
