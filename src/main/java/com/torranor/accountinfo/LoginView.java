/*
 * Runs phone-number login with an SMS code, and registration, over HTTP. getValidateAction checks
 * the number and getValidateCode requests a code, which starts a 60-second countdown on the code
 * button. loginAction checks the number and the code, and refreshTask posts them. The server's
 * status then decides the next step: save the profile and finish, offer registration through
 * registerAction, or open a profile-editing screen. The countdown state (mTimer, mTimerTask and
 * the static count) is shared by startTimer, the tick path through handler2 to updateTextView, and
 * stopTimer, which failure paths and onDestroy call to reset it.
 */
package com.torranor.accountinfo;

import android.app.Activity;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends BaseActivity implements View.OnClickListener {

	/**
	 * Message code that the countdown task posts on each tick and that handler2 sends to
	 * updateTextView.
	 */
	private static final int UPDATE_TEXTVIEW = 99;
	/**
	 * Milliseconds passed to Timer.schedule: the first tick comes 1000 ms after start.
	 */
	private static int delay = 1000;
	/**
	 * Milliseconds between later ticks, so count drops about once per second.
	 */
	private static int period = 1000;
	/**
	 * Seconds left in the countdown. It is static, so all instances share it, and stopTimer sets
	 * it back to 60.
	 */
	private static int count = 60;
	
	private EditText username;
	private EditText password;
	private InputMethodManager imm;
	/**
	 * Obtained in onCreate; the login, register and code requests all post through it.
	 */
	private AbHttpUtil mAbHttpUtil = null;
	/**
	 * Replaced before each request, so response callbacks hide whichever dialog was shown last.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The private "app_share" preferences; a successful login writes the user's profile fields
	 * here.
	 */
	public SharedPreferences mSharedPreferences = null;
	/**
	 * Null whenever no countdown runs; startTimer creates it and stopTimer cancels it and clears
	 * it.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Code-request button; it is disabled, greyed and relabelled while the countdown runs.
	 */
	private Button validatebtn;
	/**
	 * 1-based registration category chosen in the dialog; registerAction sends it as utype and
	 * uses it to pick the edit screen.
	 */
	int registerType = 1;

    /**
     * TimerTask.run executes on the Timer's background thread, so ticks are posted to this Handler
     * and the button is updated on the thread that created the activity.
     */
    private Handler handler2 = new Handler() {
		public void handleMessage(Message msg) { 
			switch(msg.what)
            {
            case UPDATE_TEXTVIEW:
                    updateTextView();
                    break;
            }       
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sploginview);
		// Must be set before any startTimer or stopTimer call, since both change this button
		// directly.
		validatebtn = (Button) findViewById(R.id.validatebtn);
		mSharedPreferences = this.getSharedPreferences("app_share", Activity.MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		imm  = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		
		TextView registerbtn01 = (TextView) findViewById(R.id.registerbtn01);
		registerbtn01.setOnClickListener(this);
		
		TextView registerbtn02 = (TextView) findViewById(R.id.registerbtn02);
		registerbtn02.setOnClickListener(this);
		
		username = (EditText) findViewById(R.id.username);	
		password = (EditText) findViewById(R.id.password);
		
		username.requestFocus();
		// The immediate request is backed by a one-shot timer below that shows the keyboard again
		// 100 ms later.
		imm.showSoftInputFromInputMethod(username.getWindowToken(), 0);
		//这里给它设置了个定时器 
        Timer timer = new Timer(); 
        timer.schedule(new TimerTask() { 
            public void run() { 
                    // Runs on the timer thread; cancel ends that timer after this single run.
                    imm.showSoftInput(username, 0); 
                    timer.cancel();
            } 
        }, 100); 
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

		// Result 3 from a child activity is passed unchanged to this screen's caller, and this
		// screen also closes.
		if(resultCode==3){ //退出
			Intent intent = new Intent();
			setResult(3, intent);	
			finish();
		}
		
		
		super.onActivityResult(requestCode, resultCode, data); 
	}

	
	public void backbtn(View view) {

	}
	
	public void addMyCartAction(View v) {

	}
	
	public void onClick(View v) {
		// Hides the keyboard for every click before the switch handles the view.
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		
		switch (v.getId()) {
		// 返回
		case R.id.backbtn:
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			// Result 1 is the cancel result; the back key in onKeyDown uses it too, while a
			// successful login uses 0.
			setResult(1, intent);
			finish();

			break;
		// Both register links open the same category picker.
		case R.id.registerbtn01:
			showRegister();
			break;
		case R.id.registerbtn02:
			showRegister();
			break;
		default:
			break;
		}
	}

	public void showRegister() {
		String[] items = getResources().getStringArray(R.array.type);
		
		new AlertDialog.Builder(this)
			.setTitle("请点击选择注册类别")
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Dialog positions start at 0 and utype starts at 1, so tapping the first item
					// sends utype 1; RegisterView is started with request code 2.
					int utype = which + 1;
					
		    		Intent intent = new Intent(LoginView.this, RegisterView.class);
		        	intent.putExtra("utype", utype);
		        	startActivityForResult(intent, 2);
				}
			})
			.show();
	}
	/************************执行登录***************************/
	public void loginAction(View view){     
        ConnectivityManager    cm   =   (ConnectivityManager)   this.getSystemService(CONNECTIVITY_SERVICE);  
        NetworkInfo   info     =   cm.getActiveNetworkInfo();  
        // With no connected network, only a toast is shown and nothing is sent.
        if     (info     !=   null     &&     info.isConnected())     {   
        	// Trimming and then removing all whitespace turns "138 0013 8000" into "13800138000"
        	// before the phone check.
        	String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
            String textField02_t = password.getText().toString().trim().replaceAll("\\s+", "");
            
            // An empty number shows no toast; the field only gets focus and the keyboard.
            if(textField01_t.equals("")){
            	username.requestFocus();
				imm.showSoftInput(username, 0);
            }else if(!Tools.isMobileNum(textField01_t)){
            	Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            	username.requestFocus();
				imm.showSoftInput(username, 0);
            }else if(textField02_t.equals("") || textField02_t.length() != 4){
            	password.requestFocus();
				imm.showSoftInput(password, 0);
            	Toast.makeText(this, "请输入4位数验证码", Toast.LENGTH_SHORT).show();
            }else{
            	imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            	// The dialog can't be cancelled (last argument false), so it stays until a request
            	// callback hides it.
            	progressDialog = ProgressDialog.show(this, null, "正在登录", true, false);
        		progressDialog.show();	
        		
        		// refreshTask reads both fields again and normalizes them the same way, so the
        		// values sent match the ones checked here.
        		refreshTask();	
            }
    		
           
        }     else     {          
	         Toast ts = Toast.makeText(this, "当前网络不可用！", Toast.LENGTH_LONG);  
	         ts.show(); 
	          
        } 

	}
	

	
	/*************************执行登录*********************************/
	public void refreshTask(){
		String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
		String url = "https://www.payapp.example/app2/app.php/login"; 
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// The same device id fills both phoneid and uuid in the payload.
    	String imei = tm.getDeviceId();
		AbRequestParams params = new AbRequestParams();     
		// The request is one form field, "data", holding a JSON object as a string; token is sent
		// empty and code carries the SMS code.
		params.put("data", "{\"username\":\""+textField01_t+"\",\"loginSystem\":\""+android.os.Build.VERSION.RELEASE
				+"\",\"device\":\""+android.os.Build.MODEL
				+"\",\"phoneid\":\""+imei
				+"\",\"phoneinfo\":\""+android.os.Build.BRAND
				+"\",\"uuid\":\""+imei
				+"\",\"ip\":\""+Tools.getLocalIpAddress()+"\",\"token\":\"\",\"code\":\""+password.getText().toString().trim().replaceAll("\\s+", "")+"\"}");
		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
			@Override
    		public void onStart() {
    			
    		}
    		
    		@Override
    		public void onFinish() {
				// Runs after both success and failure, so the dialog is hidden on every outcome.
				progressDialog.hide();
    		}   		
    		
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject jsonObject = new JSONObject(content);
					
					// Status "0" is a failed login, "2" an unregistered number, "3" an account to
					// finish editing, "1" success, "4" or "5" a server message, and any other
					// value a generic failure.
					if(jsonObject.getString("status").equals("0")){
						Toast.makeText(LoginView.this, "登录失败！请检查手机号码是否正确！", Toast.LENGTH_LONG)
						.show();
						// Resets the countdown so the user can request a fresh code at once.
						stopTimer();
				    	
					}else if(jsonObject.getString("status").equals("2")){
						// 手机号未注册，提示去注册
						AlertDialog.Builder normalDia    = new AlertDialog.Builder(LoginView.this);
						normalDia.setTitle("提示");
						normalDia.setMessage("您的手机号未注册，是否现在就去注册并使用扫码团？");
						// Picking a category stores registerType and calls registerAction, which
						// reuses the number and code still in the fields; the neutral button only
						// closes the dialog.
						normalDia.setNegativeButton("去注册", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								String[] items = getResources().getStringArray(R.array.type);
								
								new AlertDialog.Builder(LoginView.this)
									.setTitle("请点击选择注册类别")
									.setItems(items, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											registerType = which + 1;
											registerAction();
										}
									})
									.show();
								
							}
						});
						
						normalDia.setNeutralButton("返回", null );
						normalDia.create().show();
						
						
					}else if(jsonObject.getString("status").equals("3")){
						// getString throws JSONException if "id" is absent, and that lands in the
						// outer catch.
						if(!jsonObject.getString("id").isEmpty()){
							Toast.makeText(LoginView.this, jsonObject.getString("reson") , Toast.LENGTH_LONG).show();
							// The global category list is cleared and rebuilt from the "cate"
							// array, not added to.
							MainApp.getInstance().cateData.clear();
							JSONArray cateData = jsonObject.getJSONArray("cate");		
			    	        if(cateData.length()!= 0 &&cateData!=null){
			    	        	for(int i=0;i<cateData.length();i++){
			    	        		// The cast expects each array entry to be a JSON object with
			    	        		// cat_id and cat_name.
			    	        		JSONObject itemData = (JSONObject) cateData.opt(i);
			    					Map<String, Object> map = new HashMap<String, Object>(); 
			    					map.put("cat_id", itemData.getString("cat_id").toString()); 
			    					map.put("cat_name", itemData.getString("cat_name").toString()); 
			    	        		MainApp.getInstance().cateData.add(map);  
			    	        	}		
			    	        }	
			    	        
			    	        // The server's utype "1" opens userEditController and any other value
			    	        // opens userEditController2; both get mobile and uid and use request
			    	        // code 0.
			    	        if(jsonObject.getString("utype").equals("1")){
			    				Intent intent = new Intent(LoginView.this, userEditController.class);
			    				// textField01_t is the enclosing method's local, captured by this
			    				// listener.
			    				intent.putExtra("mobile", textField01_t);	
			    				intent.putExtra("uid", jsonObject.getString("id"));
			    				startActivityForResult(intent, 0);
			    	        }else{
			    	        	Intent intent = new Intent(LoginView.this, userEditController2.class);
			    				intent.putExtra("mobile", textField01_t);	
			    				intent.putExtra("uid", jsonObject.getString("id"));
			    				startActivityForResult(intent, 0);
			    	        }
			    	        
						}else{
							Toast.makeText(LoginView.this, "登录失败！请重试" , Toast.LENGTH_LONG)
							.show();
							stopTimer();
						}
					}else if(jsonObject.getString("status").equals("1")){
						// A missing key makes getString throw before commit, and uncommitted edits
						// are dropped, so no partial profile is saved.
						try {
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.putString("token", jsonObject.getString("token"));
							editor.putString("id", jsonObject.getString("id"));
							editor.putString("mobile", jsonObject.getString("mobile"));
							editor.putString("province", jsonObject.getString("province"));
							editor.putString("city", jsonObject.getString("city"));
							editor.putString("regin", jsonObject.getString("regin"));
							editor.putString("cat_id", jsonObject.getString("cat_id"));
							editor.putString("cat_name", jsonObject.getString("cat_name"));
							editor.putString("name", jsonObject.getString("name"));	
							editor.putString("address", jsonObject.getString("address"));
							editor.putString("reginCode", jsonObject.getString("reginCode"));
							editor.putString("contact", jsonObject.getString("contact"));
							editor.putString("phone", jsonObject.getString("phone"));
							editor.putString("image", jsonObject.getString("image"));
							editor.putString("price", jsonObject.getString("price"));
							editor.putString("enable", jsonObject.getString("enable"));
							editor.putString("enableTixian", jsonObject.getString("enableTixian"));
							editor.putString("total", jsonObject.getString("total"));
							editor.putString("totalMoney", jsonObject.getString("totalMoney"));
							editor.putString("utype", jsonObject.getString("utype"));
							editor.putString("bankData", jsonObject.getString("bankData"));
							editor.putString("config", jsonObject.getString("config"));
							editor.commit();
							MainApp.getInstance().needToRefresh = false;
								Toast.makeText(LoginView.this, "登录成功" , Toast.LENGTH_LONG)
								.show();
								Intent intent = new Intent();
								intent.putExtra("token",jsonObject.getString("token"));
								intent.putExtra("id",jsonObject.getString("id"));
								// Result 0 with token and id extras signals a successful login to
								// the caller.
								setResult(0, intent);	
								finish();	
							
						} catch (Exception e) {
							progressDialog.hide();	
							Toast.makeText(LoginView.this, "登录失败！请检查手机号码是否正确" , Toast.LENGTH_LONG)
							.show();
							e.printStackTrace();
							stopTimer();
						}	
					}else{						
		    			// Statuses "4" and "5" show the server's "reson" text; any other unknown
		    			// status shows a generic failure message.
		    			if(jsonObject.getString("status").equals("4") || jsonObject.getString("status").equals("5")){
		    				progressDialog.hide();
		    				Toast.makeText(LoginView.this, jsonObject.getString("reson") , Toast.LENGTH_LONG)
							.show();
		    			}else{
		    				progressDialog.hide();
			    			Toast.makeText(LoginView.this, "登录失败！请检查手机号码是否正确" , Toast.LENGTH_LONG)
							.show();
		    			}
		    			stopTimer();
					}
				} catch (JSONException e1) {
					progressDialog.hide();
					Toast.makeText(LoginView.this, "登录失败！请检查手机号码是否正确" , Toast.LENGTH_LONG)
					.show();
					e1.printStackTrace();
					stopTimer();
				}
			}
			
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				progressDialog.hide();
				Toast.makeText(LoginView.this, "登录失败！请检查网络或稍后重试" , Toast.LENGTH_LONG)
				.show();
				stopTimer();
			}
		});	
	}
	
	/********************注册**************************************/
	public void registerAction(){
		// Replaces the progressDialog reference, so the register callbacks hide this dialog.
		progressDialog = ProgressDialog.show(this, null, "正在注册", true, false);
		progressDialog.show();	
		
		String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
		String url = "https://www.payapp.example/app2/app.php/register"; 
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	String imei = tm.getDeviceId();
		AbRequestParams params = new AbRequestParams();    
		
	
		
		// Same payload as login, except utype (the chosen category) takes the place of token.
		params.put("data", "{\"username\":\""+textField01_t+"\",\"loginSystem\":\""+android.os.Build.VERSION.RELEASE
				+"\",\"device\":\""+android.os.Build.MODEL
				+"\",\"phoneid\":\""+imei
				+"\",\"phoneinfo\":\""+android.os.Build.BRAND
				+"\",\"uuid\":\""+imei
				+"\",\"ip\":\""+Tools.getLocalIpAddress()+"\",\"utype\":\""+registerType+"\",\"code\":\""+password.getText().toString().trim().replaceAll("\\s+", "")+"\"}");
		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
			@Override
    		public void onStart() {

    		}
    		
    		@Override
    		public void onFinish() {
				progressDialog.hide();	
    		}   		
    		
			@Override
			public void onSuccess(int statusCode, String content) {
				// Cleared before parsing, so a "0" or unparsable response leaves the category list
				// empty.
				MainApp.getInstance().cateData.clear();
				try {
					JSONObject jsonObject = new JSONObject(content);
					
					// Only "0" counts as failure here; any other status counts as success when
					// "id" is not empty.
					if(jsonObject.getString("status").equals("0")){
			    		Toast.makeText(LoginView.this, jsonObject.getString("reson").toString(), Toast.LENGTH_LONG)
			    		.show();		
					}else{
						if(!jsonObject.getString("id").isEmpty()){
							Toast.makeText(LoginView.this, "注册成功,请完善资料", Toast.LENGTH_LONG).show();
							JSONArray cateData = jsonObject.getJSONArray("cate");		
			    	        if(cateData.length()!= 0 &&cateData!=null){
			    	        	for(int i=0;i<cateData.length();i++){
			    	        		JSONObject itemData = (JSONObject) cateData.opt(i);
			    					Map<String, Object> map = new HashMap<String, Object>(); 
			    					map.put("cat_id", itemData.getString("cat_id").toString()); 
			    					map.put("cat_name", itemData.getString("cat_name").toString()); 
			    	        		MainApp.getInstance().cateData.add(map);  
			    	        	}		
			    	        }		
			    	        
							// Here the locally chosen registerType picks the edit screen, while
							// the login path uses the server's utype.
							if(registerType == 1){
								Intent intent = new Intent(LoginView.this, userEditController.class);
								intent.putExtra("mobile", textField01_t);	
								intent.putExtra("uid", jsonObject.getString("id"));
								startActivityForResult(intent, 0);
							}else{
								Intent intent = new Intent(LoginView.this, userEditController2.class);
								intent.putExtra("mobile", textField01_t);	
								intent.putExtra("uid", jsonObject.getString("id"));
								startActivityForResult(intent, 0);
							}
						}else{
							Toast.makeText(LoginView.this, "注册失败！请检查手机是否正确" , Toast.LENGTH_LONG)
							.show();
						}
					}
				} catch (JSONException e1) {
					progressDialog.hide();
					Toast.makeText(LoginView.this, "注册失败！请检查手机是否正确" , Toast.LENGTH_LONG)
					.show();
					e1.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				progressDialog.hide();
				Toast.makeText(LoginView.this, "注册失败！请检查网络或稍后重试" , Toast.LENGTH_LONG)
				.show();
			}
		});	
	}
	
	@Override
	protected void onDestroy() {
		stopTimer();
		super.onDestroy();
	}

	@Override    
	public boolean onKeyDown( int keyCode, KeyEvent event)   {  	
		// Back closes the screen with the cancel result 1, the same as the back button.
		if(keyCode == KeyEvent.KEYCODE_BACK ) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			setResult(1, intent);
			finish();		
			
		} 
		// Returns true for Back so the default handling doesn't also run; other keys go to the
		// superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);    
	}
	/*******************获取手机短信验证码*******************************************************************/
	public void getValidateAction(View v) {
		// Same number checks as loginAction, without the code check.
		String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
		if (TextUtils.isEmpty(textField01_t)) {
			username.requestFocus();
			imm.showSoftInput(username, 0);
			
		}else if(!Tools.isMobileNum(textField01_t)){
        	Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        	username.requestFocus();
			imm.showSoftInput(username, 0);      	
        }else{
        	progressDialog = ProgressDialog.show(this, null, "正在获取验证码", true, false);
    		progressDialog.show();	
    		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			getValidateCode();	
        }
	}
	
	public void getValidateCode(){
		String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
		String url = "https://www.payapp.example/app2/app.php/getValidateCode"; 
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	tm.getDeviceId();
		AbRequestParams params = new AbRequestParams();     
		// Only the mobile number is sent, as a plain form field rather than JSON.
		params.put("mobile", textField01_t);
		
		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
			@Override
    		public void onStart() {	
			
    		}
    		
    		@Override
    		public void onFinish() {	
				progressDialog.hide();	
    		}   		
    		
			@Override
			public void onSuccess(int statusCode, String content) {
				progressDialog.hide();
				try {
					JSONObject jsonObject = new JSONObject(content);
					
					// "0" means no code was sent: the server's reason is shown, the code field is
					// cleared and focused, and the countdown is reset.
					if(jsonObject.getString("status").equals("0")){
			    		Toast.makeText(LoginView.this, jsonObject.getString("reson").toString(), Toast.LENGTH_LONG)
			    		.show();
		        		password.requestFocus();
		        		password.setText("");
		        		Timer timer = new Timer(); 
		                timer.schedule(new TimerTask() { 
		                    public void run() { 
		                        imm.showSoftInput(password, 0); 
		                        timer.cancel();
		                } 
		                }, 100); 
			    		stopTimer();
					}else{
		    			Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
		    			Log.d("sp======", "validate code sent");
		    			// Starting the countdown disables the number field, so the number can't
		    			// change while the code is pending.
		    			startTimer();
		    			
		    			progressDialog.hide();
		        		password.setText("");
		        		password.requestFocus();
		        		
		        		Timer timer = new Timer(); 
		                timer.schedule(new TimerTask() { 
		                    public void run() { 
		                        imm.showSoftInput(password, 0); 
		                        timer.cancel();
		                } 
		                }, 100); 
		        		// startTimer begins with stopTimer, so this second call restarts the
		        		// countdown at 60 instead of adding a second timer.
		        		startTimer();
					}
				} catch (JSONException e1) {
					progressDialog.hide();
					Toast.makeText(LoginView.this, "短信登录验证码获取失败！请稍候重试" , Toast.LENGTH_LONG)
					.show();
					password.requestFocus();
	        		password.setText("");
	        		Timer timer = new Timer(); 
	                timer.schedule(new TimerTask() { 
	                    public void run() { //这个代表执行的任务 
	                        imm.showSoftInput(password, 0); 
	                        timer.cancel();
	                } 
	                }, 100); 
					e1.printStackTrace();
					stopTimer();
				}
			}
			
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// A network failure clears and refocuses the code field but leaves the countdown
				// as it is.
				progressDialog.hide();
				Toast.makeText(LoginView.this, "短信登录验证码获取失败！请稍候重试" , Toast.LENGTH_LONG)
				.show();
				password.requestFocus();
        		password.setText("");
        		Timer timer = new Timer(); 
                timer.schedule(new TimerTask() { 
                    public void run() { //这个代表执行的任务 
                        imm.showSoftInput(password, 0); 
                        timer.cancel();
                } 
                }, 100); 
			}
		});	
	}
