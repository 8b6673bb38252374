package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing), which no registry here serves.
 * It answers unpaid: the service connects, but the store has no product details, nothing is
 * owned and a purchase never completes. Only test code may make it answer paid, through
 * {@link #setOwnedProductForTests(String)}.
 */
public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    /** Product the store says is owned; null (the default) means nothing is owned. Tests only. */
    private static volatile String productoPagado;

    private final PurchasesUpdatedListener listener;
    private boolean listo;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the store answers that this product is owned (null: unpaid again). */
    public static void setOwnedProductForTests(String productId) {
        productoPagado = productId;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return listo;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        listo = true;
        stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
    }

    /** The store here has no product details to give. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        responseListener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(Collections.emptyList()));
    }

    /** The purchase flow never opens, so no purchase ever completes. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE, "No store in this build.");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> compras = new ArrayList<>();
        String pagado = productoPagado;
        if (pagado != null) compras.add(new Purchase(pagado, "token-" + pagado));
        responseListener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), compras);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(BillingResult.of(BillingResponseCode.OK, ""));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
