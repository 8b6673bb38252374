package com.android.billingclient.api;

/** Stand-in for the Google Play Billing Library (com.android.billingclient:billing), which no registry here serves. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
