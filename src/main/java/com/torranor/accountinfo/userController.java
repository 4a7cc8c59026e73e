/*
 * Shows the signed-in account screen: avatar, company name, balance and two setup hints, all read
 * from the "app_share" preferences, and routes each tap to an editing, password, phone or record
 * screen. Before opening either of the two money screens it checks the enableTixian flag and the
 * stored bankData JSON. It then asks for a payment password, MD5-hashes it and posts it to the
 * server, and only a reply status of "1" stores the returned bankData and starts the screen. When
 * MainApp's needToRefresh is set, a delayed login rewrites every cached profile key and redraws. A
 * rejected login or a child result of 4 finishes this activity with result 4, and a child result
 * of 3 is passed up as 3.
 */
package com.torranor.accountinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.image.AbImageLoader;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.scanpay.R;
import com.torranor.tixian.tixianApplyView;
import com.torranor.tixian.tixianView;
import com.torranor.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view uses this activity as its listener, and onClick sends each tap on to a goto
 * method according to the view id.
 */
public class userController extends BaseActivity implements View.OnClickListener {
	/**
     * HTTP请求类
     */
    private AbHttpUtil mAbHttpUtil = null;
    /**
     * SharedPreferences
     */
    public SharedPreferences mSharedPreferences  = null;
    
    /**
     * 图片下载类
     */
    private AbImageLoader mAbImageDownloader = null;
    ImageView avatar ;

    private InputMethodManager imm;
	/**
	 * One field serves the progress dialog opened in the password dialog and every callback of
	 * that request, so it must be set before the post is sent.
	 */
	private ProgressDialog progressDialog;
	  private RelativeLayout wrap01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    
		    setContentView(R.layout.spaccountinfoview);
		    imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    wrap01 = (RelativeLayout) findViewById(R.id.wrap01);
		    Display mDisplay = getWindowManager().getDefaultDisplay();
		    int sW = mDisplay.getWidth();
		    // Sets the header height to 77% of the screen width; a 1080 px wide display gives
		    // (int)(1080*0.77) = 831 px.
		    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(sW,(int)(sW*0.77));  
		    wrap01.setLayoutParams(params);
		    
		    mAbImageDownloader = new AbImageLoader(this);
			avatar = (ImageView) findViewById(R.id.avatar);
			avatar.setOnClickListener(this);
		    
			 mSharedPreferences = getSharedPreferences("app_share", Context.MODE_PRIVATE);
		    //获取HttpUtil实例
	        mAbHttpUtil = AbHttpUtil.getInstance(this);

	        ImageView menuImg = (ImageView) findViewById(R.id.title_bar_menu_btn);
	        menuImg.setOnClickListener(this);
	        
	      
	        ImageView avatar = (ImageView) findViewById(R.id.avatar);
			avatar.setOnClickListener(this);
			
			ImageView avatarHolder = (ImageView) findViewById(R.id.avatarholder);
			avatarHolder.setOnClickListener(this);
			
			LinearLayout  editbtn = (LinearLayout) findViewById(R.id.editbtn);
			editbtn.setOnClickListener(this);
	        
			LinearLayout  tixianBtn = (LinearLayout) findViewById(R.id.tixianBtn);
			tixianBtn.setOnClickListener(this);
			
			LinearLayout  tixianRecord = (LinearLayout) findViewById(R.id.tixianRecord);
			tixianRecord.setOnClickListener(this);

			RelativeLayout tixianzhanghu = (RelativeLayout) findViewById(R.id.tixianzhanghu);
			tixianzhanghu.setOnClickListener(this);
			
			RelativeLayout shezhimima = (RelativeLayout) findViewById(R.id.shezhimima);
			shezhimima.setOnClickListener(this);
			
			RelativeLayout  bondmobilebtn = (RelativeLayout) findViewById(R.id.bondmobilebtn);
			bondmobilebtn.setOnClickListener(this);
			// Fills the views from the cached values right away, so the screen shows data before
			// any refresh arrives.
			reloadData();
			
