// Stand-in for the Tapdaq SDK (ad mediation service).
package com.tapdaq.sdk;

public enum CreativeType {
    INTERSTITIAL_PORTRAIT,
    INTERSTITIAL_LANDSCAPE
}
