/*
 * Uploads crash logs and drains the stored backlog. The singleton constructor loads GNSPreference
 * and, if it holds logs and crash reporting is enabled, starts a thread that pops one log every
 * five seconds and passes it to sendCrashLogToServer. Each send runs a GNSConnectionTask on its
 * own thread. That task's callback writes the volatile failures and breakflag fields that the
 * draining loop reads.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

class GNSConnectionManager {

    private static GNSConnectionManager sInstance;
    private GNSPreference mStoredLogs;
    private GNSEnv mGnsEnv;
    /**
     * Counts 400 responses and is never reset, so once it reaches FAILURE_LIMIT the draining loop
     * sends nothing more in this process.
     */
    private volatile int failures = 0;
    /**
     * Set by a send callback to stop the draining loop, and cleared at the start of each drain.
     */
    private volatile boolean breakflag = false;
    private GNAdLogger mLogger;
    private static final String TAG = "GNSConnectionManager";
    private static final String DESTINATION_URL = "https://sdklog.reporting.example/androidCrashReport";
    private static final String TEST_DESTINATION_URL = "https://sdklog-test.reporting.example/androidCrashReport";
    final int FAILURE_LIMIT = 5;
    final int INTERVAL_MS = 5000;

    private GNSConnectionManager(Context _context) {
        mGnsEnv = GNSEnv.getInstance();
        mGnsEnv.setManifestMetaData(_context);
        mLogger = GNAdLogger.getInstance();
        mStoredLogs = GNSPreference.getInstance(_context);
        mLogger.debug(TAG, "StoredLogs=" + mStoredLogs.getLogCount());
        mLogger.debug(TAG, "GnsEnv=" + mGnsEnv.getCrashReportingEnabled());

        if (mStoredLogs.getLogCount() > 0 && mGnsEnv.getCrashReportingEnabled()) {
            mLogger.debug(TAG, "thread start");
            new Thread(sendCrashLogFromPreferenceToServer).start();
        }
    }

    static synchronized GNSConnectionManager getInstance(Context _context) {

        if (sInstance == null) {
            sInstance = new GNSConnectionManager(_context);
        }

        return sInstance;
    }

    private Runnable sendCrashLogFromPreferenceToServer = new Runnable() {
        @Override
        public void run() {
            breakflag = false;
            // With three stored logs that each get a 200 response, three sends go out about five
            // seconds apart and the loop ends when the count reaches zero.
            while(mStoredLogs.getLogCount() > 0 && failures < FAILURE_LIMIT && !breakflag) {
                try {
                    // Sleep at the begining to give CallbackInterface.callback() a chance to set a break flag
                    TimeUnit.MILLISECONDS.sleep(INTERVAL_MS);
                } catch (InterruptedException e) {}
                // getLog removes the head before it is sent; if the send fails, the callback adds
                // it back at the tail.
                String log = mStoredLogs.getLog();
                sendCrashLogToServer(log);
            }
        }
    };

    void sendCrashLogToServer(final String log) {
        try {
            final GNSConnectionTask task = new GNSConnectionTask();
            task.setLogString(log);
            if (mGnsEnv.getCrashReportingTestMode()) {
                task.setDestinationUrl(TEST_DESTINATION_URL);
            } else {
                task.setDestinationUrl(DESTINATION_URL);
            }
            task.ThreadWithCallback(new GNSConnectionTask.CallbackInterface() {
                @Override
                public void callback() {
                    int responseCode = task.getStatus();
                    mLogger.debug(TAG, "callback responseCode=" + responseCode);
                    // A 200 response leaves the log removed, and a 400 response also drops it but
                    // counts a failure. Any other code, including -1 when the request never
                    // completed, puts the log back in the queue and stops draining.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            breakflag = true;
                        } else if (responseCode != HttpURLConnection.HTTP_OK) {
                            failures++;
                        }
                    } else {
                        mStoredLogs.addLog(log);
                        breakflag = true;
                    }
                }
            });

            new Thread(task).start();
        } catch (Exception e) {
            mLogger.e(TAG, "ignore="+e.getMessage());
        }
    }
}
