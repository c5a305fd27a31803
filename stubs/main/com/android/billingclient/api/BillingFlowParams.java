// Stand-in for Google Play Billing (the Play Store app is not here): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;
    final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(Builder builder) {
        productDetailsParamsList = builder.mList;
        subscriptionUpdateParams = builder.mUpdate;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> mList;
        private SubscriptionUpdateParams mUpdate;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            mList = list;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            mUpdate = params;
            return this;
        }

        /**
         * A null or empty product list is accepted here and only fails later at
         * launchBillingFlow's get(0), while Play Billing's build() throws
         * IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails details) {
            productDetails = details;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails mDetails;
            private String mOfferToken;

            public Builder setProductDetails(ProductDetails details) {
                mDetails = details;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                mOfferToken = offerToken;
                return this;
            }

            /**
             * A subscription is bought through one of its offers, as Play's client asks.
             */
            public ProductDetailsParams build() {
                if (mDetails.getSubscriptionOfferDetails() != null && mOfferToken == null) {
                    throw new NullPointerException("offerToken is required for subscriptions.");
                }
                return new ProductDetailsParams(mDetails);
            }
        }
    }

    public static class SubscriptionUpdateParams {
        final String oldPurchaseToken;

        private SubscriptionUpdateParams(String token) {
            oldPurchaseToken = token;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String mToken;

            public Builder setOldPurchaseToken(String token) {
                mToken = token;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(mToken);
            }
        }
    }
}
