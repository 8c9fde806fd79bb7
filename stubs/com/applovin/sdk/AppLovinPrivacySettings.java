// Stand-in for the AppLovin SDK (ad network): the consent call the project makes.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        Log.i("AppLovin", "user consent " + hasUserConsent);
    }
}
