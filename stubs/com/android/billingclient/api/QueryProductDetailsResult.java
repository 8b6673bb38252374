package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Google Play Billing Library (com.android.billingclient:billing), which no registry here serves. */
public final class QueryProductDetailsResult {

    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