			  // autologin is scheduled through post with a delay argument of 300 rather than
			  // called inline, so the network request starts after onCreate has returned.
			  post(new Runnable() {  
		            public void run() {  
		            	 autologin();
		  
		            }  
		        }, 300);  
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			 finish();
			break;
		case R.id.avatarholder:
			gotoAccountView();
			break;
		case R.id.avatar:
			gotoAccountView();
			break;
		case R.id.editbtn:
			gotoAccountView();
			break;
		case R.id.tixianBtn:
			 gotoTixianView();
			break;
		case R.id.tixianRecord:
		{
			Intent intent = new Intent(this, tixianRecord.class);
            startActivityForResult(intent, 0);
		}
			
			break;
		case R.id.tixianzhanghu:
			gotoTixianzhanghu();
			break;
		case R.id.shezhimima:
			gotoShezhimima();
			break;
		case R.id.bondmobilebtn:
			gotoBondmobilebtn();
			break;

		default:
			break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that returns 4 reports an account problem; this screen returns 4 in turn with a
		// relogin message, so the code passes up the activity stack.
		if ( resultCode == 4 ){
			Intent intent = new Intent();
	        intent.putExtra("type", "1");
	        intent.putExtra("msg", "帐号有误，请重新登录");
	        setResult(4, intent);
	        finish();
		}else {
			// For result 3 the activity finishes and also calls super, so the base class still
			// sees the result.
			if ( resultCode == 3 ){
				Intent intent = new Intent();
		        setResult(3, intent);
		        finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	public void gotoTixianzhanghu(){
		validateUser(1);
	}
	public void gotoShezhimima(){
		Intent intent = new Intent(this, validateMobileView.class);
	     startActivityForResult(intent, 0);
	}
	public void gotoBondmobilebtn(){
		Intent intent = new Intent(this, phoneList.class);
	     startActivityForResult(intent, 0);
	}
	public void showAlert(String str){
  		  AlertDialog.Builder normalDia =  
  	    new AlertDialog.Builder(this); 
  	        normalDia.setTitle("提示");  
  	        normalDia.setMessage(str);  
  	        
  	        normalDia.setNegativeButton("返回", null);  
  	        normalDia.create().show();  
	}
	public void  gotoTixianView(){
		// Expects "enableTixian" to hold an integer string; only the value 1 allows the next step.
		int status = Integer.parseInt(mSharedPreferences.getString("enableTixian", null));
		if ( status == 1 ){
			String bankData = mSharedPreferences.getString("bankData", "");
			try {
				JSONObject jsonObject   = new JSONObject(bankData);
				// The account counts as unset when id is 0 or cardNum or cardName is empty; a
				// missing key throws JSONException and shows the same alert.
				if (Integer.parseInt(jsonObject.getString("id"))==0||jsonObject.getString("cardNum").length()==0||jsonObject.getString("cardName").length()==0){
					  showAlert("您还未设置提现账户，请先设置");
				}else {  
					 // This repeats the negated test, so validateUser(0) runs exactly when the
					 // account is complete.
					 if (Integer.parseInt(jsonObject.getString("id"))!=0&&jsonObject.getString("cardNum").length()!=0&&jsonObject.getString("cardName").length()!=0){
						 validateUser(0);
					 }
				}
			} catch (JSONException e) {
				showAlert("您还未设置提现账户，请先设置");
				e.printStackTrace();
			}  
		}else {  
			 showAlert("您的账号暂时无法使用提现功能，请我们的联系客服");
		}
	}
	public void accessValidate(){
		int status = Integer.parseInt(mSharedPreferences.getString("enableTixian", null));
		if ( status != 1 ){
			 showAlert("您的账号暂时无法使用提现功能，请我们的联系客服");
		}
	}
	/**
	 * type chooses where a correct password leads: 1 opens tixianView and any other value opens
	 * tixianApplyView.
	 */
	public void validateUser(final int type){
		String bankData = mSharedPreferences.getString("bankData", "");
		try {
			JSONObject jsonObject   = new JSONObject(bankData);
			// Without a stored password or with id 0 there is nothing to check against, so the
			// user goes to validateMobileView to set one up first.
			if (jsonObject.getString("password").length()==0||Integer.parseInt(jsonObject.getString("id"))==0){
				gotoPasswordView();
			}else {  
				AlertDialog.Builder alert = new AlertDialog.Builder(this); 
		    
				final EditText edittext = new EditText(this);
				edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				alert.setTitle("请输入支付密码");
				alert.setView(edittext); 
				
				 edittext.requestFocus();  
				 // A dialog that is not yet shown has no window token, so the keyboard is
				 // requested again 100 ms later and the timer cancels itself after one run.
				 this.imm.showSoftInputFromInputMethod(edittext.getWindowToken(), 0); 
				 // 稍后再弹出软键盘，等待对话框显示
				 Timer timer = new Timer();
				 timer.schedule(new TimerTask() {

				     public void run() {
				         imm.showSoftInput(edittext, 0);
				         timer.cancel();

				     }

				 },100); 
				
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	  imm.hideSoftInputFromWindow(edittext.getWindowToken(),0); 
						String str = edittext.getText().toString();
						
						// An empty entry never reaches the server; the retry dialog reopens this
						// same password prompt.
						if (str.equals("")){
							showRetryView(type,"密码不为空!");
						}else {
							progressDialog = ProgressDialog.show(userController.this, null,
							          "正在验证", true, false);
						  	progressDialog.show();
							String url = "https://www.payhost.example/app2/app.php/validatePassword";
					  		AbRequestParams params = new AbRequestParams();
					  		  // The body is one hand-built JSON string in the "data" parameter;
					  		  // only the MD5 of the typed password is sent, next to the cached
					  		  // mobile and id.
					  		  params.put("data", "{\"mobile\":\""+mSharedPreferences.getString("mobile",null)+"\",\"id\":\""+mSharedPreferences.getString("id", null)+"\",\"password\":\""+Tools.MD5(str)+"\"}");
					  		  mAbHttpUtil.post(url, params,  new AbStringHttpResponseListener() {
				      				  @Override
				      				  public void onSuccess(int statusCode, String content) {
				      						try {
				      							JSONObject jsonObject = new JSONObject(content);
				      							// Status "1" saves the server's newest bankData
				      							// before the next screen opens, so that screen reads
				      							// current values from the preferences.
				      							if (jsonObject.getString("status").equals("1")){
				      								 SharedPreferences.Editor editor = mSharedPreferences.edit();
				      								editor.putString("bankData", jsonObject.getString("bankData"));
				      								editor.commit();
				      								if ( type == 1 ){
				      									 Intent intent = new Intent(userController.this, tixianView.class);
				  	          				           startActivityForResult(intent, 0);
				      								}else {
				      									 Intent intent = new Intent(userController.this, tixianApplyView.class);
				      				  	          				userController.this. startActivityForResult(intent, 0);
				      								}
				      								
				      							}else if (jsonObject.getString("status").equals("2")){
				      								   // Status "2" ends this screen with result 4, the
				      								   // same account-error result that onActivityResult
				      								   // passes up.
				      								   Intent intent = new Intent();
				      			    				    userController.this.setResult(4, intent);
				      			    					userController.this.finish(); 
				      								}else {
				      									// Any other status shows the server's "reson" text
				      									// in a retry dialog.
				      									progressDialog.hide();
				      									showRetryView(type,jsonObject.getString("reson"));
				      							}
				      						}  catch (JSONException e) {
				      							progressDialog.hide();
				      							showRetryView(type,"验证失败！请重试");
				      							e.printStackTrace();
				      						}
				      						  
				      					}
				      			

				      				  @Override
				      				  public void onStart() {
				      					
				      				  }

				      				 
				      				  @Override
				      				  public void onFailure(int statusCode, String content,  Throwable error) {
				      				      // A network failure shows a retry dialog instead of
				      				      // closing the screen.
				      				      progressDialog.hide();
				      				     showRetryView(type,"资料修改失败！请检查网络或稍后重试");
				      				  }

				      				  /**
				      				   * 完成后调用，失败，成功
				      				   */
				      				  @Override
				      				  public void onFinish() {
				      					  // onFinish dismisses the progress dialog on both success
				      					  // and failure, after onSuccess or onFailure has hidden
				      					  // it.
				      					  progressDialog.dismiss();
				      				  }
				      			 });
						}
				      
				    }
				});

				alert.setNegativeButton("返回", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	 imm.hideSoftInputFromWindow(edittext.getWindowToken(),0); 
				    }
				});

