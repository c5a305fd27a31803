// Stand-in for HUAWEI IAP's client (AppGallery is not here and HMS is not served): a small
// in-memory store. The catalogue per price type is given by its caller (addProduct); owned and
// consumed purchases are kept in the app's shared preferences, owned ones returned in pages of two
// with a continuation token. The payment screen ends unpaid (60000) unless a test's own call
// (setNextPurchaseReturnCode) sets the next outcome; 0 pays and the item becomes owned. A signed-out
// account (setSignedIn(false)) fails the environment check, the payment and the purchase queries
// with 60050. Task listeners run on the main looper.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

public class IapClient {

    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
        int IN_APP_NONCONSUMABLE = 1;
        int IN_APP_SUBSCRIPTION = 2;
    }

    public static final String ACTION_PAY = "com.huawei.hms.iap.action.PAY";
    private static final int PAGE_SIZE = 2;
    private static final int ACCOUNT_NOT_LOGIN = 60050;

    private static final Map<Integer, List<ProductInfo>> s_Catalogue = new HashMap<>();
    private static int s_NextReturnCode = 60000;
    private static boolean s_SignedIn = true;

    public static synchronized void addProduct(int priceType, ProductInfo info) {
        s_Catalogue.computeIfAbsent(priceType, type -> new ArrayList<>()).add(info);
    }

    public static synchronized void setNextPurchaseReturnCode(int returnCode) {
        s_NextReturnCode = returnCode;
    }

    public static synchronized void setSignedIn(boolean signedIn) {
        s_SignedIn = signedIn;
    }

    // token -> price type and purchase data, one per line
    private final SharedPreferences mOwned;
    private final SharedPreferences mConsumed;

    IapClient(Activity activity) {
        mOwned = activity.getSharedPreferences("iap-stand-in.owned", Context.MODE_PRIVATE);
        mConsumed = activity.getSharedPreferences("iap-stand-in.consumed", Context.MODE_PRIVATE);
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        return s_SignedIn ? new Task<>(new IsEnvReadyResult(), null) : failure(ACCOUNT_NOT_LOGIN);
    }

    /**
     * This stub always answers "not a sandbox", whatever the account or app, while HUAWEI's client
     * really checks both.
     */
    public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
        return new Task<>(new IsSandboxActivatedResult(false, false, "not a sandbox"), null);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        final List<ProductInfo> list = new ArrayList<>();
        synchronized (IapClient.class) {
            for (ProductInfo info : s_Catalogue.getOrDefault(req.getPriceType(), new ArrayList<>())) {
                if (req.getProductIds().contains(info.getProductId())) {
                    list.add(info);
                }
            }
        }
        return new Task<>(new ProductInfoResult(list), null);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        if (!s_SignedIn) {
            return failure(ACCOUNT_NOT_LOGIN);
        }
        final Intent pay = new Intent(ACTION_PAY)
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType());
        synchronized (IapClient.class) {
            for (ProductInfo info : s_Catalogue.getOrDefault(req.getPriceType(), new ArrayList<>())) {
                if (info.getProductId().equals(req.getProductId())) {
                    return new Task<>(new PurchaseIntentResult(new Status(pay)), null);
                }
            }
        }
        // product invalid
        return failure(60003);
    }

    /**
     * Reads the payment screen's result, which carries the product it was started for.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        final int code;
        synchronized (IapClient.class) {
            // The outcome comes from the preset code, not from anything the payment screen
            // returned. HUAWEI's parser reads the result intent's data instead. The code resets to
            // 60000 here, so a preset outcome applies to one purchase only.
            code = s_NextReturnCode;
            s_NextReturnCode = 60000;
        }
        if (code != 0) {
            return new PurchaseResultInfo(code, null);
        }
        try {
            final String token = UUID.randomUUID().toString();
            final String json = new JSONObject()
                    .put("productId", data.getStringExtra("productId"))
                    .put("orderID", "HW" + System.currentTimeMillis())
                    .put("purchaseToken", token)
                    .toString();
            mOwned.edit().putString(token, data.getIntExtra("priceType", 0) + "\n" + json).commit();
            return new PurchaseResultInfo(0, json);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        final String token = req.getPurchaseToken();
        if (token != null && mOwned.contains(token)) {
            mOwned.edit().remove(token).commit();
            mConsumed.edit().putBoolean(token, true).commit();
            return new Task<>(new ConsumeOwnedPurchaseResult(), null);
        }
        // consumed already, or not owned
        return failure(token != null && mConsumed.contains(token) ? 60053 : 60052);
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        if (!s_SignedIn) {
            return failure(ACCOUNT_NOT_LOGIN);
        }
        final List<String> owned = new ArrayList<>();
        for (Object entry : new TreeMap<>(mOwned.getAll()).values()) {
            final String[] lines = entry.toString().split("\n", 2);
            if (Integer.parseInt(lines[0]) == req.getPriceType()) {
                owned.add(lines[1]);
            }
        }
        final int start = req.getContinuationToken() != null ? Integer.parseInt(req.getContinuationToken()) : 0;
        final int end = Math.min(start + PAGE_SIZE, owned.size());
        final String next = end < owned.size() ? String.valueOf(end) : null;
        return new Task<>(new OwnedPurchasesResult(new ArrayList<>(owned.subList(start, end)), next), null);
    }

    private static <T> Task<T> failure(int code) {
        return new Task<>(null, new IapApiException(code));
    }
}
