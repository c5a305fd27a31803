// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase data JSON: productId, orderID, purchaseToken.
 */
public class InAppPurchaseData {
    private final JSONObject mJson;

    public InAppPurchaseData(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    public String getOrderID() {
        return mJson.optString("orderID");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }
}
