// Stand-in for Google Play Billing (the Play Store app is not here): see BillingClient.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String token) {
        purchaseToken = token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mToken;

        public Builder setPurchaseToken(String token) {
            mToken = token;
            return this;
        }

        /**
         * A missing token is accepted here; Play Billing's build() throws IllegalArgumentException
         * for it.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(mToken);
        }
    }
}
