// Stand-in for the zoomable container that products.imageView wraps its image in (not served):
// a pinch scales the child, a double tap toggles 2x; a tap reaches the child (performClick) only once
// it is confirmed as a single tap.
package pl.polidea.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout {

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private float scale = 1f;

	public ZoomView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return getChildCount() > 0 && getChildAt(0).performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoom(scale > 1f ? 1f : 2f, e.getX(), e.getY());
				return true;
			}
		});
	}

	private void zoom(float newScale, float x, float y) {
		View child = getChildAt(0);
		if (child == null) {
			return;
		}
		scale = Math.max(1f, Math.min(newScale, 4f));
		child.setPivotX(x - child.getLeft());
		child.setPivotY(y - child.getTop());
		child.setScaleX(scale);
		child.setScaleY(scale);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		return true;
	}
}
