/*
 * Binds three product maps through ImageGridAdapter and checks each mapped view: title, shop and
 * price texts, the offer text built from promo, the picture loaded later over HTTP, and the line
 * view's visibility. A second getView call reuses the first cell for a product without an offer,
 * so stale offer text and line state must be cleared.
 */
package com.torranor.view;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ImageGridAdapterTest extends AppTestBase {

	@Test
	public void bindsProductsIntoCells() {
		List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
		// The promo " 3 | 1 " shows as 买3送1, so the spaces around both numbers are dropped.
		products.add(product("矿泉水", "晨光便利店", "2.00", "banner1.png", " 3 | 1 "));
		products.add(product("面包", "晨光便利店", "6.50", "banner2.png", ""));
		products.add(product("牛奶", "晨光便利店", "5.00", "banner3.png", ""));
		// a caller's cell: title, picture, shop, price, offer, then the bottom and right lines
		// (this cell has one line, so it serves as both)
		int[] to = { R.id.price, R.id.paytypeicon, R.id.remark, R.id.baninfo, R.id.status, R.id.circel, R.id.circel };
		ImageGridAdapter adapter = new ImageGridAdapter(160, 160, app(), products, R.layout.sppayrecordcell,
				new String[] { "title", "pic", "source", "bprice", "promo" }, to);
		GridView grid = new GridView(app());

		View first = adapter.getView(0, null, grid);
		assertEquals("矿泉水", text(first, R.id.price));
		assertEquals("晨光便利店", text(first, R.id.remark));
		// The price text gets a slash after it: 2.00 shows as 2.00/.
		assertEquals("2.00/", text(first, R.id.baninfo));
		assertEquals("买3送1", text(first, R.id.status));
		assertEquals(View.VISIBLE, first.findViewById(R.id.circel).getVisibility());
		ImageView pic = first.findViewById(R.id.paytypeicon);
		// The picture arrives only after getView has returned, so the test waits until the
		// ImageView holds a BitmapDrawable.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable);

		// the right column draws no line on its right; a reused cell shows no offer for a product without one
		View second = adapter.getView(1, first, grid);
		assertEquals("面包", text(second, R.id.price));
		assertEquals(View.GONE, second.findViewById(R.id.status).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.circel).getVisibility());
	}

	private static Map<String, Object> product(String title, String source, String price, String file, String promo) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("title", title);
		m.put("source", source);
		m.put("bprice", price);
		// AppServer answers paths under app2/path/ from stubs/appserver/files, so the named banner
		// files must be there for the picture to load.
		m.put("pic", "app2/path/" + file);
		m.put("promo", promo);
		return m;
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}
}
