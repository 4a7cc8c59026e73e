/*
 * Exercises the list of phone numbers bound to the merchant and the form that adds or edits one.
 * Each step checks both the list rows and the server's phones list. A row title is the number, two
 * tabs and the name, and a newly added number appears first. Tapping a row opens the same form for
 * editing. The form checks are run with nothing reaching the server.
 */
package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhoneTest extends AppTestBase {

	@Test
	public void addEditAndDeletePhone() throws Exception {
		logIn(MERCHANT);
		userController account = launch(userController.class);
		click(account, R.id.bondmobilebtn);
		phoneList phones = follow(account, phoneList.class);
		ListView table = (ListView) phones.findViewById(R.id.tableView);
		// The merchant starts with one seeded number.
		waitFor(() -> table.getAdapter().getCount() == 1);
		assertEquals("13600136001\t\t王芳", title(table, 0));
		// add; the 接收通知 field (是) offers 是 / 否: not notified
		press(phones, "新增绑定号码");
		addPhoneView add = follow(phones, addPhoneView.class);
		type(add, R.id.phonenumber, "13500135005");
		type(add, R.id.name, "赵强");
		type(add, R.id.remark, "夜班");
		press(add, "是");
		// Item 1 of the 是/否 choice is 否; the server appends the new phone at index 1 with enable
		// 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(add, "提交");
		waitFor(add::isFinishing);
		// The list reloads when the form returns, which puts the new number on top.
		back(phones, add);
		assertEquals("13500135005\t\t赵强", title(table, 0));
		assertEquals("0", server.phones.get(1).getString("enable"));
		// edit the seed's phone, now second
		table.performItemClick(table.getAdapter().getView(1, null, table), 1, 0);
		addPhoneView edit = follow(phones, addPhoneView.class);
		assertEquals("王芳", text(edit, R.id.name));
		type(edit, R.id.name, "王芳芳");
		press(edit, "提交");
		waitFor(edit::isFinishing);
		back(phones, edit);
		assertEquals("13600136001\t\t王芳芳", title(table, 1));
		// delete the added one
		table.getAdapter().getView(0, null, table).findViewById(R.id.deletebtn).performClick();
		// Delete asks for confirmation first; only the positive button sends it.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> table.getAdapter().getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13600136001\t\t王芳芳", title(table, 0));
		// Only the seeded phone is left, and it carries the edited name.
		assertEquals(1, server.phones.size());
		assertEquals("王芳芳", server.phones.get(0).getString("name"));
	}

	// an empty field gets the focus, a wrong number a message; nothing is sent
	@Test
	public void formChecks() {
		logIn(MERCHANT);
		addPhoneView add = launch(addPhoneView.class);
		type(add, R.id.phonenumber, "13500135005");
		press(add, "提交");
		assertTrue(add.findViewById(R.id.name).isFocused());
		type(add, R.id.phonenumber, "");
		type(add, R.id.name, "赵强");
		press(add, "提交");
		assertTrue(add.findViewById(R.id.phonenumber).isFocused());
		// Ten digits, one short, so the number check fires rather than the empty-field check.
		type(add, R.id.phonenumber, "1350013500");
		press(add, "提交");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		// Still only the seeded phone: none of the three submits was sent.
		assertEquals(1, server.phones.size());
	}

	private String title(ListView table, int row) {
		// Builds the row view again from the adapter and reads its title text.
		return ((TextView) table.getAdapter().getView(row, null, table).findViewById(R.id.title)).getText().toString();
	}
}
