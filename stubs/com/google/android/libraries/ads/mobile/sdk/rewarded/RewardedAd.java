package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. A loaded rewarded ad; none ever loads here. */
public interface RewardedAd {
    void setAdEventCallback(RewardedAdEventCallback callback);

    void show(Activity activity, OnUserEarnedRewardListener listener);
}
