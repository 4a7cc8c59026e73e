/*
 * Drives the bank-card screen (tixianView) against the in-memory server. One test reaches it from
 * the account screen through the pay password and saves a card, which must then sit in both the
 * server's profile and the stored prefs. The others cover the form's refusals when stored bank
 * data is absent or a field is empty or short.
 */
package com.torranor.tixian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.torranor.AppTestBase;
import com.torranor.accountinfo.userController;
import com.torranor.scanpay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BankCardTest extends AppTestBase {

	@Test
	public void newCardSavedAfterPayPassword() throws Exception {
		logIn(MERCHANT);
		userController account = launch(userController.class);
		click(account, R.id.tixianzhanghu);
		enterPassword("123456");
		// The card screen starts only after the password answer comes back, so the test waits
		// until the account screen has started another activity before following it.
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		tixianView card = follow(account, tixianView.class);
		// The number is prefilled from the bankData the login left in prefs; noBankDataStored
		// removes it, and the field then starts empty.
		assertEquals("6222020200112233445", text(card, R.id.cardnum));
		// The spaces typed here are dropped before sending, so server and prefs both end up with
		// 6217000010002000300.
		type(card, R.id.cardnum, "6217 0000 1000 2000 300");
		type(card, R.id.cardbank, "建设银行深圳南山支行");
		press(card, "保存");
		waitFor(() -> "保存成功！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(card.isFinishing());
		// 0 is Activity.RESULT_CANCELED (RESULT_OK is -1), set once the success dialog's negative
		// button is pressed.
		assertEquals(0, shadowOf(card).getResultCode());
		JSONObject held = server.users.get(MERCHANT).getJSONObject("bankData");
		assertEquals("6217000010002000300", held.getString("cardNum"));
		assertEquals("建设银行深圳南山支行", held.getString("cardBankName"));
		JSONObject kept = new JSONObject(prefs().getString("bankData", null));
		assertEquals("6217000010002000300", kept.getString("cardNum"));
		assertEquals("建设银行深圳南山支行", kept.getString("cardBankName"));
	}

	// no bank data stored: empty fields; 保存 can't send the pay password, says so and frees the screen
	@Test
	public void noBankDataStored() {
		logIn(MERCHANT);
		prefs().edit().remove("bankData").commit();
		tixianView card = launch(tixianView.class);
		assertEquals("", text(card, R.id.cardnum));
		type(card, R.id.cardnum, "6222020200112233445");
		type(card, R.id.cardname, "李明");
		type(card, R.id.cardbank, "工商银行深圳科技园支行");
		press(card, "保存");
		assertEquals("设置失败，请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// each empty field gets the focus, each short one a message; nothing is sent
	@Test
	public void formChecks() throws Exception {
		logIn(MERCHANT);
		tixianView card = launch(tixianView.class);
		// The number is prefilled, so clearing only the name leaves the name as the one empty
		// field.
		type(card, R.id.cardname, "");
		press(card, "保存");
		assertTrue(card.findViewById(R.id.cardname).isFocused());
		// With name and number both empty, the number is the field that ends up focused.
		type(card, R.id.cardnum, "");
		press(card, "保存");
		assertTrue(card.findViewById(R.id.cardnum).isFocused());
		type(card, R.id.cardname, "李明");
		type(card, R.id.cardnum, "6222020200112233445");
		type(card, R.id.cardbank, "");
		press(card, "保存");
		assertTrue(card.findViewById(R.id.cardbank).isFocused());
		// 6222 0202 0011 has 12 digits, under the 16-digit minimum.
		type(card, R.id.cardnum, "6222 0202 0011");
		press(card, "保存");
		assertEquals("银行卡卡号至少16位，中间请勿留空格", ShadowToast.getTextOfLatestToast());
		type(card, R.id.cardnum, "6222020200112233445");
		type(card, R.id.cardname, "李");
		press(card, "保存");
		assertEquals("姓名至少2个中文字符", ShadowToast.getTextOfLatestToast());
		type(card, R.id.cardname, "李明");
		type(card, R.id.cardbank, "工商");
		press(card, "保存");
		assertEquals("开户行至少4个中文字符", ShadowToast.getTextOfLatestToast());
		// The server's profile still has its earlier bank name after all these presses.
		assertEquals("工商银行深圳科技园支行", server.users.get(MERCHANT).getJSONObject("bankData").getString("cardBankName"));
	}
}
