package com.torranor.products;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import org.junit.Test;

public class ImageViewTest extends AppTestBase {

	@Test
	public void showsTheImagePinchZoomsTapCloses() {
		Intent intent = new Intent(app(), imageView.class);
		intent.putExtra("imageurl", "http://www.scanpay.example/app2/path/banner1.png");
		imageView viewer = launch(imageView.class, intent);
		ViewGroup zoom = (ViewGroup) ((ViewGroup) viewer.findViewById(R.id.content)).getChildAt(0);
		ImageView image = (ImageView) zoom.getChildAt(0);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		// two fingers spread apart: the image grows, the viewer stays
		long t = SystemClock.uptimeMillis();
		zoom.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 140, 200));
		zoom.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 180, 200));
		for (int i = 1; i <= 5; i++) {
			zoom.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 140 - 25 * i, 200, 180 + 25 * i, 200));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(image.getScaleX() > 1.5f);
		assertFalse(viewer.isFinishing());

		// a tap closes it
		t = SystemClock.uptimeMillis() + 1000;
		zoom.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 160, 200));
		zoom.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 160, 200));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.isFinishing());
	}

	/** A touch event with one pointer per (x, y) pair. */
	private static MotionEvent touch(long down, long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
