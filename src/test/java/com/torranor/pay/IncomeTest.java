package com.torranor.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;
import com.torranor.scanpay.homeViewController;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import appserver.AppServer;

public class IncomeTest extends AppTestBase {

	// 收款记录 lists the orders; a pull brings a new one; 今日交易 shows that period's totals
	@Test
	public void incomeListRefreshAndPeriodTotals() throws Exception {
		logIn(MERCHANT);
		// the seed's orders made now, but the last (200.00, paid) weeks ago
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		for (JSONObject o : server.orders.subList(0, 5)) {
			o.put("add_time", now);
		}
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu02);
		payHistoryView income = follow(home, payHistoryView.class);
		waitFor(() -> rows(income) == 6);
		View cell = adapter(income).getView(0, null, list(income));
		assertEquals("早餐\n支付方式：支付宝\n支付用户支付宝用户", ((TextView) cell.findViewById(R.id.remark)).getText().toString());
		assertEquals("12.50", ((TextView) cell.findViewById(R.id.price)).getText().toString());

		addOrders(server, 1);
		pull(income.findViewById(R.id.refreshController));
		waitFor(() -> rows(income) == 7);

		click(income, R.id.changeData);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// paid today: 12.50 + 1.88 + 96.00 + 58.00 + the new 10.00
		waitFor(() -> text(income, R.id.money).equals("178.38"));
		assertEquals("今日交易", text(income, R.id.typetext));
		assertEquals("\t【5笔】", text(income, R.id.bishu));
		waitFor(() -> rows(income) == 6);
	}

	// a full page offers more; a refused or failed load-more steps the page back, so the retry asks for the same
	// page again, and that short page ends the list
	@Test
	public void failedLoadMoreStepsBack() throws Exception {
		logIn(MERCHANT);
		addOrders(server, 30);
		payHistoryView income = launch(payHistoryView.class);
		waitFor(() -> rows(income) == 30);
		Button more = income.findViewById(R.id.loadbtn);
		assertEquals("点击加载更多", more.getText().toString());
		refusedThenDown(more);
		assertEquals(30, rows(income));

		server = AppServer.start();
		server.pointJvmAtIt();
		addOrders(server, 30);
		more.performClick();
		waitFor(() -> more.getText().toString().equals("已经到底了！"));
		assertEquals(36, rows(income));
		assertFalse(more.isEnabled());
	}

	/** Paid Alipay orders of 10.00 for the merchant, made now. */
	private static void addOrders(AppServer s, int n) throws JSONException {
		for (int i = 0; i < n; i++) {
			String id = String.valueOf(s.orders.size() + 1);
			s.orders.add(new JSONObject().put("order_id", id).put("order_sn", "SP" + id).put("uid", "1").put("user_name", "").put("remark", "")
					.put("pay_type", "0").put("income_type", "0").put("product_amount", "10.00").put("status", "1")
					.put("add_time", String.valueOf(System.currentTimeMillis() / 1000)));
		}
	}

	/** A downward drag on the pull-to-refresh layout. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 200, 0));
	}

	private static ListView list(payHistoryView income) {
		return income.findViewById(R.id.tableView);
	}

	private static ListAdapter adapter(payHistoryView income) {
		return ((HeaderViewListAdapter) list(income).getAdapter()).getWrappedAdapter();
	}

	private static int rows(payHistoryView income) {
		return adapter(income).getCount();
	}
}
