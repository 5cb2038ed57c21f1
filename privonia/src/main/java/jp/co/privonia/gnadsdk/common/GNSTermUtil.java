/*
 * Static helpers that read app and device details from a Context: the lowercase package name, a
 * URL-encoded app label, the SIM operator code and the full screen size. getApnm uses getPkgnm as
 * a fallback source for the name, and getDisplaySize chooses both the Display source and the size
 * query by API level.
 */
package jp.co.privonia.gnadsdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class GNSTermUtil {
	private static GNSLocation location;

	/**
	 * パッケージ名取得
	 * @return パッケージ名
	 */
	public static String getPkgnm(Context context) {
		return context.getPackageName().toLowerCase();
	}

	/**
	 * アプリ名取得
	 * @return アプリ名
	 */
	public static String getApnm(Context context) {
		String packagename = getPkgnm(context);
		String appnamestr = "";
		PackageManager pm = context.getPackageManager();
//パッケージ名からアプリ名を取得
		ApplicationInfo appinfo = null;
		try {
			appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (appinfo != null) {
			// Uses the label from the manifest when the package lookup succeeded.
			appnamestr = (String) pm.getApplicationLabel(appinfo);
		} else if (packagename != null && packagename.length() > 0) {
			// Falls back to the last package segment; "com.example.myapp" gives "myapp", and a
			// name with no dot gives -1 + 1 = 0, so the whole name is kept.
			appnamestr = packagename.substring(packagename.lastIndexOf(".") + 1);
		}
		String encodedstr = "";
		try {
			// Encodes the name for use in a URL, so "My App" becomes "My+App"; if encoding fails
			// the string stays empty and "" is returned.
			encodedstr = URLEncoder.encode(appnamestr, "utf-8");
		} catch(UnsupportedEncodingException e) {
		}
		if (encodedstr != null && encodedstr.length() > 0) {
			return encodedstr;
		} else {
			return "";
		}
	}

	/**
	 * 通信事業者コード取得
	 * @return 通信事業者コード
	 */
	public static String getCarrier(Context context) {
		String carriercodestr;
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
		// Returns the SIM's MCC followed by its MNC, five or six digits.
		carriercodestr = telephonyManager.getSimOperator();
		return carriercodestr;
	}

	private static Display getDisplayDeprecation(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay();
	}

	/**
	 * 画面サイズ取得
	 * @return 画面サイズ
	 */
	public static Point getDisplaySize(Context context) {
		Display display;
		// API 30 and later take the display from the Context; older versions go through
		// WindowManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			display = context.getDisplay();
		} else {
			display = getDisplayDeprecation(context);
		}
		Point size = new Point();
		// getRealSize is called by reflection and includes system bars; if it throws, the size
		// stays (0, 0).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Method mGetRawH = Display.class.getMethod("getRealSize", Point.class);
				mGetRawH.invoke(display, size);
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			try{
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				size.set(((Integer) mGetRawW.invoke(display)), ((Integer) mGetRawH.invoke(display)));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return size;
	}
}
