package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves.
 * Banner sizes in dp with their real heights: the fixed IAB sizes, and anchored adaptive sizes
 * whose height follows the width at the 320x50 ratio, never under 50 dp and never over the lesser
 * of 90 dp and 15% of the screen height (the large form doubles the ratio and both caps).
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return anclado(context, widthDp, 1);
    }

    public static AdSize getLargeAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return anclado(context, widthDp, 2);
    }

    private static AdSize anclado(Context context, int widthDp, int factor) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int altoPantallaDp = Math.round(metrics.heightPixels / metrics.density);
        int maximo = Math.max(50, Math.min(90 * factor, altoPantallaDp * 15 * factor / 100));
        int alto = Math.round(widthDp * 50f * factor / 320f);
        return new AdSize(widthDp, Math.max(50, Math.min(alto, maximo)));
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
