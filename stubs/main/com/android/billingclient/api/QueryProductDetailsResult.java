// Stand-in for Google Play Billing (the Play Store app is not here): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> mList;

    QueryProductDetailsResult(List<ProductDetails> list) {
        mList = list;
    }

    public List<ProductDetails> getProductDetailsList() {
        return mList;
    }
}
