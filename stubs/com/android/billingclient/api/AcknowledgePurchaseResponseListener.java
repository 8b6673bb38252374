package com.android.billingclient.api;

/** Stand-in for the Google Play Billing Library (com.android.billingclient:billing), which no registry here serves. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
