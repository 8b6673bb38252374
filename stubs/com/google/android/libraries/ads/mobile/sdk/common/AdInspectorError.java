package com.google.android.libraries.ads.mobile.sdk.common;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. Why the ad inspector closed (or could not open). */
public final class AdInspectorError {

    private final String message;

    public AdInspectorError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdInspectorError: " + message;
    }
}
