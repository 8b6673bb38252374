package com.google.android.libraries.ads.mobile.sdk.common;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. */
public interface PreloadCallback {
    default void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {
    }

    default void onAdFailedToPreload(String preloadId, LoadAdError error) {
    }

    default void onAdsExhausted(String preloadId) {
    }
}
