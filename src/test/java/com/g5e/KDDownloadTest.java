/*
 * Tests the download worker and the scheduled download job against a local HttpServer that serves
 * 200,000 seeded random bytes. The server records each request's headers and answers according to
 * m_Status, so one handler covers full, ranged, failing and stalled transfers. runWorker builds a
 * KDDownloadFGSWorker from a URL, raw header text and a temp path, and collects each progress Data
 * it reports. The job tests schedule through KDNativeDownload.start, build JobParameters from the
 * pending job, call KDDownloadUIDTJob directly and poll its shadow until it finishes. m_Requests
 * is filled on the server thread and read by the test thread.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KDDownloadTest {

    /**
     * Refilled from Random(7) in every setUp, so the served bytes are the same in every run.
     */
    private final byte[] m_Content = new byte[200_000];
    /**
     * Holds the headers of each request in arrival order; tests index it to read the Range header
     * of the first or second request.
     */
    private final List<Headers> m_Requests = new ArrayList<>();
    /**
     * Holds back stalled handlers until it is counted down. tearDown always counts it down, so a
     * stalled server thread never waits out its 10 s.
     */
    private final CountDownLatch m_Release = new CountDownLatch(1);
    // 0: answer Range requests with 206; 200: ignore Range; other: answer that status; -1: stall
    private volatile int m_Status;
    private HttpServer m_Server;
    private Context m_Context;
    private String m_Url;
    private File m_Temp;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(m_Content);
        // Port 0 lets the system pick a free port, which is read back when m_Url is built.
        m_Server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        m_Server.createContext("/", exchange -> {
            synchronized (m_Requests) {
                m_Requests.add(exchange.getRequestHeaders());
            }
            // A stall blocks for up to 10 s. Because -1 is not above 0, the handler then answers a
            // plain 200 with the whole file.
            if (m_Status == -1) {
                try {
                    m_Release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            final String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            // For 0 and -1 the default is 200; any positive m_Status is sent as it is.
            int status = m_Status > 0 ? m_Status : 200;
            if (m_Status == 0 && range != null) {
                // Every non-digit is stripped, so "bytes=50000-" becomes 50000.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
                status = 206;
                // For from = 50000 this header reads "bytes 50000-199999/200000".
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (m_Content.length - 1) + "/" + m_Content.length);
            }
            // Statuses of 300 and above get an empty body. A 206 from 50,000 sends the last
            // 150,000 bytes.
            final byte[] body = status < 300 ? Arrays.copyOfRange(m_Content, from, m_Content.length) : new byte[0];
            // For HttpServer, a length of -1 means no response body is sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        m_Server.start();
        m_Url = "http://localhost:" + m_Server.getAddress().getPort() + "/file.bin";
        m_Context = RuntimeEnvironment.getApplication();
        m_Temp = new File(m_Context.getCacheDir(), "dl/file.bin.tmp");
    }

    @After
    public void tearDown() {
        // Releasing before stop(0) lets a stalled handler finish instead of holding its thread.
        m_Release.countDown();
        m_Server.stop(0);
    }

    /**
     * The progress updater records each Data and completes at once. Waiting at most 20 s on
     * startWork makes a hung worker fail the test instead of blocking it.
     */
    private ListenableWorker.Result runWorker(Data input, List<Data> progress) throws Exception {
        final KDDownloadFGSWorker worker = TestListenableWorkerBuilder.from(m_Context, KDDownloadFGSWorker.class)
                .setInputData(input)
                .setProgressUpdater((context, id, data) -> {
                    progress.add(data);
                    return CallbackToFutureAdapter.getFuture(completer -> completer.set(null));
                })
                .build();
        return worker.startWork().get(20, TimeUnit.SECONDS);
    }

    /**
     * headers may be null, as in most tests; KEY_TEMP_PATH always points at m_Temp.
     */
    private Data input(String headers) {
        return new Data.Builder()
                .putString(KDDownloadFGSWorker.KEY_URL, m_Url)
                .putString(KDDownloadFGSWorker.KEY_HEADERS, headers)
                .putString(KDDownloadFGSWorker.KEY_TEMP_PATH, m_Temp.getPath())
                .build();
    }

    private void writePart(int length) throws Exception {
        m_Temp.getParentFile().mkdirs();
        // Leaves the first length bytes of the content as a partial file for the worker to resume
        // from.
        Files.write(m_Temp.toPath(), Arrays.copyOf(m_Content, length));
    }

    @Test
    public void workerDownloadsWholeFileWithProgressAndNotification() throws Exception {
        final List<Data> progress = new ArrayList<>();
        final ListenableWorker.Result result = runWorker(input(null), progress);

        assertTrue(result instanceof ListenableWorker.Result.Success);
        assertEquals(m_Content.length, result.getOutputData().getLong("bytes", -1));
        assertEquals(m_Content.length, result.getOutputData().getLong("total", -1));
        assertEquals(m_Url, result.getOutputData().getString("url"));
        assertArrayEquals(m_Content, Files.readAllBytes(m_Temp.toPath()));
        assertFalse(progress.isEmpty());
        // Even the first progress update must already carry the full size as total.
        assertEquals(m_Content.length, progress.get(0).getLong("total", -1));

        final Notification notification = shadowOf(m_Context.getSystemService(NotificationManager.class))
                .getNotification(KDDownloadEngine.NOTIFICATION_ID);
        assertNotNull(notification);
        // The notification's progress maximum is 100 rather than the byte count.
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void workerResumesWithRangeAndStartsOverWhenTheServerSendsAll() throws Exception {
        // With 50,000 bytes on disk the worker must ask for "bytes=50000-". The server answers 206
        // with the rest, and the file must end up byte-equal to the content.
        writePart(50_000);
        assertTrue(runWorker(input(null), new ArrayList<>()) instanceof ListenableWorker.Result.Success);
        assertEquals("bytes=50000-", m_Requests.get(0).getFirst("Range"));
        assertArrayEquals(m_Content, Files.readAllBytes(m_Temp.toPath()));

        // a 200 to a Range request overwrites from byte 0
        writePart(70_000);
        // The server now ignores Range and sends all 200,000 bytes. "bytes" must then equal the
        // full length, not 70,000 plus 200,000, and the file must match.
        m_Status = 200;
        final ListenableWorker.Result result = runWorker(input(null), new ArrayList<>());
        assertEquals("bytes=70000-", m_Requests.get(1).getFirst("Range"));
        assertEquals(m_Content.length, result.getOutputData().getLong("bytes", -1));
        assertArrayEquals(m_Content, Files.readAllBytes(m_Temp.toPath()));
    }

    @Test
    public void workerFailsOnErrorStatusesAndMissingInput() throws Exception {
        writePart(1000);
        // A 416 against a 1,000-byte part must fail with this error string and delete the partial
        // file.
        m_Status = 416;
        ListenableWorker.Result result = runWorker(input(null), new ArrayList<>());
        assertTrue(result instanceof ListenableWorker.Result.Failure);
        assertEquals("download_failed_fetching_url", result.getOutputData().getString("error"));
        assertFalse(m_Temp.exists());

        m_Status = 404;
        result = runWorker(input(null), new ArrayList<>());
        assertTrue(result instanceof ListenableWorker.Result.Failure);
        assertEquals("download_failed_fetching_url", result.getOutputData().getString("error"));

        final int requests = m_Requests.size();
        // The input holds only a URL, with no temp path. An unchanged request count shows the
        // worker fails before it makes any request.
        result = runWorker(new Data.Builder().putString(KDDownloadFGSWorker.KEY_URL, m_Url).build(), new ArrayList<>());
        assertTrue(result instanceof ListenableWorker.Result.Failure);
        assertEquals(requests, m_Requests.size());
    }

    @Test
    public void workerSendsGivenHeadersAndSkipsMalformedLines() throws Exception {
        // "broken line" has no colon and ": no name" has an empty name, so both must be skipped.
        // "X-Other: 1: 2" must split at its first colon only, keeping "1: 2" as the value.
        runWorker(input("X-Token: abc\r\nbroken line\r\n: no name\r\nX-Other: 1: 2\r\n"), new ArrayList<>());
        final Headers headers = m_Requests.get(0);
        assertEquals("abc", headers.getFirst("X-Token"));
        assertEquals("1: 2", headers.getFirst("X-Other"));
        assertNull(headers.getFirst("broken line"));
        assertFalse(headers.containsKey(""));
    }

    /**
     * Schedules through KDNativeDownload.start and takes the first pending job. The job must be
     * user-initiated and need a network. Its id and extras go into JobParameters built here, which
     * the tests pass to onStartJob themselves.
     */
    private JobParameters scheduledJob(String url) {
        KDNativeDownload.start(m_Context, url, null, m_Temp.getPath());
        final JobInfo job = m_Context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertTrue(job.isUserInitiated());
        assertNotNull(job.getRequiredNetwork());
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, true, null, null, null);
    }

    private static void awaitFinished(KDDownloadUIDTJob service) throws InterruptedException {
        // Polls for up to 200 × 50 ms, which is 10 s, then asserts that the job finished.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void startSchedulesUserInitiatedJobThatDownloadsAndWritesUrlFile() throws Exception {
        final JobParameters params = scheduledJob(m_Url);
        final KDDownloadUIDTJob service = Robolectric.setupService(KDDownloadUIDTJob.class);

        // Returning true from onStartJob means the work goes on after the call returns, so the
        // test waits for jobFinished.
        assertTrue(service.onStartJob(params));
        awaitFinished(service);
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertArrayEquals(m_Content, Files.readAllBytes(m_Temp.toPath()));
        // The ".url" file beside the temp file must hold exactly the download URL as UTF-8.
        assertEquals(m_Url, new String(Files.readAllBytes(new File(m_Temp.getPath() + ".url").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failedOrIncompleteJobWritesNoUrlFile() throws Exception {
        m_Status = 404;
        KDDownloadUIDTJob service = Robolectric.setupService(KDDownloadUIDTJob.class);
        assertTrue(service.onStartJob(scheduledJob(m_Url)));
        awaitFinished(service);
        assertFalse(new File(m_Temp.getPath() + ".url").exists());

        // missing extras end the job at once
        service = Robolectric.setupService(KDDownloadUIDTJob.class);
        // An empty extras bundle makes onStartJob return false, and the job counts as finished
        // already.
        assertFalse(service.onStartJob(new JobParameters(null, null, 1, new android.os.PersistableBundle(), null, null, 0, false, false, true, null, null, null)));
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void stopJobCancelsTransferAndAsksForReschedule() throws Exception {
        // The server stalls, so the transfer is still in flight when the job is stopped.
        m_Status = -1;
        final KDDownloadUIDTJob service = Robolectric.setupService(KDDownloadUIDTJob.class);
        final JobParameters params = scheduledJob(m_Url);
        assertTrue(service.onStartJob(params));
        // Waits up to 200 × 20 ms for the request to reach the server before stopping.
        for (int i = 0; i < 200 && m_Requests.isEmpty(); i++) {
            Thread.sleep(20);
        }

        // Returning true from onStopJob asks the scheduler to reschedule the job.
        assertTrue(service.onStopJob(params));
        awaitFinished(service);
        // The stalled handler is released and given 300 ms to answer. Even then the temp file must
        // not hold the full content, and no ".url" file may appear.
        m_Release.countDown();
        Thread.sleep(300);
        assertFalse(m_Temp.exists() && m_Temp.length() == m_Content.length);
        assertFalse(new File(m_Temp.getPath() + ".url").exists());
    }
}
