/*
 * Robolectric tests of KDStore: setUp puts one product of each IapClient price type in the
 * catalogue, starts a KDActivity and builds a store whose listener logs each request change into
 * m_Changes as "id:state", with "restore" standing for requests without a product id. Each
 * asynchronous call is followed by idle(), which runs the main looper's queued work so callbacks
 * have arrived before anything is asserted. buy carries a purchase end to end, feeding the started
 * ACTION_PAY intent back to the activity as its result. tearDown signs IapClient back in after the
 * test that signs out.
 */
package com.g5e.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.bradedex.msjjts.yofun.mumu.R;
import com.g5e.KDActivity;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest {

    /** What the engine's side was told: product id (or "restore") and state. */
    private final List<String> m_Changes = new ArrayList<>();
    private KDActivity m_Activity;
    private KDStore m_Store;

    @Before
    public void setUp() throws Exception {
        IapClient.addProduct(IapClient.PriceType.IN_APP_CONSUMABLE, new ProductInfo("coins.100", "100 coins", "A bag of coins", "¥6.00", "CNY"));
        IapClient.addProduct(IapClient.PriceType.IN_APP_NONCONSUMABLE, new ProductInfo("noads.forever", "No ads", "No more ads", "¥12.00", "CNY"));
        IapClient.addProduct(IapClient.PriceType.IN_APP_SUBSCRIPTION, new ProductInfo("vip.sub.month", "VIP", "VIP for a month", "¥30.00", "CNY"));
        m_Activity = Robolectric.buildActivity(KDActivity.class).setup().get();
        m_Store = newStore();
    }

    @After
    public void tearDown() {
        IapClient.setSignedIn(true);
    }

    private KDStore newStore() throws Exception {
        // The SUBSCRIPTIONS and NONCONSUMABLES values are parts of vip.sub.month and
        // noads.forever, while coins.100 contains neither; STORE_ID comes back at the end of
        // GetAppLink.
        final String config = new JSONObject().put("STORE_ID", "104123456").put("SUBSCRIPTIONS", ".sub.").put("NONCONSUMABLES", "noads").toString();
        final KDStore store = new KDStore(new KDNativeStore.Context(m_Activity.getNativeContext(), config, new KDNativeStore.Listener() {
            @Override
            public void onRequestStateChanged(KDNativeStore.Request request) {
                m_Changes.add((request.GetProductID() == null ? "restore" : request.GetProductID()) + ":" + request.GetState());
            }

            @Override
            public void onProductsChanged() {
            }
        }));
        // Idling here delivers whatever building the store queued, such as the replay of a kept
        // receipt, before the caller inspects m_Changes.
        idle();
        return store;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The one-slot array lets the callback hand its answer out of the lambda; if the callback has
     * not run by the end of idle(), null is returned and callers that index it throw
     * NullPointerException.
     */
    private KDNativeStore.Product[] products(String... ids) {
        final KDNativeStore.Product[][] result = new KDNativeStore.Product[1][];
        m_Store.GetProductsAsync(ids, products -> result[0] = products);
        idle();
        return result[0];
    }

    /** Begins a purchase and returns the payment screen's result to the activity as the system would. */
    private KDNativeStore.Request buy(String id, int returnCode, int resultCode) {
        IapClient.setNextPurchaseReturnCode(returnCode);
        final KDNativeStore.Request request = m_Store.BeginPurchase(products(id)[0]);
        idle();
        final ShadowActivity.IntentForResult started = shadowOf(m_Activity).getNextStartedActivityForResult();
        assertEquals(IapClient.ACTION_PAY, started.intent.getAction());
        // The started intent is sent back as its own result data, so the outcome depends only on
        // the return code set above and on resultCode.
        shadowOf(m_Activity).receiveResult(started.intent, resultCode, started.intent);
        idle();
        return request;
    }

    private int finish(KDNativeStore.Request request) {
        // -100 survives only if the callback never ran, so a missing answer shows as -100 rather
        // than as 0.
        final int[] code = {-100};
        m_Store.FinishPurchaseAsync(request, true, result -> code[0] = result);
        idle();
        return code[0];
    }

    private List<String> restore() {
        m_Changes.clear();
        m_Store.RestorePurchases();
        idle();
        return m_Changes;
    }

    @Test
    public void productsOfEveryTypeAnswerByPosition() {
        // Ids are asked in an order unlike the catalogue's and include an unknown one; answers
        // keep the asked positions, with null at index 2 for the unknown id.
        final KDNativeStore.Product[] products = products("vip.sub.month", "coins.100", "unknown", "noads.forever");
        assertEquals("vip.sub.month", products[0].GetID());
        assertEquals("¥30.00", products[0].GetLocalizedPrice());
        assertEquals("coins.100", products[1].GetID());
        assertEquals("CNY", products[1].GetCurrencyCode());
        assertNull(products[2]);
        assertEquals("noads.forever", products[3].GetID());
    }

    @Test
    public void purchaseOutcomesFollowThePaymentResult() throws Exception {
        // The four purchases map outcomes to states: code 0 with RESULT_OK gives state 0 and a
        // receipt holding productId, 60000 gives 3 with the canceled text and no receipt, and both
        // 60050 and a RESULT_CANCELED screen give 1.
        KDNativeStore.Request request = buy("coins.100", 0, Activity.RESULT_OK);
        assertEquals(0, request.GetState());
        assertEquals("coins.100", new JSONObject(request.GetReceipt()).getString("productId"));
        assertNotNull(request.GetOrderID());

        request = buy("coins.100", 60000, Activity.RESULT_OK);
        assertEquals(3, request.GetState());
        assertEquals(m_Activity.getString(R.string.purchase_canceled), request.GetLocalizedError());
        assertNull(request.GetReceipt());

        request = buy("coins.100", 60050, Activity.RESULT_OK);
        assertEquals(1, request.GetState());
        assertEquals(m_Activity.getString(R.string.purchase_denied), request.GetLocalizedError());

        request = buy("coins.100", 0, Activity.RESULT_CANCELED);
        assertEquals(1, request.GetState());
        // Each purchase is expected to log exactly one change, so the last four entries are these
        // four outcomes in order.
        assertEquals(List.of("coins.100:0", "coins.100:3", "coins.100:1", "coins.100:1"), m_Changes.subList(m_Changes.size() - 4, m_Changes.size()));
    }

    @Test
    public void finishConsumesAndKeptReceiptsAreReplayed() throws Exception {
        final KDNativeStore.Request paid = buy("coins.100", 0, Activity.RESULT_OK);
        // A finished consumable leaves no key in the unfinished preferences and is not reported by
        // a later restore, which logs only its closing restore:2.
        assertEquals(0, finish(paid));
        final android.content.SharedPreferences unfinished =
                m_Activity.getSharedPreferences(KDStore.class.getName() + ".unfinished", Context.MODE_PRIVATE);
        assertTrue(unfinished.getAll().isEmpty());
        assertEquals(List.of("restore:2"), restore());

        // a receipt kept when the app stopped before its consumption ended
        final KDNativeStore.Request kept = buy("coins.100", 0, Activity.RESULT_OK);
        unfinished.edit().putBoolean(kept.GetReceipt(), true).commit();
        m_Changes.clear();
        // A new activity and store model a restart: building the store replays the kept receipt as
        // one coins.100:0 change and empties the preferences.
        m_Activity = Robolectric.buildActivity(KDActivity.class).setup().get();
        m_Store = newStore();
        assertEquals(List.of("coins.100:0"), m_Changes);
        assertTrue(unfinished.getAll().isEmpty());
        assertEquals(List.of("restore:2"), restore());

        // Finishing a request whose purchase failed with code 60000 answers 17 instead of 0.
        assertEquals(17, finish(buy("coins.100", 60000, Activity.RESULT_OK)));
    }

    @Test
    public void restoreWalksEveryTypeAndPage() {
        // Consumables bought and never finished stay owned, so restore reports each of the three
        // separately, then the non-consumable and the subscription, and ends with restore:2.
        for (int i = 0; i < 3; i++) {
            buy("coins.100", 0, Activity.RESULT_OK);
        }
        buy("noads.forever", 0, Activity.RESULT_OK);
        buy("vip.sub.month", 0, Activity.RESULT_OK);

        assertEquals(List.of("coins.100:2", "coins.100:2", "coins.100:2", "noads.forever:2", "vip.sub.month:2", "restore:2"), restore());

        // While signed out the restore fails as a whole, logging one restore:1 and no products.
        IapClient.setSignedIn(false);
        assertEquals(List.of("restore:1"), restore());
    }

    @Test
    public void reviewIsUnsupportedAndAppLinkNamesTheStore() {
        try {
            // AskReview must throw KDNativeError with code 31; reaching fail() means it returned
            // normally.
            m_Store.AskReview();
            fail();
        } catch (KDNativeError error) {
            assertEquals(31, error.getCode());
        }
        assertTrue(m_Store.GetAppLink().endsWith("/C104123456"));
    }
}
