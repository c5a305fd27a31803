// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private final Status mStatus;

    public PurchaseIntentResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
