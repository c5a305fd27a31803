// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
    private final int mReturnCode;
    private final String mData;

    public PurchaseResultInfo(int returnCode, String inAppPurchaseData) {
        mReturnCode = returnCode;
        mData = inAppPurchaseData;
    }

    public int getReturnCode() {
        return mReturnCode;
    }

    public String getInAppPurchaseData() {
        return mData;
    }
}
