/*
 * Exposes the Tapdaq interstitial SDK to a native layer through static entry points that all
 * forward to one lazily created instance. initialize builds a single placement, covering both
 * portrait and landscape interstitials, and starts the SDK. When initialisation completes,
 * tmInitListener loads the first ad, and tmInterstitialListener loads another after each close.
 * The load callbacks keep the availability flag current, and the two callback proxies relay
 * display, load failure and close to whatever was set through LLTapdaqSetCallbacks. initialize has
 * to run first, because loading, checking and showing all use the tag it stores.
 */
package com.beldavel.LLTapdaqManager;

import android.app.Activity;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TLogLevel;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LLTapdaqManager {
   private static final String TAG = LLTapdaqManager.class.getSimpleName();
   /**
    * Holds the SDK's readiness answer from didLoad, is cleared by didFailToLoad, and is returned
    * as is by LLTapdaqIsInterstitialAvailable.
    */
   private boolean             isLoadInterstitial;
   /**
    * Stays null until initialize gets past its key check; after that it is never empty, since a
    * missing tag becomes "default".
    */
   private String              placementTag;

   /**
    * Both proxies are built in the constructor, so they exist before any callback is set and
    * before any SDK event can arrive.
    */
   private BeldaVelCallbackProxy callbackFinish;
   private BeldaVelCallbackProxy callbackShow;

   private LLTapdaqManager() {
      LLCustomDebug.logDebug(TAG, "Create LLTapdaqManager");

      this.callbackShow = new BeldaVelCallbackProxy();
      this.callbackFinish = new BeldaVelCallbackProxy();
   }

   /**
    * The instance is created the first time getInstance touches this holder class; the JVM runs
    * class initialisation only once.
    */
   private static class Singleton {
      private static final LLTapdaqManager instance = new LLTapdaqManager();

      private static LLTapdaqManager getInstance() {
         return instance;
      }
   }

   private static LLTapdaqManager getInstance() {
      return LLTapdaqManager.Singleton.getInstance();
   }

   /*
    * Static native interface
    */

   public static void LLTapdaqInit(final String appId, final String clientKey, final String placementTag,
                                   final boolean isTestMode, final boolean isLoggingEnabled) {
      LLTapdaqManager.getInstance().initialize(appId, clientKey, placementTag, isTestMode, isLoggingEnabled);
   }

   public static boolean LLTapdaqIsInterstitialAvailable() {
      return LLTapdaqManager.getInstance().isLoadInterstitial;
   }

   public static void LLTapdaqSetCallbacks(final ILLLibSetCallback callbackShow,
                                           final ILLLibSetCallback callbackFinish) {
      LLTapdaqManager.getInstance().setCallbacks(callbackShow, callbackFinish);
   }

   public static void LLTapdaqSetUserConsent(final boolean isConsent) {
      LLTapdaqManager.getInstance().setConsent(isConsent);
   }

   public static void LLTapdaqShowInterstitial() {
      LLTapdaqManager.getInstance().showInterstitial();
   }

   /*
    * Native methods impl
    */

   private Activity getCurrentActivity() {
      return LLActivity.getSelfInstance();
   }

   private void initialize(final String appId, final String clientKey, final String placementTag,
                           final boolean isTestMode, final boolean isLoggingEnabled) {
      // Either key null or empty ends the call before anything reaches the SDK, so no tag is
      // stored, no init listener fires and no ad is loaded.
      if ((appId == null || appId.isEmpty()) || (clientKey == null || clientKey.isEmpty())) {
         return;
      }

      LLCustomDebug.logDebug(TAG, "Initialize with " +
            "\n appId: " + appId +
            "\n placementTag: " + placementTag);

      // When logging is on, only errors are logged; when it is off, the SDK keeps its own logging
      // level.
      if (isLoggingEnabled) {
         TLog.setLoggingLevel(TLogLevel.ERROR);
      }
      // A null or "" tag gives "default", and "menu" stays "menu"; the same value is then used for
      // every load, readiness check and show.
      this.placementTag = (placementTag == null || placementTag.isEmpty()) ? "default" : placementTag;

      List<TapdaqPlacement> placements = new ArrayList<TapdaqPlacement>();
      // One placement carries both orientations, so a single tag serves an interstitial in either
      // orientation.
      placements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT,
                                                                   CreativeType.INTERSTITIAL_LANDSCAPE),
                                                     this.placementTag));
      TapdaqConfig config = new TapdaqConfig(getCurrentActivity());
      config.withPlacementTagSupport(placements.toArray(new TapdaqPlacement[placements.size()]));

      // Completion arrives in tmInitListener, which starts the first interstitial load.
      Tapdaq.getInstance().initialize(getCurrentActivity(), appId, clientKey, config, tmInitListener);
   }

   private void setCallbacks(final ILLLibSetCallback callbackShow, final ILLLibSetCallback callbackFinish) {
      // Both proxies get the same handler mode; the proxies already exist, so this call may come
      // before or after initialize.
      this.callbackShow.setCallback(callbackShow, BeldaVelCallbackProxy.HandlerMode.SaveThread);
      this.callbackFinish.setCallback(callbackFinish, BeldaVelCallbackProxy.HandlerMode.SaveThread);
   }

   private void setConsent(final boolean isConsent) {
      LLCustomDebug.logDebug(TAG, "setConsent " + isConsent);

      Tapdaq.getInstance().setContentGiven(getCurrentActivity(), isConsent);
   }

   private void showInterstitial() {
      // When no ad is ready for the tag, nothing is shown and no callback fires.
      if (Tapdaq.getInstance().isInterstitialReady(getCurrentActivity(), this.placementTag)) {
         Tapdaq.getInstance().showInterstitial(getCurrentActivity(), placementTag, tmInterstitialListener);
      }
   }

   /*
    * Native callbacks listener
    */

   private TMInitListener tmInitListener = new TMInitListener() {
      @Override
      public void didInitialise() {
         super.didInitialise();
         LLCustomDebug.logDebug(TAG, "Tapdaq initialized");

         // The first load uses the same listener that later handles show and close, so every ad
         // event arrives in one place.
         Tapdaq.getInstance().loadInterstitial(getCurrentActivity(), placementTag, tmInterstitialListener);
      }
   };

   private TMAdListener tmInterstitialListener = new TMAdListener() {
      @Override
      public void didClose() {
         LLCustomDebug.logDebug(TAG, "Interstitial close");

         // The finish callback fires before the reload is requested.
         if (callbackFinish != null) {
            callbackFinish.OnCallback();
         }

         // A new ad is requested after every close, so one is usually ready for the next show;
         // this is the same tmInterstitialListener.
         Tapdaq.getInstance().loadInterstitial(getCurrentActivity(), placementTag, this);
      }

      @Override
      public void didDisplay() {
         LLCustomDebug.logDebug(TAG, "Interstitial display");

         if (callbackShow != null) {
            // The show callback receives true here and false from didFailToLoad, so a single
            // callback carries both outcomes.
            callbackShow.OnCallback(true);
         }
      }

      @Override
      public void didFailToLoad(TMAdError error) {
         LLCustomDebug.logDebug(TAG, "Interstitial error load, code " + error.getErrorCode() + ": " + error.getErrorMessage());

         isLoadInterstitial = false;
         if (callbackShow != null) {
            callbackShow.OnCallback(false);
         }
      }

      @Override
      public void didLoad() {
         LLCustomDebug.logDebug(TAG, "Interstitial loaded");

         // The flag is set from the SDK's readiness check for this tag rather than to a plain
         // true.
         isLoadInterstitial = Tapdaq.getInstance().isInterstitialReady(getCurrentActivity(), placementTag);
      }
   };
}
