package com.torranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;

/**
 * Shared by the tests: a fresh backend stand-in for each test, the JVM pointed at it, and the few
 * steps every test takes (waiting for the answers, following the screens the app opens).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The stand-in's seed merchant (pay password 123456) and personal user. */
	protected static final String MERCHANT = "13800138001", PERSONAL = "13900139002";

	protected AppServer server;

	private HttpServer refusing;

	private final ArrayList<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() {
		server = AppServer.start();
		server.pointJvmAtIt();
	}

	/**
	 * Lets the answers still on their way reach their screens, then closes the screens, so that no
	 * late answer or countdown of this test touches a window while the next test is set up. Every
	 * call that carries the account's data or the update went over https.
	 */
	@After
	public void stopServer() {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "AbHttpUtil".equals(t.getName())));
		for (ActivityController<?> screen : screens) {
			screen.close();
		}
		server.stop();
		if (refusing != null) {
			refusing.stop(0);
		}
		for (String request : server.requests) {
			assertTrue(request, !request.contains("/app2/app") || request.startsWith("https:")
					|| request.matches(".*/(getBannerData|getCateList|getZhiyeList)"));
		}
	}

	/** Points the JVM at a backend that answers every call with status 0, until pointed back. */
	protected void refuseAll() throws IOException {
		refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 14);
			ex.getResponseBody().write("{\"status\":\"0\"}".getBytes());
			ex.close();
		});
		refusing.start();
		System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
	}

	/** Taps a list's load-more button while the backend refuses, then while it is down: each time it offers a retry. */
	protected void refusedThenDown(Button more) throws IOException {
		refuseAll();
		more.performClick();
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		server.pointJvmAtIt();
		server.stop();
		more.performClick();
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals("加载失败！请点击重试", more.getText().toString());
	}

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return app().getSharedPreferences("app_share", Context.MODE_PRIVATE);
	}

	/** Stores the stand-in's user with that mobile in app_share, as its login answer would. */
	protected void logIn(String mobile) {
		JSONObject user = server.users.get(mobile);
		SharedPreferences.Editor editor = prefs().edit();
		for (Iterator<String> keys = user.keys(); keys.hasNext();) {
			String key = keys.next();
			editor.putString(key, user.optString(key));
		}
		editor.commit();
	}

	/** Runs the main looper until the condition holds, while the stand-in answers on other threads. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting");
	}

	protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	protected <T extends Activity> T launch(Class<T> screen) {
		return launch(screen, new Intent(app(), screen));
	}

	/** Opens the screen that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		if (!screen.getName().equals(next.getComponent().getClassName())) {
			fail("started " + next.getComponent().getClassName() + ", not " + screen.getName());
		}
		return launch(screen, next);
	}

	protected void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		assertNotNull("no view", v);
		tap(screen, v);
	}

	/** Clicks the view that shows the label (buttons wired in a layout by android:onClick). */
	protected void press(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(v -> !label.equals(((TextView) v).getText().toString()));
		assertFalse("no " + label, found.isEmpty());
		tap(screen, found.get(0));
	}

	/** Robolectric keeps no current focus of its own: it gets the focused view, as on a device. */
	private void tap(Activity screen, View v) {
		shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView().findFocus());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the dialog shown last. */
	protected void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the prompt shown last (the pay password) and presses its positive button. */
	protected void enterPassword(String password) {
		((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(password);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Hands the finished screen's result back to the screen that started it. */
	protected void back(Activity from, Activity child) {
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
