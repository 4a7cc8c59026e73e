/*
 * Tests the screen reached by home's menu08 and the feedback list reached by menu07, logged in as
 * the merchant before each test. The first test covers the version text, the about page, the
 * update check that starts UpdataService, and logout; logout takes effect when home gets
 * MoreView's result back. The feedback tests post through the list's form, check the input rules,
 * and drive paging: a full page of 100 rows, a failed load more that asks for the same page again,
 * and a refused refresh that empties the list. The row helpers skip the list's header row and its
 * wrapping adapter.
 */
package com.torranor.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.view.pullview.AbPullToRefreshView;
import com.torranor.AppTestBase;
import com.torranor.accountinfo.LoginIntroView;
import com.torranor.global.UpdataService;
import com.torranor.scanpay.R;
import com.torranor.scanpay.homeViewController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

public class MoreTest extends AppTestBase {

	@Before
	public void logInAsMerchant() {
		logIn(MERCHANT);
	}

	@Test
	public void versionPagesUpdateCheckAndLogout() {
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu08);
		MoreView more = follow(home, MoreView.class);
		// The version shows as name(code).
		assertEquals("1.0(1)", text(more, R.id.versionname));

		// 关于我们 (使用协议 takes the same path with the other asset)
		click(more, R.id.menuclick01);
		webViewController page = follow(more, webViewController.class);
		assertEquals("关于我们", text(page, R.id.title_bar_name));
		// The page loads a bundled asset into its WebView.
		assertEquals("file:///android_asset/aboutus.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

		// 检查更新: the stand-in has a newer version; 立即更新 starts the download
		click(more, R.id.menuclick04);
		// The check answers asynchronously, so the wait covers both no dialog yet and a dialog
		// with another title.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "版本更新提示".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(more).getNextStartedService();
		assertEquals(UpdataService.class.getName(), download.getComponent().getClassName());
		// The download URL comes from the server's version reply; only its ending is fixed.
		assertTrue(download.getStringExtra("url").endsWith("/app2/path/scanpay-1.1.apk"));

		// 退出, confirmed: home clears the profile and opens the login
		click(more, R.id.menuclick03);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Home handles the logout when MoreView returns: it clears the id and token and starts the
		// login intro.
		back(home, more);
		assertNull(prefs().getString("id", null));
		assertNull(prefs().getString("token", null));
		follow(home, LoginIntroView.class);
	}

	@Test
	public void feedbackListSubmitAndCall() {
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu07);
		contactListView contact = follow(home, contactListView.class);
		ListView list = contact.findViewById(R.id.tableView);
		// The two seeded rows: the merchant's question and a reply.
		waitFor(() -> rows(list) == 2);
		assertEquals("请问提现一般多久到账？", cell(list, 0, R.id.content));
		assertEquals("客服代表阿明", cell(list, 1, R.id.username1));

		// The space is removed before posting, as both the server's copy and the new row show.
		submit(contact, "收款到账 能否加上语音提醒？");
		// The wait covers both steps: the server stores the post, then the list reloads to three
		// rows.
		waitFor(() -> server.feedback.size() == 3 && rows(list) == 3);
		assertEquals("收款到账能否加上语音提醒？", server.feedback.get(2).optString("content"));
		assertEquals("收款到账能否加上语音提醒？", cell(list, 2, R.id.content));

		click(contact, R.id.changeData);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog starts an ACTION_CALL to the service number.
		Intent call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0000-00000000", call.getDataString());
	}

	@Test
	public void feedbackFormChecks() {
		contactListView contact = launch(contactListView.class);
		waitFor(() -> rows((ListView) contact.findViewById(R.id.tableView)) == 2);
		// empty: the keyboard comes up for it
		submit(contact, "  ");
		// Blank input counts as empty: nothing is sent and the keyboard is raised for the field.
		assertTrue(shadowOf((InputMethodManager) contact.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		// fewer than 10 characters, spaces not counted
		submit(contact, "太慢了 太慢了 太慢");
		assertEquals("请输入10个以上字符", ShadowToast.getTextOfLatestToast());
		// no network
		shadowOf((ConnectivityManager) contact.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		submit(contact, "收款到账能否加上语音提醒？");
		assertEquals("当前网络不可用！", ShadowToast.getTextOfLatestToast());
		// The server still holds only the two seeded rows.
		assertEquals(2, server.feedback.size());
	}

	@Test
	public void feedbackPagingLoadsMoreAndStepsBackOnFailure() throws Exception {
		// This makes 101 rows for the merchant, so page 1 is full at 100 and page 2 holds one.
		addFeedback(server);
		contactListView contact = launch(contactListView.class);
		ListView list = contact.findViewById(R.id.tableView);
		waitFor(() -> rows(list) == 100);

		// page 2 fails; the header, shown here, is hidden once the answer is handled
		AbPullToRefreshView refresh = contact.findViewById(R.id.refreshController);
		refresh.getHeaderView().setVisibility(View.VISIBLE);
		// With the server stopped, the page-2 request fails.
		server.stop();
		loadMore(list);
		waitFor(() -> refresh.getHeaderView().getVisibility() == View.GONE);
		assertEquals(100, rows(list));

		// load more asks for page 2 again
		server = AppServer.start();
		// A fresh server gets the same 99 rows added, so page 2 again holds one row.
		server.pointJvmAtIt();
		addFeedback(server);
		loadMore(list);
		waitFor(() -> rows(list) == 101);
		// Rows come in server order, the two seeded ones and then 意见第1条 to 意见第99条, so index 100 is
		// the last added.
		assertEquals("意见第99条", cell(list, 100, R.id.content));

		// a refresh answered with a status other than 1: the rows go, and the list is told so; the
		// next load more asks for page 1 again
		refuseAll();
		contact.onHeaderRefresh(refresh);
		waitFor(() -> contact.findViewById(R.id.nodataview).getVisibility() == View.VISIBLE);
		assertEquals(2, list.getCount());
		// The JVM is pointed back at the server after the refusal, so loading page 1 can succeed.
		server.pointJvmAtIt();
		loadMore(list);
		waitFor(() -> rows(list) == 100);
	}

	/** 99 more of the merchant's own: 101 with the seed's two. */
	private void addFeedback(AppServer s) {
		// Every added item belongs to uid 1, the merchant, so it shows in this list.
		for (int i = 1; i <= 99; i++) {
			Map<String, Object> f = new HashMap<String, Object>();
			f.put("uid", "1");
			f.put("content", "意见第" + i + "条");
			s.feedback.add(new JSONObject(f));
		}
	}

	/** The footer's 加载更多 button. */
	private void loadMore(ListView list) {
		((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
	}

	private void submit(contactListView contact, String text) {
		EditText edit = contact.findViewById(R.id.edittext);
		// Focus is set first, so the blank case has a field to raise the keyboard for.
		edit.requestFocus();
		edit.setText(text);
		press(contact, "提交");
	}

	private int rows(ListView list) {
		// The ListView wraps the rows with header and footer views; counting the wrapped adapter
		// gives the rows alone.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** A row's text; the list has one header row. */
	private String cell(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(id)).getText().toString();
	}
}
