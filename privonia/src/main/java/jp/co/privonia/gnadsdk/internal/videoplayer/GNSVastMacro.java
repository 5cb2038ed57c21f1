/*
 * Replaces VAST tracking-URL macros with runtime values: a timestamp, an in-view ratio, an error
 * code and a content playhead. Each macro has an is… check, which looks for the literal text with
 * indexOf, and a replace… method. The replace method swaps only the first occurrence through a
 * regex replaceFirst and returns the URL unchanged when the macro is absent. Every value except
 * the error code is URL-encoded as UTF-8 before insertion. Callers test with the is… method and
 * then call the matching replace… method.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GNSVastMacro {

	public static boolean isUrlTimeStampByUrl(String url) {
		
		if(url.indexOf("[TIMESTAMP]") != -1){
			return true;
		}
		return false;
	}

	public static String replaceUrlTimeStampByUrl(String url) {
		
		Date date = new Date();
		// The pattern gives 23 characters up to the milliseconds, then a Z offset such as "+0900",
		// 28 characters in all.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		String iso8601 = sdf.format(date);
		// Turns the offset into ISO 8601 form by inserting a colon: characters 0–25 end with
		// "+09", then ":" and "00" give "+09:00". A shorter result is used as formatted.
		if(iso8601.length() >= 28){
			iso8601 = iso8601.substring(0,26)+":"+iso8601.substring(26,28);
		}
		
		try {
			// Encoding makes the ':' and '+' in the timestamp safe inside a query string.
			url = url.replaceFirst("\\[TIMESTAMP\\]", URLEncoder.encode(iso8601, "UTF-8")); 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	
	public static boolean isUrlInviewRatioByUrl(String url) {
		
		if(url.indexOf("${inview_ratio}") != -1){
			return true;
		}
		return false;
	}
	
	public static String replaceUrlInviewRatioByUrlAndViewAbleRatio(String url, float view_ratio) {
	
		try {
			// Three decimals with a dot in every locale, e.g. 0.5f becomes "0.500".
			url = url.replaceFirst("\\$\\{inview_ratio\\}", URLEncoder.encode(String.format(Locale.US, "%.3f", view_ratio), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return url;
	}


	public static boolean isUrlErrorCodeByUrl(String url) {
		
		if(url.indexOf("[ERRORCODE]") != -1){
			return true;
		}
		return false;
	}

	public static String replaceUrlErrorCodeByUrlAndGnsErrorCode(String url, int error_code) {
		
		// Maps the SDK code through GNSVastErrorCode and inserts its decimal form without URL
		// encoding.
		url = url.replaceFirst("\\[ERRORCODE\\]", String.valueOf(GNSVastErrorCode.getVastErrorCodeByGNSErrorCode(error_code)));
		return url;
	}
	
	
	public static boolean isUrlContentPlayheadByUrl(String url) {
		
		if(url.indexOf("[CONTENTPLAYHEAD]") != -1){
			return true;
		}
		return false;
	}
	
	public static String replaceUrlContentPlayheadByUrlAndMs(String url, int video_msec) {
		
		try {
			url = url.replaceFirst("\\[CONTENTPLAYHEAD\\]", URLEncoder.encode(getHHMMSSmmmByMs(video_msec), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Formats milliseconds as HH:MM:SS.mmm. For example, 3723456 gives 3723 s, 62 min and 1 h,
	 * then 62%60=2 and 3723%60=3, so the result is "01:02:03.456". Hours wrap at 24.
	 */
	private static String getHHMMSSmmmByMs(int msec) {
	    long hours     = (msec / 1000 / 60 / 60) % 24;
	    long minutes = (msec / 1000 / 60) % 60;
	    long seconds = (msec / 1000) % 60;
	    long millis = msec % 1000;
	    String str_time = String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
		
		return str_time;
	}


}
