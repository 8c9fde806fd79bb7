// Stand-in for the Chartboost SDK (ad network): the privacy call the project makes.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public class Chartboost {
    public static void restrictDataCollection(Context context, boolean restrict) {
        Log.i("Chartboost", "data collection restricted " + restrict);
    }
}
