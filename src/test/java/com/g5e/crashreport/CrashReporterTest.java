/*
 * Tests CrashReporter's static calls by reading the session files Crashlytics writes under the
 * app's files directory. Each test starts a fresh FirebaseApp. tearDown closes the reporter and
 * puts back the default uncaught-exception handler saved in setUp. reportException takes a message
 * and three parallel arrays that become frames named "Class.Method" in file "Script" with the
 * given offsets; null arrays keep the Java stack. The last test checks that isInitializationFailed
 * stays true before init, after close, and when init runs without a FirebaseApp.
 */
package com.g5e.crashreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private Context m_Context;
    private Thread.UncaughtExceptionHandler m_Handler;

    @Before
    public void setUp() {
        m_Context = RuntimeEnvironment.getApplication();
        // Saved so tearDown can restore it after Crashlytics has put in its own handler.
        m_Handler = Thread.getDefaultUncaughtExceptionHandler();
        // FirebaseApp outlives the app of an earlier test in this JVM: start it on this one
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(m_Context);
    }

    @After
    public void tearDown() {
        CrashReporter.close();
        // Crashlytics' handler ends the JVM on any later uncaught exception when it has none to hand on to
        Thread.setDefaultUncaughtExceptionHandler(m_Handler);
    }

    /** Waits for Crashlytics' session file whose name starts with prefix to hold text. */
    private String sessionFile(String prefix, String text) throws Exception {
        // Polls every open-session directory up to 100 times at 50 ms, about 5 s, so files that
        // appear after the calls return are still found.
        final File sessions = new File(m_Context.getFilesDir(), ".crashlytics.v3/" + m_Context.getPackageName() + "/open-sessions");
        for (int i = 0; i < 100; i++) {
            final File[] dirs = sessions.listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    final File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
                    // listFiles gives null when the path is not a readable directory, so an empty
                    // array stands in for that case.
                    for (File file : files == null ? new File[0] : files) {
                        final String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                        if (content.contains(text)) {
                            return content;
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " holds " + text);
    }

    @Test
    public void reportsLandInCrashlyticsSession() throws Exception {
        CrashReporter.init();
        assertFalse(CrashReporter.isInitializationFailed());

        CrashReporter.setUserID("player-42");
        CrashReporter.setKeyValue("Level", "forest-3");
        CrashReporter.log("entered forest-3");
        // The arrays are read by index: index 0 gives frame "Player.Update" at offset 12, and
        // index 1 gives "Game.Run" at offset 40.
        CrashReporter.reportException("Script error: nil value", new String[] {"Player", "Game"}, new String[] {"Update", "Run"}, new int[] {12, 40});

        sessionFile("user-data", "player-42");
        sessionFile("keys", "forest-3");
        sessionFile("userlog", "entered forest-3");
        final String event = sessionFile("event", "Script error: nil value");
        // The first frame carries pc 0 and the file name "Script" for every script frame.
        assertTrue(event.contains("{\"pc\":0,\"symbol\":\"Player.Update\",\"file\":\"Script\",\"offset\":12"));
        assertTrue(event.contains("\"symbol\":\"Game.Run\",\"file\":\"Script\",\"offset\":40"));
    }

    @Test
    public void nullStackKeepsTheJavaStack() throws Exception {
        CrashReporter.init();
        CrashReporter.reportException("native stack", null, null, null);
        final String event = sessionFile("event", "native stack");
        // With null arrays the top recorded frame is reportException itself.
        assertTrue(event.contains("\"symbol\":\"com.g5e.crashreport.CrashReporter.reportException\""));
    }

    @Test
    public void callsDoNothingUnlessInitialized() {
        CrashReporter.log("before init");
        assertTrue(CrashReporter.isInitializationFailed());
        CrashReporter.init();
        // After close, later calls such as reportException must be ignored, and the reporter must
        // again report a failed start.
        CrashReporter.close();
        CrashReporter.reportException("after close", null, null, null);
        assertTrue(CrashReporter.isInitializationFailed());

        // With no FirebaseApp present, init must fail.
        FirebaseApp.clearInstancesForTest();
        CrashReporter.init();
        assertTrue(CrashReporter.isInitializationFailed());
    }
}
