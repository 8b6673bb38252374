package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

/**
 * Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves.
 * The preloader starts, but every load fails with no fill, so its buffer stays empty.
 */
public final class InterstitialAdPreloader {

    private InterstitialAdPreloader() {
    }

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallback callback) {
        Log.i("InterstitialAdPreloader", "start " + preloadId + ": no fill");
        if (callback != null) callback.onAdFailedToPreload(preloadId, LoadAdError.noFill());
        return true;
    }

    public static boolean isAdAvailable(String preloadId) {
        return false;
    }

    public static InterstitialAd pollAd(String preloadId) {
        return null;
    }
}
