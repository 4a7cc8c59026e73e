package com.torranor.scanpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.torranor.AppTestBase;
import com.torranor.accountinfo.userController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountErrorTest extends AppTestBase {

	// A screen that closes with 4, type "1" (a String) and msg makes home show msg
	@Test
	public void accountErrorFromAScreenShowsMessageOnHome() {
		logIn(MERCHANT);
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu03);
		userController account = follow(home, userController.class);
		click(account, R.id.tixianRecord);
		// the records screen reports a bad account; the account screen passes it up and closes
		shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), 4, new Intent());
		assertTrue(account.isFinishing());
		back(home, account);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle());
		assertEquals("帐号有误，请重新登录", shadowOf(dialog).getMessage());
		assertEquals("重新登录", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}
}
