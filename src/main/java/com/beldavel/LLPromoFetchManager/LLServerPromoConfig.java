package com.beldavel.LLPromoFetchManager;

import java.util.List;

/**
 * The promo server's answer, read by Gson: its version and the promo units it offers.
 */
public class LLServerPromoConfig {
    public int version;
    public List<LLServerPromoUnit> promoUnit;

    @Override
    public String toString() {
        return "LLServerPromoConfig{version=" + version + ", promoUnit=" + promoUnit + "}";
    }
}
