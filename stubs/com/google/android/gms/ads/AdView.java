// Stand-in for the Google Mobile Ads SDK (ad service): a banner view that shows a plain placeholder. A load
// reports to the AdListener on the main thread: loaded, or failed for an empty unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * Here the banner is a TextView with placeholder text, unlike the real AdView, a ViewGroup that
 * loads ads from the network.
 */
public class AdView extends TextView {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Ad");
        // A tap on the banner opens the advertiser's page, which leaves the app.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (adListener == null) return;
                adListener.onAdOpened();
                adListener.onAdLeftApplication();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Bundle extras = request.networkExtras.get(AdMobAdapter.class);
        final boolean nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || adListener == null) return;
                // A missing unit id gives a failed load here, where the real AdView throws
                // IllegalStateException.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    Log.i("Ads", "Banner failed to load: no ad unit id");
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    Log.i("Ads", "Banner " + adSize + " loaded for " + adUnitId + (nonPersonalized ? ", non-personalized" : ""));
                    setText((nonPersonalized ? "Ad (non-personalized) " : "Ad ") + adUnitId);
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}
