/*
 * Walks the app's start without a prior logIn: once 2000 ms of main-looper time have run, the
 * splash screen is finishing and has started home, whose title bar reads 扫码团, and home then opens
 * the login intro.
 */
package com.torranor.scanpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torranor.AppTestBase;
import com.torranor.accountinfo.LoginIntroView;

import java.time.Duration;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

	@Test
	public void splashOpensHomeAndLoginIntroWhenLoggedOut() {
		DefaultView splash = launch(DefaultView.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		homeViewController home = follow(splash, homeViewController.class);
		assertEquals(true, splash.isFinishing());
		assertEquals("扫码团", text(home, R.id.title_bar_name));
		follow(home, LoginIntroView.class);
	}
}
