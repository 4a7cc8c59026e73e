package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.ProgressDialog;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared by the tests of the two SMS-code forms, LoginView and RegisterView. */
abstract class SmsCodeBase extends AppTestBase {

	/** The stand-in's seed user with an incomplete profile, and a mobile it does not know. */
	static final String INCOMPLETE = "13700137003", NEW = "13600136004";

	/** Asks for the SMS code; 获取 locks while the code is fresh. */
	String askCode(Activity screen, String mobile) {
		type(screen, R.id.username, mobile);
		click(screen, R.id.validatebtn);
		waitFor(() -> !screen.findViewById(R.id.validatebtn).isEnabled());
		return server.lastCode(mobile);
	}

	/** Sends the code that came for the mobile by the button and waits for the answer. */
	<T extends Activity> T send(T screen, String mobile, String button) {
		type(screen, R.id.password, askCode(screen, mobile));
		ShadowToast.reset();
		press(screen, button);
		waitForAnswer();
		return screen;
	}

	/** Waits until the screen's progress dialog is gone: the answer has been handled. */
	void waitForAnswer() {
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/** An empty mobile, a bad one and a short code are each stopped at the button, a wrong code by the backend. */
	void inputChecks(Activity screen, String button, String mobile) {
		// empty mobile: nothing is asked, nothing said
		click(screen, R.id.validatebtn);
		press(screen, button);
		assertNull(ShadowToast.getTextOfLatestToast());
		// bad mobile
		String bad = mobile.substring(0, 10);
		type(screen, R.id.username, bad);
		click(screen, R.id.validatebtn);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCode(bad));
		ShadowToast.reset();
		press(screen, button);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		// code too short, then wrong
		String code = askCode(screen, mobile);
		type(screen, R.id.password, "12");
		press(screen, button);
		assertEquals("请输入4位数验证码", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.password, code.equals("0000") ? "1111" : "0000");
		press(screen, button);
		waitForAnswer(); // the backend checks the code
		assertEquals("验证码输入错误，请检查手机短信", ShadowToast.getTextOfLatestToast());
	}
}