				alert.show();  
			}
		} catch (JSONException e) {
			gotoPasswordView();
			e.printStackTrace();
		}  
	}
	
 
    /**
     * Retry calls validateUser again, which rereads bankData and may route to the password setup
     * screen if that data changed meanwhile.
     */
    public void showRetryView(final int type,String str){
  	  AlertDialog.Builder alert = new AlertDialog.Builder(this);
  	       alert.setTitle("提示");  
  	        alert.setMessage(str);
  	        alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	validateUser(type);
			    }
			});

			alert.setNegativeButton("返回", null);
  	        alert.show();  
    }
    public void gotoPasswordView(){
  	   Intent intent = new Intent(this, validateMobileView.class);
  	  startActivityForResult(intent, 0);
    }
	public void reloadData(){ 
		// The avatar URL is a base address followed by the cached "image" path, loaded at an 80 dp
		// by 80 dp size.
		mAbImageDownloader.display(avatar, "http://www.payhost.example/"+mSharedPreferences.getString("image",null), Tools.getDpValue(avatar, 80), Tools.getDpValue(avatar, 80));
		
		TextView company = (TextView) findViewById(R.id.subinfo);
		  // An empty cached name shows a placeholder text; otherwise the name itself is shown.
		  company.setText("".equals(mSharedPreferences.getString("name", null))?"所属单位/职业未设置":mSharedPreferences.getString("name", null));
		  TextView money = (TextView) findViewById(R.id.money);
		 String yue = mSharedPreferences.getString("price", null);
		 money.setText(yue);
		 
		 TextView tipText01 = (TextView) findViewById(R.id.tipText01);
		 TextView tipText02 = (TextView) findViewById(R.id.tipText02);
		
		 // tipText02 is the password hint and tipText01 the card hint; each is hidden only once
		 // bankData shows that step done.
		 if (mSharedPreferences.getString("bankData", null)!=""&&mSharedPreferences.getString("bankData", null)!=null){
			String bankData = mSharedPreferences.getString("bankData", null); 
			try {
				JSONObject jsonObject   = new JSONObject(bankData);
				// Hints are only hidden here and never shown again on this path, so after a valid
				// bankData a hint stays hidden for the life of this activity unless a later parse
				// fails.
				if (Integer.parseInt(jsonObject.getString("id"))!=0&&jsonObject.getString("password").length()!=0){
					tipText02.setVisibility(View.INVISIBLE);
				}
				if (Integer.parseInt(jsonObject.getString("id"))!=0&&jsonObject.getString("cardNum").length()!=0){
					tipText01.setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
				tipText01.setVisibility(View.VISIBLE);
				tipText02.setVisibility(View.VISIBLE);
				e.printStackTrace();
			}
		 }else {
			 tipText01.setVisibility(View.VISIBLE);
				tipText02.setVisibility(View.VISIBLE);
		 }
		 
	}
	public void gotoAccountView(){
		// "utype" must hold an integer string; 1 opens userEditController and any other value
		// opens userEditController2, both with editable set to 1.
		int utype = Integer.parseInt(mSharedPreferences.getString("utype", null));
    	  if ( utype == 1 ){
    		   Intent intent = new Intent(this, userEditController.class);
	           intent.putExtra("editable", 1);
	           startActivityForResult(intent, 0);
    	  }else {
    		  Intent intent = new Intent(this, userEditController2.class);
	          intent.putExtra("editable", 1);
	          startActivityForResult(intent, 0);
    	  }
		
	}
	@Override
	protected void onResume() {
		// Redraws on every resume, so changes saved by child screens show when the user returns.
		reloadData();
		 super.onResume();
		 JPushInterface.onResume(this);
		 // Registers this activity as MainApp's current context each time it comes to the front.
		 MainApp.getInstance().context = this;
	}
	public void autologin(){
		
		// The login runs only while needToRefresh is set and both id and token are cached; the
		// flag is cleared only after a full successful save.
		if (MainApp.getInstance().needToRefresh)
		{
			String userId = mSharedPreferences.getString("id", null);
			String token = mSharedPreferences.getString("token", null);
		if ( userId != null && token != null ){
			String url = "https://www.payhost.example/app2/app.php/login";
	  		AbRequestParams params = new AbRequestParams();
	  		
	  	    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);    
	  	    
	  	    // The device id is sent twice, as both phoneid and uuid.
	  	    String imei = tm.getDeviceId();    
	  	  
	     // The login body also carries OS release, model, brand, local IP and the cached token,
	     // all joined into one JSON string.
	     params.put("data", "{\"username\":\""+mSharedPreferences.getString("mobile", null)+"\",\"loginSystem\":\""+android.os.Build.VERSION.RELEASE+"\",\"device\":\""+android.os.Build.MODEL+"\",\"phoneid\":\""+imei+"\",\"phoneinfo\":\""+android.os.Build.BRAND+"\",\"uuid\":\""+ imei+"\",\"ip\":\""+Tools.getLocalIpAddress()+"\",\"token\":\""+mSharedPreferences.getString("token", null)+"\"}");
	  	  
	  		  mAbHttpUtil.post(url, params,  new AbStringHttpResponseListener() {
	  			  
	  				  @Override
	  				  public void onSuccess(int statusCode, String content) {
	  				    
	  					try {
							JSONObject jsonObject = new JSONObject(content);
							// On status "1" every profile key is overwritten and committed
							// together; if any expected key is missing, getString throws and the
							// user data is cleared with result 0.
							if (jsonObject.getString("status").equals("1")){
								try {
									SharedPreferences.Editor editor =  mSharedPreferences.edit();
						             editor.putString("token", jsonObject.getString("token"));
						        		editor.putString("id", jsonObject.getString("id"));
						        		editor.putString("mobile", jsonObject.getString("mobile"));
						        		editor.putString("province", jsonObject.getString("province"));//	省
						        		editor.putString("city", jsonObject.getString("city"));//	市
						        		editor.putString("regin", jsonObject.getString("regin"));//	区域
						        		editor.putString("cat_id", jsonObject.getString("cat_id"));//	所属分类id
						        		editor.putString("cat_name", jsonObject.getString("cat_name"));//	所属分类名称
						        		editor.putString("name", jsonObject.getString("name"));//	企业名称
						        		editor.putString("address", jsonObject.getString("address"));//	企业地址
						        		editor.putString("reginCode", jsonObject.getString("reginCode"));
						        		editor.putString("contact", jsonObject.getString("contact"));//	联系人姓名
						        		editor.putString("phone", jsonObject.getString("phone"));//	联系人电话
						        		editor.putString("image", jsonObject.getString("image"));//商家图标url
						        		editor.putString("price", jsonObject.getString("price"));//用户余额
						        		editor.putString("enable", jsonObject.getString("enable"));//是否开通收款功能
						        		editor.putString("enableTixian", jsonObject.getString("enableTixian"));//是否开通提现功能
						        		editor.putString("total", jsonObject.getString("total"));//总单数
						        		editor.putString("totalMoney", jsonObject.getString("totalMoney"));//总金额
						        		editor.putString("utype", jsonObject.getString("utype"));
						        		editor.putString("bankData", jsonObject.getString("bankData"));
						        		editor.putString("config", jsonObject.getString("config"));
						        		
						        		editor.commit();
						        		 MainApp.getInstance().needToRefresh = false;
						        		 reloadData();
								}catch ( Exception e ){
									clearUserData(0,"");
									e.printStackTrace();
								}
				        		
							} else if (jsonObject.getString("status").equals("4")||
									jsonObject.getString("status").equals("5")||
									jsonObject.getString("status").equals("1")){
								// Statuses "4" and "5" finish with type 1 and the server's "reson"
								// message; any other status or an unparsable reply uses type 0 and
								// an empty message.
								clearUserData(1,jsonObject.getString("reson"));
							}else {
								clearUserData(0,"");
							}
						} catch (JSONException e) {
							clearUserData(0,"");
							e.printStackTrace();
						}
	  					  
	  				}
	  			

	  				  @Override
	  				  public void onStart() {
	  					
	  				  }

	  				 
	  				  // A network failure is ignored: the cached data stays and needToRefresh
	  				  // stays true, so the next run of autologin tries again.
	  				  @Override
	  				  public void onFailure(int statusCode, String content,
	  						  Throwable error) {
	  				      
	  				  }

	  				  /**
	  				   * 完成后调用，失败，成功
	  				   */
	  				  @Override
	  				  public void onFinish() {
	  				  }
	  			 });
		}
		}
	}
	/**
	 * Does not remove any preferences itself; it finishes with result 4 and puts type and msg
	 * extras on the result intent for the calling activity.
	 */
	public void clearUserData(int type,String showMeg){
		Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("msg", showMeg);
        setResult(4, intent);
        finish();
	}
			
}
