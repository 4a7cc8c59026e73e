/*
 * Splash screen that shows a bundled image, then opens homeViewController and closes itself.
 */
package com.torranor.scanpay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.torranor.global.BaseActivity;

import java.io.IOException;
import java.io.InputStream;

public class DefaultView extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.defaultview);
		ImageView iv = (ImageView) findViewById(R.id.splash_image);
		InputStream is = getResources().openRawResource(R.drawable.app1980);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decode is full rather than bounds-only, so the whole bitmap is loaded into memory.
		options.inJustDecodeBounds = false;
		Bitmap btp = BitmapFactory.decodeStream(is, null, options);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		iv.setImageBitmap(btp);

		this.post(new Runnable() {
			@Override
			public void run() {
				openActivity(homeViewController.class, null);

				// Finishing takes the splash off the back stack, so pressing back on the home
				// screen does not return here.
				DefaultView.this.finish();
			}
		}, 2000);
	}

}
