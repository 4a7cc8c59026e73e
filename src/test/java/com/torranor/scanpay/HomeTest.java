/*
 * Tests the home screen and what it starts: the banner carousel and its links, pull to refresh,
 * autologin and the update check on entry, the stale-token dialog raised from home or from the
 * app's own autologin, and removal of the push receiver on destroy. Banner rotation and the update
 * check run on delays, so tests move time forward with the main looper's idleFor. Dialogs are read
 * through ShadowAlertDialog, with titled checking whether the latest one is showing under a given
 * title. The stored token and price sit in prefs, which tests set before launch and read back
 * afterwards.
 */
package com.torranor.scanpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torranor.AppTestBase;
import com.torranor.accountinfo.LoginIntroView;
import com.torranor.global.MainApp;
import com.torranor.global.UpdataService;
import com.torranor.more.webViewController;
import com.torranor.news.NewsDetailView;
import com.torranor.news.newsListView;
import com.torranor.view.CycleViewPager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestBase {

	@Test
	public void bannersCycleOpenTheirLinksAndPullRefreshes() {
		logIn(MERCHANT);
		homeViewController home = launch(homeViewController.class);
		// The carousel is a framework Fragment, so it is found through getFragmentManager rather
		// than a support manager.
		CycleViewPager pager = (CycleViewPager) home.getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
		FrameLayout frame = (FrameLayout) pager.getView();
		// three banners and the row of dots; the first one's image from the stand-in
		waitFor(() -> frame.getChildCount() == 4 && ((ImageView) frame.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) frame.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 640);
		// shown in turn every 10 s, then the first again
		for (int shown : new int[] { 0, 1, 2, 0 }) {
			for (int i = 0; i < 3; i++) {
				// Only the current banner is VISIBLE and the other two are GONE; the fourth child,
				// the dots, is not checked.
				assertEquals(i == shown ? View.VISIBLE : View.GONE, frame.getChildAt(i).getVisibility());
			}
			// Each 10 s step moves to the next banner, and after the third the carousel wraps back
			// to the first.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}

		// linkType 0: the message in the app; 1: the page on the web
		frame.getChildAt(0).performClick();
		// A linkType 0 banner opens NewsDetailView, whose WebView gets the message content as data
		// rather than as a URL.
		NewsDetailView detail = follow(home, NewsDetailView.class);
		WebView web = detail.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("每日红包活动开始啦"));
		frame.getChildAt(1).performClick();
		webViewController page = follow(home, webViewController.class);
		assertEquals("扫码收款，到账快", text(page, R.id.title_bar_name));
		// A linkType 1 banner opens the web view screen, which loads the banner's link as a URL.
		assertEquals("http://www.scanpay.example/app2/path/promo.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

		// a pull asks the server again: the banners are built anew
		View first = frame.getChildAt(0);
		View refresh = home.findViewById(R.id.mainscrollview);
		long t = SystemClock.uptimeMillis();
		// Down, a 200 px downward move, and up on the scroll view together make the pull gesture.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 250, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 250, 0));
		waitFor(() -> frame.getChildCount() == 4 && frame.getChildAt(0) != first);
	}

	@Test
	public void autologinThenUpdateDownloadsAndOffersInstall() throws Exception {
		logIn(MERCHANT);
		// An old price in prefs lets the test see autologin overwrite it with the profile's
		// 268.50.
		prefs().edit().putString("price", "0.00").commit();
		homeViewController home = launch(homeViewController.class);
		// the stand-in accepts the stored token and answers the profile as it now is
		waitFor(() -> "268.50".equals(prefs().getString("price", null)));

		// 10 s later the update check
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> titled("版本更新提示"));
		assertEquals("发现新版本1.1：收款记录加载更快，修正若干问题。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming the update starts UpdataService, and Robolectric only records the start, so
		// the test builds and runs the service itself below.
		Intent download = shadowOf(home).getNextStartedService();
		assertEquals(UpdataService.class.getName(), download.getComponent().getClassName());

		// the started service downloads the new version, then the install prompt
		Robolectric.buildService(UpdataService.class, download).create().startCommand(0, 1);
		waitFor(() -> titled("下载完成！请更新至最新版本"));
		File apk = new File(MainApp.getInstance().apk.getPath());
		// The file the service saved must match the served APK byte for byte, and MainApp holds
		// its location.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/appserver/files/scanpay-1.1.apk")), Files.readAllBytes(apk.toPath()));
		answer(DialogInterface.BUTTON_POSITIVE);
		// The install intent is started from the application context, so it is read from the
		// application's shadow, not home's.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void staleTokenGivesDialogThenLogin() {
		logIn(MERCHANT);
		// A token the server does not know makes autologin fail and raise the re-login dialog.
		prefs().edit().putString("token", "stale").commit();
		homeViewController home = launch(homeViewController.class);
		waitFor(() -> titled("提示"));
		assertEquals("您的账号已在其他设备登录，请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button is the re-login choice: it clears the stored token and opens
		// LoginIntroView.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(prefs().getString("token", null));
		follow(home, LoginIntroView.class);
	}

	// the app's own autologin with a stale token: its prompt on the screen shown, then the login
	@Test
	public void appAutologinStaleTokenPromptsThenLogin() {
		logIn(MERCHANT);
		prefs().edit().putString("token", "stale").commit();
		// Any screen in front will do, and autologin is called on MainApp directly instead of
		// through home.
		launch(newsListView.class);
		MainApp.getInstance().autologin();
		waitFor(() -> titled("提示"));
		// a window token, which a device gives a dialog of a screen alone
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().token);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(prefs().getString("token", null));
		// Here the login screen is started from the application context, not from a screen.
		assertEquals(LoginIntroView.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	// a closed home no longer listens for the push screens' broadcast
	@Test
	public void closedHomeLeavesNoReceiver() {
		// The activity is built directly, so the test can drive its lifecycle all the way to
		// destroy.
		ActivityController<homeViewController> home = Robolectric.buildActivity(homeViewController.class).setup();
		CycleViewPager pager = (CycleViewPager) home.get().getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
		// Waits until the banners are built, so that destroy comes after home's start-up loading.
		waitFor(() -> ((FrameLayout) pager.getView()).getChildCount() == 4);
		home.pause().stop().destroy();
		// After destroy, no receiver may remain registered for MESSAGE_RECEIVED_ACTION.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(homeViewController.MESSAGE_RECEIVED_ACTION)));
	}

	private boolean titled(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog is null until some dialog has been shown, and String.valueOf turns
		// a null title into the text "null" instead of throwing.
		return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
	}
}
