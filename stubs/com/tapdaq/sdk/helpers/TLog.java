// Stand-in for the Tapdaq SDK (ad mediation service).
package com.tapdaq.sdk.helpers;

import android.util.Log;

public class TLog {
    public static void setLoggingLevel(TLogLevel level) {
        Log.i("Tapdaq", "logging level " + level);
    }
}
