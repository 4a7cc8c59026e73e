/*
 * Drives the merchant's profile editor through its two region controls: a picker that goes
 * province, then city, then district, and a locate screen that fills the region and address from a
 * device position. Each test logs in and reaches the editor through openEditor. It then follows
 * the picker or locate screen the editor started, and hands that screen's result back to the
 * editor. The locate-success test swaps the framework geocoder for FixedGeocoder, so any
 * coordinates resolve to one known address, and feeds a fix through the shadow location manager.
 * The other locate test turns location off instead.
 */
package com.torranor.mycart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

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
		/**
		 * Ignores the coordinates and maxResults, so the expected region and street text in the
		 * locate test depend only on the five fields set below.
		 */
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

	/**
	 * Clicks the first adapter row equal to name, passing its index as both position and id. If no
	 * row matches, it throws, so a changed list fails here rather than tapping nothing.
	 */
	private void tap(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	// 返回 leaves the picker with no result; then 广东省 → 深圳市 → 南山区 comes back with 2
	@Test
	public void regionPickedProvinceCityDistrict() {
		userEditController edit = openEditor();
		click(edit, R.id.regin);
		SelectCityView picker = follow(edit, SelectCityView.class);
		// The back button must close the picker with RESULT_CANCELED, so the editor gets no region
		// from this first visit.
		click(picker, R.id.backbtn);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

		// The same region is asserted at the end, so clearing the field first means the final
		// check can only pass on text the picker returned.
		type(edit, R.id.regin, "");
		click(edit, R.id.regin);
		SelectCityView city = follow(edit, SelectCityView.class);
		ListView list = city.findViewById(R.id.tableView);
		assertEquals("选择省份", text(city, R.id.title_bar_name));
		// The one list view is reused for each level, and the title switches from province to city
		// once a province is tapped, so tap searches whatever the adapter holds now.
		tap(list, "广东省");
		assertEquals("选择城市", text(city, R.id.title_bar_name));
		tap(list, "深圳市");
		tap(list, "南山区");
		// Picking a district finishes the picker with result code 2 rather than RESULT_OK, and the
		// editor joins the three names with single spaces.
		assertEquals(2, shadowOf(city).getResultCode());
		assertTrue(city.isFinishing());
		back(edit, city);
		assertEquals("广东省 深圳市 南山区", text(edit, R.id.regin));
	}

	// no position known: the first fix of an enabled provider is geocoded
	@Test
	@Config(shadows = FixedGeocoder.class)
	public void locateFillsRegionAndAddress() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		userEditController edit = openEditor();
		press(edit, "定位");
		LocationDemo locate = follow(edit, LocationDemo.class);
		assertFalse(locate.isFinishing());
		// A GPS fix stamped with the current time; FixedGeocoder ignores the coordinates, so the
		// fix only needs to arrive.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(28.37);
		here.setLongitude(121.38);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		// Idling the main looper delivers the simulated fix, and the locate screen geocodes it and
		// finishes with code 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(locate).getResultCode());
		back(edit, locate);
		// The region joins the admin area, locality and sub-locality with spaces, while the
		// address runs those together with the thoroughfare and sub-thoroughfare, with no
		// separators.
		assertEquals("浙江省 台州市 温岭市", text(edit, R.id.regin));
		assertEquals("浙江省台州市温岭市万昌中路88号", text(edit, R.id.address));
	}

	@Test
	public void locateWithoutLocationSaysSo() {
		// With location disabled before the editor opens, the locate screen shows its toast and
		// finishes at once instead of waiting for a fix.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		userEditController edit = openEditor();
		press(edit, "定位");
		LocationDemo locate = follow(edit, LocationDemo.class);
		assertEquals("无法获取您的位置，请检查定位设置", ShadowToast.getTextOfLatestToast());
		assertTrue(locate.isFinishing());
		back(edit, locate);
		assertEquals("广东省 深圳市 南山区", text(edit, R.id.regin));
	}
}
