/*
 * Base Activity with two helpers for subclasses: open a screen with optional Bundle extras, and
 * post a Runnable after a delay on a Handler bound to the main looper.
 */
package com.torranor.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class BaseActivity extends Activity {

	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 打开页面，bundle 的内容作为参数
	 */
	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/**
	 * 延时在主线程执行
	 */
	public void post(Runnable runnable, long delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}

}
