package com.google.android.ump;

/** Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which no registry here serves. */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
