/*
 * Filters SDK log lines and writes them to logcat under one fixed tag, prefixing each message with
 * a caller-supplied name in brackets. The shared instance from getInstance starts at ERROR level,
 * and setManifestMetaData or setPriority can move that threshold later. The plain methods i, w and
 * e compare their own priority with the threshold. The debug methods write at their stated
 * priority only when DEBUG passes the threshold, so debug output is all or nothing. Each method
 * returns the logcat byte count, or -1 when the line is filtered out.
 */
package jp.co.privonia.gnadsdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GNAdLogger {
    public static final String TAG = "GNAdSDK";

	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG   = android.util.Log.DEBUG;
	public static final int INFO    = android.util.Log.INFO;
	public static final int WARN    = android.util.Log.WARN;
	public static final int ERROR   = android.util.Log.ERROR;
	/**
	 * Larger than every android.util.Log priority, so no line can pass it and all output is
	 * suppressed.
	 */
	public static final int NONE	= 0x7FFFFFFF;
	
	/**
	 * Created lazily by getInstance; being protected, subclasses can read or replace it.
	 */
	protected static GNAdLogger mInstance = null;

	private final String tag;
	private int level;
	
    @Deprecated
    public GNAdLogger(String group, int priority) {
    	this.tag = group;
    	this.level = priority;
    }

    protected GNAdLogger() {
        this.tag = "";
        this.level = GNAdLogger.ERROR;
    }
    
    /**
     * Synchronized so concurrent first calls create only one instance; every caller then shares
     * that object, so setPriority on it affects all of them.
     */
    public static synchronized GNAdLogger getInstance() {
    	if (mInstance == null) {
    		mInstance = new GNAdLogger();
    	}
    	return mInstance;
    }
    
    /**
     * Copies name and level into an independent logger; a later setPriority on either does not
     * change the other.
     */
    public GNAdLogger(GNAdLogger original) {
    	this(original.tag, original.level);
    }
    
    private int println(int priority, String name, String log) {
    	// Android priorities rise from VERBOSE (2) to ERROR (6), so with level WARN (5) an INFO
    	// (4) line is dropped and -1 returned.
    	if (priority >= level) {
    		return android.util.Log.println(priority, GNAdLogger.TAG, "[" + name + "] " + log);
    	}
    	return -1;
    }
    
    
    private int println_debug(int priority, String name, String log) {
    	// Checks DEBUG instead of the given priority. With level INFO even debug_e is dropped,
    	// while with level DEBUG or VERBOSE every debug call writes at its own priority.
    	if (GNAdLogger.DEBUG >= level) {
    		return android.util.Log.println(priority, GNAdLogger.TAG, "[" + name + "] " +  log);
    	}
    	return -1;
    }

	/**
	 * Reads a priority name from the app's manifest meta-data, ignoring case. An unrecognised name
	 * keeps the current level. A null context does nothing, and a missing package only prints a
	 * stack trace.
	 */
	public void setManifestMetaData(Context context) {
		if (context != null) {
			try {
				ApplicationInfo info;
				PackageManager packageManager = context.getPackageManager();
				info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (info.metaData != null && info.metaData.containsKey("jp.co.privonia.gnadsdk.common.gnadlogger.priority")) {
					String key = info.metaData.getString("jp.co.privonia.gnadsdk.common.gnadlogger.priority").toUpperCase();
					if (key.equals("VERBOSE")) {
						setPriority(GNAdLogger.VERBOSE);
					} else if (key.equals("DEBUG")) {
						setPriority(GNAdLogger.DEBUG);
					} else if (key.equals("INFO")) {
						setPriority(GNAdLogger.INFO);
					} else if (key.equals("WARN")) {
						setPriority(GNAdLogger.WARN);
					} else if (key.equals("ERROR")) {
						setPriority(GNAdLogger.ERROR);
					} else if (key.equals("NONE")) {
						setPriority(GNAdLogger.NONE);
					}
					// Written only if the resulting level is DEBUG or VERBOSE, because debug is
					// itself gated by the threshold.
					debug(GNAdLogger.TAG, "jp.co.privonia.gnadsdk.common.gnadlogger.priority=" + getPriority());
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public int getPriority() {
		return level;
	}

	/**
	 * Accepts any int without checking and returns the same value.
	 */
	public int setPriority(int level) {
		this.level = level;
		return level;
	}

    public int i(String name, String log) {
		return println(GNAdLogger.INFO, name, log);
    }

    public int w(String name, String log) {
		return println(GNAdLogger.WARN, name, log);
    }

    public int w(String name, String log, Throwable tr) {
    	return println(GNAdLogger.WARN, tag, log + Log.getStackTraceString(tr));
    }
    
    public int e(String name, String log) {
		return println(GNAdLogger.ERROR, name, log);
    }

	public int debug(String name, String log) {
		return println_debug(GNAdLogger.DEBUG, name, log);
	}

	public int debug_i(String name, String log) {
		return println_debug(GNAdLogger.INFO, name, log);
	}

	public int debug_w(String name, String log) {
		return println_debug(GNAdLogger.WARN, name, log);
	}

	public int debug_e(String name, String log) {
		return println_debug(GNAdLogger.ERROR, name, log);
	}

    public int debug_e(String name, Exception e) {
		// Logs only e.getMessage(), not the exception's stack trace.
		return println_debug(GNAdLogger.ERROR, name, e.getMessage());
    }

    public int debug_e(String name, String log, Exception e) {
		return println_debug(GNAdLogger.ERROR, name, log + " " + e.getMessage());
    }
}
