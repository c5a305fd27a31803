/*
 * Provides the shared base of the Play store provider. Its constructor asks native code whether
 * billing may be used, then reads the verification key and subscription groups from the context's
 * config. It also supplies the store link, title and in-app review flow. It translates billing
 * response codes into messages and error numbers, guesses a product's type from its ID, and checks
 * RSA signatures of purchase data, all of which KDStore builds on.
 */
package com.g5e.google;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KDStoreBase implements KDNativeStore.Provider {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Implemented in native code. When it returns false, the constructor throws error 27 and no
     * provider is built.
     */
    private static native boolean ValidateBilling(String action);

    final Intent m_ServiceIntent;
    /**
     * Each inner list holds product IDs that replace one another, for example
     * [["a.subscr","b.subscr"]]. The list is filled once, from "SUBS_GROUPS" in the config.
     */
    final List<ArrayList<String>> m_SubscriptionGroups = new ArrayList<>();
    /**
     * The default base64 key for verifyPurchase; a config "RSA_KEY" entry replaces it.
     */
    protected String m_PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiinHQVaxfdZDARaOmKRyAqI+QOx1VMmpvD8uTf3+emI1rwp8XUVPStP3MgkN3uUD033b57OmonB7JfD8YDie9S2217wdvtGfSIihzLvtjFi5e6rYGWaiThcTmlCeeKyruXDWvdH8Kst1etvb0ZY9fWhjde1/gN+xUeVfsd8EgabBmUF7LRKjjxZ/PflC0tUW1uZ/yiubaPkwOabQGhEfckgnDF4BIPK/iFlz1r9hde7vtZgD5zUlpVTaBg6ciZ2z+mAFUHvbWu2Qtvv4Pwwatve89g5l9eL7KxZaYNCd71uAnJExzV5XY7KeFr/oEcXitfU3KsFIyymhL6R0CJ4VMwIDAQAB";
    final KDNativeStore.Context m_Context;

    public KDStoreBase(KDNativeStore.Context context) throws JSONException {
        m_Context = context;
        m_ServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        m_ServiceIntent.setPackage("com.android.vending");

        if (!ValidateBilling(m_ServiceIntent.getAction())) {
            throw new KDNativeError(27);
        }

        // With no config the defaults stay. getJSONArray and getString throw JSONException when an
        // element is not an array or a string, which is why the constructor declares it.
        JSONObject object = context.getConfig();
        if (object != null) {
            m_PublicKey = object.optString("RSA_KEY", m_PublicKey);
            JSONArray array = object.optJSONArray("SUBS_GROUPS");
            if (array != null) {
                for (int i = 0; i != array.length(); ++i) {
                    JSONArray subgroup = array.getJSONArray(i);
                    ArrayList<String> group = new ArrayList<>();
                    for (int j = 0; j != subgroup.length(); ++j)
                        group.add(subgroup.getString(j));

                    m_SubscriptionGroups.add(group);
                }
            }
        }
    }

    public String GetAppLink() {
        return "http://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
    }

    @NonNull
    @Override
    public String GetTitle() {
        return "Play Store";
    }

    /**
     * Launches the review flow only after the review info is obtained. A failed request is
     * ignored, and the launch's outcome is not observed.
     */
    public void AskReview(){
        ReviewManager manager = ReviewManagerFactory.create(m_Context.getNative().getActivity());
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(m_Context.getNative().getActivity(), reviewInfo);
            }
        });
    }

    /**
     * OK maps to null, which KDStore treats as no error. Four codes use localized strings from the
     * context by key; the others get fixed English text. An unlisted code such as 99 gives
     * "Unknown error 99".
     */
    protected String getResponseDesc(int code) {
        if (code == -1) {
            return "Service disconnected";
        } else if (code == BillingClient.BillingResponseCode.OK) {
            return null;
        } else if (code == BillingClient.BillingResponseCode.NETWORK_ERROR) {
            return "Network error";
        } else if (code == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            return "Feature not supported";
        } else if (code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            return m_Context.getString("service_offline");
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            return m_Context.getString("purchase_canceled");
        } else if (code == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            return m_Context.getString("service_unavailable");
        } else if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            return m_Context.getString("purchase_denied");
        } else if (code == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            return "Invalid arguments provided to the API";
        } else if (code == BillingClient.BillingResponseCode.ERROR) {
            return "Fatal error during the API action";
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            return "Failure to purchase since item is already owned";
        } else if (code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            return "Failure to consume since item is not owned";
        } else {
            return "Unknown error " + code;
        }
    }

    /**
     * Maps billing codes to the store's error numbers, for example USER_CANCELED to 1. Unlisted
     * codes, including OK (0), pass through unchanged, so 0 still means success.
     */
    protected int getResponseErr(int code) {
        if (code == BillingClient.BillingResponseCode.USER_CANCELED)
            return 1;
        else if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
            return 27;
        else if (code == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
            return 24;
        else if (code == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
            return 17;
        else if (code == BillingClient.BillingResponseCode.ERROR)
            return 28;
        else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            return 6;
        else if (code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            return 33;
        else if (code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
            return 36;
        else if (code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                code == -1)
            return 5;
        else if (code == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
            return 31;
        else if (code == BillingClient.BillingResponseCode.NETWORK_ERROR)
            return 18;

        return code;
    }

    /**
     * Matches the substring anywhere and is case-sensitive: "vip.subscr.month" is SUBS, and
     * "gems100" is INAPP.
     */
    protected static String guessSkuType(String sku) {
        if (sku.contains(".subscr"))
            return BillingClient.ProductType.SUBS;

        return BillingClient.ProductType.INAPP;
    }

    /**
     * Returns the first group containing the id, so an id listed in several groups takes the
     * earlier one. Returns null if no group contains it.
     */
    protected static ArrayList<String> findStringGroup(List<ArrayList<String>> groups, String id) {
        for (ArrayList<String> subgroup : groups) {
            if (subgroup.contains(id))
                return subgroup;
        }

        return null;
    }

    /**
     * A null or empty argument fails before any decoding. Callers treat any thrown exception as a
     * rejected purchase.
     */
    protected static void verifyPurchase(String base64PublicKey, String signedData, String signature) throws GeneralSecurityException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature))
            throw new SignatureException("Purchase verification failed: missing data.");

        PublicKey key = generatePublicKey(base64PublicKey);
        verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws GeneralSecurityException {
        // Malformed base64 raises IllegalArgumentException, which is not a
        // GeneralSecurityException; KDStore catches any Throwable around this call.
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);

        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    private static void verify(PublicKey publicKey, String signedData, String signature) throws GeneralSecurityException {
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initVerify(publicKey);
        // The bytes must match what was signed. getBytes uses the platform default charset, which
        // is UTF-8 on Android.
        sig.update(signedData.getBytes());

        // The signature arrives base64-encoded. A mismatch throws instead of returning false.
        if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
            throw new SignatureException("Signature verification failed.");
    }
}
