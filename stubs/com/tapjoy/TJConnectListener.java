// Stand-in for the Tapjoy SDK (offerwall and currency service).
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
