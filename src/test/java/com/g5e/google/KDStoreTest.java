/*
 * Tests KDStore against a BillingClient that registers products through addProduct and signs the
 * next purchase with the key given to payNextPurchase. ShadowKDStoreBase is installed as a shadow
 * for every test. newStore passes a config JSON with the base64 RSA public key and one
 * subscription group, and a listener that logs each request change as "id:state" into m_Changes.
 * The helpers products, buy and finish call the async store methods and then idle the main looper,
 * so their callbacks have run by the time they return.
 */
package com.g5e.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.g5e.KDActivity;
import com.g5e.KDNativeStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKDStoreBase.class)
public class KDStoreTest {

    /**
     * Made once for the class. Only s_Key's public half goes into the config, so purchases signed
     * with s_OtherKey must fail verification.
     */
    private static KeyPair s_Key;
    private static KeyPair s_OtherKey;

    /** What the engine's side was told: product id (or "restore") and state. */
    private final List<String> m_Changes = new ArrayList<>();
    private KDActivity m_Activity;
    private KDStore m_Store;

    @BeforeClass
    public static void keys() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        s_Key = generator.generateKeyPair();
        s_OtherKey = generator.generateKeyPair();
    }

    @Before
    public void setUp() throws Exception {
        // Registered on every setUp: one in-app product and two subscriptions, with the yearly one
        // priced in EUR.
        BillingClient.addProduct(new ProductDetails("gold.pack", BillingClient.ProductType.INAPP, "Gold", "A pack of gold", "$0.99", "USD"));
        BillingClient.addProduct(new ProductDetails("gold.subscr.month", BillingClient.ProductType.SUBS, "Monthly", "Gold every month", "$4.99", "USD"));
        BillingClient.addProduct(new ProductDetails("gold.subscr.year", BillingClient.ProductType.SUBS, "Yearly", "Gold every year", "$39.99", "EUR"));
        m_Activity = Robolectric.buildActivity(KDActivity.class).setup().get();
        m_Store = newStore();
    }

    private KDStore newStore() throws Exception {
        // Each inner array of SUBS_GROUPS is one group. Putting the monthly and yearly plans
        // together is what the upgrade test relies on.
        final String config = new JSONObject()
                .put("RSA_KEY", Base64.encodeToString(s_Key.getPublic().getEncoded(), Base64.NO_WRAP))
                .put("SUBS_GROUPS", new org.json.JSONArray("[[\"gold.subscr.month\",\"gold.subscr.year\"]]"))
                .toString();
        final KDStore store = new KDStore(new KDNativeStore.Context(m_Activity.getNativeContext(), config, new KDNativeStore.Listener() {
            @Override
            public void onRequestStateChanged(KDNativeStore.Request request) {
                // A request with no product id is logged as "restore".
                m_Changes.add((request.GetProductID() == null ? "restore" : request.GetProductID()) + ":" + request.GetState());
            }

            @Override
            public void onProductsChanged() {
            }
        }));
        // Idling lets the store connect and finish the restore it runs on connecting, before any
        // test code runs.
        idle();
        return store;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private KDNativeStore.Product[] products(String... ids) {
        // The one-slot array lets the callback hand its result out of the lambda; it stays null if
        // the callback has not run by the end of idle().
        final KDNativeStore.Product[][] result = new KDNativeStore.Product[1][];
        m_Store.GetProductsAsync(ids, products -> result[0] = products);
        idle();
        return result[0];
    }

    private KDNativeStore.Request buy(String id, KeyPair payWith) {
        // With null, no signed payment is set up, and the purchase ends in state 3 with the
        // canceled message.
        if (payWith != null) {
            BillingClient.payNextPurchase(payWith.getPrivate());
        }
        final KDNativeStore.Request request = m_Store.BeginPurchase(products(id)[0]);
        idle();
        return request;
    }

    private int finish(KDNativeStore.Request request, boolean consume) {
        // -100 is left in place if the finish callback never ran.
        final int[] code = {-100};
        m_Store.FinishPurchaseAsync(request, consume, result -> code[0] = result);
        idle();
        return code[0];
    }

    @Test
    public void productsAnswerByPositionWithPrices() {
        // Results come back by position: the unknown id gives null at index 1, while the other two
        // still fill their own slots.
        final KDNativeStore.Product[] products = products("gold.pack", "unknown", "gold.subscr.year");
        assertEquals("gold.pack", products[0].GetID());
        assertEquals("$0.99", products[0].GetLocalizedPrice());
        assertEquals("USD", products[0].GetCurrencyCode());
        assertNull(products[1]);
        assertEquals("$39.99", products[2].GetLocalizedPrice());
        assertEquals("EUR", products[2].GetCurrencyCode());
    }

    @Test
    public void paidPurchaseIsVerifiedThenAcknowledgedAndConsumed() throws Exception {
        final KDNativeStore.Request request = buy("gold.pack", s_Key);
        assertEquals(0, request.GetState());
        assertEquals("gold.pack", new JSONObject(request.GetReceipt()).getString("productId"));
        assertTrue(request.GetOrderID().startsWith("GPA."));
        assertEquals(1, request.GetQuantity());
        assertTrue(m_Changes.contains("gold.pack:0"));

        // Finishing without consume and then with consume both give 0. Consuming once more gives
        // 33, the mapping for ITEM_NOT_OWNED.
        assertEquals(0, finish(request, false));
        assertEquals(0, finish(request, true));
        // consumed: no longer owned
        assertEquals(33, finish(request, true));
    }

    @Test
    public void unpaidPurchaseIsCanceledAndBadSignatureFails() {
        KDNativeStore.Request request = buy("gold.pack", null);
        assertEquals(3, request.GetState());
        assertEquals(m_Activity.getString(com.bradedex.msjjts.yofun.mumu.R.string.purchase_canceled), request.GetLocalizedError());
        // Finishing a canceled purchase gives 17, the mapping for DEVELOPER_ERROR.
        assertEquals(17, finish(request, true));

        request = buy("gold.pack", s_OtherKey);
        // A purchase signed with the key that is not in the config ends in state 1.
        assertEquals(1, request.GetState());
    }

    @Test
    public void subscriptionOfSameGroupUpgradesTheOwnedOne() {
        assertEquals(0, buy("gold.subscr.month", s_Key).GetState());
        // The monthly and yearly plans share a group. The restore below reports only the yearly
        // one, showing that the monthly plan was replaced.
        assertEquals(0, buy("gold.subscr.year", s_Key).GetState());

        m_Changes.clear();
        m_Store.RestorePurchases();
        idle();
        assertEquals(List.of("gold.subscr.year:2", "restore:2"), m_Changes);
    }

    @Test
    public void restoreReportsOwnedPurchasesThenItself() throws Exception {
        buy("gold.pack", s_Key);
        buy("gold.subscr.month", s_Key);
        m_Changes.clear();

        // a new store restores on connecting
        m_Store = newStore();
        // The new store restores on its own: owned subscriptions come first, then the in-app pack,
        // and the restore request itself comes last, all in state 2.
        assertEquals(List.of("gold.subscr.month:2", "gold.pack:2", "restore:2"), m_Changes);
    }

    @Test
    public void responseCodesMapAsWritten() {
        final int[][] errors = {
                {BillingResponseCode.OK, 0}, {BillingResponseCode.USER_CANCELED, 1}, {BillingResponseCode.BILLING_UNAVAILABLE, 27},
                {BillingResponseCode.ITEM_UNAVAILABLE, 24}, {BillingResponseCode.DEVELOPER_ERROR, 17}, {BillingResponseCode.ERROR, 28},
                {BillingResponseCode.ITEM_ALREADY_OWNED, 6}, {BillingResponseCode.ITEM_NOT_OWNED, 33}, {BillingResponseCode.SERVICE_UNAVAILABLE, 36},
                {BillingResponseCode.SERVICE_DISCONNECTED, 5}, {BillingResponseCode.FEATURE_NOT_SUPPORTED, 31}, {BillingResponseCode.NETWORK_ERROR, 18},
                {BillingResponseCode.SERVICE_TIMEOUT, -3},
        };
        for (int[] error : errors) {
            // Every listed billing code must map to its number, including SERVICE_TIMEOUT to -3.
            assertEquals(error[1], m_Store.getResponseErr(error[0]));
        }
        assertNull(m_Store.getResponseDesc(BillingResponseCode.OK));
        // OK has no description, -1 gets fixed English text, and a code with no mapping such as 99
        // gets "Unknown error 99". Three codes use localized strings instead.
        assertEquals("Service disconnected", m_Store.getResponseDesc(-1));
        assertEquals(m_Activity.getString(com.bradedex.msjjts.yofun.mumu.R.string.service_offline), m_Store.getResponseDesc(BillingResponseCode.SERVICE_UNAVAILABLE));
        assertEquals(m_Activity.getString(com.bradedex.msjjts.yofun.mumu.R.string.service_unavailable), m_Store.getResponseDesc(BillingResponseCode.ITEM_UNAVAILABLE));
        assertEquals(m_Activity.getString(com.bradedex.msjjts.yofun.mumu.R.string.purchase_denied), m_Store.getResponseDesc(BillingResponseCode.BILLING_UNAVAILABLE));
        assertEquals("Unknown error 99", m_Store.getResponseDesc(99));
    }

    @Test
    public void appLinkAndReview() {
        assertTrue(m_Store.GetAppLink().endsWith("?id=" + m_Activity.getPackageName()));
        m_Store.AskReview();
        idle();
        // The review flow is checked only through the first log line under the "ReviewManager"
        // tag.
        assertTrue(ShadowLog.getLogsForTag("ReviewManager").get(0).msg.startsWith("review dialog shown"));
    }
}
