/*
 * Shows one image from the URL in the imageurl extra, full-screen and zoomable, and closes when
 * tapped. onCreate builds the ImageView in code, sizes it to the display, loads it through
 * AbImageLoader, wraps it in a ZoomView and adds that to the content layout. onResume and onPause
 * report the activity's state to JPush.
 */
package com.torranor.products;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.ab.image.AbImageLoader;
import com.torranor.global.MainApp;
import com.torranor.scanpay.R;

import java.io.IOException;
import java.io.InputStream;

import pl.polidea.view.ZoomView;

public class imageView extends Activity{
	RelativeLayout content;
	private ImageView imageView;
	private Intent intent;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
        setContentView(R.layout.imageview);
        intent = this.getIntent();
        content = (RelativeLayout) findViewById(R.id.content); 
       
        imageView = new ImageView(this);
       
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);  
        Display display = wm.getDefaultDisplay(); 
        android.view.ViewGroup.LayoutParams params;
        int height = display.getHeight();
        int width = display.getWidth();
       
        // Width and height are the full display size in pixels, so the image fills the screen
        // before any zoom.
        params = new LinearLayout.LayoutParams(width, height);
        
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// imageView.this names the enclosing activity, not the field of the same name.
				imageView.this.finish();
			}
        	
        });
        AbImageLoader mAbImage = new AbImageLoader(this);
   	 	mAbImage.display(imageView, intent.getStringExtra("imageurl"));
        ZoomView zoomView = new ZoomView(this);
        zoomView.addView(imageView);
        content.addView(zoomView);
	}
    /**
     * Opens path under the app's assets and turns the stream into a Drawable; an IOException is
     * only logged.
     */
    private Drawable getImageDrawable(String path) {
		InputStream ims = null;
		try {
			// 是自己在assets中定义的路径地址
			ims = this.getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 将输入流转为Drawable对象
		Drawable d = Drawable.createFromStream(ims, null);
		return d;
	}
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		// Sets this screen as the app-wide context in MainApp whenever it returns to the front.
		MainApp.getInstance().context = this;
	};
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	};

}
