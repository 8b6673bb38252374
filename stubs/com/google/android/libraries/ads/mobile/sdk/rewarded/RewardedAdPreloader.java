package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

/**
 * Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves.
 * The preloader starts, but every load fails with no fill, so its buffer stays empty.
 */
public final class RewardedAdPreloader {

    private RewardedAdPreloader() {
    }

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallback callback) {
        Log.i("RewardedAdPreloader", "start " + preloadId + ": no fill");
        if (callback != null) callback.onAdFailedToPreload(preloadId, LoadAdError.noFill());
        return true;
    }

    public static boolean isAdAvailable(String preloadId) {
        return false;
    }

    public static int getNumAdsAvailable(String preloadId) {
        return 0;
    }

    public static RewardedAd pollAd(String preloadId) {
        return null;
    }
}
