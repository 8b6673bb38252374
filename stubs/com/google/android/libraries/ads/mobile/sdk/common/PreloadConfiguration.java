package com.google.android.libraries.ads.mobile.sdk.common;

/** Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk), which no registry here serves. What a preloader keeps loaded: the request and how many ads to buffer. */
public final class PreloadConfiguration {

    private final AdRequest request;
    private final int bufferSize;

    public PreloadConfiguration(AdRequest request) {
        this(request, 2);
    }

    public PreloadConfiguration(AdRequest request, int bufferSize) {
        this.request = request;
        this.bufferSize = bufferSize;
    }

}
