/*
 * Opens the image viewer with an image URL, then checks that the picture loads into the zoomable
 * view and that a single tap closes the screen. A tap counts only once the double-tap timeout has
 * passed with no second tap, so the test idles the main looper beyond that timeout before
 * checking.
 */
package com.torranor.products;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import java.time.Duration;

import org.junit.Test;

public class ImageViewTest extends AppTestBase {

	// the picture from the stand-in is shown; a single tap, once confirmed, closes the viewer
	@Test
	public void showsTheImageTapCloses() {
		Intent intent = new Intent(app(), imageView.class);
		intent.putExtra("imageurl", "http://www.scanpay.example/app2/path/banner1.png");
		imageView viewer = launch(imageView.class, intent);
		// The image is reached by position: the first child of the zoom view, which is itself the
		// first child of the content view.
		ViewGroup zoom = (ViewGroup) ((ViewGroup) viewer.findViewById(R.id.content)).getChildAt(0);
		ImageView image = (ImageView) zoom.getChildAt(0);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		long t = SystemClock.uptimeMillis();
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));
		// Idling for the double-tap timeout plus 100 ms lets the single-tap confirmation fire;
		// before then, a second tap could still arrive and the viewer stays open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
		assertTrue(viewer.isFinishing());
	}
}
