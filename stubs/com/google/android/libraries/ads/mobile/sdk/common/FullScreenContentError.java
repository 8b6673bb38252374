package com.google.android.libraries.ads.mobile.sdk.common;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. Why a full-screen ad could not be shown (never, here: no ad ever loads). */
public final class FullScreenContentError {

    private final String message;

    public FullScreenContentError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "FullScreenContentError: " + message;
    }
}
