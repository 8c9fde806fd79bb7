/*
 * Answers whether the device's request location is in the EEA or unknown, using the Google consent
 * SDK, through a lazily created singleton. Each request queues its callback, resets both flags,
 * starts a timeout timer and sends one consent-info update. Whichever comes first (the timer, the
 * SDK success reply or the SDK failure reply) drains the queue, so every queued caller gets the
 * value held at that moment. Until a success reply arrives the answer is true, so a location that
 * is unknown is treated as inside the EEA.
 */
package com.beldavel.LLEeaLocationManager;

import android.app.Activity;
import android.os.Handler;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.LinkedList;
import java.util.Queue;

public class LLEeaLocationManager {
    private static final String TAG = LLEeaLocationManager.class.getSimpleName();

    /**
     * Set true only by a successful SDK reply, and set back to false when a new request starts or
     * the SDK reports a failure.
     */
    private boolean isConsentInfoUpdated;
    /**
     * Holds the SDK's answer after a success reply; callers reach it only through the getter,
     * which ignores it until an update has succeeded.
     */
    private boolean isLocationInEeaOrUnknown;

    /**
     * Callbacks waiting for an answer, across all requests still pending; they are served first
     * in, first out, and one drain answers all of them with the same value.
     */
    private Queue<BeldaVelCallbackProxy> receiveCallbacks;

//region Static API methods
//---------------------------------------------------------------------------------
    public static boolean LLEEALocationManagerIsLocationInEEAOrUknown() {
        // Before any successful reply this returns true, whatever the stored field holds.
        return getInstance().isLocationInEeaOrUnknown();
    }

    public static boolean LLEEALocationManagerIsLocationReceived() {
        return getInstance().isConsentInfoUpdated();
    }

    public static void LLEEALocationManagerRequestLocation(final String publisherId, float timeout, final ILLLibSetCallback callback) {
        getInstance().requestLocation(publisherId, timeout, callback);
    }
//---------------------------------------------------------------------------------
//endregion

//region Singleton
//---------------------------------------------------------------------------------
    private static class Singleton {
        /**
         * Holder-class idiom: the instance is built when getInstance first touches this class, and
         * class initialization makes that happen once.
         */
        private static final LLEeaLocationManager instance = new LLEeaLocationManager();

        private static LLEeaLocationManager getInstance() {
            return instance;
        }
    }

    private static LLEeaLocationManager getInstance() {
        return Singleton.getInstance();
    }
//---------------------------------------------------------------------------------
//endregion

//region Inner methods
//---------------------------------------------------------------------------------
    private LLEeaLocationManager() {
        LLCustomDebug.logDebug(TAG, "Create LLEeaLocationManager");
        receiveCallbacks = new LinkedList<>();
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    private boolean isLocationInEeaOrUnknown() {
        // Unknown counts as inside the EEA until an update succeeds.
        return isConsentInfoUpdated() ? isLocationInEeaOrUnknown : true;
    }

    private boolean isConsentInfoUpdated() {
        return isConsentInfoUpdated;
    }

    private void requestLocation(final String publisherId, float timeout, final ILLLibSetCallback callback) {
        LLCustomDebug.logDebug(TAG, "Location request start");

        BeldaVelCallbackProxy customCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        receiveCallbacks.add(customCallback);
        // Resetting here means a request made while another is pending starts again from the
        // unknown state, and callbacks queued earlier get whatever this newer request produces.
        isLocationInEeaOrUnknown = true;
        isConsentInfoUpdated = false;

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. If the timer fires first, callbacks get true and the later SDK reply finds the
        // queue empty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invokeCallbacks();
            }
        }, (long)(timeout * 1000));

        final ConsentInformation consentInformation = ConsentInformation.getInstance(getCurrentActivity());
        consentInformation.requestConsentInfoUpdate(new String[] {publisherId},
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        isConsentInfoUpdated = true;
                        // The stored answer is taken from the SDK only on this path.
                        isLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                        LLCustomDebug.logDebug(TAG, "Location in EEA or unknown is " + isLocationInEeaOrUnknown);
                        invokeCallbacks();
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // Failure restores the defaults, so waiting callers receive true.
                        isConsentInfoUpdated = false;
                        isLocationInEeaOrUnknown = true;

                        LLCustomDebug.logDebug(TAG, "Update location failed: " + errorDescription);
                        invokeCallbacks();
                    }
                });
    }
//---------------------------------------------------------------------------------
//endregion

    private synchronized void invokeCallbacks() {
        while (!receiveCallbacks.isEmpty()) {
            // poll removes each proxy as it is called, so each callback runs once and any later
            // drain finds nothing to do.
            BeldaVelCallbackProxy current = receiveCallbacks.poll();
            current.OnCallback(isLocationInEeaOrUnknown);
        }
    }
}
