// Stand-in for the Google Mobile Ads SDK (ad service): the standard banner sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private static final int FULL_WIDTH = -1;
    private static final int AUTO_HEIGHT = -2;
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);
    public static final AdSize FLUID = new AdSize(-3, -4);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A full-width size takes the screen's width; a smart banner is 50 dp high (90 on a tablet). */
    public int getWidthInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return width < 0 ? context.getResources().getDisplayMetrics().widthPixels : Math.round(width * density);
    }

    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (height != AUTO_HEIGHT) return Math.round(Math.max(height, 0) * density);
        // Screens up to 720 dp high get 50 dp here, unlike the real smart banner, which is 32 dp
        // high on screens up to 400 dp.
        int heightDp = context.getResources().getDisplayMetrics().heightPixels / density > 720 ? 90 : 50;
        return Math.round(heightDp * density);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdSize && ((AdSize) other).width == width && ((AdSize) other).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        // The smart banner prints as -1x-2 here, while the real class names its sizes by format
        // strings such as smart_banner.
        return width + "x" + height;
    }
}
