// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
    private final List<String> mData;
    private final String mContinuationToken;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, String continuationToken) {
        mData = inAppPurchaseDataList;
        mContinuationToken = continuationToken;
    }

    public List<String> getInAppPurchaseDataList() {
        return mData;
    }

    public String getContinuationToken() {
        return mContinuationToken;
    }
}
