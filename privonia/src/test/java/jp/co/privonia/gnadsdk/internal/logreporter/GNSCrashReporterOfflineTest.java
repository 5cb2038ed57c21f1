package jp.co.privonia.gnadsdk.internal.logreporter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.banner.GNAdViewRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs in a process of its own (see the pom): a process reports its first crash only.
 */
@RunWith(RobolectricTestRunner.class)
public class GNSCrashReporterOfflineTest {

    @Test
    public void aCrashThatCantReachTheLogServerIsKeptForTheNextStart() throws Exception {
        // Set again before the reporter starts, so the crash can be seen reaching the app's
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(GNSCrashReporterTest.APP_HANDLER);
        Context context = RuntimeEnvironment.getApplication();
        // No network: the proxy that the log server is reached through is gone.
        TestServer.startAsProxy().shutdown();
        GNSCrashReporter.startCrashReporting(context);

        // An empty second argument makes the request's constructor throw inside SDK code.
        Throwable caught = GNSCrashReporterTest.crashOnAThread(() -> new GNAdViewRequest(context, ""));
        // With no proxy to reach, the log is kept instead, and this waits up to ten seconds for
        // it.
        GNSPreference stored = GNSCrashReporterTest.awaitKeptLog(context);
        assertEquals(1, stored.getLogCount());
        assertEquals(caught.getMessage(), new JSONObject(stored.getLog()).getString("crash_detail"));
    }
}
