package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

	static final String NEW = "13600136004";

	@Test
	public void registerMerchantCompletesProfileAndIsLoggedIn() throws Exception {
		LoginIntroView intro = launch(LoginIntroView.class);
		press(intro, "注册");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		RegisterView reg = focused(follow(intro, RegisterView.class));
		assertEquals("商户入驻", text(reg, R.id.title_bar_name));
		type(reg, R.id.password, askCode(reg, NEW));
		press(reg, "下一步");
		waitForAnswer();
		assertEquals("1", server.users.get(NEW).getString("utype"));

		userEditController edit = focused(follow(reg, userEditController.class));
		assertEquals(NEW, text(edit, R.id.mobile));
		// region and category come back from their pickers
		click(edit, R.id.regin);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 2,
				new Intent().putExtra("province", "广东省").putExtra("city", "广州市").putExtra("disName", "天河区"));
		click(edit, R.id.category);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 5,
				new Intent().putExtra("cat_id", "1").putExtra("cat_name", "餐饮美食"));
		type(edit, R.id.company, "好味面馆");
		type(edit, R.id.address, "天河路100号");
		type(edit, R.id.contact, "王强");
		press(edit, "提交");
		waitFor(edit::isFinishing);

		JSONObject user = server.users.get(NEW);
		assertEquals("好味面馆", user.getString("name"));
		assertEquals("广州市", user.getString("city"));
		assertEquals("1", user.getString("cat_id"));
		assertEquals(user.getString("token"), prefs().getString("token", null));
		assertEquals(user.getString("id"), prefs().getString("id", null));
		assertEquals("好味面馆", prefs().getString("name", null));
		// result 3 goes back through RegisterView and the intro to home
		shadowOf(reg).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(reg.isFinishing());
		shadowOf(intro).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertTrue(intro.isFinishing());
		assertEquals(3, shadowOf(intro).getResultCode());
	}

	@Test
	public void emptyAndWrongInputIsStoppedBeforeRegister() {
		RegisterView reg = focused(launch(RegisterView.class));
		click(reg, R.id.validatebtn);
		press(reg, "下一步");
		assertNull(ShadowToast.getTextOfLatestToast());
		type(reg, R.id.username, "1360013600");
		click(reg, R.id.validatebtn);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCode("1360013600"));
		ShadowToast.reset();
		press(reg, "下一步");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		String code = askCode(reg, NEW);
		type(reg, R.id.password, "12");
		press(reg, "下一步");
		assertEquals("请输入4位数验证码", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.password, code.equals("0000") ? "1111" : "0000");
		press(reg, "下一步");
		assertEquals("验证码输入错误，请检查手机短信", ShadowToast.getTextOfLatestToast());
		assertFalse(server.users.containsKey(NEW));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void registeringAKnownMobile() throws Exception {
		// 2: a complete account is logged in instead
		RegisterView reg = register("13800138001", 1);
		assertEquals("您已注册账号，无需注册", ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());
		assertEquals(0, shadowOf(reg).getResultCode());
		assertEquals(server.users.get("13800138001").getString("token"), prefs().getString("token", null));
		assertEquals("晨光便利店", prefs().getString("name", null));

		// 3: an incomplete one opens the profile form of its own type, not the one chosen
		reg = register("13700137003", 2);
		assertEquals("手机号已注册！您需要先完善资料", ShadowToast.getTextOfLatestToast());
		assertEquals("3", follow(reg, userEditController.class).getIntent().getStringExtra("uid"));
	}

	/** Opens RegisterView for the type and sends the code that came for the mobile. */
	private RegisterView register(String mobile, int utype) {
		RegisterView reg = focused(launch(RegisterView.class, new Intent(app(), RegisterView.class).putExtra("utype", utype)));
		type(reg, R.id.password, askCode(reg, mobile));
		press(reg, "下一步");
		waitForAnswer();
		return reg;
	}

	/** Robolectric keeps no current focus of its own; the device would report the focused field. */
	private static <T extends Activity> T focused(T screen) {
		shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView().findFocus());
		return screen;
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
