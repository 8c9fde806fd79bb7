/*
 * Tests the store wrapper against a simulated in-app billing service bound by TestApp, from
 * product details through purchase, consumption, restore and subscription expiry. Setup registers
 * callbacks, declares one subscription and two consumables, and waits until the helper can buy.
 * The buy helper starts a purchase and, when a new buy screen appears, answers it as the user
 * would, either cancelling or paying at a given time; it then waits for a purchased or failed
 * callback. Purchases persist on the simulated device from test to test, which is why each test
 * buys products of its own.
 */
package com.beldavel.LLStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.InAppBillingService;
import com.beldavel.Answers;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The store's state is the device's, kept from test to test: each test buys its own products.
 * LLTransactionState: 1 Purchased, 2 RePurchased, 3 Restored.
 */
@RunWith(RobolectricTestRunner.class)
public class LLStoreManagerTest {
    private LLActivity game;
    /**
     * Given twice at registration, so it collects both the per-product answers and the one true
     * that ends a restore.
     */
    private final Answers products = new Answers();
    private final Answers purchased = new Answers();
    private final Answers failed = new Answers();
    /**
     * The last buy screen answered, so buy can tell a newly opened screen from one it has already
     * handled.
     */
    private ShadowActivity.IntentSenderRequest lastScreen;

    @Before
    public void startApp() throws Exception {
        game = TestApp.start();
        LLStoreManager.LLStoreManagerRegisterCallbacks(products, purchased, failed, products, new Answers());
        // The counts passed match the array lengths.
        LLStoreManager.LLStoreManagerSetSubscriptions(new String[] {"vip_monthly"}, 1);
        LLStoreManager.LLStoreManagerSetConsumableProducts(new String[] {"gems_100", "gems_500"}, 2);
        // Waits until the billing helper has connected and purchases can be made.
        TestApp.waitFor(LLStoreManager::LLStoreManagerCanMakePurchase);
    }

    private void request(String... ids) throws Exception {
        LLStoreManager.LLStoreManagerRequestProducts(ids, ids.length);
        // Details arrive asynchronously, so the first product becoming available marks the request
        // as done.
        TestApp.waitFor(() -> LLStoreManager.LLStoreManagerIsAvailableProduct(ids[0]));
    }

    /** Buys the product, and answers the store's buy screen as the user: paying at the time given, or not. */
    private void buy(String sku, Long paidAt) throws Exception {
        // Counts the answers so far, so any new purchased or failed call marks this purchase as
        // answered.
        int answers = purchased.calls.size() + failed.calls.size();
        LLStoreManager.LLStoreManagerPurchaseProduct(sku, "reward");
        // Either a new buy screen opens or an answer arrives without one; the branch below answers
        // the screen only in the first case.
        TestApp.waitFor(() -> shadowOf(game).getLastIntentSenderRequest() != lastScreen || purchased.calls.size() + failed.calls.size() > answers);
        if (shadowOf(game).getLastIntentSenderRequest() != lastScreen) {
            lastScreen = shadowOf(game).getLastIntentSenderRequest();
            lastScreen.send();
            Intent buyScreen = shadowOf(game).getNextStartedActivity();
            // With no payment time the screen is cancelled; otherwise the billing service builds a
            // paid result stamped with that time.
            shadowOf(game).callOnActivityResult(lastScreen.requestCode, paidAt == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                paidAt == null ? null : InAppBillingService.pay(buyScreen, paidAt));
        }
        TestApp.waitFor(() -> purchased.calls.size() + failed.calls.size() > answers);
    }

    private static long queries() {
        // Counts the successful inventory queries logged so far, used to tell when a new query has
        // finished.
        return ShadowLog.getLogsForTag("LLStoreManager").stream().filter(log -> log.msg.equals("Query inventory successful")).count();
    }

    @Test
    public void productsAreDescribedAndRequestsWaitForABusyHelper() throws Exception {
        assertTrue(LLStoreManager.LLStoreManagerIsPurchaseHistorySupported());
        LLStoreManager.LLStoreManagerRequestProducts(new String[] {"level_pack", "no_such_product"}, 2);
        // The restore is started while the product request is still busy, and is only answered
        // once that request has finished.
        LLStoreManager.LLStoreManagerRestorePurchases();
        TestApp.waitFor(() -> products.calls.contains(Arrays.asList(true)));

        // The unknown product is answered false before the restore reports its end.
        assertTrue(products.calls.indexOf(Arrays.asList("no_such_product", false)) < products.calls.indexOf(Arrays.asList(true)));
        assertTrue(products.calls.contains(Arrays.asList("level_pack", true)));
        assertFalse(LLStoreManager.LLStoreManagerIsAvailableProduct("no_such_product"));
        assertEquals("Level Pack", LLStoreManager.LLStoreManagerLocalizedTitleProduct("level_pack"));
        assertEquals("Twenty more levels.", LLStoreManager.LLStoreManagerLocalizedDescriptionProduct("level_pack"));
        assertEquals("$1.99", LLStoreManager.LLStoreManagerLocalizedPriceProduct("level_pack"));
        assertEquals("USD", LLStoreManager.LLStoreManagerPriceCurrencyCodeProduct("level_pack"));
        assertEquals("1.99", LLStoreManager.LLStoreManagerRealPriceProduct("level_pack"));
    }

