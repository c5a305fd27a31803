// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    private final List<ProductInfo> mList;

    public ProductInfoResult(List<ProductInfo> list) {
        mList = list;
    }

    public List<ProductInfo> getProductInfoList() {
        return mList;
    }
}
