/*
 * Tests GetPermissionApplyConfigUtil against a loopback BackendServer that knows one app and one
 * config. Each test starts the server with a chosen app key and config data. getConfig then calls
 * the util and waits for its single callback, recorded as "is_show:apply_content" or "failed".
 * tearDown stops the server after each test so none leaks into the next.
 */
package com.bradedex.demand.agreement.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetPermissionApplyConfigUtilTest {

    /**
     * Callbacks may come on another thread, so this blocking queue hands them to the test thread;
     * poll gives null after 20 s, which then fails the assertEquals.
     */
    private final LinkedBlockingQueue<String> m_Answers = new LinkedBlockingQueue<>();
    private BackendServer m_Server;

    @After
    public void tearDown() {
        if (m_Server != null) {
            m_Server.stop();
        }
    }

    private void serve(String appKey, JSONObject data) throws Exception {
        // the app's settings: app id 1001 on platform 7
        m_Server = new BackendServer().app("1001", appKey).config("1001", "7", data);
        m_Server.start();
    }

    private String getConfig() throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        GetPermissionApplyConfigUtil.getInstance().getConfig(context, new GetPermissionApplyConfigUtil.OnGetConfigCallBack() {
            @Override
            public void onSuccess(int is_show, String apply_content) {
                m_Answers.add(is_show + ":" + apply_content);
            }

            @Override
            public void onFailed() {
                m_Answers.add("failed");
            }
        });
        return m_Answers.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void signedRequestGetsTheConfigAgainAndAgain() throws Exception {
        serve("local-app-key", new JSONObject().put("is_show", 0).put("apply_content", "Storage keeps your downloads."));
        assertEquals("0:Storage keeps your downloads.", getConfig());
        // A second call gets the same answer, so a request does not depend on an earlier one.
        assertEquals("0:Storage keeps your downloads.", getConfig());
    }

    @Test
    public void missingFieldsTakeTheirDefaults() throws Exception {
        serve("local-app-key", new JSONObject());
        // An empty data object gives is_show 1 and an empty apply_content, the util's defaults.
        assertEquals("1:", getConfig());
    }

    @Test
    public void refusedSignatureOrNoServerFails() throws Exception {
        // The server holds the app under a key other than the app's own, so the signature does not
        // match and the call fails; with no server at all it fails too.
        serve("another-key", new JSONObject().put("is_show", 0));
        assertEquals("failed", getConfig());
        m_Server.stop();
        m_Server = null;
        assertEquals("failed", getConfig());
        // Nothing left in the queue means each call answered exactly once, never with both
        // onSuccess and onFailed.
        assertTrue(m_Answers.isEmpty());
    }
}