    @Test
    public void purchasesArePaidConsumedRePurchasedAndRestored() throws Exception {
        request("remove_ads", "gems_100");
        LLStoreManager.LLStoreManagerSetDeveloperPayload("payload-7");

        // The cancelled purchase produces the single failed entry.
        buy("remove_ads", null);
        buy("remove_ads", System.currentTimeMillis());
        // Buying the owned non-consumable again is answered with state 2, while each gems purchase
        // is answered with state 1, since it is consumed.
        buy("remove_ads", System.currentTimeMillis());
        buy("gems_100", System.currentTimeMillis());
        buy("gems_100", System.currentTimeMillis());
        assertEquals("[[remove_ads, reward]]", failed.toString());
        assertEquals("[[remove_ads, reward, 1], [remove_ads, reward, 2], [gems_100, reward, 1], [gems_100, reward, 1]]", purchased.toString());

        JSONObject data = new JSONObject(LLStoreManager.LLStoreManagerGetPurchaseData("remove_ads"));
        // The developer payload set before buying is stored in the purchase data.
        assertEquals("payload-7", data.getString("developerPayload"));
        assertFalse(LLStoreManager.LLStoreManagerGetPurchaseSignature("remove_ads").isEmpty());

        LLStoreManager.LLStoreManagerRestorePurchases();
        // A restore reports the non-consumable with an empty second field and state 3, and never
        // the consumed gems.
        TestApp.waitFor(() -> purchased.calls.contains(Arrays.asList("remove_ads", "", 3)));
        assertFalse(purchased.calls.contains(Arrays.asList("gems_100", "", 3)));
    }

    @Test
    public void aGameScreenOpenedAfterTheLastWasDestroyedCanBuy() throws Exception {
        request("gems_500");
        new Instrumentation().callActivityOnDestroy(game);
        // Once the game's activity is destroyed, purchases cannot be made until a new game screen
        // has started.
        assertFalse(LLStoreManager.LLStoreManagerCanMakePurchase());
        game = TestApp.start();
        TestApp.waitFor(LLStoreManager::LLStoreManagerCanMakePurchase);
        buy("gems_500", System.currentTimeMillis());
        assertEquals("[[gems_500, reward, 1]]", purchased.toString());
        // The consumable's purchase data empties once it has been consumed, which happens after
        // the purchase callback, so the test waits for it.
        TestApp.waitFor(() -> LLStoreManager.LLStoreManagerGetPurchaseData("gems_500").isEmpty());
    }

    @Test
    public void subscriptionEndsAfterItsTrialAndRenewals() throws Exception {
        request("vip_monthly");
        assertTrue(LLStoreManager.LLStoreManagerIsSubscriptionTrial("vip_monthly"));
        long day = 24 * 3600 * 1000L;
        // Paid 50 days ago: expiry is 7 trial days plus two periods of about 28 to 31 days, so 63
        // to 69 days after payment, and it is still active now.
        long paidAt = System.currentTimeMillis() - 50 * day;
        buy("vip_monthly", paidAt);
        assertEquals("[[vip_monthly, reward, 1]]", purchased.toString());
        assertFalse(LLStoreManager.LLStoreManagerIsSubscriptionTrial("vip_monthly"));

        long queried = queries();
        LLStoreManager.LLStoreManagerLoadOwnedSubs();
        TestApp.waitFor(() -> queries() > queried);
        JSONObject last = new JSONObject(LLStoreManager.LLStoreManagerLastSubscription());
        // The order ID of the last subscription ends in ..1.
        assertTrue(last.getString("orderID").endsWith("..1"));
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        // One calendar month from now, in milliseconds; the expiry check below allows a tolerance
        // of 1 second.
        long period = month.getTimeInMillis() - System.currentTimeMillis();
        // A week of trial, then the first term and its one renewal.
        assertEquals((paidAt + 7 * day + 2 * period) / 1000.0, last.getDouble("expirationDate"), 1.0);
        // Dates in the JSON are in seconds, so paidAt is divided by 1000.
        assertEquals(paidAt / 1000.0, last.getDouble("purchaseDate"), 0.001);

        assertEquals(last.toString(), LLStoreManager.LLStoreManagerSubscriptionForDate(System.currentTimeMillis() / 1000.0));
        // A date an hour before payment matches no subscription and gives an empty string.
        assertEquals("", LLStoreManager.LLStoreManagerSubscriptionForDate(paidAt / 1000.0 - 3600));
        // The first ten characters of the order ID find the same subscription.
        assertEquals(last.toString(), LLStoreManager.LLStoreManagerSubscriptionForID(last.getString("orderID").substring(0, 10)));

        // With no active network the subscription is served from the cache and is the same JSON as
        // before.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LLStoreManager.LLStoreManagerLoadOwnedSubs();
        TestApp.waitFor(() -> TestApp.logged("LLStoreManager", "Received subscription from cache."));
        assertEquals(last.toString(), LLStoreManager.LLStoreManagerLastSubscription());
    }
}
