// Stand-in for the publisher's backend at https://api.backend.example (on the test class path only,
// no part of the app): a small HTTPS server on loopback port 443 that answers the permission
// explanation config. It recomputes each request's signature, HMAC-SHA1 over the app id and the
// body's event_time_client under the app key it holds for that app id, and answers the config it
// holds for that app and platform. Its key pair is the build's key store (target/backend.p12), which
// the JVM is made to trust (javax.net.ssl.trustStore), and a hosts file points the host name here.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class BackendServer {

    private static final String PATH = "/v2/commonServer/app-config/get-apply-permission-content-config/";

    private final Map<String, String> mAppKeys = new HashMap<>();
    private final Map<String, JSONObject> mConfigs = new HashMap<>();
    private final HttpsServer mServer;

    public BackendServer() throws Exception {
        final char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext(PATH, this::handle);
    }

    /** Holds the app key of an app id. */
    public BackendServer app(String appId, String appKey) {
        mAppKeys.put(appId, appKey);
        return this;
    }

    /** Holds the config (is_show, apply_content) of an app on a platform. */
    public BackendServer config(String appId, String platformId, JSONObject data) {
        mConfigs.put(appId + "/" + platformId, data);
        return this;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String[] ids = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        final JSONObject answer = new JSONObject();
        try {
            final JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final String key = mAppKeys.get(ids[0]);
            if (key == null || ids.length != 2) {
                answer.put("code", 40401).put("msg", "unknown app");
            } else if (!sign(key, ids[0] + body.getLong("event_time_client")).equals(body.optString("signature"))) {
                answer.put("code", 40301).put("msg", "signature mismatch");
            } else {
                final JSONObject data = mConfigs.get(ids[0] + "/" + ids[1]);
                answer.put("code", 0).put("data", data != null ? data : new JSONObject());
            }
        } catch (Exception exception) {
            throw new IOException(exception);
        }
        final byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sign(String key, String data) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
