package com.torranor.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.torranor.AppTestBase;
import com.torranor.global.MainApp;
import com.torranor.more.contactListView;
import com.torranor.news.NewsDetailView;
import com.torranor.pay.payHistoryView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends AppTestBase {

	@Test
	public void receivedShowsDialogOpenedOpensItsScreenNothingWhileLoggedOut() {
		Application app = RuntimeEnvironment.getApplication();
		// logged out: neither does anything
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "0", "1");
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "2", "2");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(app).getNextStartedActivity());

		logIn(MERCHANT);
		// an income notice arrives: a dialog, 立即查看 opens the income list
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "0", "1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("收款通知", shadowOf(dialog).getTitle());
		assertEquals("您收到一笔12.50元的收款", shadowOf(dialog).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(payHistoryView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// a reply to feedback: 立即查看 opens the feedback list; an announcement keeps it while that list is open
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "1", "3");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(contactListView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		MainApp.getInstance().showFAQListView = true;
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "2", "2");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(NewsDetailView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// a system notice opened from the tray: its message
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "2", "2");
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsDetailView.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("id"));
	}

	/** Sends the broadcast as the push service does: its action, the app's category, the extras. */
	private void push(String action, String type, String id) {
		Intent intent = new Intent(action);
		intent.addCategory("com.torranor.scanpay");
		intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "收款通知");
		intent.putExtra(JPushInterface.EXTRA_ALERT, "您收到一笔12.50元的收款");
		intent.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
