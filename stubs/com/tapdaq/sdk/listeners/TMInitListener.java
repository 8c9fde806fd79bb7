// Stand-in for the Tapdaq SDK (ad mediation service).
package com.tapdaq.sdk.listeners;

public class TMInitListener {
    public void didInitialise() {
    }
}
