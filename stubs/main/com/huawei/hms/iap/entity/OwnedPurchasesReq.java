// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;
    private String continuationToken;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int value) {
        priceType = value;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public void setContinuationToken(String value) {
        continuationToken = value;
    }
}
