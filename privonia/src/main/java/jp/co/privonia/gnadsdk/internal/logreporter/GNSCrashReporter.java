/*
 * Installs a process-wide uncaught exception handler that turns crashes in SDK code into JSON
 * reports. startCrashReporting first creates the singleton, which captures the previous default
 * handler and obtains GNSConnectionManager, possibly starting its backlog upload. The singleton
 * also reads the advertising id on a worker thread and the user agent on the main thread, and then
 * startCrashReporting registers the handler. On a crash the handler filters the stack trace,
 * builds the report with generateCrashLog and passes it to sendCrashLogToServer. On every path it
 * then hands the exception to the previous handler.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.privonia.gnadsdk.common.GNAdConstants;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSTermUtil;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GNSCrashReporter {
    private static final String TAG = "GNSCrashReporter";
    private static final String API_VER = "1.0.1";
    private static final String OS = "Android";

    private static GNSCrashReporter mInstance;
    private WeakReference<Context> mContext;
    private GNSConnectionManager mManager;
    private ExceptionReportingHandler mHandler;
    private GNAdLogger mLogger;
    /**
     * Empty until getGaidTask finishes, and stays empty when limit tracking is on; an empty value
     * leaves the aaid field out of reports.
     */
    private String mAaid = "";
    /**
     * Filled later by the main-thread post in the constructor, so a crash before that post runs
     * reports an empty user agent.
     */
    private String mUa = "";
	private GNSEnv mGnsEnv;

	private Runnable getGaidTask = new Runnable() {
        @Override
        public void run() {
			if (mContext != null) {
				if (GNSPrefUtil.getGaidIsLimitTracking(mContext.get())) {
					mAaid = "";
				} else {
					mAaid = GNSPrefUtil.getGaid(mContext.get());
				}
			} 
        }
    };
    
    private GNSCrashReporter(Context _context) {
        mContext = new WeakReference<Context>(_context);
        mLogger = GNAdLogger.getInstance();
        mLogger.setManifestMetaData(_context);
		mGnsEnv = GNSEnv.getInstance();
		mGnsEnv.setManifestMetaData(_context);
        // Created here, before registration, so it captures whatever default handler was installed
        // at this point.
        mHandler = new ExceptionReportingHandler();
        mManager = GNSConnectionManager.getInstance(_context);
        new Thread(getGaidTask).start();
        
        // The user agent is fetched on the main thread
        new Handler(mContext.get().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mContext != null) {
					mUa = GNUtil.getUA(mContext.get());
				}
			}
		});
    }

    public static synchronized GNSCrashReporter getInstance(Context _context) {
        if (mInstance == null) {
            mInstance = new GNSCrashReporter(_context);
        }

        return mInstance;
    }

    /**
     * Replaces the default handler for every thread in the process. The handler it forwards to is
     * the one captured when mHandler was built.
     */
    private void registerExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

	public static void startCrashReporting(final Context _context) {
		getInstance(_context).registerExceptionHandler();
    }

    private String generateCrashLog(Throwable _throwable) {

        StringWriter writer = new StringWriter();
        PrintWriter log = new PrintWriter(writer);
        _throwable.printStackTrace(log);

        String stackTrace = writer.toString();
        Date now = new Date();
        // The pattern gives the date, the local time with milliseconds, and a numeric zone offset
        // such as +0900.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

        String nowString = dateFormat.format(now);

        String logString = null;
        try {
            Context context = mContext.get();

            // crash_name holds the throwable's cause, or JSON null when there is none, and
            // crash_detail holds its message.
            JSONObject json = new JSONObject().put("api_ver", API_VER)
                    .put("os", OS)
                    .put("sdk_ver", GNAdConstants.GN_CONST_VERSION)
                    .put("crash_name",
                            _throwable.getCause() == null ? JSONObject.NULL : _throwable.getCause())
                    .put("crash_detail", _throwable.getMessage())
                    .put("log", stackTrace)
                    .put("app_name", GNSTermUtil.getApnm(context))
                    .put("package_name", GNSTermUtil.getPkgnm(context))
                    .put("user_agent", mUa)
                    .put("model", Build.DEVICE + ' ' + Build.MODEL)
                    .put("crash_time", nowString);

            if (!mAaid.equals("")) {
                json.put("aaid", mAaid);
            }

            logString = json.toString();
            mLogger.debug(TAG, "Created crash log:\n" + json.toString(4));
        } catch (JSONException e) {}

        // Null when any put throws JSONException; the handler then skips reporting.
        return logString;
    }

    private class ExceptionReportingHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultHandler;
        /**
         * Guards against re-entry: a second uncaught exception, such as one thrown while
         * reporting, goes straight to the previous handler.
         */
        private boolean caughtException = false;

        ExceptionReportingHandler() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        public void uncaughtException(Thread thread, Throwable ex) {
            if (caughtException) {
                mLogger.debug(TAG, "crash caused by handler, ignoring");
                defaultHandler.uncaughtException(thread, ex);

                return;
            }

            mLogger.debug(TAG, "crash detected.");
            caughtException = true;
			if (!mGnsEnv.getCrashReportingEnabled()) {
            	defaultHandler.uncaughtException(thread, ex);
				return;
			}

            StringWriter writer = new StringWriter();
            PrintWriter log = new PrintWriter(writer);
            ex.printStackTrace(log);

            String stackTrace = writer.toString();

            // Only traces that name the SDK's package and do not mention Unity, in either case,
            // are reported. Every other trace is passed on untouched.
            if (stackTrace.contains("jp.co.privonia") && !stackTrace.contains("Unity") && !stackTrace.contains("unity")) {

                String logString = generateCrashLog(ex);

                if (logString == null) {
                    mLogger.debug(TAG, "Error while generating log, calling default exception handler");
                    defaultHandler.uncaughtException(thread, ex);
                    return;
                }

                // Sending starts a new thread and returns at once. If the upload gets no response,
                // or one other than 200 or 400, the log is queued in GNSPreference for the next
                // start.
                mManager.sendCrashLogToServer(logString);

                mLogger.debug(TAG, "Calling default uncaught exception handler");

                defaultHandler.uncaughtException(thread, ex);
            } else {
                mLogger.debug(TAG, "Crash suspected not to be caused by GNAdSDK, ignoring crash");

                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
