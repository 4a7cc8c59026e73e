package com.torranor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/**
 * Shared by the tests: a fresh backend stand-in for each test, the JVM pointed at it, and the few
 * steps every test takes (waiting for the answers, following the screens the app opens).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected AppServer server;

	@Before
	public void startServer() {
		server = AppServer.start();
		server.pointJvmAtIt();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return app().getSharedPreferences("app_share", Context.MODE_PRIVATE);
	}

	/** Stores a logged-in profile as a login would, from the stand-in's user with that mobile. */
	protected void logIn(Map<String, String> profile) {
		SharedPreferences.Editor editor = prefs().edit();
		for (Map.Entry<String, String> e : profile.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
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
		return Robolectric.buildActivity(screen, intent).setup().get();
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
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
