/*
 * Screen for confirming an account by SMS code: it shows the stored mobile number read-only, asks
 * a server to send a code to it, and passes a typed 4-digit code on to changePasswordView.
 * onCreate reads the "mobile" and "bankData" preferences, and may open a dialog whose button
 * requests the code at once. A successful request starts a countdown: a Timer task fires once per
 * second, posts UPDATE_TEXTVIEW through sendTimerMessage to handler2, and updateTextView redraws
 * the button label until count reaches 0. The fields count, mTimer and mTimerTask are shared by
 * startTimer, stopTimer and the tick task, and stopTimer always resets all three.
 */
package com.torranor.accountinfo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class validateMobileView extends BaseActivity implements View.OnClickListener {

	private EditText username;
	private EditText password;
	private InputMethodManager imm;
	private Intent intent;
	private ProgressDialog progressDialog = null;
	private Button validatebtn;
	
	private AbHttpUtil mAbHttpUtil = null;
	
	public SharedPreferences mSharedPreferences = null;
	
	/** 数据更新 */
	private static final int UPDATE_TEXTVIEW = 99;
	
    /**
     * The first tick comes delay ms after scheduling, then one every period ms. count holds the
     * seconds left and is static, so every instance shares it; stopTimer sets it back to 60.
     */
    private static int delay = 1000; //1s
    private static int period = 1000; //1s
    private static int count = 60;
	/**
	 * Both are null whenever no countdown runs. stopTimer cancels and clears them, and a cancelled
	 * Timer or TimerTask cannot be scheduled again, so startTimer builds new ones.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spregisterview);
		intent = getIntent();
		
		((TextView)findViewById(R.id.title_bar_name)).setText("验证账户");
		validatebtn = (Button)findViewById(R.id.validatebtn);
		mSharedPreferences = this.getSharedPreferences("app_share", MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        
        ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
        menuImg.setOnClickListener(this);
        
        TextView registerbtn01 = (TextView) findViewById(R.id.registerbtn01);
        registerbtn01.setOnClickListener(this);
        TextView registerbtn02 = (TextView) findViewById(R.id.registerbtn02);
        registerbtn02.setOnClickListener(this);
        
        LinearLayout bl =(LinearLayout)findViewById(R.id.btnbl);
        bl.setVisibility(View.GONE);
        
		username = (EditText)findViewById(R.id.username);
		// The number comes only from preferences and cannot be typed here. startTimer and
		// stopTimer later toggle whether the field is enabled.
		username.setText(mSharedPreferences.getString("mobile", null));
		username.setEnabled(false);
		password = (EditText)findViewById(R.id.password);
		
		password.requestFocus();
		imm.showSoftInputFromInputMethod(password.getWindowToken(), 0);
		
		// With the default "" the JSONObject constructor throws JSONException, which the catch
		// below swallows. A missing "password" or "id" key does the same, so in either case no
		// dialog is shown.
		String bankData =mSharedPreferences.getString("bankData", "");
		try{
			JSONObject jsonObject = new JSONObject(bankData);
			
			// The dialog opens when the stored password is empty or the id parses to 0. Its single
			// button asks for the code straight away.
			if((jsonObject.getString("password").length()==0)||Integer.parseInt(jsonObject.getString("id"))==0){
				AlertDialog.Builder normalDia= new AlertDialog.Builder(this);    
				normalDia.setTitle("错误 提示");    
				normalDia.setMessage("您还未设置提现密码，请先设置提现密码");    

				normalDia.setNegativeButton("返回", new DialogInterface.OnClickListener() {    
					public void onClick(DialogInterface dialog, int whichButton) { 
						imm.showSoftInput(password, 0);
						getValidateCode();
					}    
				});  

				// 创建一个普通对话框并通过Dialog显示出来  
				normalDia.create().show();
			}
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * A result code of 3 from changePasswordView closes this screen with result 0. Any other code
	 * leaves the screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	if(resultCode==3){
    		Intent intent = new Intent();
    		setResult(0,intent);
    		finish();
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void backbtn(View view){
		finish();
	}
	
	public void addMyCartAction(View v){
	}

	public void onClick(View v) {
		// This line assumes some view holds focus, because it reads
		// getCurrentFocus().getWindowToken() directly.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); //强制隐藏键盘
		switch (v.getId()) {
			case R.id.backbtn:
				finish();
				break;
			case R.id.registerbtn01:
				openActivity(LoginView.class,null);
				break;
			case R.id.registerbtn02:
				openActivity(LoginView.class,null);
				break;
		}
	}
	
	public void loginAction(View view){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
	      
		if (info != null && info.isConnected()) {
	         
			// All whitespace is removed from both fields, so " 12 34 " becomes "1234".
			String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
			String textField02_t = password.getText().toString().trim().replaceAll("\\s+", "");
			
			if(textField01_t.equals("")){                                   
				username.requestFocus();
				imm.showSoftInput(username, 0);
				return;
			} else {
				if(!Tools.isMobileNum(textField01_t)) {
					Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					username.requestFocus();
					imm.showSoftInput(username, 0);
					return;
		        }
			}
			// Only the length is checked. For example, "12a4" has four characters and is still
			// sent on to changePasswordView.
			if(textField02_t.equals("") || textField02_t.length() != 4){
				Tools.showFaild(this,"请输入4位数验证码");
				password.requestFocus();
				imm.showSoftInput(password, 0);
	        } else {
	        	Intent intent = new Intent(this,changePasswordView.class);
	        	intent.putExtra("code", textField02_t);
				// The screen is started for a result so that onActivityResult can see result code
				// 3 and close this screen too.
				startActivityForResult(intent, 0);
	        }
			
			
		}else{
          Toast ts = Toast.makeText(this, "当前网络不可用！", Toast.LENGTH_LONG);
          ts.show();
		}
	}

	@Override
	protected void onDestroy() {
		stopTimer();
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key sets result 1 before finishing. Returning true for it stops the default
		// handling, and every other key goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); //强制隐藏键盘
			Intent intent = new Intent();
			setResult(1,intent);
			finish();
		}  
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The number is checked with the same rules as in loginAction before any request is sent.
	 */
	public void getValidateAction(View v) {
		String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
		if (TextUtils.isEmpty(textField01_t)) {
			username.requestFocus();
			imm.showSoftInput(username, 0);
			return;
		} else {
			if(!Tools.isMobileNum(textField01_t)) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				username.requestFocus();
				imm.showSoftInput(username, 0);
				return;
	        }
		}
		getValidateCode();
	}
	
	public void getValidateCode() {
		// The dialog is indeterminate and cannot be cancelled. Each callback below hides it again.
		progressDialog = ProgressDialog.show(this, null, "正在获取验证码", true, false); 
		progressDialog.show();
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); //强制隐藏键盘
    	String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");

    	String url ="https://www.payserver.example/app2/app.php/getValidateCode"; 
	    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    tm.getDeviceId();
	    AbRequestParams params = new AbRequestParams();
		params.put("mobile", textField01_t);
		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener(){
				
			@Override
			public void onStart() {
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				progressDialog.hide();
				Toast.makeText(validateMobileView.this, "短信注册验证码获取失败！请稍候重试", Toast.LENGTH_LONG).show();
				password.requestFocus();
				password.setText("");
				// After a failure the code field is cleared and refocused, and the keyboard is
				// shown 100 ms later from a one-off Timer thread.
				new Timer().schedule(new TimerTask(){
				    public void run() { 
				    	 imm.showSoftInput(password, 0);  
				    }
				}, 100);
				
			}
				
			@Override
			public void onFinish() {
				progressDialog.hide();
			}
			@Override
			public void onSuccess(int statusCode, String content) {
					  
				progressDialog.hide();
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(content);    
					// A status of "0" means the server refused; its message comes from the "reson"
					// key and the countdown is reset. Any other status starts the countdown.
					if (jsonObject.getString("status").equals("0")) {
						Toast.makeText(validateMobileView.this, jsonObject.getString("reson").toString(), Toast.LENGTH_LONG).show();
						password.requestFocus();
						password.setText("");
						new Timer().schedule(new TimerTask(){
						    public void run() { 
						    	imm.showSoftInput(password, 0);  
						    }
						}, 100);
						stopTimer();
					} else {
						startTimer();
						progressDialog.hide();
						password.setText("");
						password.requestFocus();

						new Timer().schedule(new TimerTask(){
						    public void run() { 
						    	imm.showSoftInput(password, 0);  
						    }
						}, 100);
						startTimer();
					}
						 
				} catch (JSONException e1) {
					progressDialog.hide();
					Toast.makeText(validateMobileView.this, "短信注册验证码获取失败！请稍候重试", Toast.LENGTH_LONG).show();
					password.requestFocus();
					password.setText("");
					new Timer().schedule(new TimerTask(){
					    public void run() { 
					    	imm.showSoftInput(password, 0);  
					    }
					}, 100);
					e1.printStackTrace();
					stopTimer();
				}
				
					 
			}
		});
		
	}
	/**
	 * 发送消息
	 * @param what
	 */
	public void sendTimerMessage(int what){
		// This is called from the Timer thread. handler2 is built while the activity is
		// constructed, so its messages run on the UI thread, where views may be touched.
		if(handler2!=null){
			Message message = Message.obtain(handler2, what);
			handler2.sendMessage(message);
		}
	}
	
	/**
	 * 开启定时任务
	 */
	private void startTimer(){
		// Stopping first cancels any running countdown and sets count back to 60 before new Timer
		// objects are made. The button and the number field stay disabled until stopTimer runs
		// again.
		stopTimer();
		
		username.setEnabled(false);
		validatebtn.setEnabled(false);
		validatebtn.setTextColor(Color.rgb(200, 200, 200));
		if(mTimer == null){
			mTimer = new Timer();
		}
		
		if(mTimerTask == null){
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					sendTimerMessage(UPDATE_TEXTVIEW);
					// Each tick posts a message and then decrements count. After about 60 ticks
					// count reaches 0, and updateTextView ends the countdown.
					count--;
				}
			};
		}
	
		if(mTimer != null && mTimerTask != null )
			mTimer.schedule(mTimerTask, delay, period);
	}
	   
	/**
	 * 更新TextView数据
	 */
	private void updateTextView(){
		// At 0 the countdown stops and the button is restored. Values below 10 get a leading zero,
		// so 7 shows as "07 后重试", while 42 shows as "42 后重试".
		if(count == 0){
			stopTimer();
		}else if(count < 10){
			validatebtn.setText(String.format("%1$s 后重试", "0"+String.valueOf(count)));
		}else{
			validatebtn.setText(String.format("%1$s 后重试", count ));
		}
	}
	   

	private void stopTimer(){
		// This re-enables the button and the number field, restores the blue label "获取" and resets
		// count. onDestroy calls it so the timer stops posting once the screen is gone.
		validatebtn.setEnabled(true);
		validatebtn.setTextColor(Color.rgb(21, 113, 250));
		username.setEnabled(true);
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
		count = 60;
        validatebtn.setText("获取");
	}

	@SuppressLint("HandlerLeak")
	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only UPDATE_TEXTVIEW is handled; any other message is ignored.
			switch(msg.what){
				case UPDATE_TEXTVIEW: // 更新TextView数据
					updateTextView();
	        		break;
			}
		}
	};
}
