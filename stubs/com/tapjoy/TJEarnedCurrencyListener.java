// Stand-in for the Tapjoy SDK (offerwall and currency service).
package com.tapjoy;

public interface TJEarnedCurrencyListener {
    void onEarnedCurrency(String currencyName, int amount);
}
