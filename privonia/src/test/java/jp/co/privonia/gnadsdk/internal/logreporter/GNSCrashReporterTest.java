/*
 * Tests GNSCrashReporter and GNSConnectionManager with a local mock server acting as the proxy for
 * the log server, and holds helpers that the other crash reporter tests share. AppHandler is
 * installed as the default uncaught handler before reporting starts, and crashOnAThread waits
 * until it has received the crash. A crash in SDK code is expected to be posted as JSON. A log
 * that the server refuses is expected to be kept in GNSPreference, which awaitKeptLog and
 * awaitSentLogs wait on.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.banner.GNAdViewRequest;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs in a process of its own (see the pom): a process reports its first crash only.
 */
@RunWith(RobolectricTestRunner.class)
public class GNSCrashReporterTest {

    /** The app's own handler, which the SDK's must still call. */
    static final class AppHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Written by the crashed thread and read by the test thread's polling loop, hence
         * volatile; it is never reset, so it holds the first crash of the process onward.
         */
        volatile Throwable caught;

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            caught = ex;
        }
    }

    /**
     * One shared handler for this class and the other crash tests, which install it again
     * themselves.
     */
    static final AppHandler APP_HANDLER = new AppHandler();

    static {
        // Installed when the class loads, before any test starts crash reporting.
        Thread.setDefaultUncaughtExceptionHandler(APP_HANDLER);
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // The log server's address is fixed in the code: this machine's server is the proxy.
        server = TestServer.startAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stopProxy(server);
    }

    /**
     * Runs code on a new thread until it returns or crashes, then polls every 20 ms for up to ten
     * seconds until APP_HANDLER has caught something. It returns null on timeout, or an earlier
     * crash if there was one, since caught is never cleared.
     */
    static Throwable crashOnAThread(Runnable code) throws InterruptedException {
        Thread thread = new Thread(code);
        thread.start();
        thread.join();
        long end = System.currentTimeMillis() + 10000;
        while (APP_HANDLER.caught == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return APP_HANDLER.caught;
    }

    /** The kept logs, once one is there or ten seconds have passed. */
    static GNSPreference awaitKeptLog(Context context) throws InterruptedException {
        // Polls every 20 ms and returns the store even if it is still empty after ten seconds, so
        // callers must check the count.
        GNSPreference stored = GNSPreference.getInstance(context);
        long end = System.currentTimeMillis() + 10000;
        while (stored.getLogCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return stored;
    }

    /** Waits until every log post has read its answer and called back. */
    static void awaitSentLogs() throws InterruptedException {
        // Each post's thread ends after its one task.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Log posts run on threads named after GNSConnectionTask, and each is joined for at
            // most ten seconds; only threads alive at this moment are waited on.
            if (thread.getName().equals(GNSConnectionTask.class.getSimpleName())) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void aCrashInSdkCodeIsPostedToTheLogServer() throws Exception {
        TestServer.enqueueTunnel(server);
        server.enqueue(new MockResponse());
        GNSCrashReporter.startCrashReporting(context);

        // An empty string makes GNAdViewRequest's constructor throw on this thread, inside SDK
        // code.
        Throwable caught = crashOnAThread(() -> new GNAdViewRequest(context, ""));
        assertTrue(caught instanceof IllegalArgumentException);

        // The first request to the proxy opens the tunnel; the second is the post itself.
        assertEquals("CONNECT", server.takeRequest(10, TimeUnit.SECONDS).getMethod());
        RecordedRequest post = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        assertEquals("/androidCrashReport", post.getPath());
        // The Host header names the log server, not the local proxy.
        assertFalse(post.getHeader("Host").startsWith("localhost"));
        JSONObject log = new JSONObject(post.getBody().readUtf8());
        assertEquals("1.0.1", log.getString("api_ver"));
        assertEquals("Android", log.getString("os"));
        assertEquals("8.7.3", log.getString("sdk_ver"));
        assertEquals(caught.getMessage(), log.getString("crash_detail"));
        // The log field holds the stack trace, including the constructor's frame.
        assertTrue(log.getString("log"), log.getString("log").contains("at jp.co.privonia.gnadsdk.banner.GNAdViewRequest.<init>"));
        assertEquals("org.robolectric.default", log.getString("package_name"));
        for (String key : new String[] {"app_name", "user_agent", "model", "crash_time"}) {
            assertTrue(key, log.has(key));
        }
        // Nothing was kept, once the client has read its answer.
        awaitSentLogs();
        assertEquals(0, GNSPreference.getInstance(context).getLogCount());
    }

    @Test
    public void aLogThatTheServerRefusesIsKept() throws Exception {
        TestServer.enqueueTunnel(server);
        server.enqueue(new MockResponse().setResponseCode(500));
        // Sends a log directly, without any crash.
        GNSConnectionManager.getInstance(context).sendCrashLogToServer("{\"crash_detail\":\"kept\"}");

        // Skips the CONNECT request.
        server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("{\"crash_detail\":\"kept\"}", server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        GNSPreference stored = awaitKeptLog(context);
        assertSame(1, stored.getLogCount());
        assertEquals("{\"crash_detail\":\"kept\"}", stored.getLog());
    }
}
