// Stand-in for Google Play Billing (the Play Store app is not here): see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * One catalogue product with a single price: a one-time offer for in-app products, one
 * subscription offer of one pricing phase for subscriptions.
 */
public class ProductDetails {
    private final String mId;
    private final String mType;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mCurrency;

    /**
     * Play's ProductDetails has no public constructor and is built only from the JSON Play
     * returns; this one takes its fields directly.
     */
    public ProductDetails(String productId, String productType, String title, String description, String formattedPrice, String currencyCode) {
        mId = productId;
        mType = productType;
        mTitle = title;
        mDescription = description;
        mPrice = formattedPrice;
        mCurrency = currencyCode;
    }

    public String getProductId() {
        return mId;
    }

    public String getProductType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mType.equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails(this) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mType.equals(BillingClient.ProductType.SUBS) ? Collections.singletonList(new SubscriptionOfferDetails(this)) : null;
    }

    public static class OneTimePurchaseOfferDetails {
        private final ProductDetails mDetails;

        OneTimePurchaseOfferDetails(ProductDetails details) {
            mDetails = details;
        }

        public String getFormattedPrice() {
            return mDetails.mPrice;
        }

        public String getPriceCurrencyCode() {
            return mDetails.mCurrency;
        }
    }

    public static class SubscriptionOfferDetails {
        private final ProductDetails mDetails;

        SubscriptionOfferDetails(ProductDetails details) {
            mDetails = details;
        }

        public String getOfferToken() {
            // Derived from the product id, whereas Play issues its own opaque offer tokens.
            return mDetails.mId + ":base";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(Collections.singletonList(new PricingPhase(mDetails)));
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> mList;

        PricingPhases(List<PricingPhase> list) {
            mList = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mList;
        }
    }

    public static class PricingPhase {
        private final ProductDetails mDetails;

        PricingPhase(ProductDetails details) {
            mDetails = details;
        }

        public String getFormattedPrice() {
            return mDetails.mPrice;
        }

        public String getPriceCurrencyCode() {
            return mDetails.mCurrency;
        }
    }
}
