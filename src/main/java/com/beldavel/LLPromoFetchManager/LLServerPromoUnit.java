package com.beldavel.LLPromoFetchManager;

/**
 * One promotion of the server's config, shown at its placement.
 */
public class LLServerPromoUnit {
    public String urlApp;
    public String urlBrowser;
    public String promoType;
    public String placement;

    @Override
    public String toString() {
        return "LLServerPromoUnit{placement=" + placement + ", promoType=" + promoType
            + ", urlApp=" + urlApp + ", urlBrowser=" + urlBrowser + "}";
    }
}
