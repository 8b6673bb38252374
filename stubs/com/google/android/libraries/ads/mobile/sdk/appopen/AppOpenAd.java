package com.google.android.libraries.ads.mobile.sdk.appopen;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. A loaded app open ad; none ever loads here: every load fails with no fill. */
public interface AppOpenAd {

    static void load(AdRequest request, AdLoadCallback<AppOpenAd> callback) {
        callback.onAdFailedToLoad(LoadAdError.noFill());
    }

    void setAdEventCallback(AppOpenAdEventCallback callback);

    void show(Activity activity);
}
