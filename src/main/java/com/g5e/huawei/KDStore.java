/*
 * Connects the game's native store interface to the Huawei in-app purchase client: it loads
 * product details, starts purchases, restores owned items and consumes finished purchases.
 * Purchases start with BeginPurchase, which opens the store's payment screen under a numbered
 * request code; the result comes back through onActivityResult and is passed on through
 * onRequestStateChanged. When the caller confirms a purchase in FinishPurchaseAsync, its receipt
 * is saved in a private preferences file before consumption begins. The key is deleted once
 * consumption succeeds or the item turns out to be not owned or already consumed. Any receipt
 * still saved is consumed again the next time this store is constructed.
 */
package com.g5e.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Consumer;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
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

import org.json.JSONObject;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener
{
    private static final String TAG = KDStore.class.getSimpleName() + "[Huawei]";
    /**
     * Activity request codes run from FIRST up to but not including LAST, and onActivityResult
     * uses the same bounds to tell its own results apart from other activities' results.
     */
    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
    /**
     * Starts at LAST so that the first generateRequestId call wraps to FIRST. It is static, so the
     * counter is shared by every instance.
     */
    private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

    /**
     * Product IDs containing this text are treated as non-consumable; null or empty turns the
     * check off.
     */
    private String m_NonconsumablesSubstring = null;
    private String m_SubscriptionsSubstring = null;
    private String m_StoreID = "";
    private final KDNativeStore.Context m_Context;
    private IapClient m_IapClient;
    /**
     * Maps each request code to its request so that onActivityResult can find it again. A code
     * reused after the counter wraps replaces the older entry.
     */
    private final Map<Integer, RequestImpl> m_Requests = new HashMap<>();
    /**
     * Each key is the raw purchase JSON (the receipt) of a purchase waiting to be consumed. The
     * stored boolean is never read.
     */
    private final SharedPreferences m_UnfinishedPurchases;

    public KDStore(KDNativeStore.Context context)
    {
        m_Context = context;
        // The listener is registered first so that payment activity results reach
        // onActivityResult.
        context.getNative().onResultListeners.add(this);
        m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", android.content.Context.MODE_PRIVATE);
        m_IapClient = Iap.getIapClient(context.getNative().getActivity());

        JSONObject config = context.getConfig();
        if (config != null)
        {
            m_StoreID               = config.optString("STORE_ID", "");
            m_SubscriptionsSubstring = config.optString("SUBSCRIPTIONS", null);
            m_NonconsumablesSubstring = config.optString("NONCONSUMABLES", null);
        }

        // Runs asynchronously and only logs; nothing here waits for it.
        CheckEnvironment();

        // Replays purchases from an earlier run that were confirmed but whose consumption had not
        // yet succeeded.
        for (String key : m_UnfinishedPurchases.getAll().keySet())
        {
            try
            {
                InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(key);
                RequestImpl request = new RequestImpl(inAppPurchaseData.getProductId());
                request.SetData(key);
                // State 0 is needed because ConsumeProduct reads the receipt through GetReceipt,
                // which returns null unless the state is 0 or 2.
                request.SetState(0, null);
                ConsumeProduct(request);
                m_Context.onRequestStateChanged(request);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                // A key that cannot be parsed as purchase data is dropped, so it does not fail
                // again on every launch.
                m_UnfinishedPurchases.edit().remove(key).commit();
            }
        }
    }

    @Override
    public void Close()
    {
        // Once the client is null, ConsumeProduct and its pending retries stop without doing
        // anything.
        m_IapClient = null;
    }

    @Override
    public String GetAppLink()
    {
        // The store ID comes from the config and is empty when no config was given.
        return "https://appgallery.cloud.huawei.com/ag/n/app/C" + m_StoreID;
    }

    @Override
    public String GetTitle()
    {
        return "HUAWEI AppGallery";
    }

    /**
     * Holds one purchase or restore operation. The states used in this code are 0 for completed, 1
     * for error, 2 for restored and 3 for canceled. Before SetData is called, m_Data is null.
     */
    static class RequestImpl extends KDNativeStore.Request
    {
        final String m_ProductID;
        private int m_State = -1;
        private String m_OriginalData = null;
        private InAppPurchaseData m_Data = null;
        private String m_Error = null;

        RequestImpl(String productID)
        {
            m_ProductID = productID;
        }

        @Override
        public Object GetNativeObject()
        {
            return m_Data;
        }

        /**
         * The original string is kept as is because it is both the receipt handed back to callers
         * and the key in the unfinished-purchases preferences. If parsing fails, the state is set
         * to error.
         */
        private void SetData(String originalData)
        {
            m_OriginalData = originalData;

            try
            {
                m_Data = new InAppPurchaseData(m_OriginalData);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                SetState(1, "Unknown error");
            }
        }

        final void SetState(int state, String errorString)
        {
            m_State = state;
            m_Error = errorString;
        }

        @Override
        public String GetOrderID()
        {
            return m_Data.getOrderID();
        }

        @Override
        public String GetProductID()
        {
            return m_ProductID;
        }

        @Override
        public String GetReceipt()
        {
            // Only completed (0) or restored (2) purchases carry a receipt
            if (m_State == 0 || m_State == 2)
            {
                return m_OriginalData;
            }

            return null;
        }

        @Override
        public int GetState()
        {
            return m_State;
        }

        @Override
        public String GetLocalizedError()
        {
            return m_Error;
        }
    }

    /**
     * Wraps the product details returned by the IAP client. No icon or reward amount is available,
     * so those always return null and 0.
     */
    static class ProductImpl extends KDNativeStore.Product
    {
        final ProductInfo m_Info;

        ProductImpl(ProductInfo info)
        {
            m_Info = info;
        }

        @Override
        public Object GetNativeObject()
        {
            m_Info.getSubPeriod();

            return m_Info;
        }

        @Override
        public String GetID()
        {
            return m_Info.getProductId();
        }

        @Override
        public String GetLocalizedTitle()
        {
            return m_Info.getProductName();
        }

        @Override
        public String GetLocalizedDescription()
        {
            return m_Info.getProductDesc();
        }

        @Override
        public String GetLocalizedPrice()
        {
            return m_Info.getPrice();
        }

        @Override
        public String GetIconURL()
        {
            return null;
        }

        @Override
        public int GetRewardAmount()
        {
            return 0;
        }

        @Override
        public String GetCurrencyCode()
        {
            return m_Info.getCurrency();
        }
    }

    @Override
    public void GetProductsAsync(String[] productIDs, Consumer<KDNativeStore.Product[]> callback)
    {
        // Groups the requested IDs by price type, because each product info query accepts only one
        // type. For example, with SUBSCRIPTIONS set to "sub", the IDs gems, sub_month and coins
        // make two groups, so two queries are sent.
        Map<Integer, List<String>> products = new HashMap<>();

        for (String productID : productIDs)
        {
            int type = GetProductType(productID);
            List<String> productsWithType = products.get(type);

            if (productsWithType == null)
            {
                productsWithType = new ArrayList<>();
                products.put(type, productsWithType);
            }

            productsWithType.add(productID);
        }

        // No queries will be issued, so answer right away
        if (products.isEmpty())
        {
            // This happens only when productIDs is empty, so the array passed back has length
            // zero.
            callback.accept(new KDNativeStore.Product[productIDs.length]);
            return;
        }

        final Map<String, ProductImpl> storeProducts = new HashMap<>();
        // This is a one-element array so the listeners can decrement the counter. It counts
        // queries that have not yet finished, whether they succeeded or failed.
        final int[] numberOfPendingCalls = {products.size()};

        for (Map.Entry<Integer, List<String>> entry : products.entrySet())
        {
            ProductInfoReq req = new ProductInfoReq();
            req.setPriceType(entry.getKey());
            req.setProductIds(entry.getValue());

            Task<ProductInfoResult> task = m_IapClient.obtainProductInfo(req);
            task.addOnSuccessListener(result ->
            {
                if (result != null)
                {
                    List<ProductInfo> productList = result.getProductInfoList();
                    for (ProductInfo productInfo : productList)
                    {
                        storeProducts.put(productInfo.getProductId(), new ProductImpl(productInfo));
                    }
                }

                // Only the last query to finish builds the answer. It lists products in the
                // caller's order, and IDs the store did not return are left null.
                if (--numberOfPendingCalls[0] == 0)
                {
                    KDNativeStore.Product[] res = new KDNativeStore.Product[productIDs.length];
                    for (int i = 0; i < productIDs.length; ++i)
                    {
                        res[i] = storeProducts.get(productIDs[i]);
                    }
                    callback.accept(res);
                }
            }).addOnFailureListener(e ->
            {
                // A failed query still counts as finished, so the callback always runs once. It
                // receives whatever the other queries found.
                if (--numberOfPendingCalls[0] == 0)
                {
                    KDNativeStore.Product[] res = new KDNativeStore.Product[productIDs.length];
                    for (int i = 0; i < productIDs.length; ++i)
                    {
                        res[i] = storeProducts.get(productIDs[i]);
                    }
                    callback.accept(res);
                }
            });
        }
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
    {
        // The request is returned in its initial state of -1. It changes only when the payment
        // screen's result arrives.
        RequestImpl request = new RequestImpl(product.GetID());
        int req = generateRequestId();

        m_Requests.put(req, request);

        // If the purchase intent fails or has no resolution, this only logs. The request then
        // never gets a state change.
        StartPaymentActivity(req, product.GetID());

        return request;
    }

    @Override
    public void FinishPurchaseAsync(KDNativeStore.Request request, boolean successful, Consumer<Integer> callback)
    {
        RequestImpl impl = (RequestImpl) request;

        // Only requests in state 0 or 2 have a receipt, so errors and cancellations end here with
        // code 17.
        if (impl.GetReceipt() == null)
        {
            callback.accept(17);
            return;
        }

        if (successful)
        {
            // The receipt is written synchronously before consumption starts. If the app stops
            // before consumption succeeds, the constructor picks the purchase up again.
            m_UnfinishedPurchases.edit().putBoolean(impl.GetReceipt(), true).commit();
            ConsumeProduct(impl);
        }

        // When successful is false, nothing is consumed, but the callback still receives 0.
        callback.accept(0);
    }

    @Override
    public KDNativeStore.Request RestorePurchases()
    {
        // The product ID is null because this request stands for the whole restore. Each owned
        // item is reported through a separate request.
        RequestImpl request = new RequestImpl(null);

        // The ID is taken from the activity range even though no activity is started for a
        // restore.
        m_Requests.put(generateRequestId(), request);

        QueryProducts(request);

        return request;
    }

    @Override
    public void AskReview()
    {
        throw new KDNativeError(31);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode >= ACTIVITY_REQUEST_CODE_FIRST && requestCode < ACTIVITY_REQUEST_CODE_LAST)
        {
            RequestImpl request = m_Requests.get(requestCode);

            try
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    PurchaseResultInfo purchaseResultInfo = m_IapClient.parsePurchaseResultInfoFromIntent(data);

                    switch (purchaseResultInfo.getReturnCode())
                    {
                        case 0:
                            // SetData runs before SetState so that the completed request already
                            // holds its parsed data and receipt.
                            request.SetData(purchaseResultInfo.getInAppPurchaseData());
                            request.SetState(0, null);
                            break;

                        // This code is reported as a cancellation (state 3) rather than as an
                        // error.
                        case 60000:
                            request.SetState(3, m_Context.getString("purchase_canceled"));
                            break;

                        default:
                            Log.e(TAG, "purchaseResultInfo error: " + purchaseResultInfo.getReturnCode());
                            request.SetState(1, GetResultDesc(purchaseResultInfo.getReturnCode()));
                            break;
                    }
                }
                else
                {
                    // Any activity result other than RESULT_OK, including a user backing out, is
                    // reported as an error.
                    request.SetState(1, "Unknown error");
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                request.SetState(1, e.getLocalizedMessage());
            }

            // Every path through the code above, including exceptions, sets a state before the
            // context is notified.
            m_Context.onRequestStateChanged(request);
        }
    }

    private void CheckEnvironment()
    {
        // The sandbox check runs only after the environment is reported ready. Both steps only
        // write log messages.
        m_IapClient.isEnvReady().addOnSuccessListener(result ->
        {
            Log.i(TAG, "Environment ready");
            CheckSandbox();
        }).addOnFailureListener(e -> Log.e(TAG, "Environment error"));
    }

    private void CheckSandbox()
    {
        m_IapClient.isSandboxActivated(new IsSandboxActivatedReq())
                .addOnSuccessListener(result ->
                {
                    if (result.getIsSandboxUser() || result.getIsSandboxApk())
                    {
                        Log.i(TAG, "Sandbox active");
                    }
                    else
                    {
                        Log.i(TAG, "Sandbox is not active");
                    }

                    Log.i(TAG, "Sandbox: " + result.getErrMsg());
                }).addOnFailureListener(e -> Log.e(TAG, "CheckSandbox error: " + e.getLocalizedMessage()));
    }

    private void QueryProducts(RequestImpl request)
    {
        // A restore walks the price types in order, starting with consumables. It relies on the
        // library's price type constants being consecutive, with subscription last.
        QueryProducts(request, IapClient.PriceType.IN_APP_CONSUMABLE, null);
    }

    private void QueryProducts(RequestImpl request, int type, String continuationToken)
    {
        Task<OwnedPurchasesResult> task = m_IapClient.obtainOwnedPurchases(createOwnedPurchasesReq(continuationToken, type));

        task.addOnSuccessListener(result ->
        {
            if (result == null)
            {
                Log.e(TAG, "obtainOwnedPurchases: result is null");
                request.SetState(1, "Unknown error");
                m_Context.onRequestStateChanged(request);
                return;
            }

            List<String> inAppPurchaseDataList = result.getInAppPurchaseDataList();

            if (inAppPurchaseDataList == null)
            {
                Log.e(TAG, "obtainOwnedPurchases: inAppPurchaseDataList is null");
                request.SetState(1, "Unknown error");
                m_Context.onRequestStateChanged(request);
                return;
            }

            // Each owned purchase is reported at once as its own restored request in state 2. Its
            // receipt can then be passed to FinishPurchaseAsync.
            for (String originalData : inAppPurchaseDataList)
            {
                try
                {
                    InAppPurchaseData data = new InAppPurchaseData(originalData);
                    RequestImpl req = new RequestImpl(data.getProductId());
                    req.SetData(originalData);
                    req.SetState(2, null);
                    m_Context.onRequestStateChanged(req);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "obtainOwnedPurchases exception: " + e.getLocalizedMessage());
                    request.SetState(1, "Unknown error");
                    m_Context.onRequestStateChanged(request);
                    // One entry that cannot be parsed stops the whole walk. Entries reported
                    // before it stay reported.
                    return;
                }
            }

            // Pages are fetched before moving on to the next type. For example, two pages of
            // consumables mean a second query of the same type with the token, and then a query
            // for non-consumables with no token.
            if (result.getContinuationToken() != null && !result.getContinuationToken().isEmpty())
            {
                // More results pending, continue the query with the token
                QueryProducts(request, type, result.getContinuationToken());
            }
            else if (type != IapClient.PriceType.IN_APP_SUBSCRIPTION)
            {
                QueryProducts(request, type + 1, null);
            }
            else
            {
                // The overall request is marked restored only after the subscription type has been
                // fully read.
                request.SetState(2, null);
                m_Context.onRequestStateChanged(request);
                Log.i(TAG, "obtainOwnedPurchases: success");
            }
        });

        task.addOnFailureListener(e ->
        {
            Log.e(TAG, "obtainOwnedPurchases fail: " + e.getLocalizedMessage());
            request.SetState(1, "Unknown error");
            m_Context.onRequestStateChanged(request);
        });
    }

    private PurchaseIntentReq createPurchaseIntentReq(String productId)
    {
        // Create a PurchaseIntentReq object.
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        // Set the product type derived from the product ID.
        // Value: IapClient.PriceType.IN_APP_CONSUMABLE, consumable
        //        IapClient.PriceType.IN_APP_NONCONSUMABLE, non-consumable
        //        IapClient.PriceType.IN_APP_SUBSCRIPTION, subscription
        req.setPriceType(GetProductType(productId));

        return req;
    }

    /**
     * If the receipt cannot be parsed, the request is returned without a purchase token and the
     * consume call goes ahead anyway.
     */
    private static ConsumeOwnedPurchaseReq createConsumeOwnedPurchaseReq(String originalData)
    {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        try
        {
            InAppPurchaseData data = new InAppPurchaseData(originalData);
            req.setPurchaseToken(data.getPurchaseToken());
        }
        catch (Throwable e)
        {
            Log.e("IAP", "createConsumeOwnedPurchaseReq exception: " + e.getLocalizedMessage());
        }
        return req;
    }

    private static OwnedPurchasesReq createOwnedPurchasesReq(String continuationToken, int priceType)
    {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(priceType);
        // A null token asks for the first page.
        req.setContinuationToken(continuationToken);

        return req;
    }

    private void StartPaymentActivity(int requestCode, String productID)
    {
        Task<PurchaseIntentResult> task = m_IapClient.createPurchaseIntent(createPurchaseIntentReq(productID));
        task.addOnSuccessListener(result ->
        {
            if (result == null)
            {
                Log.e(TAG, "createPurchaseIntent: result is null");
                return;
            }

            Status status = result.getStatus();
            if (status == null)
            {
                Log.e(TAG, "createPurchaseIntent: status is null");
                return;
            }

            //拉起支付页面
            if (status.hasResolution())
            {
                try
                {
                    // The request code passed here is what onActivityResult later uses to find the
                    // request in m_Requests.
                    status.startResolutionForResult(m_Context.getNative().getActivity(), requestCode);
                }
                catch (IntentSender.SendIntentException e)
                {
                    Log.e(TAG, "startResolutionForResult exception: " + e.getMessage());
                }
            }
            else
            {
                Log.e(TAG, "createPurchaseIntent: Intent is null");
            }
        });

        task.addOnFailureListener(e ->
        {
            String errorMsg = e.getMessage();
            Log.e(TAG, errorMsg);

            if (e instanceof IapApiException)
            {
                IapApiException apiException = (IapApiException) e;
                int returnCode = apiException.getStatusCode();
                Log.e(TAG, "createPurchaseIntent returnCode: " + returnCode);
            }
        });
    }

    /**
     * Consumes the purchase named by the request's receipt. It relies on GetReceipt being
     * non-null, so the request must be in state 0 or 2.
     */
    private void ConsumeProduct(RequestImpl request)
    {
        if (m_IapClient == null)
        {
            return;
        }

        Task<ConsumeOwnedPurchaseResult> task = m_IapClient.consumeOwnedPurchase(createConsumeOwnedPurchaseReq(request.GetReceipt()));
        task.addOnSuccessListener(result ->
        {
            // Consumption success.
            m_UnfinishedPurchases.edit().remove(request.GetReceipt()).commit();
        });

        task.addOnFailureListener(e ->
        {
            String errorMsg = e.getMessage();
            Log.e(TAG, errorMsg);
            if (e instanceof IapApiException)
            {
                IapApiException apiException = (IapApiException) e;
                int returnCode = apiException.getStatusCode();
                Log.e(TAG, "consumeOwnedPurchase returnCode: " + returnCode);

                if (returnCode == 60052)
                {
                    // Item is not owned
                    m_UnfinishedPurchases.edit().remove(request.GetReceipt()).commit();
                }
                else if (returnCode == 60053)
                {
                    // Item is already consumed
                    m_UnfinishedPurchases.edit().remove(request.GetReceipt()).commit();
                }
                else
                {
                    // Any other API error retries after one second on the main thread, with no
                    // limit, until one of the outcomes above or Close. A failure that is not an
                    // IapApiException is neither retried nor removed, so it is tried again at the
                    // next launch.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> ConsumeProduct(request), 1000);
                }
            }
        });
    }

    /**
     * Matches by substring, and the subscription check comes first. With SUBSCRIPTIONS "sub" and
     * NONCONSUMABLES "premium", the ID sub_premium is a subscription, and an ID matching neither
     * is consumable.
     */
    private int GetProductType(String productId)
    {
        if (m_SubscriptionsSubstring != null && !m_SubscriptionsSubstring.isEmpty()
                && productId.contains(m_SubscriptionsSubstring))
        {
            return IapClient.PriceType.IN_APP_SUBSCRIPTION;
        }

        if (m_NonconsumablesSubstring != null && !m_NonconsumablesSubstring.isEmpty()
                && productId.contains(m_NonconsumablesSubstring))
        {
            return IapClient.PriceType.IN_APP_NONCONSUMABLE;
        }

        return IapClient.PriceType.IN_APP_CONSUMABLE;
    }

    /**
     * Used only for non-zero purchase result codes. Codes not listed fall through to a generic
     * message that includes the number.
     */
    private String GetResultDesc(int returnCode)
    {
        // Maps IAP return codes to user-facing messages.
        switch (returnCode)
        {
            case -1:
                return m_Context.getString("purchase_error");

            case 0:
                return "";

            case 60000:
                return m_Context.getString("purchase_canceled");

            case 60001:
                return m_Context.getString("purchase_error");

            case 60002:
                return "[DEV] IAP_NOT_ACTIVATED";

            case 60003:
                return m_Context.getString("purchase_invalid");

            case 60005:
                return m_Context.getString("service_offline");

            case 60006:
                return m_Context.getString("purchase_invalid");

            case 60007:
                return m_Context.getString("service_unavailable");

            case 60050:
                return m_Context.getString("purchase_denied");

            case 60051:
                return "Failure to purchase since item is already owned";

            case 60052:
                return "Failure to consume since item is not owned";

            case 60053:
                return "Failure to consume since item is consumed";

            case 60054:
                return m_Context.getString("purchase_denied");

            case 60055:
                return m_Context.getString("purchase_denied");

            default:
                return "Unknown error: " + returnCode;
        }
    }

    /**
     * Pre-increments, then wraps back to FIRST once the counter reaches LAST. Codes therefore
     * cycle through 2222 to 3332, which gives 1111 distinct values before reuse.
     */
    private static int generateRequestId()
    {
        if (++m_RequestSerialNo >= ACTIVITY_REQUEST_CODE_LAST)
        {
            m_RequestSerialNo = ACTIVITY_REQUEST_CODE_FIRST;
        }
        return m_RequestSerialNo;
    }
}