/**
	 * 发送定时器消息
	 * 
	 * @param id
	 */
	public void sendTimerMessage(int id) {
		if (handler2 != null) {
			// Called from the timer thread; Message.obtain takes a pooled message addressed to
			// handler2.
			Message message = Message.obtain(handler2, id);
			handler2.sendMessage(message);
		}
	}
	
	  /**
     * 启动定时器
     */
    private void startTimer() {
    	// Cancels any running countdown and sets count back to 60 first, so only one timer ever
    	// ticks.
    	stopTimer();
		username.setEnabled(false);
		validatebtn.setEnabled(false);
		validatebtn.setTextColor(Color.rgb(200, 200, 200));
        
        // stopTimer has just cleared both fields, so a new Timer and task are always made; a
        // cancelled Timer can't be scheduled again.
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                public void run() {
                    sendTimerMessage(UPDATE_TEXTVIEW);
                    // count is decremented on the timer thread after the message is posted; once
                    // it reaches 0, the next message that is handled stops the countdown.
                    count--;
                }
            };
        }

        if(mTimer != null && mTimerTask != null )
        mTimer.schedule(mTimerTask, delay, period);
    }

    /**
     * 更新显示
     */
    private void updateTextView()
    {
    	// At 0 the countdown ends and stopTimer restores the button. Values below 10 get a leading
    	// zero, so 7 shows "07 后重试" and 45 shows "45 后重试".
    	if(count == 0){
    	   stopTimer();
    	}else{
    		if(count<10){
    			validatebtn.setText(String.format("%1$s 后重试", "0"+String.valueOf(count)));
    		}else{
    			validatebtn.setText(String.format("%1$s 后重试",count));
    		}
    	}
    }
    
    /**
     * 停止定时器
     */
    private void stopTimer(){
    	// Re-enables the button and the number field, restores the blue text and the "获取" label,
    	// and sets count back to 60; the many failure paths and onDestroy call it so no timer
    	// keeps ticking.
    	validatebtn.setEnabled(true);
    	validatebtn.setTextColor(Color.rgb(21, 113, 250));
    	username.setEnabled(true);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {

            mTimerTask.cancel();
            mTimerTask = null;
        }
        
        count = 60;
        validatebtn.setText("获取");
    }
}
