package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. A loaded interstitial; none ever loads here. */
public interface InterstitialAd {
    void setAdEventCallback(InterstitialAdEventCallback callback);

    void show(Activity activity);
}
