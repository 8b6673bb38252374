package com.google.android.libraries.ads.mobile.sdk.initialization;

import java.util.Map;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. The state of each mediation adapter after initialisation (none here). */
public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
