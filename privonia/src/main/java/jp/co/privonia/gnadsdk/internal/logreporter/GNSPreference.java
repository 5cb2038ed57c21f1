/*
 * Keeps a first-in, first-out queue of at most ten crash log strings, mirrored to a private
 * SharedPreferences file as one JSON array. The list is loaded once in the constructor. Every
 * change rewrites the whole array with apply, which writes to disk asynchronously.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class GNSPreference {
	private static GNSPreference sInstance;

	private static final String PREFERENCE_FILE_NAME = "privonia_crashlogs.dat";
	private static final String KEY_LOGS = "GN_KEY_LOGS";
	private static final int MAX_LOGS = 10;

	private SharedPreferences mPreferences;
	private ArrayList<String> mLogList;

	private GNSPreference(Context _context) {
		mPreferences = _context.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

		mLogList = new ArrayList<String>();
		try {
			// A missing key yields an empty string, which fails to parse and leaves the list
			// empty.
			JSONArray json = new JSONArray(mPreferences.getString(KEY_LOGS, ""));
			for (int idx = 0; idx < json.length(); idx++) {
				mLogList.add(String.valueOf(json.get(idx)));
			}
		} catch (JSONException e) { }
	}

	static synchronized GNSPreference getInstance(Context _context) {
		if (sInstance == null) {
			sInstance = new GNSPreference(_context);
		}
		
		return sInstance;
	}

	private void saveLogs() {
		JSONArray json = new JSONArray();
		for (String log : mLogList) {
			json.put(log);
		}

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_LOGS, String.valueOf(json));
		editor.apply();
	}

	void addLog(String _log) {
		if (_log == null || _log.equals("")) return;

		// With ten logs queued, adding an eleventh drops the oldest one at index 0.
		if (mLogList.size() >= MAX_LOGS) {
			mLogList.remove(0);
		}

		mLogList.add(_log);
		saveLogs();
	}

	/**
	 * Removes and returns the oldest log, or returns null when the queue is empty.
	 */
	String getLog() {
		if (mLogList.isEmpty()) return null;

		String top = mLogList.get(0);
		mLogList.remove(0);
		saveLogs();

		return top;
	}

	int getLogCount() {
		return mLogList.size();
	}

	String showLogs() {
		StringBuilder builder = new StringBuilder();
		for (String log : mLogList) {
			builder.append(log).append("\n");
		}

		return builder.toString();
	}

	void clearLog() {
		mLogList.clear();
		saveLogs();
	}
}
