// Stand-in for the Tapdaq SDK (ad mediation service).
package com.tapdaq.sdk.helpers;

public enum TLogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
