/*
 * Shows a QR code for a payment page URL built from the id saved in shared preferences, and lets
 * the user save that code to the gallery at a chosen size. onCreate sizes the header views,
 * derives a default code size from the screen width and calls loadDefaultValues to draw the code.
 * Tapping the record row opens a size dialog; the choice overwrites codeSize, redraws the code
 * off-screen and hands it to saveImage. Results from child screens and the back key become result
 * codes for the screen that started this one.
 */
package com.torranor.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbHttpUtil;
import com.ab.image.AbImageLoader;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.scanpay.R;
import com.torranor.util.QRCodeUtil;
import com.torranor.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class showQRController3 extends BaseActivity implements View.OnClickListener {

	public SharedPreferences mSharedPreferences = null;
	private AbHttpUtil mAbHttpUtil = null;

	private LinearLayout tixianRecord;
	private Intent intent;
	private ImageView qrimageview;
	private RelativeLayout topimgbg;
	private LinearLayout holderTop;
	private ProgressDialog progressDialog;// 进度条
	private AbImageLoader mAbImageDownloader = null;
	private InputMethodManager imm;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApp.getInstance().needToRefresh = true;
		setContentView(R.layout.spshowqrview3);
		MainApp.getInstance().needToRefresh = true;
		mAbImageDownloader = new AbImageLoader(this);
		topimgbg = (RelativeLayout) findViewById(R.id.topimgbg);
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int sW = mDisplay.getWidth();
		// The header keeps a 0.48 height-to-width ratio, so a 1080 px wide screen gives 1080 by
		// 518 after the cast truncates 518.4.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				sW, (int) (sW * 0.48));
		topimgbg.setLayoutParams(params);

		tixianRecord = (LinearLayout) findViewById(R.id.tixianRecord);
		tixianRecord.setOnClickListener(this);
		holderTop = (LinearLayout) findViewById(R.id.holderTop);
		LinearLayout.LayoutParams paramsT = new LinearLayout.LayoutParams(sW,
				(int) (sW * 0.48)
						+ Tools.getDpValue(holderTop, 65));
		holderTop.setLayoutParams(paramsT);
		intent = getIntent();
		mSharedPreferences = getSharedPreferences("app_share",
				Context.MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		qrimageview = (ImageView) findViewById(R.id.qrimageview);
		 
		int screen_width = getResources().getDisplayMetrics().widthPixels;
		// Integer math divides first, so 1080 / 4 = 270 and 270 * 3 = 810; this replaces the 1200
		// from the field initializer, which runs before onCreate.
		codeSize = screen_width / 4*3  ;

		loadDefaultValues();
	}

	// 二维码图片大小
	private int codeSize = 1200;
	/**
	 * Pixel sizes are matched by position to the entries of R.array.sizeArr shown in the save
	 * dialog; an index past these four throws, and the dialog's catch then shows the failure
	 * toast.
	 */
	private int[] sizeArr = { 128, 512, 1024, 2048 };

	public void loadDefaultValues() {

		String url;
		try {
			url = "http://www.qrpay.example/app2/wxpay/do/jsapi.php?id="
					+ mSharedPreferences.getString("id", null);
			Bitmap noIconBitmap = QRCodeUtil.createQRCode(url, codeSize);
			// 添加背景图片
			Bitmap qrBitmap = QRCodeUtil.addBackGround(Color.WHITE, noIconBitmap);
			qrimageview.setImageBitmap(qrBitmap);

		} catch (Exception e1) {
			// A failure is only logged, which leaves the image view without a code.
			e1.printStackTrace();
		}

	}

	public void backbtn(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result 4 is passed up as result 4 with type 1 and a re-login message, and super is not
		// called in this branch.
		if (resultCode == 4) {
			Intent intent = new Intent();
			intent.putExtra("type", "1");
			intent.putExtra("msg", "帐号有误，请重新登录");
			setResult(4, intent);
			finish();
		} else {
			// Result 3 is forwarded as 3 and the screen closes, but super still runs afterwards,
			// as it does for every other code.
			if (resultCode == 3) {
				Intent intent = new Intent();
				setResult(3, intent);
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {

		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.tixianRecord:
			String[] items = getResources().getStringArray(R.array.sizeArr);
			new AlertDialog.Builder(this).setTitle("请点击选择")
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								String url = "http://www.qrpay.example/app2/wxpay/do/jsapi.php?id="
										+ mSharedPreferences
												.getString("id", null);
								// Choosing the third entry sets 1024; this size applies to the
								// saved file and later saves, while the code already on screen
								// keeps its size.
								codeSize = sizeArr[which];
								Bitmap noIconBitmap = QRCodeUtil
										.createQRCode(url, codeSize);
								// 添加背景图片
								Bitmap qrBitmap = QRCodeUtil.addBackGround(
										Color.WHITE, noIconBitmap);
								// saveImage passes its file errors on, so a failed write reaches
								// this catch and only a written file is reported as saved.
								saveImage(qrBitmap);
								Toast.makeText(showQRController3.this,
										"已保存，请至相册查看", Toast.LENGTH_LONG)
										.show();
							 
							} catch (Exception e) {
								Toast.makeText(showQRController3.this,
										"保存失败，请重试", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}).show();

		// The tixianRecord case has no break and falls through to here, where it only breaks.
		default:
			break;
		}
	}

	// 保存图片
	public void saveImage(Bitmap bmp) throws IOException {
		// 首先保存图片
		File appDir = new File(Environment.getExternalStorageDirectory(),
				"Boohee");
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		// A millisecond timestamp name keeps repeated saves apart unless two of them land in the
		// same millisecond.
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(appDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			// 通知相册更新
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			// The scan broadcast goes out only after the stream is closed, so the gallery reads a
			// complete file.
			sendBroadcast(intent);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Back returns result 1 and closes. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			setResult(1, intent);
			finish();
		}
		// Returning true for back marks the key as handled, so the default back handling does not
		// also run; other keys return what super returns.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

	}

	protected void onResume() {

		super.onResume();
		JPushInterface.onResume(this);
		// Stores this activity as the app-wide current context in MainApp each time it comes to
		// the front.
		MainApp.getInstance().context = this;
	};

}
