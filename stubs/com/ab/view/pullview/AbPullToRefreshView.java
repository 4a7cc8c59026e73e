// Stand-in for the AndBase library's pull-to-refresh layout, which no registry serves: a vertical
// layout around a list or scroll view; a downward pull while that view is at its top, with a
// refresh listener set, shows the header and calls onHeaderRefresh, and onHeaderRefreshFinish
// hides the header again.
// There is no footer: load-more is never enabled by the app.
package com.ab.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class AbPullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(AbPullToRefreshView view);
	}

	private final AbListViewHeader mHeaderView;
	private final int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private boolean mRefreshing;
	private float mDownY;

	public AbPullToRefreshView(Context context) {
		this(context, null);
	}

	public AbPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = new AbListViewHeader(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mHeaderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public AbListViewHeader getHeaderView() {
		return mHeaderView;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	/** There is no footer to enable: the app always passes false. */
	public void setLoadMoreEnable(boolean enable) {
	}

	public void onHeaderRefreshFinish() {
		mRefreshing = false;
		mHeaderView.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return pulled(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		pulled(e);
		return true;
	}

	/** Records the down point; on a pull past the touch slop at the top, starts the refresh once. */
	private boolean pulled(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && e.getY() - mDownY > mTouchSlop
				&& contentAtTop() && mOnHeaderRefreshListener != null) {
			mRefreshing = true;
			mHeaderView.setVisibility(VISIBLE);
			mOnHeaderRefreshListener.onHeaderRefresh(this);
			return true;
		}
		return false;
	}

	private boolean contentAtTop() {
		View content = getChildAt(getChildCount() - 1);
		if (content == null || content == mHeaderView) {
			return true;
		}
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			return list.getFirstVisiblePosition() == 0
					&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		return content.getScrollY() == 0;
	}
}
