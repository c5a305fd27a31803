// Stand-in for Google Play Billing (the Play Store app is not here): see BillingClient.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String type) {
        productType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mType;

        public Builder setProductType(String type) {
            mType = type;
            return this;
        }

        /**
         * A null product type still builds here, unlike Play's builder, which throws.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(mType);
        }
    }
}
