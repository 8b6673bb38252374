package com.google.android.libraries.ads.mobile.sdk.banner;

import android.app.Activity;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. A loaded banner; none ever loads here: every load fails with no fill. */
public interface BannerAd {

    static void load(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        callback.onAdFailedToLoad(LoadAdError.noFill());
    }

    View getView(Activity activity);

    boolean isCollapsible();

    String getAdUnitId();

    void setBannerAdRefreshCallback(BannerAdRefreshCallback callback);

    void destroy();
}
