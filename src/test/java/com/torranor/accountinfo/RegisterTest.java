/*
 * Runs registration through RegisterView. The type chosen in the intro's dialog is passed in, 下一步
 * sends the SMS code, and the server creates or finds the user. A new mobile goes on to the
 * profile form for its type. Only submitting that form stores the token and profile in the
 * preferences; result 3 then travels back through each screen to the intro. A known mobile either
 * logs in or, if its profile is incomplete, opens the form for the type it already has.
 */
package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.torranor.scanpay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends SmsCodeBase {

	@Test
	public void registerMerchantCompletesProfileAndIsLoggedIn() throws Exception {
		LoginIntroView intro = launch(LoginIntroView.class);
		press(intro, "注册");
		// Item 0 is the merchant type: the screen is titled 商户入驻 and the user is stored as utype
		// 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		RegisterView reg = follow(intro, RegisterView.class);
		assertEquals("商户入驻", text(reg, R.id.title_bar_name));
		send(reg, NEW, "下一步");
		assertEquals("1", server.users.get(NEW).getString("utype"));

		userEditController edit = follow(reg, userEditController.class);
		assertEquals(NEW, text(edit, R.id.mobile));
		// region and category come back from their pickers
		click(edit, R.id.regin);
		// The pickers' answers are fed back by hand: region as result 2 with province, city and
		// district, and category as result 5 with its id and name.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 2,
				new Intent().putExtra("province", "广东省").putExtra("city", "广州市").putExtra("disName", "天河区"));
		click(edit, R.id.category);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 5,
				new Intent().putExtra("cat_id", "1").putExtra("cat_name", "餐饮美食"));
		type(edit, R.id.company, "好味面馆");
		type(edit, R.id.address, "天河路100号");
		type(edit, R.id.contact, "王强");
		press(edit, "提交");
		// Submitting stores the profile and logs the user in; the form finishes once the answer is
		// handled.
		waitFor(edit::isFinishing);

		JSONObject user = server.users.get(NEW);
		assertEquals("好味面馆", user.getString("name"));
		assertEquals("广州市", user.getString("city"));
		assertEquals("1", user.getString("cat_id"));
		assertEquals(user.getString("token"), prefs().getString("token", null));
		assertEquals(user.getString("id"), prefs().getString("id", null));
		assertEquals("好味面馆", prefs().getString("name", null));
		// result 3 goes back through RegisterView and the intro to home
		back(reg, edit);
		assertTrue(reg.isFinishing());
		back(intro, reg);
		assertTrue(intro.isFinishing());
		// The intro ends with 3 here, where a plain login ends with 0.
		assertEquals(3, shadowOf(intro).getResultCode());
	}

	@Test
	public void emptyAndWrongInputIsStoppedBeforeRegister() {
		RegisterView reg = launch(RegisterView.class);
		inputChecks(reg, "下一步", NEW);
		// Neither the server nor the screen moved on: no user was created and no screen was
		// started.
		assertFalse(server.users.containsKey(NEW));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void registeringAKnownMobile() throws Exception {
		// 2: a complete account is logged in instead
		RegisterView reg = register(MERCHANT, 1);
		assertEquals("您已注册账号，无需注册", ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());
		// After logging in it finishes with result 0, as a login does.
		assertEquals(0, shadowOf(reg).getResultCode());
		assertEquals(server.users.get(MERCHANT).getString("token"), prefs().getString("token", null));
		assertEquals("晨光便利店", prefs().getString("name", null));

		// 3: an incomplete one opens the profile form of its own type, not the one chosen
		reg = register(INCOMPLETE, 2);
		assertEquals("手机号已注册！您需要先完善资料", ShadowToast.getTextOfLatestToast());
		assertEquals("3", follow(reg, userEditController.class).getIntent().getStringExtra("uid"));
	}

	/** Opens RegisterView for the type and sends the code that came for the mobile. */
	private RegisterView register(String mobile, int utype) {
		// The utype extra takes the place of the intro's type choice.
		return send(launch(RegisterView.class, new Intent(app(), RegisterView.class).putExtra("utype", utype)), mobile, "下一步");
	}
}
