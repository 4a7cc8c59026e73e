/*
 * Exercises the merchant's message screens against the local AppServer: the message list, a
 * message's detail page, the help page reached from home, and the list's paging. Messages come
 * from server.messages, which tests edit directly before a screen asks for them. The rows and cell
 * helpers read the list's own adapter from under its header/footer wrapper, and shown waits until
 * the detail's WebView has been loaded. The paging test expects a first page of 30 rows, so
 * addMessages brings the total to 31 and the second page holds a single row.
 */
package com.torranor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;
import com.torranor.scanpay.homeViewController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import appserver.AppServer;

public class NewsTest extends AppTestBase {

	/**
	 * Every test needs a logged-in merchant before any screen starts.
	 */
	@Before
	public void logInAsMerchant() {
		logIn(MERCHANT);
	}

	@Test
	public void messagesOpenTheirDetailAndRedPacketHelp() throws Exception {
		// The detail check below expects this <br/> to reach the WebView as <br>, so the content
		// is not passed through verbatim.
		server.messages.get(1).put("content", "单笔提现低于50元收取2元手续费，<br/>50元到100元收取1元手续费。");
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu04);
		newsListView news = follow(home, newsListView.class);
		ListView list = news.findViewById(R.id.tableView);
		waitFor(() -> rows(list) == 3);
		// newest first
		assertEquals("您的提现已到账", cell(list, 0, R.id.title));
		list.performItemClick(null, 1, 0);
		NewsDetailView detail = follow(news, NewsDetailView.class);
		assertEquals("消息详情", text(detail, R.id.title_bar_name));
		assertTrue(shown(detail).contains("单笔提现低于50元收取2元手续费，<br>50元到100元"));

		click(home, R.id.menu06);
		NewsDetailView help = follow(home, NewsDetailView.class);
		assertEquals("每日红包说明", text(help, R.id.title_bar_name));
		assertTrue(shown(help).contains("<p>商户每天首笔收款成功后"));

		// a message that is gone: the no-data view, not the loading one
		NewsDetailView gone = launch(NewsDetailView.class, new Intent(app(), NewsDetailView.class).putExtra("id", "9").putExtra("contentType", "0"));
		// Id 9 matches no message, so the detail must end on the no-data view with the loading
		// view hidden, not stay on loading.
		waitFor(() -> gone.findViewById(R.id.nodataview).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, gone.findViewById(R.id.loadingview).getVisibility());
	}

	@Test
	public void pagingLoadsMoreEndsOnShortPageAndStepsBackOnFailure() throws Exception {
		addMessages(server);
		newsListView news = launch(newsListView.class);
		ListView list = news.findViewById(R.id.tableView);
		Button more = news.findViewById(R.id.loadbtn);
		waitFor(() -> rows(list) == 30);
		assertEquals("点击加载更多", more.getText().toString());

		// page 2 is refused, then fails: each time the button offers it again
		refusedThenDown(more);
		assertEquals(30, rows(list));

		// the retry asks for page 2 again: one row, the oldest, and the list ends
		server = AppServer.start();
		server.pointJvmAtIt();
		addMessages(server);
		more.performClick();
		waitFor(() -> rows(list) == 31);
		assertEquals("每日红包活动开始啦", cell(list, 30, R.id.title));
		// A page shorter than full sets the end text and disables the button, so no further page
		// is requested.
		assertEquals("已经到底了！", more.getText().toString());
		assertFalse(more.isEnabled());

		// a pull refresh that finds none: the list is emptied and told so
		server.messages.clear();
		// Calling onHeaderRefresh directly triggers the refresh without a touch gesture.
		news.onHeaderRefresh(null);
		waitFor(() -> news.findViewById(R.id.nodataview).getVisibility() == View.VISIBLE);
		// getCount on the ListView also counts the wrapper's header or footer, so 1 means no
		// message rows remain.
		assertEquals(1, list.getCount());
	}

	/** 28 newer messages for everyone: 31 with the seed's three. */
	private void addMessages(AppServer s) {
		// add_time is in seconds, and message i is i seconds older than now, so 通知1 is the newest
		// and all 28 sort ahead of the seed's three.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 1; i <= 28; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("title", "通知" + i);
			m.put("type", "0");
			m.put("uid", "0");
			m.put("add_time", String.valueOf(now - i));
			s.messages.add(new JSONObject(m));
		}
	}

	private String shown(NewsDetailView detail) {
		WebView web = detail.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private int rows(ListView list) {
		// Unwraps the HeaderViewListAdapter so that only message rows are counted.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private String cell(ListView list, int row, int id) {
		// Asks the adapter for a fresh view of the row with no recycled view, so rows that are off
		// screen can be read too.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}
}
