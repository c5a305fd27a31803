/*
 * Implements the Play Billing store provider. Before most calls it makes sure one BillingClient is
 * connected, and it reconnects after a disconnect. It queries product details, launches purchase
 * flows, acknowledges or consumes purchases, and restores owned ones. The library reports
 * purchases through onPurchasesUpdated, which moves to the UI thread, checks each signature and
 * updates the RequestImpl kept in m_Requests under its product ID. m_Context.onRequestStateChanged
 * then announces the change. BeginPurchase, RestorePurchases and the billing callbacks all share
 * that request map.
 */
package com.g5e.google;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class KDStore extends KDStoreBase
                     implements BillingClientStateListener, PurchasesUpdatedListener {

  /**
   * Adapts one ProductDetails to the store's product interface. For a subscription, price and
   * currency come from the first pricing phase of its first offer; for a one-time product they
   * come from its one-time offer.
   */
  static class ProductImpl extends KDNativeStore.Product {
    final ProductDetails m_item;

    ProductImpl(ProductDetails item) {
      m_item = item;
    }

    @NonNull
    public Object GetNativeObject() {
      return m_item;
    }

    @NonNull
    public String GetID() {
      return m_item.getProductId();
    }

    public String GetLocalizedTitle() {
      return m_item.getTitle();
    }

    public String GetLocalizedDescription() {
      return m_item.getDescription();
    }

    public String GetLocalizedPrice() {
      // requireNonNull throws NullPointerException here instead of returning null when a
      // subscription has no offer details or a one-time product has no one-time offer.
      if (m_item.getProductType().equals(BillingClient.ProductType.SUBS)) {
        ProductDetails.SubscriptionOfferDetails offer =
          Objects.requireNonNull(m_item.getSubscriptionOfferDetails()).get(0);

        return offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
      }

      ProductDetails.OneTimePurchaseOfferDetails offer =
        Objects.requireNonNull(m_item.getOneTimePurchaseOfferDetails());
      return offer.getFormattedPrice();
    }

    public String GetCurrencyCode() {
      if (m_item.getProductType().equals(BillingClient.ProductType.SUBS)) {
        ProductDetails.SubscriptionOfferDetails offer =
          Objects.requireNonNull(m_item.getSubscriptionOfferDetails()).get(0);

        return offer.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
      }

      ProductDetails.OneTimePurchaseOfferDetails offer =
        Objects.requireNonNull(m_item.getOneTimePurchaseOfferDetails());
      return offer.getPriceCurrencyCode();
    }
  }

  /**
   * Holds the progress of one request. The state is -1 until a result arrives. The code then sets
   * 1 with an error text on failure, 3 when the user cancels, 0 when a still-pending request's
   * purchase verifies, and 2 otherwise.
   */
  static class RequestImpl extends KDNativeStore.Request {
    final String m_productId;
    private int m_state = -1;
    private String m_error = null;
    private Purchase m_data;

    RequestImpl(String productID) {
      m_productId = productID;
    }

    @Override
    public Object GetNativeObject() {
      return m_data;
    }

    /**
     * Setting an error message drops any held purchase, so GetNativeObject returns null
     * afterwards.
     */
    final void SetState(int state, String message) {
      m_state = state;
      m_error = message;
      m_data = null;
    }

    final void SetState(int state, Purchase purchase) {
      m_state = state;
      m_error = null;
      m_data = purchase;
    }

    /**
     * GetOrderID, GetReceipt and GetQuantity dereference m_data. They throw NullPointerException
     * unless the state was last set with a purchase.
     */
    @Override
    public String GetOrderID() {
      return m_data.getOrderId();
    }

    @Override
    public String GetProductID() {
      return m_productId;
    }

    @Override
    public String GetReceipt() {
      return m_data.getOriginalJson();
    }

    @Override
    public int GetState() {
      return m_state;
    }

    @Override
    public String GetLocalizedError() {
      return m_error;
    }

    @Override
    public int GetQuantity() {
      return m_data.getQuantity();
    }
  }

  /**
   * Keyed by product ID, so a product has one request at a time and a new BeginPurchase for it
   * replaces the earlier one. RestorePurchases stores its request under the null key, which
   * HashMap accepts.
   */
  final Map<String, RequestImpl> m_Requests = new HashMap<>();
  private BillingClient m_BillingClient;
  /**
   * Stays true from startConnection until onBillingSetupFinished, so overlapping ensureConnected
   * calls don't start a second connection.
   */
  private boolean m_Reconnecting;

  public KDStore(KDNativeStore.Context context) throws JSONException {
    super(context);
    ensureConnected();
  }

  /**
   * Shares its lock with the block in onBillingSetupFinished. It returns at once while a
   * connection is being set up or is already up. Otherwise it ends the old client, ignoring any
   * failure, and builds a new one with this object as both the purchases listener and the state
   * listener. startConnection is asynchronous, so the caller may go on with a client that is still
   * connecting.
   */
  private synchronized void ensureConnected() {
    if (m_Reconnecting) return;
    if (m_BillingClient != null && m_BillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED)
      return;

    m_Reconnecting = true;
    try {
      if (m_BillingClient != null) m_BillingClient.endConnection();
    } catch (Throwable ignored) {}

    PendingPurchasesParams params =
      PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

    m_BillingClient = BillingClient.newBuilder(m_Context.getNative().getActivity())
                                   .enablePendingPurchases(params)
                                   .setListener(this)
                                   .build();
    m_BillingClient.startConnection(this);
  }

  /**
   * Afterwards m_BillingClient is null, and the next ensureConnected builds a fresh client.
   */
  public void Close() {
    m_BillingClient.endConnection();
    m_BillingClient = null;
  }

  public void GetProductsAsync(final String[] ids, final Consumer<KDNativeStore.Product[]> onResult){
    ensureConnected();
    // One query takes one product type, so the ids are queried per type and the answers joined.
    Map<String, ArrayList<QueryProductDetailsParams.Product>> lists = new HashMap<>();
    // guessSkuType groups the ids. For ids {"gems", "vip.subscr"} there are two lists, one INAPP
    // and one SUBS, so two queries are made and pending starts at 2.
    for (String id : ids) {
      String type = guessSkuType(id);
      if (!lists.containsKey(type)) lists.put(type, new ArrayList<>());
      lists.get(type).add(QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(id)
                                                .setProductType(type)
                                                .build());
    }

    Map<String, ProductImpl> map = new HashMap<>();
    // An array, so the callbacks can decrement the count. With an empty ids array no query is made
    // and onResult is not called.
    final int[] pending = {lists.size()};
    for (ArrayList<QueryProductDetailsParams.Product> list : lists.values()) {
      QueryProductDetailsParams.Builder queryParams =
        QueryProductDetailsParams.newBuilder().setProductList(list);

      m_BillingClient.queryProductDetailsAsync(queryParams.build(),
        (billingResult, productDetailsResult) -> {
          // Callbacks may arrive on different threads. Merging and decrementing under one lock
          // means exactly one callback sees zero and builds the answer.
          synchronized (map) {
            for (ProductDetails productDetails : productDetailsResult.getProductDetailsList())
              map.put(productDetails.getProductId(), new ProductImpl(productDetails));
            if (--pending[0] != 0) return;
          }

          // The answer follows the order of ids, with null for any id the store returned no
          // details for.
          KDNativeStore.Product[] array = new KDNativeStore.Product[ids.length];
          for (int i = 0; i < ids.length; ++i)
            array[i] = map.get(ids[i]);
          onResult.accept(array);
        });
    }
  }

  /**
   * Returns the request at once, registered under the product ID. The purchase flow only launches
   * after the asynchronous query of owned subscriptions.
   */
  public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
    ensureConnected();
    ProductDetails details = (ProductDetails)product.GetNativeObject();
    BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
    // A subscription is bought through an offer: the first one, whose price GetLocalizedPrice shows.
    if (details.getProductType().equals(BillingClient.ProductType.SUBS))
      paramsBuilder.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
    BillingFlowParams.ProductDetailsParams params = paramsBuilder.build();

    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                                         .setProductDetailsParamsList(Collections.singletonList(params));

    QueryPurchasesParams queryPurchasesParams =
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

    m_BillingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
      // If the product sits in a configured subscription group, the first owned subscription of
      // another product in that group supplies the old purchase token, so the new purchase
      // replaces it. Example: with groups [["a.subscr","b.subscr"]], owning a.subscr and buying
      // b.subscr sends a.subscr's token.
      ArrayList<String> group = findStringGroup(m_SubscriptionGroups, product.GetID());
      if (group != null) {
        for (Purchase purchase : list) {
          String prodID = purchase.getProducts().get(0);
          if (!prodID.equals(product.GetID())) {
            if (group.contains(prodID)) {
              BillingFlowParams.SubscriptionUpdateParams.Builder updateBuilder =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder();
              updateBuilder.setOldPurchaseToken(purchase.getPurchaseToken());
              builder.setSubscriptionUpdateParams(updateBuilder.build());
              break;
            }
          }
        }
      }

      BillingResult result = m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), builder.build());
      // A launch failure goes through onPurchasesUpdated with a null list. That marks every
      // request still at -1 as failed or canceled.
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        onPurchasesUpdated(result, null);
    });

    RequestImpl request = new RequestImpl(product.GetID());
    m_Requests.put(product.GetID(), request);
    return request;
  }

  public void FinishPurchaseAsync(final KDNativeStore.Request request,
                                  final boolean consume,
                                  final Consumer<Integer> onResult) {
    ensureConnected();
    Purchase purchase = (Purchase)request.GetNativeObject();
    // A request that holds no purchase (still pending, failed, or the restore request) yields
    // error 17 without calling the library.
    if (purchase == null) {
      onResult.accept(17);
      return;
    }

    // Without consume the purchase is only acknowledged and stays owned; with consume it is used
    // up. Both callbacks pass the code through getResponseErr, so success arrives as 0.
    if (!consume) {
      AcknowledgePurchaseParams params =
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

      m_BillingClient.acknowledgePurchase(params, result -> {
        onResult.accept(getResponseErr(result.getResponseCode()));
      });
    } else {
      ConsumeParams params =
        ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

      m_BillingClient.consumeAsync(params, (result, s) -> {
        onResult.accept(getResponseErr(result.getResponseCode()));
      });
    }
  }

  /**
   * Queries subscriptions first, then in-app products. Each OK answer is fed through
   * onPurchasesUpdated, which registers or updates a request per product. A failed subscription
   * query is skipped without notice. Only the in-app query decides the returned request: 2 on
   * success, or 1 with a description.
   */
  public KDNativeStore.Request RestorePurchases() {
    ensureConnected();
    final RequestImpl impl = new RequestImpl(null);
    QueryPurchasesParams subsParams =
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

    m_BillingClient.queryPurchasesAsync(subsParams, (subsResult, subsPurchases) -> {
      if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        onPurchasesUpdated(subsResult, subsPurchases);
      QueryPurchasesParams inappParams =
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

      m_BillingClient.queryPurchasesAsync(inappParams, (inappResult, purchases) -> {
        int code = inappResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
          onPurchasesUpdated(inappResult, purchases);
          impl.SetState(2, (String)null);
        } else {
          impl.SetState(1, getResponseDesc(code));
        }
        m_Context.onRequestStateChanged(impl);
      });
    });
    //noinspection ConstantConditions
    m_Requests.put(null, impl);
    return impl;
  }

  /**
   * Clears the reconnect flag under the lock ensureConnected takes, so a failed setup can be
   * retried by the next call. After each successful connection, owned purchases are restored on
   * the UI thread and reported again.
   */
  public void onBillingSetupFinished(BillingResult result) {
    synchronized (this) {
      m_Reconnecting = false;
    }

    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
      return;

    m_Context.getNative().getActivity().runOnUiThread(() -> {
      try {
        RestorePurchases();
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    });
  }

  /**
   * Tells the context that products changed, then starts reconnecting right away.
   */
  public void onBillingServiceDisconnected() {
    try {
      m_Context.onProductsChanged();
      ensureConnected();
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The library invokes this callback, and the work is posted to the UI thread so the updates run
   * there one after another.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    m_Context.getNative().getActivity().runOnUiThread(
      () -> onPurchasesUpdatedImpl(billingResult, list));
  }

  /**
   * An OK result with a null list does nothing. For each purchase, only its first product ID is
   * used as the key, and purchases that are not in the PURCHASED state are skipped.
   */
  private void onPurchasesUpdatedImpl(BillingResult billingResult, List<Purchase> list) {
    int responseCode = billingResult.getResponseCode();
    if (responseCode == BillingClient.BillingResponseCode.OK) {
      if (list == null) return;
      for (Purchase purchase : list) {
        String prodID = purchase.getProducts().get(0);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          RequestImpl impl = m_Requests.get(prodID);
          // A purchase with no request, such as one found by a restore, gets a new request preset
          // to 2, so it ends at 2 after verification. A request from BeginPurchase is still at -1
          // and ends at 0.
          if (impl == null) {
            impl = new RequestImpl(prodID);
            impl.SetState(2, purchase);
            m_Requests.put(prodID, impl);
          }

          try {
            // A bad or missing signature throws. The request then becomes 1 with the exception's
            // message, and the listener is still notified.
            verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());
            // a request still pending (-1) becomes 0, any other one 2
            int state = (impl.GetState() != -1 ? 2 : 0);
            impl.SetState(state, purchase);
          } catch (Throwable ex) {
            ex.printStackTrace();
            impl.SetState(1, ex.getLocalizedMessage());
          }
          m_Context.onRequestStateChanged(impl);
        }
      }
    } else {
      // One failure response resolves every request still at -1: 3 for a user cancel, 1 for
      // anything else. Several open purchases therefore all get the same outcome.
      for (RequestImpl impl : m_Requests.values()) {
        if (impl.GetState() != -1) continue;
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
          impl.SetState(3, getResponseDesc(responseCode));
        } else {
          impl.SetState(1, getResponseDesc(responseCode));
        }
        m_Context.onRequestStateChanged(impl);
      }
    }
  }
}
