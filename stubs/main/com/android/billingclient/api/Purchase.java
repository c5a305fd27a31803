// Stand-in for Google Play Billing (the Play Store app is not here): see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it: its JSON (orderId, productId, purchaseToken, purchaseState,
 * quantity) and the signature over that JSON.
 */
public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mJson;
    private final String mSignature;
    private final JSONObject mParsed;

    public Purchase(String json, String signature) throws JSONException {
        mJson = json;
        mSignature = signature;
        mParsed = new JSONObject(json);
    }

    public String getOriginalJson() {
        return mJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mParsed.optString("orderId", null);
    }

    public String getPurchaseToken() {
        return mParsed.optString("purchaseToken");
    }

    public List<String> getProducts() {
        return Collections.singletonList(mParsed.optString("productId"));
    }

    public int getQuantity() {
        return mParsed.optInt("quantity", 1);
    }

    /**
     * In the JSON 4 means pending, anything else purchased.
     */
    public int getPurchaseState() {
        return mParsed.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }
}
