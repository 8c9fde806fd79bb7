/*
 * Exposes the Tapjoy SDK to a native layer through static entry points that forward to one lazily
 * created instance, which connects, manages a single offerwall placement, tracks events and relays
 * currency results through five callback proxies. initialize stores the placement name and
 * connects. On success it reports true through the initialized callback and requests offerwall
 * content. A show request shows at once when content is ready; otherwise it sets
 * isNeedShowOfferwallAfterLoad, requests content, and onContentReady shows it. After a dismissal
 * the next offerwall is requested and the balance fetched, and that answer goes to the dismiss
 * callback once per dismissal. Spend amounts are queued so that each spend answer can report the
 * amount asked for.
 */
package com.beldavel.LLTapjoyManager;

import android.app.Activity;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LLTapjoyManager {
   private static final String TAG = LLTapjoyManager.class.getSimpleName();

   /**
    * Set on dismissal and cleared by the first balance answer after it. A balance fetched at any
    * other time through LLTapjoyGetCurrencyBalance is only logged.
    */
   private boolean           isNeedSendDismissCallback;
   /**
    * Replaced on every prepareOfferwall call; it is null until the first one.
    */
   private TJPlacement       offerwallPlacement;
   private String            offerwallPlacementName = "";
   /**
    * Set when a show is asked for before content is ready; onContentReady then shows at once
    * instead of marking the offerwall as loaded.
    */
   private boolean           isNeedShowOfferwallAfterLoad;
   /**
    * True only while ready content waits to be shown; showOfferwall clears it.
    */
   private boolean           isOfferWallLoaded;
   /** The amounts asked to spend, oldest first, each until its answer arrives. */
   private final Queue<Integer> spendAmounts = new ConcurrentLinkedQueue<>();

   private BeldaVelCallbackProxy callbackTapjoyIsInitialized;
   private BeldaVelCallbackProxy callbackContentForPlacementDidPresent;
   private BeldaVelCallbackProxy callbackContentForPlacementDidDismiss;
   private BeldaVelCallbackProxy callbackContentForPlacementEarnCurrency;
   private BeldaVelCallbackProxy callbackContentForPlacementSpendCurrency;

   private LLTapjoyManager() {
      LLCustomDebug.logDebug(TAG, "Create LLTapjoyManager");

      // Forwards the activity's stop to Tapjoy; the matching start call is made in initialize.
      LLActivity.getSelfInstance().AddHandler(
            new ActivityListenerImpl() {
               @Override
               public void onStop() {
                  Tapjoy.onActivityStop(getCurrentActivity());
               }
            }
      );

      // All five proxies exist before any setCallback call, so callbacks can be set in any order
      // relative to initialize.
      this.callbackTapjoyIsInitialized = new BeldaVelCallbackProxy();
      this.callbackContentForPlacementDidPresent = new BeldaVelCallbackProxy();
      this.callbackContentForPlacementDidDismiss = new BeldaVelCallbackProxy();
      this.callbackContentForPlacementEarnCurrency = new BeldaVelCallbackProxy();
      this.callbackContentForPlacementSpendCurrency = new BeldaVelCallbackProxy();
   }

   /**
    * The instance is built on first access. Its constructor calls LLActivity.getSelfInstance(), so
    * the activity must exist by then.
    */
   private static class Singleton {
      private static final LLTapjoyManager instance = new LLTapjoyManager();

      private static LLTapjoyManager getInstance() {
         return instance;
      }
   }

   private static LLTapjoyManager getInstance() {
      return LLTapjoyManager.Singleton.getInstance();
   }

   /*
    * Static native interface
    */

   public static void LLTapjoyGetCurrencyBalance() {
      LLTapjoyManager.getInstance().getCurrencyBalance();
   }

   public static void LLTapjoyInit(final String sdkKey,
                                   final boolean isDebug,
                                   final String offerwallPlacementID) {
      LLTapjoyManager.getInstance().initialize(sdkKey, isDebug, offerwallPlacementID);
   }

   public static void LLTapjoyLogEvent(final String eventName, final String category,
                                       final String param1, final String param2) {
      LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", category " + category + ", param1 " + param1 + ", param2 " + param2);
      // The category goes first and the event name second, which is the reverse of this method's
      // parameter order.
      Tapjoy.trackEvent(category, eventName, param1, param2);
   }

   public static void LLTapjoyLogEvent(final String eventName, final String category,
                                       final String param1, final String param2, final int value) {
      LLCustomDebug.logDebug(TAG, "logEvent " +
                                  eventName +
                                  ", category " +
                                  category +
                                  ", param1 " +
                                  param1 +
                                  ", param2 " +
                                  param2 +
                                  ", value " +
                                  value);
      // Same mapping as the four-argument version, with the value passed last.
      Tapjoy.trackEvent(category, eventName, param1, param2, value);
   }

   public static void LLTapjoySetContentForPlacementCallbacks(final ILLLibSetCallback callbackTapjoyIsInitialized,
                                                              final ILLLibSetCallback callbackContentForPlacementDidPresent,
                                                              final ILLLibSetCallback callbackContentForPlacementDidDismiss,
                                                              final ILLLibSetCallback callbackContentForPlacementEarnCurrency,
                                                              final ILLLibSetCallback callbackContentForPlacementSpendCurrency) {
      LLTapjoyManager.getInstance().setOfferwallCallbacks(callbackTapjoyIsInitialized,
                                                          callbackContentForPlacementDidPresent,
                                                          callbackContentForPlacementDidDismiss,
                                                          callbackContentForPlacementEarnCurrency,
                                                          callbackContentForPlacementSpendCurrency);
   }

   public static void LLTapjoySetUserConsent(final boolean isConsent) {
      LLTapjoyManager.getInstance().setConsent(isConsent);
   }

   public static void LLTapjoyShowContentForPlacement() {
      LLTapjoyManager.getInstance().needShowOfferwall();
   }

   public static void LLTapjoySpendCurrency(final int amount) {
      LLTapjoyManager.getInstance().spendCurrency(amount);
   }

   /*
    * Native methods impl
    */

   private Activity getCurrentActivity() {
      return LLActivity.getSelfInstance();
   }

   private void getCurrencyBalance() {
      // The answer arrives in getCurrencyBalanceListener, which also sends a pending dismiss
      // callback.
      Tapjoy.getCurrencyBalance(getCurrencyBalanceListener);
   }

   private void initialize(final String sdkKey,
                           final Boolean isDebug,
                           final String offerwallPlacementID) {
      Hashtable<String, String> hashtable = new Hashtable<String, String>();
      // The debug flag is passed as the string "true" or "false".
      hashtable.put("TJC_OPTION_ENABLE_LOGGING", isDebug.toString());

      LLCustomDebug.logDebug(TAG, "Initialize, debug: " + isDebug.toString() + ", offerwall placement id: " + offerwallPlacementID);
      // prepareOfferwall reads this name for every placement it creates, so it is stored before
      // connect, whose success may come at once on another thread.
      this.offerwallPlacementName = offerwallPlacementID;
      Tapjoy.connect(getCurrentActivity().getApplicationContext(),
                     sdkKey,
                     hashtable,
                     new TJConnectListener() {

                        @Override
                        public void onConnectFailure() {
                           LLCustomDebug.logDebug(TAG, "Connection failed");
                           // A failed connect only reports false; no offerwall is prepared.
                           tapjoyWasInitialized(false);
                        }

                        @Override
                        public void onConnectSuccess() {
                           LLCustomDebug.logDebug(TAG, "Connection successful");
                           tapjoyWasInitialized(true);
                           // The success is reported first, and then offerwall content is
                           // requested.
                           prepareOfferwall();
                        }
                     });

      // The start call is posted to the UI thread, and initialize returns without waiting for it.
      getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               Tapjoy.onActivityStart(getCurrentActivity());
            }
         }
      );

      // The earned-currency listener is registered after connect has been called, and it stays
      // registered for the life of the app.
      Tapjoy.setEarnedCurrencyListener(this.earnedCurrencyListener);
   }

   private void needShowOfferwall() {
      // With content ready, the offerwall shows now. Without it, the flag is set and content is
      // requested, so the show happens in onContentReady.
      if (isOfferWallLoaded) {
         showOfferwall();
      } else {
         LLCustomDebug.logDebug(TAG, "offerwall is not loaded");

         this.isNeedShowOfferwallAfterLoad = true;
         prepareOfferwall();
      }
   }

   private void prepareOfferwall() {
      LLCustomDebug.logDebug(TAG, "preparing offerwall...");

      // Each call makes a new placement with the same listener, replacing the previous one.
      this.offerwallPlacement = Tapjoy.getPlacement(this.offerwallPlacementName,
                                                    this.offerwallListener);

      // Before a connection, the placement is created but never requested. For example, a show
      // asked for before connect leaves the flag set, then onConnectSuccess calls this again and
      // the content shows once it is ready.
      if (Tapjoy.isConnected()) {
         offerwallPlacement.requestContent();
      }
   }

   private void sendDismissCallback(int balance) {
      // Clearing the flag first makes only one callback fire per dismissal, even if two balance
      // answers arrive.
      if (isNeedSendDismissCallback) {
         isNeedSendDismissCallback = false;

         if (this.callbackContentForPlacementDidDismiss != null) {
            this.callbackContentForPlacementDidDismiss.OnCallback(balance);
         }
      }
   }

   private void setConsent(final boolean isConsent) {
      LLCustomDebug.logDebug(TAG, "setConsent " + isConsent);

      // Consent is passed to the SDK as "1" or "0".
      Tapjoy.setUserConsent(isConsent ? "1" : "0");
   }

   private void setOfferwallCallbacks(final ILLLibSetCallback callbackTapjoyIsInitialized,
                                      final ILLLibSetCallback callbackContentForPlacementDidPresent,
                                      final ILLLibSetCallback callbackContentForPlacementDidDismiss,
                                      final ILLLibSetCallback callbackContentForPlacementEarnCurrency,
                                      final ILLLibSetCallback callbackContentForPlacementSpendCurrency) {
      // All five proxies get the same handler mode.
      this.callbackTapjoyIsInitialized.setCallback(callbackTapjoyIsInitialized, BeldaVelCallbackProxy.HandlerMode.SaveThread);
      this.callbackContentForPlacementDidPresent.setCallback(callbackContentForPlacementDidPresent, BeldaVelCallbackProxy.HandlerMode.SaveThread);
      this.callbackContentForPlacementDidDismiss.setCallback(callbackContentForPlacementDidDismiss, BeldaVelCallbackProxy.HandlerMode.SaveThread);
      this.callbackContentForPlacementEarnCurrency.setCallback(callbackContentForPlacementEarnCurrency, BeldaVelCallbackProxy.HandlerMode.SaveThread);
      this.callbackContentForPlacementSpendCurrency.setCallback(callbackContentForPlacementSpendCurrency, BeldaVelCallbackProxy.HandlerMode.SaveThread);
   }

   private void showOfferwall() {
      LLCustomDebug.logDebug(TAG, "show offerwall");
      // Cleared before showing, so a second show request before the next onContentReady requests
      // new content instead of reusing this placement.
      this.isOfferWallLoaded = false;
      this.offerwallPlacement.showContent();
   }

   private void spendCurrency(int currency) {
      // The amount is queued before the request, so the listener finds it even if the answer comes
      // at once on another thread.
      spendAmounts.add(currency);
      Tapjoy.spendCurrency(currency, this.spendCurrencyListener);
   }

   private void tapjoyWasInitialized(final boolean isInit) {
      if (this.callbackTapjoyIsInitialized != null) {
         // Passes the connect result, true on success and false on failure.
         this.callbackTapjoyIsInitialized.OnCallback(isInit);
      }
   }

   /*
    * Native callbacks listener
    */

   private TJPlacementListener offerwallListener = new TJPlacementListener() {
      @Override
      public void onContentDismiss(TJPlacement placement) {
         LLCustomDebug.logDebug(TAG, "Offerwall content dismiss");
         // The flag is set before the balance request, so that request's answer becomes the
         // dismiss callback.
         isNeedSendDismissCallback = true;
         // Requests the next offerwall right away, so a later show can often happen without
         // waiting.
         prepareOfferwall();
         getCurrencyBalance();
      }

      @Override
      public void onContentReady(TJPlacement placement) {
         LLCustomDebug.logDebug(TAG, "Offerwall content is ready");

         // Ready content is either shown now, when a show is pending, or kept and marked loaded;
         // the two branches never both happen.
         if (isNeedShowOfferwallAfterLoad) {
            isNeedShowOfferwallAfterLoad = false;
            showOfferwall();
         } else {
            isOfferWallLoaded = true;
         }
      }

      @Override
      public void onContentShow(TJPlacement placement) {
         LLCustomDebug.logDebug(TAG, "Offerwall show content");

         if (callbackContentForPlacementDidPresent != null) {
            // Reports the placement name together with true.
            callbackContentForPlacementDidPresent.OnCallback(placement.getName(), true);
         }
      }

      @Override
      public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
         // Purchase requests are only logged.
         LLCustomDebug.logDebug(TAG, "Offerwall purchase requested : " + productId);
      }

      @Override
      public void onRequestFailure(TJPlacement placement, TJError error) {
         // A failed request is only logged; no callback fires, and a pending show stays pending.
         LLCustomDebug.logDebug(TAG, "Offerwall request failed : " + placement.getName() + " , error : " + error.message + " , code : " + error.code);
      }

      @Override
      public void onRequestSuccess(TJPlacement placement) {
         LLCustomDebug.logDebug(TAG, "Offerwall request successful : " + placement.getName());
      }

      @Override
      public void onRewardRequest(TJPlacement placement, TJActionRequest request, String productId, int quantity) {
         LLCustomDebug.logDebug(TAG, "Offerwall reward requested : " + productId);
      }
   };

   private TJSpendCurrencyListener spendCurrencyListener = new TJSpendCurrencyListener() {
      @Override
      public void onSpendCurrencyResponse(String currencyName, int balance) {
         // The amount is the one asked for: a balance fetched earlier may predate earnings, or
         // none may have been fetched yet, so no difference of balances gives it.
         int spendAmount = spendAmounts.poll();
         LLCustomDebug.logDebug(TAG, "Offerwall spend currency : " + spendAmount);

         // The callback gets the amount spent, not the balance. For example, spending 30 from 100
         // reports 30, not 70.
         if (callbackContentForPlacementSpendCurrency != null) {
            callbackContentForPlacementSpendCurrency.OnCallback(spendAmount);
         }
      }

      @Override
      public void onSpendCurrencyResponseFailure(String error) {
         LLCustomDebug.logDebug(TAG, "Offerwall failed to spend currency : " + error);
         // A failure also removes the oldest amount, so the queue stays matched to the answers
         // still to come; the callback gets 0.
         spendAmounts.poll();

         if (callbackContentForPlacementSpendCurrency != null) {
            callbackContentForPlacementSpendCurrency.OnCallback(0);
         }
      }
   };

   private TJEarnedCurrencyListener earnedCurrencyListener = new TJEarnedCurrencyListener() {
      @Override
      public void onEarnedCurrency(String currencyName, int amount) {
         LLCustomDebug.logDebug(TAG, "Offerwall currency earned : " + amount);

         if (callbackContentForPlacementEarnCurrency != null) {
            // The earned amount is passed through unchanged.
            callbackContentForPlacementEarnCurrency.OnCallback(amount);
         }
      }
   };

   private TJGetCurrencyBalanceListener getCurrencyBalanceListener = new TJGetCurrencyBalanceListener() {
      @Override
      public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
         LLCustomDebug.logDebug(TAG, "Get balance: " + currencyName + " , " + balance);
         // The balance reaches the dismiss callback only when a dismissal is pending.
         sendDismissCallback(balance);
      }

      @Override
      public void onGetCurrencyBalanceResponseFailure(String error) {
         LLCustomDebug.logDebug(TAG, "Failed to get balance: " + error);
         // On failure, 0 is sent, so a pending dismissal still gets exactly one answer.
         sendDismissCallback(0);
      }
   };
}
