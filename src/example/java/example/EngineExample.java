/*
 * Walks the app under Robolectric step by step: it starts the providers and session service,
 * launches KDActivity, checks splash and rotation, and runs a download job against a loopback HTTP
 * server. It then opens the Play and HUAWEI stores, feeds the crash reporter, drives the channel
 * purchase layer through the EventBus, and fetches the permission config from a loopback backend.
 * All steps share one activity and the paused main looper, which only moves when idle is called.
 * Work on other threads (the download, Crashlytics, the backend call) is waited for by polling or
 * by a latch, each with a time limit.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.braletor.bill.YofunPurchaseManager;
import com.braletor.bill.YofunSplashActivity;
import com.braletor.engine_common.event.EventBus;
import com.braletor.lib_billing.common.CommonPurchase;
import com.bradedex.demand.agreement.util.GetPermissionApplyConfigUtil;
import com.g5e.KDActivity;
import com.g5e.KDDownloadUIDTJob;
import com.g5e.KDNativeDownload;
import com.g5e.KDNativeStore;
import com.g5e.crashreport.CrashReporter;
import com.google.firebase.sessions.SessionLifecycleService;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: Android (Robolectric) launches the app, then this plays the game engine's part, making
 * its calls on made-up input and printing what comes back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    private static void print(String line) {
        System.out.println("[engine] " + line);
    }

    /**
     * Runs the main looper's due and delayed tasks up to millis of virtual time; Robolectric's
     * paused looper does not advance on its own, so posted UI work only happens inside these
     * calls.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * True while any view the shadow window manager holds is an ImageView, which is how the splash
     * overlay is told apart from the activity's own window.
     */
    private static boolean splashShown(Activity activity) {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().stream().anyMatch(v -> v instanceof ImageView);
    }

    @Test
    public void run() throws Exception {
        // Android creates the manifest's content providers (WorkManager's, Firebase's) when the
        // process starts and binds the services asked for; Robolectric's test host leaves both out,
        // so they are done here (the one service bound is Firebase's session service).
        final Application app = RuntimeEnvironment.getApplication();
        final Intent sessionService = new Intent(app, SessionLifecycleService.class);
        // The service is created once, and its binder is registered for this component, so a later
        // bindService to the session service connects to that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(sessionService.getComponent(),
                Robolectric.buildService(SessionLifecycleService.class, sessionService).create().get().onBind(sessionService));
        // Each declared provider is loaded by class name and created with its own ProviderInfo, in
        // the order the package lists them; a class that is not on the classpath throws
        // ClassNotFoundException and ends the run.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }

        // The main activity
        final KDActivity activity = Robolectric.buildActivity(KDActivity.class).setup().get();
        print("splash overlay window added: " + splashShown(activity));
        activity.dismissSplash();
        // A full second of virtual time lets any delayed removal run before the window list is
        // checked again.
        idle(1000);
        print("after dismissSplash, splash overlay window removed: " + !splashShown(activity));
        // Turning the system auto-rotate setting on and notifying its URI reaches any content
        // observer the activity has registered; the idle that follows delivers the change.
        Settings.System.putInt(activity.getContentResolver(), "accelerometer_rotation", 1);
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("accelerometer_rotation"), null);
        idle(10);
        print("auto-rotate on, requested orientation: " + activity.getRequestedOrientation() + " (4 = sensor)");

        // A download through the user-initiated job, from a file served on loopback
        final byte[] content = "level data\n".repeat(5000).getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL; the handler always sends the whole body with its exact length.
        final HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        files.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        files.start();
        final String url = "http://localhost:" + files.getAddress().getPort() + "/levels.pak";
        final String tempPath = new File(activity.getCacheDir(), "downloads/levels.pak.tmp").getPath();
        // On API 34 and later this only schedules a job; get(0) below relies on it being the one
        // pending job.
        KDNativeDownload.start(activity, url, "X-Client: engine", tempPath);
        final JobInfo job = activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        print("scheduled job " + job.getId() + ", user-initiated: " + job.isUserInitiated());
        final KDDownloadUIDTJob service = Robolectric.setupService(KDDownloadUIDTJob.class);
        // The job is run by hand: the service is set up and given JobParameters built from the
        // scheduled job's id and extras, with the user-initiated flag set.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, true, null, null, null));
        // Polls at most 200 × 50 ms = 10 s until the service has called jobFinished.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        // The server stops at once (0 s delay) whether or not the job finished; the printed length
        // shows how much of the 55000 bytes reached the temp file, and the .url file holds what
        // writeUrlFile wrote.
        files.stop(0);
        print("job finished: " + shadowOf(service).getIsJobFinished() + ", " + new File(tempPath).length() + " of " + content.length
                + " bytes, URL file: " + new String(Files.readAllBytes(new File(tempPath + ".url").toPath()), StandardCharsets.UTF_8));

        // The stores, with a store context on the launched activity
        final KDNativeStore.Listener engine = new KDNativeStore.Listener() {
            public void onRequestStateChanged(KDNativeStore.Request request) {
                print("  request " + request.GetProductID() + " -> state " + request.GetState()
                        + (request.GetLocalizedError() != null ? " (" + request.GetLocalizedError() + ")" : ""));
            }

            public void onProductsChanged() {
                print("  products changed");
            }
        };
        // Any Throwable from the Play store's constructor is caught and printed, so the later
        // steps still run.
        try {
            new com.g5e.google.KDStore(new KDNativeStore.Context(activity.getNativeContext(), "{\"SUBS_GROUPS\":[[\"gold.subscr.m\"]]}", engine));
            print("Play store: open");
        } catch (Throwable refused) {
            print("Play store: refused by the engine's billing check (" + refused + ")");
        }
        // Registers a product with IapClient so that the HUAWEI store's product query has one
        // match.
        IapClient.addProduct(IapClient.PriceType.IN_APP_CONSUMABLE, new ProductInfo("coins.100", "100 coins", "A bag of coins", "6.00", "CNY"));
        final com.g5e.huawei.KDStore huawei = new com.g5e.huawei.KDStore(new KDNativeStore.Context(activity.getNativeContext(),
                "{\"STORE_ID\":\"104000001\",\"SUBSCRIPTIONS\":\".sub.\",\"NONCONSUMABLES\":\"noads\"}", engine));
        idle(10);
        print("HUAWEI store " + huawei.GetTitle() + ", link " + huawei.GetAppLink());
        // A one-element array lets the callback lambda hand out its result; the idle after the
        // call lets the callback run before found[0] is read.
        final KDNativeStore.Product[][] found = new KDNativeStore.Product[1][];
        huawei.GetProductsAsync(new String[] {"coins.100", "unknown"}, products -> found[0] = products);
        idle(10);
        // found[0][1] is printed as it is, showing what the store returns for an ID it does not
        // know.
        print("  products: " + found[0][0].GetLocalizedTitle() + " " + found[0][0].GetLocalizedPrice() + " " + found[0][0].GetCurrencyCode() + ", " + found[0][1]);
        huawei.BeginPurchase(found[0][0]);
        idle(10);
        final ShadowActivity.IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        print("  payment screen started: " + payment.intent.getAction());
        // Feeds RESULT_OK back for the started payment, passing that same intent as the result
        // data.
        shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_OK, payment.intent);
        huawei.RestorePurchases();
        idle(10);

        // The crash reporter
        CrashReporter.init();
        CrashReporter.setUserID("player-1");
        CrashReporter.setKeyValue("Scene", "harbor");
        CrashReporter.log("loaded harbor");
        CrashReporter.reportException("attempt to index a nil value", new String[] {"Ship"}, new String[] {"sail"}, new int[] {42});
        final File sessions = new File(activity.getFilesDir(), ".crashlytics.v3/" + activity.getPackageName() + "/open-sessions");
        // Waits at most 100 × 50 ms = 5 s for a session directory holding event0000000000. While
        // the directory is missing, list returns null and Arrays.toString gives "null", so polling
        // goes on.
        for (int i = 0; i < 100 && !Arrays.toString(sessions.list((dir, name) -> new File(dir, name + "/event0000000000").exists())).contains("0"); i++) {
            Thread.sleep(50);
        }
        for (File session : sessions.listFiles()) {
            print("Crashlytics session " + session.getName() + ": " + String.join(", ", session.list()));
        }

        // The channel layer, driven by the game's events
        EventBus.getInstance().register((id, o) -> {
            if (id == 1100 || id == 1104) {
                print("  event " + id + " posted back: " + o);
            }
        });
        final YofunPurchaseManager channel = new YofunPurchaseManager();
        channel.setPlatformListener(new CommonPurchase.PlatformListener() {
            public void onLoginError(String message) {
                print("  login error: " + message);
            }

            public void onLogoutSuccess() {
                print("  logged out");
            }
        });
        channel.setPayListener(message -> print("  pay failed: " + message));
        // initSdk loads the platform settings and registers the manager on the bus, so it has to
        // come before the events below.
        channel.initSdk(activity);
        channel.login();
        // 1106 carries an order in the JSON form of Order, 1012 carries a role event, and -6
        // detaches the manager from the channel SDK, as the channel tests check.
        EventBus.getInstance().postEvent(1106, "{\"orderId\":\"JK-1\",\"iapId\":\"coins.100\",\"goodsName\":\"100 coins\",\"realCurrencyAmount\":6,\"cpOrderId\":\"CP-1\"}");
        EventBus.getInstance().postEvent(1012, "{\"event_id\":112,\"role_id\":\"r1\",\"role_name\":\"Ann\"}");
        EventBus.getInstance().postEvent(-6, null);
        // The channel SDK logs each role upload under the YofunApi tag, and those lines are read
        // back from ShadowLog.
        for (ShadowLog.LogItem upload : ShadowLog.getLogsForTag("YofunApi")) {
            print("  channel SDK got: " + upload.msg);
        }
        final YofunSplashActivity splash = Robolectric.buildActivity(YofunSplashActivity.class).setup().get();
        // Two seconds of virtual time is how long the channel splash activity needs before it
        // finishes itself.
        idle(2000);
        print("channel splash finished: " + splash.isFinishing());

        // The permission-explanation switch from the backend (its stand-in on loopback)
        final BackendServer backend = new BackendServer().app("1001", "local-app-key")
                .config("1001", "7", new JSONObject().put("is_show", 1).put("apply_content", "Storage keeps your downloaded levels."));
        backend.start();
        final CountDownLatch answered = new CountDownLatch(1);
        GetPermissionApplyConfigUtil.getInstance().getConfig(activity, new GetPermissionApplyConfigUtil.OnGetConfigCallBack() {
            public void onSuccess(int is_show, String apply_content) {
                print("permission config: is_show=" + is_show + ", apply_content=" + apply_content);
                answered.countDown();
            }

            public void onFailed() {
                print("permission config: failed");
                answered.countDown();
            }
        });
        // One callback is expected either way; await's result is ignored, so a 20 s timeout just
        // moves on to stop the backend.
        answered.await(20, TimeUnit.SECONDS);
        backend.stop();
    }
}
