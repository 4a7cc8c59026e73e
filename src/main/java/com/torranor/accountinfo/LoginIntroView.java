/*
 * Shows the entry screen with a full-size background image and sends the user to login or
 * registration. Login opens LoginView with request code 0. Registration first asks for a type from
 * a string-array list, then opens RegisterView with that type. Results from either child come back
 * through onActivityResult, which decides whether this screen closes, reopens login or passes a
 * result upward.
 */
package com.torranor.accountinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;

import java.io.IOException;
import java.io.InputStream;

public class LoginIntroView extends BaseActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sploginintroview);
		
		ImageView iv = (ImageView) findViewById(R.id.splash_image);
		InputStream is = getResources().openRawResource(R.drawable.bgloginbg_iphone);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds false the pixels are really decoded, not only the image size, so
		// btp holds a usable bitmap.
		options.inJustDecodeBounds = false;
		Bitmap btp = BitmapFactory.decodeStream(is, null, options);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		iv.setImageBitmap(btp);
			
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the activity's default key handling, so the
		// back key does not close this screen.
		return false;
	}

	public void onLoginAction(View view) {
		Intent intent = new Intent(LoginIntroView.this,LoginView.class);
		startActivityForResult(intent,0);
	}
	
	public void onRegisterAction(View view) {	
		String[] items = getResources().getStringArray(R.array.type);
		new AlertDialog.Builder(this).setTitle("请点击选择注册类别").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The list index is zero-based but the type is one-based: the first item gives
				// utype 1, which RegisterView treats as its default type.
				int utype = which+1;
				Intent intent = new Intent(LoginIntroView.this,RegisterView.class);
				intent.putExtra("utype", utype);
				startActivityForResult(intent,2);
			}
		}).show();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		
		// A child that finishes without setResult also gives 0 but with null data, which the null
		// check turns away; only a non-empty token and id close this screen as logged in.
		if (resultCode == 0 && data != null) {
			if(!data.getStringExtra("token").equals("")&&!data.getStringExtra("id").equals("")) {
				Intent intent = new Intent();
				setResult(0, intent);
				this.finish();
			}else {
				Toast.makeText(this, "登录信息错误，请重新登录！", Toast.LENGTH_LONG).show();
			}
		}else if(resultCode == 2) {
			Intent intent = new Intent(LoginIntroView.this,LoginView.class);
			startActivityForResult(intent,0);
		}else if(resultCode == 3) {
			Intent intent = new Intent();
			setResult(3, intent);
			this.finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
