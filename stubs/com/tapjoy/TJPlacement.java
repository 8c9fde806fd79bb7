// Stand-in for the Tapjoy SDK (offerwall and currency service): a placement's content is requested from the
// connected service, then shown as a dialog whose offer earns currency.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected() || name == null || name.isEmpty()) {
                    listener.onRequestFailure(TJPlacement.this, new TJError(-1, "no content for placement \"" + name + "\""));
                    return;
                }
                listener.onRequestSuccess(TJPlacement.this);
                contentReady = true;
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public void showContent() {
        if (!contentReady) return;
        contentReady = false;
        listener.onContentShow(this);
        Tapjoy.showOfferwall(this, listener);
    }
}
