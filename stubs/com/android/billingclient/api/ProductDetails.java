/*
 * Holds only the one-time offer list and the offer fields the app reads, with no product id, title
 * or product type as the real class gives, and nothing here can create an instance.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing), which no registry here serves.
 * A product's store details and its one-time purchase offers (the stand-in store gives none).
 */
public final class ProductDetails {

    private final List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList;

    private ProductDetails(List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList) {
        this.oneTimePurchaseOfferDetailsList = oneTimePurchaseOfferDetailsList;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimePurchaseOfferDetailsList;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String offerId;
        private final String offerToken;
        private final DiscountDisplayInfo discountDisplayInfo;
        private final ValidTimeWindow validTimeWindow;

        private OneTimePurchaseOfferDetails(String formattedPrice, String offerId, String offerToken,
                                            DiscountDisplayInfo discountDisplayInfo, ValidTimeWindow validTimeWindow) {
            this.formattedPrice = formattedPrice;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.discountDisplayInfo = discountDisplayInfo;
            this.validTimeWindow = validTimeWindow;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        /** Null for an offer without discount. */
        public DiscountDisplayInfo getDiscountDisplayInfo() {
            return discountDisplayInfo;
        }

        /** Null for an offer with no time limit. */
        public ValidTimeWindow getValidTimeWindow() {
            return validTimeWindow;
        }

        public static final class DiscountDisplayInfo {
            private final Integer percentageDiscount;

            private DiscountDisplayInfo(Integer percentageDiscount) {
                this.percentageDiscount = percentageDiscount;
            }

            public Integer getPercentageDiscount() {
                return percentageDiscount;
            }
        }

        public static final class ValidTimeWindow {
            private final Long endTimeMillis;

            private ValidTimeWindow(Long endTimeMillis) {
                this.endTimeMillis = endTimeMillis;
            }

            public Long getEndTimeMillis() {
                return endTimeMillis;
            }
        }
    }
}
