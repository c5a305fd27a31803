// Stand-in for Google Play Billing's client (the Play Store app is not here, and the served client
// only talks to it): a small in-memory store. The catalogue is given by its caller (addProduct);
// owned purchases are kept in the app's shared preferences. A billing flow ends unpaid
// (USER_CANCELED) unless a test's own call (payNextPurchase) makes the next one pay: the purchase
// JSON is then signed SHA1withRSA with the key that call gave, and the product becomes owned.
// Listeners are called on the main thread, as the real client calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    private static final Map<String, ProductDetails> s_Catalogue = new LinkedHashMap<>();
    private static PrivateKey s_NextPaymentKey;

    public static synchronized void addProduct(ProductDetails details) {
        s_Catalogue.put(details.getProductId(), details);
    }

    /**
     * Makes the next billing flow pay, its purchase signed with the key given.
     */
    public static synchronized void payNextPurchase(PrivateKey signingKey) {
        s_NextPaymentKey = signingKey;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        /**
         * The argument is ignored; purchases made by this stub always report PURCHASED, never
         * pending.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Builds without checks, while Play Billing's build() throws IllegalArgumentException when
         * no listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final SharedPreferences mOwned;
    private final PurchasesUpdatedListener mListener;
    private int mState = ConnectionState.DISCONNECTED;

    private BillingClient(Builder builder) {
        // token -> type, JSON and signature, one per line
        mOwned = builder.mContext.getSharedPreferences("billing-stand-in.owned", Context.MODE_PRIVATE);
        mListener = builder.mListener;
    }

    public int getConnectionState() {
        return mState;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Connection always succeeds at once: the state is CONNECTED before the posted callback
        // runs and onBillingServiceDisconnected is never called, whereas Play's client passes
        // through CONNECTING and can report failure or disconnection.
        mState = ConnectionState.CONNECTED;
        mMain.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mState = ConnectionState.CLOSED;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        final List<ProductDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                final ProductDetails details = s_Catalogue.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    list.add(details);
                }
            }
        }
        final BillingResult result = result();
        mMain.post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(result.getResponseCode() == 0 ? list : new ArrayList<>())));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        final List<Purchase> list = new ArrayList<>();
        for (Object entry : mOwned.getAll().values()) {
            final String[] lines = entry.toString().split("\n");
            if (lines[0].equals(params.productType)) {
                list.add(purchase(lines));
            }
        }
        final BillingResult result = result();
        mMain.post(() -> listener.onQueryPurchasesResponse(result, result.getResponseCode() == 0 ? list : new ArrayList<>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult connected = result();
        if (connected.getResponseCode() != BillingResponseCode.OK) {
            return connected;
        }
        // Only the first product is bought and no purchase screen is shown; ownership is not
        // checked, so an owned in-app product is bought again, where Play answers
        // ITEM_ALREADY_OWNED.
        final ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        final PrivateKey key;
        synchronized (BillingClient.class) {
            key = s_NextPaymentKey;
            s_NextPaymentKey = null;
        }
        if (key == null) {
            mMain.post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return connected;
        }
        try {
            final String token = UUID.randomUUID().toString();
            final String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", activity.getPackageName())
                    .put("productId", details.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .toString();
            final Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            final String[] lines = {details.getProductType(), json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
            final SharedPreferences.Editor editor = mOwned.edit().putString(token, String.join("\n", lines));
            // An upgrade or downgrade replaces the subscription it names.
            if (params.subscriptionUpdateParams != null) {
                editor.remove(params.subscriptionUpdateParams.oldPurchaseToken);
            }
            editor.commit();
            final List<Purchase> list = new ArrayList<>();
            list.add(purchase(lines));
            mMain.post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list));
            return connected;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Only ownership is checked and nothing is recorded, whereas Play marks the purchase
        // acknowledged for later queries.
        final BillingResult result = owned(params.purchaseToken);
        mMain.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final BillingResult result = owned(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            mOwned.edit().remove(params.purchaseToken).commit();
        }
        mMain.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private BillingResult owned(String token) {
        final BillingResult connected = result();
        if (connected.getResponseCode() != BillingResponseCode.OK || mOwned.contains(token)) {
            return connected;
        }
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
    }

    private BillingResult result() {
        return new BillingResult(mState == ConnectionState.CONNECTED ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static Purchase purchase(String[] lines) {
        try {
            return new Purchase(lines[1], lines[2]);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
