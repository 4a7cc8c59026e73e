/*
 * Screen without a layout that finds the device's position and returns a geocoded address.
 * onCreate takes the newest last-known fix of the enabled providers. If no provider has one, it
 * listens on every enabled provider and geocodes the first fix that arrives. locate either
 * finishes with result code 1 and address extras, or shows a toast and finishes without setting a
 * result.
 */
package com.torranor.mycart;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.torranor.global.BaseActivity;
import com.torranor.util.Tools;

import java.util.List;
import java.util.Locale;

/**
 * 定位当前地址，返回 1（province、city、disName、regin）
 */
public class LocationDemo extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		Location location = null;
		for (String provider : providers) {
			Location last = lm.getLastKnownLocation(provider);
			// Keeps the fix with the latest timestamp across all providers.
			if (last != null && (location == null || last.getTime() > location.getTime())) {
				location = last;
			}
		}
		// With no enabled provider, location stays null and locate reports the failure at once.
		if (location == null && !providers.isEmpty()) {
			// no position known yet: the first fix of an enabled provider is geocoded
			LocationListener listener = new LocationListener() {
				public void onLocationChanged(Location fix) {
					// Removing the listener on the first callback detaches it from every provider,
					// so a later fix cannot geocode and finish a second time.
					lm.removeUpdates(this);
					locate(fix);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			for (String provider : providers) {
				lm.requestLocationUpdates(provider, 0, 0, listener);
			}
			return;
		}
		locate(location);
	}

	private void locate(Location location) {
		Address address = null;
		if (location != null) {
			try {
				List<Address> list = new Geocoder(this, Locale.CHINA).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (list != null && list.size() > 0) {
					address = list.get(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (address == null) {
			Tools.showFaild(this, "无法获取您的位置，请检查定位设置");
		} else {
			Intent intent = new Intent();
			intent.putExtra("province", text(address.getAdminArea()));
			intent.putExtra("city", text(address.getLocality()));
			intent.putExtra("disName", text(address.getSubLocality()));
			// Missing address parts become empty strings, so regin joins the street and number
			// without "null".
			intent.putExtra("regin", text(address.getThoroughfare()) + text(address.getSubThoroughfare()));
			setResult(1, intent);
		}
		finish();
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

}
