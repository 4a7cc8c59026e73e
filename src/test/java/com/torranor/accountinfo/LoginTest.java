package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	static final String MERCHANT = "13800138001";
	static final String INCOMPLETE = "13700137003";
	static final String PERSONAL = "13900139002";

	@Test
	public void signInBySmsCodeStoresProfileAndGoesBackHome() throws Exception {
		LoginIntroView intro = launch(LoginIntroView.class);
		press(intro, "登录");
		LoginView login = focused(follow(intro, LoginView.class));
		type(login, R.id.password, askCode(login, MERCHANT));
		press(login, "登录");
		waitFor(login::isFinishing);

		JSONObject user = server.users.get(MERCHANT);
		assertEquals(user.getString("token"), prefs().getString("token", null));
		assertEquals("1", prefs().getString("id", null));
		assertEquals("晨光便利店", prefs().getString("name", null));
		assertEquals("268.50", prefs().getString("price", null));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(login).getResultCode());
		// the intro hands the login back to home
		shadowOf(intro).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(intro.isFinishing());
		assertEquals(0, shadowOf(intro).getResultCode());
	}

	@Test
	public void emptyAndWrongInputIsStoppedBeforeLogin() throws Exception {
		String token = server.users.get(MERCHANT).getString("token");
		LoginView login = focused(launch(LoginView.class));
		// empty mobile: nothing is asked, nothing said
		click(login, R.id.validatebtn);
		press(login, "登录");
		assertNull(ShadowToast.getTextOfLatestToast());
		// bad mobile
		type(login, R.id.username, "1380013800");
		click(login, R.id.validatebtn);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCode("1380013800"));
		ShadowToast.reset();
		press(login, "登录");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		// code too short, then wrong
		String code = askCode(login, MERCHANT);
		type(login, R.id.password, "12");
		press(login, "登录");
		assertEquals("请输入4位数验证码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.password, code.equals("0000") ? "1111" : "0000");
		press(login, "登录");
		assertEquals("验证码输入错误，请检查手机短信", ShadowToast.getTextOfLatestToast());

		assertFalse(login.isFinishing());
		assertEquals(token, server.users.get(MERCHANT).getString("token"));
		assertNull(prefs().getString("token", null));
	}

	@Test
	public void unregisteredMobileOffersRegisterAndOpensProfileForm() throws Exception {
		String mobile = "13600136004";
		LoginView login = signIn(mobile);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("您的手机号未注册，是否现在就去注册"));
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		waitForAnswer();

		JSONObject user = server.users.get(mobile);
		assertEquals("2", user.getString("utype"));
		userEditController2 edit = follow(login, userEditController2.class);
		assertEquals(user.getString("id"), edit.getIntent().getStringExtra("uid"));
		assertEquals(mobile, text(edit, R.id.mobile));
		assertNull(prefs().getString("token", null));
	}

	@Test
	public void loginStatusesZeroThreeAndFour() throws Exception {
		// 3: incomplete profile opens the form for the user's type
		LoginView login = signIn(INCOMPLETE);
		assertEquals("请先完善资料", ShadowToast.getTextOfLatestToast());
		assertEquals("3", follow(login, userEditController.class).getIntent().getStringExtra("uid"));
		server.users.get(PERSONAL).put("name", "");
		follow(signIn(PERSONAL), userEditController2.class);

		// 4: a locked account shows the server's reason, stores nothing
		server.users.get(MERCHANT).put("lock", "1");
		login = signIn(MERCHANT);
		assertEquals("您的账号已被冻结，请联系客服", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.validatebtn).isEnabled());
		assertFalse(login.isFinishing());

		// 0: the server refuses the request (a device model it can't read)
		server.users.get(MERCHANT).remove("lock");
		ShadowBuild.setModel("X\"1");
		login = signIn(MERCHANT);
		assertEquals("登录失败！请检查手机号码是否正确！", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.validatebtn).isEnabled());
		assertFalse(login.isFinishing());
		assertNull(prefs().getString("token", null));
	}

	/** Robolectric keeps no current focus of its own; the device would report the focused field. */
	private static <T extends Activity> T focused(T screen) {
		shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView().findFocus());
		return screen;
	}

	/** Opens LoginView, signs in with the code sent to the mobile and waits for the answer. */
	private LoginView signIn(String mobile) {
		LoginView login = focused(launch(LoginView.class));
		type(login, R.id.password, askCode(login, mobile));
		ShadowToast.reset();
		press(login, "登录");
		waitForAnswer();
		return login;
	}

	/** Waits until the screen's progress dialog is gone: the answer has been handled. */
	private void waitForAnswer() {
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/** Asks for the SMS code; 获取 locks while the code is fresh. */
	private String askCode(Activity screen, String mobile) {
		type(screen, R.id.username, mobile);
		click(screen, R.id.validatebtn);
		waitFor(() -> !screen.findViewById(R.id.validatebtn).isEnabled());
		return server.lastCode(mobile);
	}

	/** Clicks the view that shows the label (the layout's buttons have no id). */
	private void press(Activity screen, String label) {
		View v = find(screen.getWindow().getDecorView(), label);
		assertTrue("no " + label, v != null && v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
