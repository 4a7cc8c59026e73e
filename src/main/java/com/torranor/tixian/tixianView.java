/*
 * Screen for entering the bank card used for withdrawals: it fills three fields from JSON cached
 * under "bankData" in the "app_share" preferences, validates them in loginAction, and posts them
 * with changeBankAccount. A successful save replaces the cached JSON with the server's copy, so
 * the next visit shows the stored values. The activity ends with result 0 after a confirmed save,
 * 4 on server status "2", and 1 on Back; other outcomes keep it open with a message.
 */
package com.torranor.tixian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.torranor.accountinfo.LoginView;
import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class tixianView extends BaseActivity implements View.OnClickListener {
	private InputMethodManager imm;
	private ProgressDialog progressDialog;
	private Intent intent;
	/**
	 * Card number, account holder name and bank name; loginAction and changeBankAccount read and
	 * normalize them the same way.
	 */
	private EditText cardnum,cardname,cardbank;
	
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences mSharedPreferences = null;
	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sptixianacountview);
		
		intent = this.getIntent();
		
		((TextView) findViewById(R.id.title_bar_name)).setText("银行卡设置");
		// The same preferences hold "bankData", "mobile" and "id", all of which changeBankAccount
		// reads when it builds its request.
		mSharedPreferences = this.getSharedPreferences("app_share",MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		//退出
		ImageView menuImg  = (ImageView)findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		cardnum = (EditText)findViewById(R.id.cardnum);
		cardname = (EditText)findViewById(R.id.cardname);
		cardbank = (EditText)findViewById(R.id.cardbank);
		
		// Must follow the findViewById calls above, since it writes into the three fields.
		loadDefaultValues();
		
		cardnum.requestFocus();
		imm.showSoftInputFromInputMethod(cardnum.getWindowToken(), 0);
		// A second keyboard request runs 100 ms later, after the immediate one on the line above.
		java.util.Timer timer = new java.util.Timer();   
		timer.schedule(new java.util.TimerTask() {
		@Override
				public void run() {
					imm.showSoftInput(cardnum, 0);
				}}, 100);
	}
	
	public void loadDefaultValues() {
		String bankData = mSharedPreferences.getString("bankData", "");
		try {
			// Keys are read one at a time, so if cardName is missing the card number is already
			// filled and the other two keep their text; any parse failure is ignored.
			JSONObject jsonObject = new JSONObject(bankData);	
			cardnum.setText(jsonObject.getString("cardNum"));
			cardname.setText(jsonObject.getString("cardName"));
			cardbank.setText(jsonObject.getString("cardBankName"));
		} catch (JSONException e) {
		}	
		
	}
	
	//退出
	public void backbtn(View view){
		this.finish();
	}
	
	//购物车
	public void addMyCartAction(View v){
		
	}

	@Override
	public void onClick (View v){
		// The keyboard is hidden before the switch, so every click dismisses it first.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
		
		switch (v.getId()){
			case R.id.backbtn:
				this.finish();
				break;
			case R.id.registerbtn01:// 注册
				openActivity(LoginView.class, null);
				break;
			case R.id.registerbtn02:// 注册
				openActivity(LoginView.class, null);
				break;			
		}
	}

	public void loginAction(View view) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
		   // 获取输入框当中的内容
		    String textField01_t = cardnum.getText().toString().trim().replaceAll("\\s+", "");
		    String textField02_t = cardname.getText().toString().trim().replaceAll("\\s+", "");
		    String textField03_t = cardbank.getText().toString().trim().replaceAll("\\s+", "");
		   
		    // The checks below stop at the first failure, and the failing one reopens the keyboard
		    // on its field. An empty field only gets focus, with no message; a too-short one also
		    // shows a message.
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		    // 判断卡号是否为空
		    if (textField01_t.equals("")) {
		    	cardnum.requestFocus();
		    	imm.showSoftInput(cardnum, 0);
		    }
		    else if(textField01_t.length() < 16) {
		    	// Length counts characters after whitespace removal, so 15 digits fail here and 16
		    	// pass.
		    	Tools.showFaild(this,"银行卡卡号至少16位，中间请勿留空格");
		    	cardnum.requestFocus();
		    	imm.showSoftInput(cardnum, 0);
		    }
		    // 判断姓名是否为空
		    else if (textField02_t.equals("")) {
		    	cardname.requestFocus();
		    	imm.showSoftInput(cardname, 0);
		    }
		    else if(textField02_t.length() < 2) {
		    	Tools.showFaild(this,"姓名至少2个中文字符");
		    	cardname.requestFocus();
		    	imm.showSoftInput(cardname, 0);
		    }
		    else if (textField03_t.equals("")) {
		    	cardbank.requestFocus();
		    	imm.showSoftInput(cardbank, 0);
		    }
		    else if(textField03_t.length() < 4) {
		    	Tools.showFaild(this,"开户行至少4个中文字符");
		    	cardbank.requestFocus();
		    	imm.showSoftInput(cardbank, 0);
		    }
		    else {
		    	// Connectivity is checked only here, before validation; changeBankAccount itself
		    	// does not check it.
		    	changeBankAccount();
		    }
		}
		else{
			Toast ts = Toast.makeText(this, "当前网络不可用！", Toast.LENGTH_LONG);
			ts.show();
		}
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			// Back closes with result 1; other keys go to the default handling.
			setResult(1,intent);
			finish(); 
		}
		// Returning true for Back consumes the key, so the default handling does not also act on
		// it.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event); 
	}
	

	public void changeBankAccount(){
		
		// The dialog cannot be cancelled by the user; it is hidden on the parse-failure return
		// below, or by onSuccess and onFinish.
		progressDialog = ProgressDialog.show(this, null, "正在保存", true, false);
		progressDialog.show();
	
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    // Same normalization as in loginAction, so the values sent match the ones that passed
	    // validation.
	    String textField01_t = cardnum.getText().toString().trim().replaceAll("\\s+", "");
	    String textField02_t = cardname.getText().toString().trim().replaceAll("\\s+", "");
	    String textField03_t = cardbank.getText().toString().trim().replaceAll("\\s+", "");
	    
		String url = "https://www.paysite.example/app2/app.php/changeBankAccound";
		
		AbRequestParams params = new AbRequestParams();
		String bankData = mSharedPreferences.getString("bankData", "");
		try {
			// The password comes from the cached bank JSON; if that JSON or its password key is
			// absent, the catch below returns before any request is sent.
			JSONObject jsonObject = new JSONObject(bankData);		
			// 每个值都转义后再拼接，避免输入内容破坏JSON结构
			params.put("data", "{\"mobile\":"+JSONObject.quote(String.valueOf(mSharedPreferences.getString("mobile", null)))+",\"id\":"+JSONObject.quote(String.valueOf(mSharedPreferences.getString("id", null)))+",\"password\":"+JSONObject.quote(jsonObject.getString("password"))+",\"cardNum\":"+JSONObject.quote(textField01_t)+",\"cardName\":"+JSONObject.quote(textField02_t)+",\"cardBankName\":"+JSONObject.quote(textField03_t)+"}");
		} catch (JSONException e) {
			progressDialog.hide();
			Tools.showFaild(this,"设置失败，请重试");
			e.printStackTrace();
			return;
		}
		
		mAbHttpUtil.post(url, params,new AbStringHttpResponseListener() {

            // 获取数据成功会调用这里
            @Override
            public void onSuccess(int statusCode, String content) {
            	progressDialog.hide();
            	try {
	        		JSONObject jsonObject = new JSONObject(content);		
	        		// The status text alone picks the branch; a missing status key lands in the
	        		// catch below.
	        		if(jsonObject.getString("status").equals("1")){ //成功
	        			SharedPreferences.Editor editor = mSharedPreferences.edit();
	        			// The server's bankData replaces the cache that loadDefaultValues and the
	        			// password lookup in changeBankAccount both read.
	        			editor.putString("bankData", jsonObject.getString("bankData"));
	        			editor.commit();
	        			
	        			final AlertDialog.Builder normalDia = new AlertDialog.Builder(tixianView.this);   
	        			normalDia.setTitle("保存成功！");   
	        			normalDia.setMessage("请确保提现账号正确无误，如果提现账户输入错误导致资金转账错误，本平台将不予负责");   
	        			normalDia.setNegativeButton("知道了",new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int whichButton) {
	        					Intent intent = new Intent();
    							// Result 0 marks a confirmed save and is set only when the warning
    							// dialog's button is pressed.
    							setResult(0,intent);
    							finish();
	        				}
	        			});
	        			
	        			normalDia.create().show();
	        		}
	        		else if(jsonObject.getString("status").equals("2")){
    					Intent intent = new Intent();
    					// Status "2" closes the screen with result 4 and shows no message.
    					setResult(4,intent);
    					finish();
    				}
    				else {
    					// Any other status shows the server's "reson" text; if that key is
    					// missing, the catch shows the generic failure message.
    					Tools.showFaild(tixianView.this,jsonObject.getString("reson"));
    				}
		
           		} 
           		catch (JSONException e) {
    				Tools.showFaild(tixianView.this,"设置失败，请重试");
    				e.printStackTrace();
    			}
                
            }
            
            @Override
            public void onStart() {
            	
            }
            
            @Override
            public void onFailure(int statusCode, String content,
            		Throwable error) {
            	Tools.showFaild(tixianView.this,"设置失败，请检查网络或稍后重试");
            }
            
            @Override
            public void onFinish() {
            	// Hiding here as well covers requests that fail, where onSuccess never runs.
            	progressDialog.hide();
            }

        });	
		
	}
		
		
}
