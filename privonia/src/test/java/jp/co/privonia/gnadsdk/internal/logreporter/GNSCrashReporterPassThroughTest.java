/*
 * Checks that an exception whose stack trace holds only app frames reaches the app's own handler
 * as the very same object, and that the crash reporter sends nothing for it.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import jp.co.privonia.gnadsdk.TestServer;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs in a process of its own (see the pom): a process reports its first crash only.
 */
@RunWith(RobolectricTestRunner.class)
public class GNSCrashReporterPassThroughTest {

    @Test
    public void anExceptionFromAppCodeAlonePassesOnUntouched() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(GNSCrashReporterTest.APP_HANDLER);
        MockWebServer server = TestServer.startAsProxy();
        GNSCrashReporter.startCrashReporting(RuntimeEnvironment.getApplication());

        IllegalStateException appCrash = new IllegalStateException("app");
        // A single frame from a class outside the SDK's package is the only frame of this crash.
        appCrash.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.example.app.MainActivity", "onClick", "MainActivity.java", 42)});
        Throwable caught = GNSCrashReporterTest.crashOnAThread(() -> {
            throw appCrash;
        });

        // assertSame shows the handler got the object thrown, not a wrapper or a copy.
        assertSame(appCrash, caught);
        // Half a second gives any post time to reach the proxy before the count is checked.
        Thread.sleep(500);
        assertEquals(0, server.getRequestCount());
        TestServer.stopProxy(server);
    }
}
