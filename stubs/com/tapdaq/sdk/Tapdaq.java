// Stand-in for the Tapdaq SDK (ad mediation service). An interstitial loads for a placement tag
// that the config names, is ready until it is shown, and shows as a dialog that stays until the
// user closes it. Answers come on the main thread.
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.HashSet;
import java.util.Set;

import standin.AdScreen;

public class Tapdaq {
    private static final String TAG = "Tapdaq";
    private static final Tapdaq instance = new Tapdaq();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> readyTags = new HashSet<>();
    private TapdaqConfig config;

    public static Tapdaq getInstance() {
        return instance;
    }

    /**
     * Always reports success and ignores the app ID and client key, unlike the real SDK, which can
     * report a failed initialisation through the init listener.
     */
    public void initialize(Activity activity, String appId, String clientKey, final TapdaqConfig config, final TMInitListener listener) {
        Log.i(TAG, "initialize " + appId);
        main.post(new Runnable() {
            @Override
            public void run() {
                Tapdaq.this.config = config;
                listener.didInitialise();
            }
        });
    }

    /**
     * Only logs here; the real SDK records the user's consent for its ad networks.
     */
    public void setContentGiven(Context context, boolean given) {
        Log.i(TAG, "content given " + given);
    }

    public void loadInterstitial(Activity activity, final String tag, final TMAdListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!servesInterstitial(tag)) {
                    listener.didFailToLoad(new TMAdError(100, "no interstitial placement \"" + tag + "\""));
                    return;
                }
                readyTags.add(tag);
                Log.i(TAG, "interstitial loaded: " + tag);
                listener.didLoad();
            }
        });
    }

    private boolean servesInterstitial(String tag) {
        if (config == null) return false;
        for (TapdaqPlacement placement : config.placements) {
            if (placement.getTag().equals(tag)) return true;
        }
        return false;
    }

    public boolean isInterstitialReady(Context context, String tag) {
        return readyTags.contains(tag);
    }

    public void showInterstitial(Activity activity, final String tag, final TMAdListener listener) {
        if (!readyTags.remove(tag)) return;
        Log.i(TAG, "interstitial shown: " + tag);
        listener.didDisplay();
        AdScreen.show(activity, "Tapdaq video", "Open ad", new Runnable() {
            @Override
            public void run() {
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "interstitial closed: " + tag);
                listener.didClose();
            }
        });
    }
}
