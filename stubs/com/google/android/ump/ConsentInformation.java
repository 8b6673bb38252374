package com.google.android.ump;

import android.app.Activity;

/** Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which no registry here serves. The user's consent state. */
public interface ConsentInformation {

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);

    boolean canRequestAds();
}
