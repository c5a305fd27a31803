/*
 * Tests YofunPurchaseManager the way the game uses it. The test registers on the EventBus, sets
 * both listeners, runs initSdk on a launched KDActivity, and registers a HubAction on the SDK's
 * Api to record payments. Events posted back (1100, 1104) go into m_Events, listener calls into
 * m_Game, and PayInfo objects the SDK receives into m_Paid. EventBus and Api are process-wide, so
 * tearDown removes everything each test added.
 */
package com.braletor.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braletor.engine_common.event.EventBus;
import com.braletor.lib_billing.common.CommonPurchase;
import com.g5e.KDActivity;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YofunPurchaseManagerTest {

    /**
     * An order in the JSON form Order reads; cpOrderId CP-77 lets a failure message be matched to
     * it.
     */
    private static final String ORDER = "{\"orderId\":\"JK-1001\",\"iapId\":\"coins.100\",\"goodsName\":\"100 coins\","
            + "\"realCurrencyAmount\":6.0,\"cpOrderId\":\"CP-77\"}";

    /** What the game saw: events posted back on the bus and its listeners' calls. */
    private final List<String> m_Game = new ArrayList<>();
    private final List<Object> m_Events = new ArrayList<>();
    private final List<PayInfo> m_Paid = new ArrayList<>();
    private final EventBus.OnEventListener m_GameListener = (id, o) -> {
        if (id == 1100 || id == 1104) {
            m_Events.add(o);
        }
    };
    /**
     * Only onPay records anything; the other callbacks are left empty.
     */
    private final HubAction m_Sdk = new HubAction() {
        public void onSplash() {}
        public void onInit(int code, String message) {}
        public void onLogin(int code, String message, UserInfo userInfo) {}
        public void onPay(int code, String message, PayInfo payInfo) {
            m_Paid.add(payInfo);
        }
        public void onLogout(int code) {}
        public void onQuit(boolean isQuit) {}
        public void onIsShowingSdkUi(boolean showing) {}
    };
    private YofunPurchaseManager m_Manager;

    @Before
    public void setUp() {
        // The game listener is registered before initSdk, so on the bus it comes ahead of the
        // manager.
        final KDActivity activity = Robolectric.buildActivity(KDActivity.class).setup().get();
        m_Manager = new YofunPurchaseManager();
        m_Manager.setPlatformListener(new CommonPurchase.PlatformListener() {
            public void onLoginError(String message) {
                m_Game.add("loginError:" + message);
            }

            public void onLogoutSuccess() {
                m_Game.add("logout");
            }
        });
        m_Manager.setPayListener(message -> m_Game.add("payFail:" + message));
        EventBus.getInstance().register(m_GameListener);
        m_Manager.initSdk(activity);
        Api.getInstance().register(m_Sdk);
    }

    @After
    public void tearDown() {
        // -6 is posted first, while the manager still listens on the bus, so it detaches from the
        // SDK before it is unregistered.
        EventBus.getInstance().postEvent(-6, null);
        EventBus.getInstance().unregister(m_Manager);
        EventBus.getInstance().unregister(m_GameListener);
        Api.getInstance().unregister(m_Sdk);
    }

    @Test
    public void loginPostsThirdLoginMessageAndFailuresAndLogoutReachTheGame() throws Exception {
        m_Manager.login();
        // The first event posted back is a Map whose third_login_message holds a JSON string;
        // inside it, extra_str is JSON again.
        final JSONObject message = new JSONObject(((Map<?, ?>) m_Events.get(0)).get("third_login_message").toString());
        assertEquals(11, message.getInt("account_type"));
        final JSONObject extra = new JSONObject(message.getString("extra_str"));
        assertFalse(extra.getString("user_id").isEmpty());
        assertFalse(extra.getString("channel_token").isEmpty());

        // failNextLogin fails only the next login, so onLoginError gets "network down" and no
        // event is posted; m_Events still holds only the first login.
        Api.getInstance().failNextLogin("network down");
        m_Manager.login();
        m_Manager.logout();
        assertEquals(List.of("loginError:network down", "logout"), m_Game);
        assertEquals(1, m_Events.size());
    }

    @Test
    public void orderEventPaysThroughTheSdk() throws Exception {
        // Without payNext the SDK reports the payment unpaid. m_Paid gets the PayInfo built from
        // the order: count 1, CNY, 6.0 for every price, a notify URL ending in app id 1001 and
        // platform 7, and the order id as reserved data.
        EventBus.getInstance().postEvent(1106, ORDER);
        final PayInfo pay = m_Paid.get(0);
        assertEquals("JK-1001", pay.getGameOrderId());
        assertEquals("coins.100", pay.getGoodsId());
        assertEquals("100 coins", pay.getGoodsName());
        assertEquals(1, pay.getGoodsCount());
        assertEquals("CNY", pay.getCurrency());
        assertEquals(6.0, pay.getGoodsPrice(), 0);
        assertEquals(6.0, pay.getOrderPrice(), 0);
        assertEquals(6.0, pay.getActualPrice(), 0);
        assertEquals("https://api.backend.example/v1/commonServer/Studio/verifyOrder/1001/7", pay.getNotifyUrl());
        assertEquals("JK-1001", pay.getReserved());
        // unpaid: the pay listener gets the failure with the cp order id
        assertEquals(1, m_Game.size());
        assertEquals("CP-77", new JSONObject(m_Game.get(0).substring("payFail:".length())).getString("cp_order_id"));

        // payNext lets the second payment succeed, and the manager then posts back a Map with the
        // order id under jk_order_id.
        Api.getInstance().payNext();
        EventBus.getInstance().postEvent(1106, ORDER);
        assertEquals("JK-1001", ((Map<?, ?>) m_Events.get(0)).get("jk_order_id"));

        // a payload that is not a String is ignored
        EventBus.getInstance().postEvent(1106, new JSONObject(ORDER));
        // Two payments: the unpaid one and the paid one; the JSONObject payload added none.
        assertEquals(2, m_Paid.size());
    }

    @Test
    public void roleEventsUploadOnlyKnownIds() {
        // Event ids 112, 113 and 184 upload; 115 and a payload without event_id upload nothing, so
        // three log lines are expected.
        EventBus.getInstance().postEvent(1012, "{\"event_id\":112,\"role_id\":\"r1\",\"role_name\":\"Ann\"}");
        EventBus.getInstance().postEvent(1012, "{\"event_id\":113,\"server_id\":\"s9\"}");
        EventBus.getInstance().postEvent(1012, "{\"event_id\":184,\"role_level\":5}");
        EventBus.getInstance().postEvent(1012, "{\"event_id\":115}");
        EventBus.getInstance().postEvent(1012, "{\"role_id\":\"r1\"}");

        final List<ShadowLog.LogItem> uploads = ShadowLog.getLogsForTag("YofunApi");
        assertEquals(3, uploads.size());
        // Fields the payload lacks show as empty, with level 0 and server 1/1. A server_id fills
        // both server fields, as s9/s9 shows.
        assertTrue(uploads.get(0).msg.contains("ROLE_CREATE_SUCCESS role=r1/Ann level=0 server=1/1"));
        assertTrue(uploads.get(1).msg.contains("LOGIN_SUCCESS role=/ level=0 server=s9/s9"));
        assertTrue(uploads.get(2).msg.contains("ROLE_UPGRADE role=/ level=5 server=1/1"));
    }

    @Test
    public void destroyEventUnregistersFromTheSdk() {
        // After -6 the manager no longer hears the SDK, so login and logout reach neither the bus
        // nor the game's listeners.
        EventBus.getInstance().postEvent(-6, null);
        m_Manager.login();
        m_Manager.logout();
        assertTrue(m_Events.isEmpty());
        assertTrue(m_Game.isEmpty());
    }

    @Test
    public void splashActivityFinishesWhenTheSplashEnds() {
        final YofunSplashActivity splash = Robolectric.buildActivity(YofunSplashActivity.class).setup().get();
        assertFalse(splash.isFinishing());
        // The splash finishes itself within two seconds of virtual time on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertNotNull(splash.getWindow());
    }
}
