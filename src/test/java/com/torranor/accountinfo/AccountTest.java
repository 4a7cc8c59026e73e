/*
 * Robolectric tests of userController against the AppServer backend, logged in as the merchant
 * from AppTestBase. They cover the profile shown after opening the screen from the home menu, and
 * the pay-password prompt for correct, empty and wrong input.
 */
package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;
import com.torranor.scanpay.homeViewController;
import com.torranor.tixian.tixianView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestBase {

	// 我的账户 shows balance, name and no tips; the right pay password opens 提现账户
	@Test
	public void accountShowsProfileAndChecksPayPassword() {
		logIn(MERCHANT);
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu03);
		userController user = follow(home, userController.class);
		assertEquals("268.50", text(user, R.id.money));
		assertEquals("晨光便利店", text(user, R.id.subinfo));
		assertEquals(View.INVISIBLE, user.findViewById(R.id.tipText01).getVisibility());
		assertEquals(View.INVISIBLE, user.findViewById(R.id.tipText02).getVisibility());

		click(user, R.id.tixianzhanghu);
		enterPassword("请输入支付密码", "123456");
		// The password check answers on another thread, so the test waits until a started screen
		// is queued before taking it.
		waitFor(() -> shadowOf(user).peekNextStartedActivity() != null);
		Intent next = shadowOf(user).getNextStartedActivity();
		assertEquals(tixianView.class.getName(), next.getComponent().getClassName());
	}

	// the prompt's checks: an empty password, then a wrong one (the stand-in compares MD5s)
	@Test
	public void payPasswordChecks() {
		logIn(MERCHANT);
		userController user = launch(userController.class);
		click(user, R.id.tixianzhanghu);
		enterPassword("请输入支付密码", "");
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("密码不为空!", shadowOf(retry).getMessage());
		// After the message is dismissed, the latest dialog must be the prompt again, because the
		// next enterPassword asserts its title.
		answer(DialogInterface.BUTTON_POSITIVE);

		enterPassword("请输入支付密码", "654321");
		waitFor(() -> "支付密码错误".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertNull(shadowOf(user).getNextStartedActivity());
	}

	/** Types into the pay-password prompt and presses 确定. */
	private void enterPassword(String title, String password) {
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		enterPassword(password);
	}
}
