// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String mId;
    private final String mName;
    private final String mDesc;
    private final String mPrice;
    private final String mCurrency;

    public ProductInfo(String productId, String productName, String productDesc, String price, String currency) {
        mId = productId;
        mName = productName;
        mDesc = productDesc;
        mPrice = price;
        mCurrency = currency;
    }

    public String getProductId() {
        return mId;
    }

    public String getProductName() {
        return mName;
    }

    public String getProductDesc() {
        return mDesc;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    /**
     * This stub always returns null, even for subscriptions, while HUAWEI's product info gives the
     * subscription period.
     */
    public String getSubPeriod() {
        return null;
    }
}
