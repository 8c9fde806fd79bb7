// Stand-in for the AppsFlyer SDK (attribution service): the validator listener the project registers.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
