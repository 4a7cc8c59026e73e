package com.torranor.accountinfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhoneTest extends AppTestBase {

	static final String MERCHANT = "13800138001";

	@Test
	public void addEditAndDeletePhone() throws Exception {
		logIn(profile(MERCHANT));
		userController account = launch(userController.class);
		click(account, R.id.bondmobilebtn);
		phoneList phones = follow(account, phoneList.class);
		ListView table = (ListView) phones.findViewById(R.id.tableView);
		waitFor(() -> table.getAdapter().getCount() == 1);
		assertEquals("13600136001\t\t王芳", title(table, 0));
		// add; the 接收通知 field (是) offers 是 / 否: not notified
		press(phones, "新增绑定号码");
		addPhoneView add = follow(phones, addPhoneView.class);
		type(add, R.id.phonenumber, "13500135005");
		type(add, R.id.name, "赵强");
		type(add, R.id.remark, "夜班");
		press(add, "是");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(add, "提交");
		waitFor(add::isFinishing);
		shadowOf(phones).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals("13500135005\t\t赵强", title(table, 0));
		assertEquals("0", server.phones.get(1).getString("enable"));
		// edit the seed's phone, now second
		table.performItemClick(table.getAdapter().getView(1, null, table), 1, 0);
		addPhoneView edit = follow(phones, addPhoneView.class);
		assertEquals("王芳", text(edit, R.id.name));
		type(edit, R.id.name, "王芳芳");
		press(edit, "提交");
		waitFor(edit::isFinishing);
		shadowOf(phones).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("13600136001\t\t王芳芳", title(table, 1));
		// delete the added one
		table.getAdapter().getView(0, null, table).findViewById(R.id.deletebtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> table.getAdapter().getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13600136001\t\t王芳芳", title(table, 0));
		assertEquals(1, server.phones.size());
		assertEquals("王芳芳", server.phones.get(0).getString("name"));
	}

	// an empty field gets the focus, a wrong number a message; nothing is sent
	@Test
	public void formChecks() {
		logIn(profile(MERCHANT));
		addPhoneView add = launch(addPhoneView.class);
		type(add, R.id.phonenumber, "13500135005");
		press(add, "提交");
		assertTrue(add.findViewById(R.id.name).isFocused());
		type(add, R.id.phonenumber, "");
		type(add, R.id.name, "赵强");
		press(add, "提交");
		assertTrue(add.findViewById(R.id.phonenumber).isFocused());
		type(add, R.id.phonenumber, "1350013500");
		press(add, "提交");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.phones.size());
	}

	private String title(ListView table, int row) {
		return ((TextView) table.getAdapter().getView(row, null, table).findViewById(R.id.title)).getText().toString();
	}

	private Map<String, String> profile(String mobile) {
		Map<String, String> p = new HashMap<String, String>();
		JSONObject u = server.users.get(mobile);
		for (Iterator<String> k = u.keys(); k.hasNext();) {
			String n = k.next();
			p.put(n, u.optString(n));
		}
		return p;
	}

	// the view wired in the layout by android:onClick, found by its text. Robolectric's
	// getCurrentFocus() answers only what a test sets: it gets the focused view, as on a device.
	private void press(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<View>();
		View decor = screen.getWindow().getDecorView();
		decor.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		shadowOf(screen).setCurrentFocus(decor.findFocus());
		found.get(0).performClick();
		shadowOf(getMainLooper()).idle();
	}
}
