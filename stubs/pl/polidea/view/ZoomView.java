// Stand-in for the zoomable container that products.imageView wraps its image in (not served):
// a pinch scales the child, a double tap toggles 2x; other touches reach the child as usual
// (a second finger takes the gesture from it, so a pinch is no tap).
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
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return ev.getPointerCount() > 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}
}
