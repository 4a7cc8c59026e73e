/*
 * Drives SMS-code sign-in from the intro screen and LoginView against the server's user table.
 * Each test checks what ends up in the preferences, the toasts and the result codes. A test
 * launches its screen, types the mobile and the code the server last issued, presses 登录 and then
 * waits, because the answer arrives asynchronously. SmsCodeBase supplies the code request, the
 * wait and the shared input checks. The cases are success, an unregistered mobile, an incomplete
 * profile, a locked account and a refused request.
 */
package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torranor.scanpay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SmsCodeBase {

	@Test
	public void signInBySmsCodeStoresProfileAndGoesBackHome() throws Exception {
		LoginIntroView intro = launch(LoginIntroView.class);
		press(intro, "登录");
		LoginView login = follow(intro, LoginView.class);
		// askCode waits until 获取 is disabled, which means the server has issued the code it
		// returns, so the typed code is the real one.
		type(login, R.id.password, askCode(login, MERCHANT));
		press(login, "登录");
		// The profile is only read from the preferences once LoginView finishes, because the login
		// reply is handled off the test thread.
		waitFor(login::isFinishing);

		JSONObject user = server.users.get(MERCHANT);
		assertEquals(user.getString("token"), prefs().getString("token", null));
		assertEquals("1", prefs().getString("id", null));
		assertEquals("晨光便利店", prefs().getString("name", null));
		assertEquals("268.50", prefs().getString("price", null));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// LoginView ends with result 0; the intro then passes the same 0 on to home.
		assertEquals(0, shadowOf(login).getResultCode());
		// the intro hands the login back to home
		back(intro, login);
		assertTrue(intro.isFinishing());
		assertEquals(0, shadowOf(intro).getResultCode());
	}

	@Test
	public void emptyAndWrongInputIsStoppedBeforeLogin() throws Exception {
		// The token is read first so the later comparison shows the refused attempts did not make
		// the server issue a new one.
		String token = server.users.get(MERCHANT).getString("token");
		LoginView login = launch(LoginView.class);
		inputChecks(login, "登录", MERCHANT);
		assertFalse(login.isFinishing());
		assertEquals(token, server.users.get(MERCHANT).getString("token"));
		// None of the stopped attempts stored a token.
		assertNull(prefs().getString("token", null));
	}

	@Test
	public void unregisteredMobileOffersRegisterAndOpensProfileForm() throws Exception {
		LoginView login = signIn(NEW);
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("您的手机号未注册，是否现在就去注册"));
		// The negative button on the register prompt leads to a type list. Item 1 of that list
		// registers the second type, stored as utype 2 and edited in userEditController2.
		answer(DialogInterface.BUTTON_NEGATIVE);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		waitForAnswer();

		JSONObject user = server.users.get(NEW);
		assertEquals("2", user.getString("utype"));
		userEditController2 edit = follow(login, userEditController2.class);
		assertEquals(user.getString("id"), edit.getIntent().getStringExtra("uid"));
		assertEquals(NEW, text(edit, R.id.mobile));
		// Registration alone leaves the user logged out: no token is stored.
		assertNull(prefs().getString("token", null));
	}

	@Test
	public void loginStatusesZeroThreeAndFour() throws Exception {
		// 3: incomplete profile opens the form for the user's type
		LoginView login = signIn(INCOMPLETE);
		assertEquals("请先完善资料", ShadowToast.getTextOfLatestToast());
		// User 3 is INCOMPLETE's record, and its type opens userEditController.
		assertEquals("3", follow(login, userEditController.class).getIntent().getStringExtra("uid"));
		// Blanking PERSONAL's name makes that profile incomplete too, so status 3 opens the other
		// form for that user's type.
		server.users.get(PERSONAL).put("name", "");
		follow(signIn(PERSONAL), userEditController2.class);

		// 4: a locked account shows the server's reason, stores nothing
		server.users.get(MERCHANT).put("lock", "1");
		login = signIn(MERCHANT);
		assertEquals("您的账号已被冻结，请联系客服", ShadowToast.getTextOfLatestToast());
		// After a failed login 获取 is enabled again, so a new code can be asked for.
		assertTrue(login.findViewById(R.id.validatebtn).isEnabled());
		assertFalse(login.isFinishing());

		// 0: the server refuses the request (a device model it can't read)
		server.users.get(MERCHANT).remove("lock");
		ShadowBuild.setModel("X\"1");
		login = signIn(MERCHANT);
		assertEquals("登录失败！请检查手机号码是否正确！", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.validatebtn).isEnabled());
		assertFalse(login.isFinishing());
		// Like status 4, status 0 stores nothing.
		assertNull(prefs().getString("token", null));
	}

	/** Opens LoginView, signs in with the code sent to the mobile and waits for the answer. */
	private LoginView signIn(String mobile) {
		return send(launch(LoginView.class), mobile, "登录");
	}
}
