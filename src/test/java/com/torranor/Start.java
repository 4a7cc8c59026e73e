/*
 * Robolectric walk-through of the app's start. It runs the AppServer backend and points the JVM at
 * it. It then builds the launcher DefaultView and each screen started after it, printing each
 * screen's title and visible texts. It ends by drawing the last screen into target/start.png.
 * Native graphics mode lets draw produce real pixels.
 */
package com.torranor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torranor.scanpay.DefaultView;
import com.torranor.scanpay.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServer;

/**
 * The app's start: the backend stand-in, the JVM pointed at it, then the launcher DefaultView and
 * every screen it opens in turn. Prints each screen and writes the last one to target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppServer server = AppServer.start();
		server.pointJvmAtIt();
		Activity screen = Robolectric.buildActivity(DefaultView.class).setup().get();
		show(screen);
		// Advances the main looper by 2 s of simulated time, so the launcher's delayed posts run
		// before the started screens are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next;
		// getNextStartedActivity consumes the intent, so the loop ends when the newest screen
		// starts nothing further. Each screen is built from the intent that started it.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// the answers come on other threads: let their callbacks run, 3 s at most
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			show(screen);
		}
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		server.stop();
	}

	static void show(Activity screen) {
		TextView title = (TextView) screen.findViewById(R.id.title_bar_name);
		System.out.println("screen: " + screen.getClass().getName() + (title != null ? " [" + title.getText() + "]" : ""));
		texts(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first and prints only shown TextViews that have text. Buttons and
	 * EditTexts are included, since they extend TextView.
	 */
	static void texts(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
