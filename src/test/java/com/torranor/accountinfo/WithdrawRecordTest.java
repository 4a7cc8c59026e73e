package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class WithdrawRecordTest extends AppTestBase {

	// 31 records: a full page of 30; a failed load more steps the page back, so the retry asks for the
	// same page, which brings the short last page and ends the list
	@Test
	public void recordsLoadMoreUntilShortPage() throws Exception {
		addWithdrawals(30);
		logIn(MERCHANT);
		userController account = launch(userController.class);
		click(account, R.id.tixianRecord);
		tixianRecord records = follow(account, tixianRecord.class);
		ListView table = (ListView) records.findViewById(R.id.tableView);
		waitFor(() -> table.getAdapter().getCount() == 31);
		Button more = loadButton(table);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("点击加载更多", more.getText().toString());
		AppServer gone = AppServer.start();
		gone.pointJvmAtIt();
		gone.stop();
		more.performClick();
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals("加载失败！请点击重试", more.getText().toString());
		server.pointJvmAtIt();
		more.performClick();
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals(32, table.getAdapter().getCount());
		assertEquals("已经到底了！", more.getText().toString());
		assertFalse(more.isEnabled());
		// the oldest, the seed's paid-out withdrawal, comes last
		View last = table.getAdapter().getView(30, null, table);
		assertEquals("100.00", ((TextView) last.findViewById(R.id.price)).getText().toString());
		assertTrue(((TextView) last.findViewById(R.id.status)).getText().toString().startsWith("已到账"));
	}

	// a load more that the server refuses can be retried; a refresh that finds no records empties the list
	@Test
	public void refusedLoadMoreAndEmptyRefresh() throws Exception {
		addWithdrawals(30);
		logIn(MERCHANT);
		tixianRecord records = launch(tixianRecord.class);
		ListView table = (ListView) records.findViewById(R.id.tableView);
		waitFor(() -> table.getAdapter().getCount() == 31);
		Button more = loadButton(table);
		JSONObject user = server.users.remove(MERCHANT);
		more.performClick();
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals("加载失败！请点击重试", more.getText().toString());
		server.users.put(MERCHANT, user);
		server.withdrawals.clear();
		records.onHeaderRefresh(null);
		waitFor(() -> table.getCount() == 1);
		assertEquals(View.VISIBLE, records.findViewById(R.id.nodataview).getVisibility());
	}

	// pending withdrawals of the merchant, newer than the seed's one
	private void addWithdrawals(int n) throws JSONException {
		for (int i = 0; i < n; i++) {
			server.withdrawals.add(new JSONObject().put("id", String.valueOf(i + 2)).put("uid", "1").put("money", "20.00")
					.put("shouxufei", "2.00").put("status", "0").put("addtime", String.valueOf(System.currentTimeMillis() / 1000)));
		}
	}

	// the list's footer, the last item of its adapter
	private Button loadButton(ListView table) {
		Adapter a = table.getAdapter();
		return (Button) a.getView(a.getCount() - 1, null, table).findViewById(R.id.loadbtn);
	}
}
