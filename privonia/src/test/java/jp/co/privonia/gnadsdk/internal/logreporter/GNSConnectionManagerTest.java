/*
 * Stores a log in GNSPreference as a previous run would, then starts crash reporting. It checks
 * that the stored log is sent through a local proxy and then removed from storage.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.TestServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs in a process of its own (see the pom), as the app's next start.
 */
@RunWith(RobolectricTestRunner.class)
public class GNSConnectionManagerTest {

    @Test
    public void aLogKeptByTheLastRunIsSentAtTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // What the last run kept when the server refused its log.
        GNSPreference.getInstance(context).addLog("{\"crash_detail\":\"last run\"}");
        // The proxy answers the CONNECT tunnel request first, then the POST carrying the log, in
        // the order they are enqueued.
        MockWebServer server = TestServer.startAsProxy();
        TestServer.enqueueTunnel(server);
        server.enqueue(new MockResponse());

        GNSCrashReporter.startCrashReporting(context);

        // A CONNECT request shows the log server is reached through the proxy.
        assertEquals("CONNECT", server.takeRequest(15, TimeUnit.SECONDS).getMethod());
        assertEquals("{\"crash_detail\":\"last run\"}", server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        // Waits for the post's thread to end, so the count is read only after the answer has been
        // handled.
        GNSCrashReporterTest.awaitSentLogs();
        assertEquals(0, GNSPreference.getInstance(context).getLogCount());
        TestServer.stopProxy(server);
    }
}
