/*
 * Keeps the device's latest network-provider position as decimal strings that callers read from
 * the two public fields. The constructor first checks whether fine or coarse location permission
 * is granted. If neither is granted, nothing is registered and both fields stay empty. Otherwise
 * it registers this listener, fills the fields from the last known fix, then registers again with
 * a 30-minute, 100-metre throttle, which for the same listener replaces the earlier request, so
 * later fixes arrive through onLocationChanged.
 */
package jp.co.privonia.gnadsdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GNSLocation implements LocationListener {
	/**
	 * Empty until the first fix; afterwards holds String.valueOf of the latitude double, such as
	 * "35.68".
	 */
	public String latitude = "";
	public String longitude = "";
	@SuppressLint("MissingPermission")
	public GNSLocation(Context context) {
//位置情報の取得開始
		LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
		PackageManager pm = context.getPackageManager();
		boolean permittedfine = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getApplicationContext().getPackageName()));
		boolean permittedcoarse = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getApplicationContext().getPackageName()));
		boolean permitted = permittedfine || permittedcoarse;
		if (permitted) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					0,
					0,
					this);
			// Uses the cached fix so the fields are set at once instead of waiting for the first
			// callback.
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				onLocationChanged(location);
			}
			// 30*60*1000 is 1,800,000 ms, so updates come at most every 30 minutes and only after
			// a move of 100 metres.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					30*60*1000,
					100,
					this);
		}
	}

	/**
	 * Both fields are overwritten together, so latitude and longitude always come from the same
	 * fix.
	 */
	public void onLocationChanged(Location location) {
		String latistr = String.valueOf(location.getLatitude());
		String longistr = String.valueOf(location.getLongitude());
		if (latistr != null && longistr != null && latistr.length() > 0 && longistr.length() > 0) {
			// 前回から場所が動いていれば更新
			if (!latistr.equals(this.latitude) || !longistr.equals(this.longitude)) {
				this.latitude = latistr;
				this.longitude = longistr;
			}
		}		
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
