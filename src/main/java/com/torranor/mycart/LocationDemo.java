package com.torranor.mycart;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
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
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = null;
		for (String provider : lm.getProviders(true)) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null && (location == null || last.getTime() > location.getTime())) {
				location = last;
			}
		}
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
			intent.putExtra("regin", text(address.getThoroughfare()) + text(address.getSubThoroughfare()));
			setResult(1, intent);
		}
		finish();
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

}
