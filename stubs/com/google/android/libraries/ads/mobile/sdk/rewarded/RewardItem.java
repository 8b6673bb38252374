package com.google.android.libraries.ads.mobile.sdk.rewarded;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. The reward a rewarded ad grants. */
public interface RewardItem {
    int getAmount();

    String getType();
}
