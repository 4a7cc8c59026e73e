/*
 * Covers setting the pay password. First validateMobileView confirms the mobile by an SMS code,
 * then changePasswordView takes the new password twice. The code is not checked on the first
 * screen: the server checks it together with the submitted password, so a wrong code is only
 * reported after 提交. Success shows as the new hash in the server's bankData and in the bankData
 * JSON cached in the preferences. The helpers getCode, withCode and newPassword must run in that
 * order, each working on the screen the previous one reached.
 */
package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PayPasswordTest extends AppTestBase {

	/**
	 * The hash in the seeded merchant's bankData before any change; asserting it afterwards shows
	 * nothing was written.
	 */
	static final String OLD_MD5 = "e10adc3949ba59abbe56e057f20f883e";
	/**
	 * The hash of the password newPassword submits, so a successful submit stores exactly this.
	 */
	static final String NEW_MD5 = "c33367701511b4f6020ec61ded352059"; // 654321

	@Test
	public void payPasswordChangedAfterSmsCode() throws Exception {
		logIn(MERCHANT);
		userController account = launch(userController.class);
		click(account, R.id.shezhimima);
		validateMobileView check = follow(account, validateMobileView.class);
		assertEquals(MERCHANT, text(check, R.id.username));
		getCode(check);
		// The code is the one the server last sent to MERCHANT, which getCode has just made it
		// send.
		changePasswordView change = withCode(check, server.lastCode(MERCHANT));
		newPassword(change);
		waitFor(() -> "密码设置成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming the success dialog finishes the form with result 3, and validateMobileView
		// then finishes in turn.
		assertEquals(3, shadowOf(change).getResultCode());
		back(check, change);
		assertTrue(check.isFinishing());
		// Both copies change: the server's bankData and the one cached in the preferences.
		assertEquals(NEW_MD5, server.users.get(MERCHANT).getJSONObject("bankData").getString("password"));
		assertEquals(NEW_MD5, new JSONObject(prefs().getString("bankData", null)).getString("password"));
	}

	@Test
	public void firstPayPasswordIsStoredAsItsHash() throws Exception {
		logIn(PERSONAL);
		validateMobileView check = launch(validateMobileView.class);
		getCode(check);
		newPassword(withCode(check, server.lastCode(PERSONAL)));
		waitFor(() -> "密码设置成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// A first password is stored as its hash, just as a change is.
		assertEquals(NEW_MD5, new JSONObject(prefs().getString("bankData", null)).getString("password"));
	}

	@Test
	public void smsCodeChecks() throws Exception {
		logIn(MERCHANT);
		prefs().edit().remove("bankData").commit(); // none stored yet: the screen still opens
		validateMobileView check = launch(validateMobileView.class);
		// With no code typed, 下一步 stops at the 4-digit message.
		press(check, "下一步");
		assertEquals("请输入4位数验证码", ShadowToast.getTextOfLatestToast());
		getCode(check);
		// the backend checks the code with the new password, and refuses a wrong one
		newPassword(withCode(check, server.lastCode(MERCHANT).equals("1234") ? "4321" : "1234"));
		waitFor(() -> "验证码输入错误，请检查手机短信".equals(ShadowToast.getTextOfLatestToast()));
		// The refused change leaves the old hash on the server.
		assertEquals(OLD_MD5, server.users.get(MERCHANT).getJSONObject("bankData").getString("password"));
	}

	@Test
	public void newPasswordChecks() throws Exception {
		logIn(MERCHANT);
		changePasswordView change = launch(changePasswordView.class);
		type(change, R.id.password, "654321");
		press(change, "提交");
		// With only the first field filled, 提交 moves focus to the empty repeat field; with both
		// empty, focus goes to the first field.
		assertTrue(change.findViewById(R.id.repassword).isFocused());
		type(change, R.id.password, "");
		press(change, "提交");
		assertTrue(change.findViewById(R.id.password).isFocused());
		type(change, R.id.password, "6543");
		type(change, R.id.repassword, "6543");
		press(change, "提交");
		assertEquals("支付密码长度不少于6位", ShadowToast.getTextOfLatestToast());
		// A password under six digits is refused, and the first field is cleared for new input.
		assertEquals("", text(change, R.id.password));
		type(change, R.id.password, "654321");
		type(change, R.id.repassword, "654322");
		press(change, "提交");
		assertEquals("两次密码输入不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		// None of the refused submits reached the server.
		assertEquals(OLD_MD5, server.users.get(MERCHANT).getJSONObject("bankData").getString("password"));
	}

	// 获取: the code is sent and the button counts down
	private void getCode(validateMobileView check) {
		click(check, R.id.validatebtn);
		// The disabled button shows the code was sent and the countdown began; only after that can
		// server.lastCode read it.
		waitFor(() -> !check.findViewById(R.id.validatebtn).isEnabled());
	}

	// the code typed, 下一步 opens the new-password form
	private changePasswordView withCode(validateMobileView check, String code) {
		type(check, R.id.password, code);
		press(check, "下一步");
		return follow(check, changePasswordView.class);
	}

	private void newPassword(changePasswordView change) {
		type(change, R.id.password, "654321");
		type(change, R.id.repassword, "654321");
		press(change, "提交");
	}
}
