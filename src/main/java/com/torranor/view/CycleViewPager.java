/*
 * Fragment that shows one ImageView at a time in a FrameLayout, with a row of round indicator dots
 * over it, and can advance on a timer. setData must follow onCreateView, which creates the frame,
 * indicator and handler. setData shows image 1 and starts the timer. position runs from 1 to
 * list.size().
 */
package com.torranor.view;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * 轮播图：一次显示一张图片，底部一排圆点
 */
public class CycleViewPager extends Fragment {

	public interface ImageCycleViewListener {
		void onImageClick(Map<String, Object> info, int postion, View imageView);
	}

	private FrameLayout frame;
	private LinearLayout indicator;
	private List<ImageView> views;
	private List<Map<String, Object>> list;
	private CycleViewPagerHandler handler;
	private boolean isCycle = false;
	private boolean isWheel = false;
	private int time = 5000;
	private int position = 1; // 当前显示第几张，1 到 n

	/**
	 * Each tick moves to the next image. At the last one it wraps to 1 only with isCycle,
	 * otherwise it stays. Because it reschedules itself every time, onDestroy must remove it.
	 */
	private Runnable wheel = new Runnable() {
		public void run() {
			if (position < list.size()) {
				show(position + 1);
			} else if (isCycle) {
				show(1);
			}
			handler.postDelayed(this, time);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		handler = new CycleViewPagerHandler(getActivity());
		frame = new FrameLayout(getActivity());
		indicator = new LinearLayout(getActivity());
		return frame;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(wheel);
		super.onDestroy();
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	/**
	 * @param views 循环时首尾各多一张（最后一张，全部，第一张）
	 */
	public void setData(List<ImageView> views, final List<Map<String, Object>> list,
			final ImageCycleViewListener listener) {
		this.views = views;
		this.list = list;
		frame.removeAllViews();
		indicator.removeAllViews();
		// This is 8 dp in pixels. At density 2.0, dot is 16, giving 16x16 dots with 8 px side
		// margins and 16 px above and below.
		int dot = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 1; i <= list.size(); i++) {
			final int p = i;
			ImageView view = item(p);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A click reports the 1-based position and the list entry at position - 1.
					listener.onImageClick(list.get(p - 1), p, v);
				}
			});
			frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			View point = new View(getActivity());
			point.setBackground(shape);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dot, dot);
			params.setMargins(dot / 2, dot, dot / 2, dot);
			indicator.addView(point, params);
		}
		frame.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		show(1);
		start();
	}

	public void setWheel(boolean isWheel) {
		this.isWheel = isWheel;
		start();
	}

	public void setTime(int time) {
		this.time = time;
		start();
	}

	/**
	 * 圆点居中
	 */
	public void setIndicatorCenter() {
		((FrameLayout.LayoutParams) indicator.getLayoutParams()).gravity = Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL;
		indicator.requestLayout();
	}

	private ImageView item(int p) {
		// With isCycle, index 0 holds the extra copy of the last image, so image p sits at index
		// p; without it, image p sits at p - 1. For three images with cycling, indices 1 to 3 are
		// used.
		return views.get(isCycle ? p : p - 1);
	}

	private void show(int p) {
		position = p;
		for (int i = 1; i <= list.size(); i++) {
			item(i).setVisibility(i == p ? View.VISIBLE : View.GONE);
			((GradientDrawable) indicator.getChildAt(i - 1).getBackground()).setColor(i == p ? Color.WHITE
					: Color.GRAY);
		}
	}

	/**
	 * Removing first keeps at most one pending tick, so repeated setTime or setWheel calls don't
	 * stack timers. The timer runs only with isWheel and more than one entry.
	 */
	private void start() {
		handler.removeCallbacks(wheel);
		if (isWheel && list != null && list.size() > 1) {
			handler.postDelayed(wheel, time);
		}
	}

}
