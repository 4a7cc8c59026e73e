package com.torranor.mycart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torranor.AppTestBase;
import com.torranor.accountinfo.userController;
import com.torranor.accountinfo.userEditController;
import com.torranor.scanpay.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class RegionTest extends AppTestBase {

	/** The device's geocoding service: one fixed address for any place. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setAdminArea("浙江省");
			a.setLocality("台州市");
			a.setSubLocality("温岭市");
			a.setThoroughfare("万昌中路");
			a.setSubThoroughfare("88号");
			return Collections.singletonList(a);
		}
	}

	/** Logged in as the seed merchant; account screen → 编辑 → the profile screen. */
	private userEditController openEditor() {
		logIn(MERCHANT);
		userController account = launch(userController.class);
		click(account, R.id.editbtn);
		return follow(account, userEditController.class);
	}

	private void tap(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void regionPickedProvinceCityDistrict() {
		userEditController edit = openEditor();
		click(edit, R.id.regin);
		SelectCityView city = follow(edit, SelectCityView.class);
		ViewGroup page = (ViewGroup) ((ViewGroup) city.findViewById(android.R.id.content)).getChildAt(0);
		TextView title = (TextView) page.getChildAt(0);
		ListView list = (ListView) page.getChildAt(1);
		assertEquals("选择省份", title.getText().toString());
		tap(list, "浙江省");
		assertEquals("选择城市", title.getText().toString());
		tap(list, "台州市");
		tap(list, "椒江区");
		assertEquals(2, shadowOf(city).getResultCode());
		assertTrue(city.isFinishing());
		back(edit, city);
		assertEquals("浙江省 台州市 椒江区", text(edit, R.id.regin));
	}

	@Test
	@Config(shadows = FixedGeocoder.class)
	public void locateFillsRegionAndAddress() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(28.37);
		here.setLongitude(121.38);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		userEditController edit = openEditor();
		press(edit, "定位");
		LocationDemo locate = follow(edit, LocationDemo.class);
		assertEquals(1, shadowOf(locate).getResultCode());
		back(edit, locate);
		assertEquals("浙江省 台州市 温岭市", text(edit, R.id.regin));
		assertEquals("浙江省台州市温岭市万昌中路88号", text(edit, R.id.address));
	}

	@Test
	public void locateWithoutLocationSaysSo() {
		userEditController edit = openEditor();
		press(edit, "定位");
		LocationDemo locate = follow(edit, LocationDemo.class);
		assertEquals("无法获取您的位置，请检查定位设置", ShadowToast.getTextOfLatestToast());
		assertTrue(locate.isFinishing());
		back(edit, locate);
		assertEquals("广东省 深圳市 南山区", text(edit, R.id.regin));
	}
}
