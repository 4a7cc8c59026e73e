/*
 * Registers a user by mobile number and an SMS code of four characters, then routes the user to a
 * profile-completion screen or back to the caller. getValidateCode asks the server to send a code
 * and, on success, starts a 60-step countdown that locks the phone field and the request button.
 * loginAction checks input and connectivity before registerAction posts the device details and
 * code. The server status picks the outcome: 0 shows the server's reason; 1 and 3 load the
 * category list into MainApp and open one of two edit screens by type; 2 stores the returned
 * profile in shared preferences and finishes with result 0. The countdown runs on a Timer thread
 * and posts to handler2, so updateTextView changes the button on the thread that built the
 * activity.
 */
package com.torranor.accountinfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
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

public class RegisterView extends BaseActivity implements View.OnClickListener {  
	
	private EditText username;
	private EditText password;
	private ProgressDialog progressDialog;   
	private InputMethodManager imm;
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences mSharedPreferences = null;
    private Timer mTimer = null; 
    private TimerTask mTimerTask = null;
    private Button validatebtn;
    private Intent intent;
    /**
     * Type passed in as the "utype" extra, with 1 as the default; a status 3 reply may overwrite
     * it with the server's type.
     */
    int registerType = 1;
    
	private static final int UPDATE_TEXTVIEW = 99;
	/**
	 * Countdown timing in milliseconds: the first tick comes one second after start, then one tick
	 * per second.
	 */
	private static int delay = 1000;
	private static int period = 1000;
    /**
     * Static, so it is shared by every instance of this screen; stopTimer puts it back to 60
     * whenever a countdown stops.
     */
    private static int count = 60;   
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spregisterview);
		intent = getIntent();
		TextView tview = (TextView)findViewById(R.id.title_bar_name);
		// Type 1 gets the first title and any other value gets the second, matching the later
		// choice between userEditController and userEditController2.
		tview.setText(intent.getIntExtra("utype", 1)==1?"商户入驻":"个人入驻");
		
		registerType = intent.getIntExtra("utype", 1);
		
		validatebtn = (Button)findViewById(R.id.validatebtn);
		mSharedPreferences = getSharedPreferences("app_share", MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
        menuImg.setOnClickListener(this);  
        
        
		TextView registerbtn01 = (TextView) findViewById(R.id.registerbtn01);
		registerbtn01.setOnClickListener(this); 
		TextView registerbtn02 = (TextView) findViewById(R.id.registerbtn02);
		registerbtn02.setOnClickListener(this); 
		
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		username.requestFocus();
		// The keyboard is requested at once, then again 100 ms later from a one-shot timer that
		// cancels itself so its thread ends after showing it.
		imm.showSoftInputFromInputMethod(username.getWindowToken(), 0);  
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				imm.showSoftInput(username, 0);
				timer.cancel();
				
			}
		}, 100);
	}
	
	/**
	 * Left empty; the back image is handled in onClick.
	 */
	public void backbtn(View view) {
		
	}
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Result 3 from a child screen is passed up unchanged so LoginIntroView can pass it on as
		// well.
		if (resultCode == 3) {
			Intent intent = new Intent();
			setResult(3, intent);
			this.finish();
		}
	super.onActivityResult(requestCode, resultCode, data);
	}

	public void addMyCartAction(View view) {
	}
	
	@Override
	public void onClick(View v) {
		// The keyboard is hidden first for every click, so moving to another screen never leaves
		// it open.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);		
		switch (v.getId()) {
		case R.id.backbtn:		
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);		
					Intent intent = new Intent();
					// Result 1 is not one of the codes LoginIntroView acts on, so going back just
					// returns to the entry screen.
					setResult(1, intent);
					this.finish();
					break;
		case R.id.registerbtn01:
			// Both text buttons open LoginView through the base class helper, without a request
			// code.
			this.openActivity(LoginView.class,null);
			break;
			
		case R.id.registerbtn02:
			this.openActivity(LoginView.class,null);
			break;
			
		default:
			break;
		}	
	}
	
	public void loginAction(View view) {
        ConnectivityManager manager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo info = manager.getActiveNetworkInfo(); 
        if(info !=null && info.isConnected()){ 

        	// Trimming and removing all whitespace turns an input such as "138 0013 8000" into one
        	// unbroken number before it is checked.
        	String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
        	String textField02_t = password.getText().toString().trim().replaceAll("\\s+", "");
        	
       
			// Checks run in order and stop at the first failure: empty phone, bad phone format,
			// then a code that is not exactly four characters long; only input that passes all
			// three reaches the server.
			if(textField01_t.equals("")) {
				username.requestFocus();
				imm.showSoftInput(username, 0);
			}else if(!Tools.isMobileNum(textField01_t)) {
				Toast.makeText(RegisterView.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				username.requestFocus();
				imm.showSoftInput(username, 0);
			}else if(textField02_t.equals("")|| textField02_t.length()!=4) {
				password.requestFocus();
				imm.showSoftInput(password, 0);	
				Toast.makeText(RegisterView.this, "请输入4位数验证码", Toast.LENGTH_SHORT).show();
			}else {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);					
				// The dialog cannot be cancelled by the user; the response listener's onFinish
				// hides it.
				progressDialog=ProgressDialog.show(this, null, "正在注册", true, false);
				progressDialog.show();
				registerAction();
			}
        }else{ 
            Toast ts = Toast.makeText(this, "当前网络不可用！", Toast.LENGTH_LONG); 
            ts.show(); 
        } 
		
	}
	
	public void registerAction() {
	    	String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
	        String url = "https://api.example/app2/app.php/register"; 
	        
	        TelephonyManager tm = (TelephonyManager) this
	        .getSystemService(Context.TELEPHONY_SERVICE);
	        String imei =tm.getDeviceId();
	        
	        AbRequestParams params = new AbRequestParams();        
	        // The body is one JSON string under the key "data". It carries the phone number, OS
	        // release, model, brand, device id (sent as both phoneid and uuid), local IP, the type
	        // and the typed code.
	        params.put("data", "{\"username\":\""+textField01_t+"\",\"loginSystem\":\""+android.os.Build.VERSION.RELEASE+"\",\"device\":\""+android.os.Build.MODEL+"\",\"phoneid\":\""+imei+"\",\"phoneinfo\":\""+android.os.Build.BRAND+"\",\"uuid\":\""+imei+"\",\"ip\":\""+Tools.getLocalIpAddress()+"\",\"utype\":\""+registerType+"\",\"code\":\""+password.getText().toString().trim().replaceAll("\\s+", "")+"\"}");       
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
	            	// The shared category list is emptied before any reply is read, so entries
	            	// from an earlier attempt never remain next to new ones.
	            	MainApp.getInstance().cateData.clear();
	            	JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(content);
						if (jsonObject.getString("status").equals("0")) {
							Toast.makeText(RegisterView.this, jsonObject.getString("reson").toString(),
									Toast.LENGTH_LONG).show();	
							// Any failure resets the countdown so the user can ask for a fresh
							// code straight away.
							stopTimer();
						}else if(jsonObject.getString("status").equals("1")) {	

							if (!jsonObject.getString("id").isEmpty()) {

								Toast.makeText(RegisterView.this, "注册成功,请完善资料",
										Toast.LENGTH_LONG).show();		
								

								// Each "cate" entry adds one map with cat_id and cat_name to
								// MainApp's list, which the edit screens opened next can read.
								JSONArray cateData = jsonObject.getJSONArray("cate");        				
								
		        				if (cateData.length() != 0 && cateData != null) {
		        					for (int i = 0; i < cateData.length(); i++) {
		                                JSONObject itemData = (JSONObject) cateData.opt(i);
		                                Map<String, Object> map = new HashMap<String, Object>();
		                                map.put("cat_id", itemData.getString("cat_id"));
		                                map.put("cat_name", itemData.getString("cat_name"));	
		                                MainApp.getInstance().cateData.add(map);
								    }
		        				}
		        				if(registerType==1){
		        					
					        		Intent intent = new Intent(RegisterView.this,userEditController.class);
					        		intent.putExtra("mobile", textField01_t);
					        		intent.putExtra("uid", jsonObject.getString("id"));
					        		// The edit screen is opened with request code 0 and gets the
					        		// phone number and the new user id; its result comes back
					        		// through onActivityResult, where only result 3 is acted on.
					        		startActivityForResult(intent,0);
		        				}else {
		        					
					        		Intent intent = new Intent(RegisterView.this,userEditController2.class);
					        		intent.putExtra("mobile", textField01_t);
					        		intent.putExtra("uid", jsonObject.getString("id"));
					        		startActivityForResult(intent,0);
		        				}
							}else {		
								Toast.makeText(RegisterView.this, "注册失败！请检查手机是否正确",
										Toast.LENGTH_LONG).show();	
								stopTimer();
							}							
						}else if(jsonObject.getString("status").equals("2")) {
								try {
									// Status 2 means the number already has an account: the whole
									// profile is saved to "app_share". A missing key throws before
									// commit, so nothing is stored and the catch shows a failure
									// instead.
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
									Toast.makeText(RegisterView.this, "您已注册账号，无需注册",
											Toast.LENGTH_LONG).show();
									Intent intent = new Intent();
									intent.putExtra("token", jsonObject.getString("token"));
									intent.putExtra("id", jsonObject.getString("id"));
									// Result 0 with a token and an id is what LoginIntroView
									// treats as a completed login.
									setResult(0, intent);
									RegisterView.this.finish();
								} catch (Exception e) {
									Toast.makeText(RegisterView.this, "注册失败！请检查手机号码是否正确",
											Toast.LENGTH_LONG).show();
									e.printStackTrace();
									stopTimer();
								}	
						}else if(jsonObject.getString("status").equals("3")) {	

							if (!jsonObject.getString("id").isEmpty()) {
								// Status 3 uses the server's type, not the one chosen on the entry
								// screen, to pick which edit screen opens.
								registerType = jsonObject.getInt("utype");
								Toast.makeText(RegisterView.this, "手机号已注册！您需要先完善资料",
										Toast.LENGTH_LONG).show();		
								

								JSONArray cateData = jsonObject.getJSONArray("cate");        				
								
		        				if (cateData.length() != 0 && cateData != null) {
		        					for (int i = 0; i < cateData.length(); i++) {
		                                JSONObject itemData = (JSONObject) cateData.opt(i);
		                                Map<String, Object> map = new HashMap<String, Object>();
		                                map.put("cat_id", itemData.getString("cat_id"));
		                                map.put("cat_name", itemData.getString("cat_name"));	
		                                MainApp.getInstance().cateData.add(map);
								    }
		        				}
		        				if(registerType==1){
					        		Intent intent = new Intent(RegisterView.this,userEditController.class);
					        		intent.putExtra("mobile", textField01_t);
					        		intent.putExtra("uid", jsonObject.getString("id"));
					        		startActivityForResult(intent,0);
		        				}else {
					        		Intent intent = new Intent(RegisterView.this,userEditController2.class);
					        		intent.putExtra("mobile", textField01_t);
					        		intent.putExtra("uid", jsonObject.getString("id"));
					        		startActivityForResult(intent,0);
		        				}
							}else {		
								Toast.makeText(RegisterView.this, "注册失败！请检查手机是否正确",
										Toast.LENGTH_LONG).show();	
								stopTimer();
							}	
						}else {		
							Toast.makeText(RegisterView.this, "注册失败！请检查手机是否正确",
									Toast.LENGTH_LONG).show();	
							stopTimer();
						}
					} catch (JSONException e1) {
						Toast.makeText(RegisterView.this, "注册失败！请检查手机是否正确",
								Toast.LENGTH_LONG).show();
						e1.printStackTrace();
						stopTimer();
					}		
	            }            
		        @Override
		        public void onFailure(int statusCode, String content, Throwable error) {
		        	Toast.makeText(RegisterView.this, "注册失败！请检查网络或稍后重试",
							Toast.LENGTH_LONG).show();	
		        	stopTimer();
		        }
	        });
	    }

	
	@Override
	protected void onDestroy() {
		// Cancels the countdown timer so its thread stops ticking after the screen is gone.
		stopTimer();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);		
			Intent intent = new Intent();
			setResult(1, intent);
			this.finish();
		}
		
		// Back is always consumed here after finishing with result 1; every other key goes to the
		// default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}	

	public void getValidateAction(View view) {		
    	String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
		// Uses the same phone checks as loginAction, but does not check connectivity.
		if(TextUtils.isEmpty(textField01_t)) {
			username.requestFocus();
			imm.showSoftInput(username, 0);	
		}else if(!Tools.isMobileNum(textField01_t)) {
			Toast.makeText(RegisterView.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			username.requestFocus();
			imm.showSoftInput(username, 0);
		}else {
			progressDialog=ProgressDialog.show(this, null, "正在获取验证码", true, false);
			progressDialog.show();	
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);	
			getValidateCode();
		}	
	}
	
	public void getValidateCode() {
    	String textField01_t = username.getText().toString().trim().replaceAll("\\s+", "");
        String url = "https://api.example/app2/app.php/getValidateCode"; 
        
        TelephonyManager tm = (TelephonyManager) this
        .getSystemService(Context.TELEPHONY_SERVICE);
        tm.getDeviceId();
        
        AbRequestParams params = new AbRequestParams();        
        // Only the normalised phone number is sent to ask for a code.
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
            	JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(content);
					// Status 0 means no code was sent: the server's reason is shown, the code
					// field is cleared and focused, and the countdown is reset.
					if (jsonObject.getString("status").equals("0")) {
						Toast.makeText(RegisterView.this, jsonObject.getString("reson").toString(),
								Toast.LENGTH_LONG).show();
						
						password.requestFocus();
						password.setText("");
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							
							@Override
							public void run() {
								imm.showSoftInput(password, 0);
								timer.cancel();
								
							}
						}, 100);	
						stopTimer();
					}
					else {								
						Toast.makeText(getApplicationContext(),"验证码已经发送", Toast.LENGTH_SHORT).show();						
						// Any status other than 0 counts as a sent code and starts the countdown;
						// startTimer first cancels any countdown already running.
						startTimer();
							
						progressDialog.hide();
						password.setText("");
						password.requestFocus();
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							
							@Override
							public void run() {
								imm.showSoftInput(password, 0);
								timer.cancel();
								
							}
						}, 100);	
						startTimer();
					}
				} catch (JSONException e1) {
					progressDialog.hide();
					Toast.makeText(RegisterView.this, "短信注册验证码获取失败！请稍候重试",
							Toast.LENGTH_LONG).show();
					password.requestFocus();
					password.setText("");
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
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
	            // On network failure the countdown is left alone, so a countdown still running
	            // keeps the button locked.
	            progressDialog.hide();
	            Toast.makeText(RegisterView.this, "短信注册验证码获取失败！请稍候重试",
						Toast.LENGTH_LONG).show();
	            password.requestFocus();
	            password.setText("");
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						imm.showSoftInput(password, 0);
						timer.cancel();
						
					}
				}, 100);	
	        }
        });
		
	}
	
    /**
     * Built on the thread that creates the activity, so messages posted from the Timer thread are
     * handled there and can change the button.
     */
    private Handler handler2 = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_TEXTVIEW:
                updateTextView();
                break;
            default:
                break;
            }          
        }
    };
 
    public void sendTimerMessage(int id) {
        if (handler2 != null) {
            // Message.obtain takes a message from the shared pool and targets it at handler2 with
            // the given what code.
            Message message = Message.obtain(handler2, id);
            handler2.sendMessage(message);
        }
    }
 
    // Locks the inputs and counts down once per second until a new code may be requested
    private void startTimer() {
        // Stopping first resets count to 60 and clears the old timer and task, so the null checks
        // below always create fresh ones.
        stopTimer();
        username.setEnabled(false);
        validatebtn.setEnabled(false);
        validatebtn.setTextColor(Color.rgb(200, 200, 200));
        
        if (mTimer == null) {
                mTimer = new Timer();
        }
 
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                public void run() {
                	 // The message is posted before the decrement, and the handler runs later on
                	 // its own thread, so the value it shows depends on when that happens.
                	 sendTimerMessage(UPDATE_TEXTVIEW);
                     count--;
                }
            };
        }
 
        if (mTimer != null && mTimerTask != null )
        	mTimer.schedule(mTimerTask, delay, period);
    }
 
    private void updateTextView() {
 
        // At 0 the countdown ends and the button is re-enabled. Values under 10 get a leading
        // zero, so 7 shows as "07" and 12 shows as "12".
        if (count == 0) {
            stopTimer();
        } else {
            if (count < 10) {
                validatebtn.setText(String.format("%1$s 后重试", "0" + String.valueOf(count)));
            } else {
                validatebtn.setText(String.format("%1$s 后重试", count));
            }
        
        }
    }
 
    /**
     * Undoes everything startTimer did: both inputs are enabled again, the button colour and label
     * return to normal, and count goes back to 60 for the next countdown.
     */
    private void stopTimer() {     
        validatebtn.setEnabled(true);
        validatebtn.setTextColor(Color.rgb(21,113, 250));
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
