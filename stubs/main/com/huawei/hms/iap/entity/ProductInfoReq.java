// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {
    private int priceType;
    private List<String> productIds;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int value) {
        priceType = value;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<String> value) {
        productIds = value;
    }
}
