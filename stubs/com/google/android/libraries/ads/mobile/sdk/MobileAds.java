package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.AdInspectorError;
import com.google.android.libraries.ads.mobile.sdk.common.OnAdInspectorClosedListener;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

import java.util.Collections;

/**
 * Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves.
 * Initialisation ends at once, with no mediation adapters; there is no ad inspector to open.
 */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationConfig config,
                                  OnAdapterInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialize " + config.getApplicationId() + ": done, no adapters");
        if (listener != null) listener.onAdapterInitializationComplete(Collections::emptyMap);
    }

    public static void openAdInspector(OnAdInspectorClosedListener listener) {
        if (listener != null) listener.onAdInspectorClosed(new AdInspectorError("no ad inspector in this build"));
    }
}
