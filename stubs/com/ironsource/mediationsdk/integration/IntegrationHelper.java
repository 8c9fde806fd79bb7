// Stand-in for the IronSource mediation SDK (ad service): reports which of the SDK's listeners the app has set.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IronSource", "Integration " + (IronSource.isIntegrated() ? "VERIFIED" : "MISSING: init and listeners"));
    }
}
