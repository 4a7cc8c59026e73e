/*
 * Shows the payment code for an order: the amount, a description, a method icon and the code
 * image. onCreate sizes the header views, computes codeSize from the screen width and calls
 * loadDefaultValues, which reads every value from the extras set by showQRController. For method 0
 * the qrcode extra is encoded into a bitmap on the device; otherwise it is handed to AbImageLoader
 * as an image location. Results 3 and 4 from screens started here are passed up, and the back key
 * returns 1.
 */
package com.torranor.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbHttpUtil;
import com.ab.image.AbImageLoader;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.scanpay.R;
import com.torranor.util.QRCodeUtil;
import com.torranor.util.Tools;

public class showQRController2  extends BaseActivity implements View.OnClickListener{
	private ProgressDialog progressDialog;
	private InputMethodManager imm;
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences mSharedPreferences=null;
	private Intent intent;
	private RelativeLayout topimgbg;
	private LinearLayout holderTop;
	private ImageView qrimageview;
	private ImageView paywayimg;
	private AbImageLoader mAbImageDownloader = null;
	/**
	 * The 1200 start value is replaced in onCreate before any code is drawn.
	 */
	private int codeSize=1200;
	private TextView payDesc;
	private TextView payMoneyView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spshowqrview2);
		// Set as soon as the code screen is shown, before any payment outcome is known.
		MainApp.getInstance().needToRefresh=true;
		mAbImageDownloader = new AbImageLoader(this);
		topimgbg=(RelativeLayout)findViewById(R.id.topimgbg);
        WindowManager wm = this.getWindowManager();
		 
        Display mDisplay = wm.getDefaultDisplay();
 
        int  sW  = mDisplay.getWidth();
        RelativeLayout.LayoutParams linearParams =new RelativeLayout.LayoutParams(sW, (int)(sW*0.48));
        topimgbg.setLayoutParams(linearParams);
		
		holderTop=(LinearLayout)findViewById(R.id.holderTop);
		// The holder is 48% of the width plus 65 dp, converted by Tools.getDpValue.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(sW, (int)(sW*0.48)+Tools.getDpValue(holderTop, 65));
		holderTop.setLayoutParams(params);
		intent = getIntent(); 
		mSharedPreferences=getSharedPreferences("app_share", Context.MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		ImageView menuImg=(ImageView)findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);

		payMoneyView=(TextView)findViewById(R.id.payMoneyView);
		payDesc=(TextView)findViewById(R.id.payDesc);
		qrimageview=(ImageView)findViewById(R.id.qrimageview);
		paywayimg=(ImageView)findViewById(R.id.paywayimg);
		int screen_width = getResources().getDisplayMetrics().widthPixels;
		// The division comes first, e.g. 1080 / 4 = 270, times 3 = 810 px.
		codeSize=screen_width/4*3;
		loadDefaultValues();
	}
	
	public void loadDefaultValues(){
		// The payway extra must be integer text such as "0" or "1", or parseInt throws.
		int paytype = Integer.parseInt(intent.getStringExtra("payway"));
		
		String remark="";
		// A non-empty remark gets a trailing "，", so "abc" produces "abc，通过" followed by the
		// method name and "支付".
		if(!intent.getStringExtra("remark").isEmpty() && !intent.getStringExtra("remark").equals("") ){
			remark=intent.getStringExtra("remark")+"，";
		}
		payMoneyView.setText("支付费用：￥"+intent.getStringExtra("paymoney"));
		payDesc.setText(remark+"通过"+intent.getStringExtra("paywayname")+"支付");
		if(paytype==0){
			paywayimg.setImageResource(R.drawable.spalipay);
			try {
				// Encoding errors are caught and only printed, so the screen stays open.
				Bitmap noIconBitmap = QRCodeUtil.createQRCode(intent.getStringExtra("qrcode"), codeSize);
				Bitmap qrBitmap =QRCodeUtil.addBackGround(Color.WHITE, noIconBitmap);  
				qrimageview.setImageBitmap(qrBitmap);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}else{
			paywayimg.setImageResource(R.drawable.spweixinpay);
			// The image is requested at 280 dp by 280 dp.
			mAbImageDownloader.display(qrimageview, intent.getStringExtra("qrcode"), Tools.getDpValue(qrimageview, 280), Tools.getDpValue(qrimageview, 280));
		}
	}
	public void backbtn(View view){
		finish();
	}
	/**
	 * Follows the same forwarding rule as showQRController, so results 3 and 4 reach the first
	 * screen and its caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==4){
			Intent intent = new Intent();
			intent.putExtra("type", "1");
			intent.putExtra("msg", "帐号有误，请重新登录");
			setResult(4,intent);
			finish();
			return;
		}else if(resultCode==3){
			Intent intent = new Intent();
			setResult(3,intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onClick(View v) {
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The back key always ends this screen with result 1; other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			setResult(1,intent);
			finish();
		}
		// Returning true consumes the back key after result 1 is set.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);	
		MainApp.getInstance().context=this;
	}
}
