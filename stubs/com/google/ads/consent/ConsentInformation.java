// Stand-in for Google's Consent SDK (ad consent service): an update fails for an empty publisher
// id and otherwise answers, on the main thread, from the device's country: in the EEA or not.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
        "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");
    private final Context context;
    private boolean inEeaOrUnknown = true;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new instance, unlike the real SDK's shared one, so the EEA answer is seen
     * only through the instance that ran the update.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String id : publisherIds) {
                    if (id == null || id.isEmpty()) {
                        listener.onFailedToUpdateConsentInfo("Invalid publisher id: \"" + id + "\"");
                        return;
                    }
                }
                // The EEA answer comes from the locale's country, and the status is always
                // UNKNOWN, where the real SDK asks Google's server.
                String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
                inEeaOrUnknown = country.isEmpty() || EEA_COUNTRIES.contains(country);
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }
}
