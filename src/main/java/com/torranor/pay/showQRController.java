/*
 * Collects an amount, a remark and a payment method, confirms them in a dialog, then posts an
 * order and picks the next screen from the response. The submit button goes through submiteAction,
 * which validates the fields and asks for confirmation, and its positive button calls tixianAct,
 * which builds the JSON request from the fields and the shared preferences. payWay and payWayName
 * are set by showSelectView and shared by the confirm message, the request body and the response
 * handling. A successful order opens showQRController2 for a result, and onActivityResult passes
 * results 3 and 4 back up to this screen's caller.
 */
package com.torranor.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class showQRController  extends BaseActivity implements View.OnClickListener{
	private ProgressDialog progressDialog;
	private InputMethodManager imm;
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences mSharedPreferences=null;
	private EditText money;
	private EditText remark;
	private EditText payway;
	private Intent intent;
	private RelativeLayout topimgbg;
	private LinearLayout holderTop;
	/**
	 * 0 or 1, set in showSelectView; sent as payType and used to choose how the response's payCode
	 * is read.
	 */
	int payWay=0;
	float payMoney=0;
	/**
	 * Paired with payWay 0; shown in the confirm message and sent as payTypeName.
	 */
	String payWayName="支付宝";
	Button tixianBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spshowqrview);	
		tixianBtn=(Button)findViewById(R.id.tixianBtn);
		tixianBtn.setOnClickListener(this);
		
		topimgbg=(RelativeLayout)findViewById(R.id.topimgbg);
		
        WindowManager wm = this.getWindowManager();
		 
        Display mDisplay = wm.getDefaultDisplay();
 
        // The header height is 48% of the screen width, e.g. a 1080 px wide screen gives
        // (int)(518.4) = 518 px.
        int  sW  = mDisplay.getWidth();
        RelativeLayout.LayoutParams linearParams =new RelativeLayout.LayoutParams(sW, (int)(sW*0.48));
        topimgbg.setLayoutParams(linearParams);
		
		holderTop=(LinearLayout)findViewById(R.id.holderTop);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(sW, (int)(sW*0.48));
		holderTop.setLayoutParams(params);
		
		intent = getIntent(); 
		mSharedPreferences=getSharedPreferences("app_share", Context.MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		ImageView menuImg=(ImageView)findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		money=(EditText)findViewById(R.id.money);
		remark=(EditText)findViewById(R.id.remark);
		payway=(EditText)findViewById(R.id.payway);
		// Hides the soft keyboard for each of the three input fields when the screen opens.
		imm.hideSoftInputFromWindow(money.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(remark.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(payway.getWindowToken(), 0);
	}
	/**
	 * Results from showQRController2: 3 is passed on as 3 and this screen closes; 4 is passed on
	 * with type "1" and a message asking to log in again. Any other result goes to super and this
	 * screen stays open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==3){
			Intent intent = new Intent();
			setResult(3,intent);
			finish();
		}else if(resultCode==4){
			Intent intent = new Intent();
			intent.putExtra("type", "1");
			intent.putExtra("msg", "帐号有误，请重新登录");
			setResult(4,intent);
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void backbtn(View view){
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled.
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.tixianBtn:
			submiteAction();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The back key always ends this screen with result 1. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			setResult(1,intent);
			finish();
		}
		// Returning true marks the back key as consumed, so the default back handling does not run
		// after result 1 is set.
		return keyCode==KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);	
		MainApp.getInstance().context=this;
	}
	
	/**
	 * Lists the payArr array; only indexes 0 and 1 set payWay, payWayName and the field text
	 * together, and any other index changes nothing. The view argument is not read, which lets
	 * submiteAction call this with null.
	 */
	public void showSelectView(View view){

		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);  
		builder3.setItems(getResources().getStringArray(R.array.payArr),new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface arg0, int arg1) { 
				
				if(arg1==0){
					payWay=0;
					payWayName="支付宝";
					payway.setText(payWayName);
				}else if(arg1==1){
					payWay=1;
					payWayName="微信钱包";
					payway.setText(payWayName);
				}
			}  
		});  
		builder3.show();	
	}
	
	/**
	 * Each check ends with a return: an empty or lone "." amount focuses the money field and shows
	 * the keyboard, zero or above 10000 shows an error, and an empty payway field opens the
	 * picker. The request is sent only from the confirm dialog's positive button.
	 */
	public void submiteAction(){
		
		// All whitespace is removed, not only at the ends, so "1 00" becomes "100".
		String textField01_t=money.getText().toString().trim().replaceAll("\\s+", "");
		String textField03_t=payway.getText().toString().trim().replaceAll("\\s+", "");
		
		if(textField01_t.equals("") || textField01_t.equals(".")){
			money.requestFocus();//获取焦点
			imm.showSoftInput(money, 0);//显示键盘
			return;
		}else{
			// Parsed as a float and then widened to double, e.g. "12.5" gives 12.5.
			double payMoney= Float.valueOf(textField01_t);
			if(payMoney > 10000 || payMoney==0){
				Tools.showFaild(this,"请输入0到1000的数字");return;
			}
			
			if(textField03_t.equals("")){
				this.showSelectView(null);
				return ;
			}else{//最小0.01元
				// The field gets the same 0.01, since tixianAct reads the money field again when
				// building the request.
				if(payMoney<0.01 || payMoney==0.01){
					textField01_t="0.01";
					money.setText(textField01_t);
				}
						
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("确认支付");
				// The message shows the amount string after whitespace removal (or the raised
				// 0.01), not the parsed number, so "5.0" stays "5.0".
				alert.setMessage("支付方式："+payWayName+"\n支付金额："+textField01_t+"元");
			 
			 
				alert.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tixianAct();
					}
				});
			 
				// A null listener means cancel only closes the dialog and nothing is sent.
				alert.setNegativeButton("取消",  null);	
				alert.show();
				return;
			}
			
			
			
		}
	}
	
	
	/**
	 * Shows a non-cancelable progress dialog, posts the order and routes on the response status.
	 * The dialog is dismissed in onSuccess and again in onFinish, so it also closes on failure.
	 */
	public void tixianAct() {
		
		progressDialog=ProgressDialog.show(this,null,"处理中..",true,false);  
		progressDialog.show(); 
    	
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		
		// The amount is read again from the field, so it carries any 0.01 written by
		// submiteAction.
		String textField01_t=money.getText().toString().trim().replaceAll("\\s+", "");
		String textField02_t=remark.getText().toString().trim().replaceAll("\\s+", "");
		
		
		String url = "https://pay.example/app2/appPay.php/addPayOrder";
		AbRequestParams params = new AbRequestParams();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  
		// The device id is sent as uuid.
		String imei = tm.getDeviceId();   
		
		// The body is one hand-built JSON string; each text value goes through JSONObject.quote,
		// which adds the quotes and escapes characters such as quotes and backslashes. payType is
		// the int inside literal quotes, so it is sent as "0" or "1". A missing preference becomes
		// the text "null" through String.valueOf and is sent as that string.
		params.put("data","{\"mobile\":"+JSONObject.quote(String.valueOf(mSharedPreferences.getString("mobile", null)))+",\"id\":"+JSONObject.quote(String.valueOf(mSharedPreferences.getString("id", null)))+",\"money\":"+JSONObject.quote(textField01_t)+",\"remark\":"+JSONObject.quote(textField02_t)+",\"payType\":\""+payWay+"\",\"payTypeName\":"+JSONObject.quote(String.valueOf(payWayName))+",\"name\":"+JSONObject.quote(String.valueOf(mSharedPreferences.getString("name", null)))+",\"contact\":"+JSONObject.quote(String.valueOf(mSharedPreferences.getString("contact", null)))+",\"address\":"+JSONObject.quote(String.valueOf(mSharedPreferences.getString("address", null)))+",\"uuid\":"+JSONObject.quote(String.valueOf(imei))+"}");
		
		mAbHttpUtil.post(url, params,new AbStringHttpResponseListener() {
			// 获取数据成功会调用这里
			@Override
			public void onSuccess(int statusCode, String content) {
				progressDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(content);
					// Status "1" opens the code screen, "2" ends this screen with result 4, "3"
					// disables the account, and any other status shows the server's reson text. A
					// missing status key throws JSONException and lands in the catch below.
					if(jsonObject.getString("status").equals("1")){
						// Both payData and payCode must be present for either method; otherwise a
						// failure message is shown and the screen stays.
						if(!jsonObject.has("payData") || !jsonObject.has("payCode")){
							Tools.showFaild(showQRController.this,"支付失败！请更换支付方式或重试");
							return;
						}
						if(payWay==0){
							// For payWay 0, payCode is itself a JSON string holding sign and a
							// nested response string, whose code must equal 10000 before its
							// qr_code is used.
							String payCode=jsonObject.getString("payCode");
							JSONObject jsonPayCode = new JSONObject(payCode);
							if(jsonPayCode.has("sign") && jsonPayCode.has("alipay_trade_precreate_response")){
								String payCodeData=jsonPayCode.getString("alipay_trade_precreate_response");
								JSONObject jsonPayCodeData = new JSONObject(payCodeData);
								if(jsonPayCodeData.has("code") && Integer.parseInt(jsonPayCodeData.getString("code"))==10000){
									
									String paydata=jsonObject.getString("payData");
									JSONObject jsonPaydata = new JSONObject(paydata);
									
									String qrCode=jsonPayCodeData.getString("qr_code");
									
									// These extras are read by
									// showQRController2.loadDefaultValues, which parses pay_type
									// as an integer.
									Intent intent = new Intent(showQRController.this,showQRController2.class);
									intent.putExtra("qrcode", qrCode);
									intent.putExtra("payway", jsonPaydata.getString("pay_type"));
									intent.putExtra("paywayname", jsonPaydata.getString("pay_name"));
									intent.putExtra("paymoney", jsonPaydata.getString("product_amount"));
									intent.putExtra("remark", jsonPaydata.getString("remark"));
									// Request code 0; the result comes back through
									// onActivityResult.
									startActivityForResult(intent, 0);
								}else{
									Tools.showFaild(showQRController.this,"支付失败！请更换支付方式或重试");
								}
								
							}else{
								Tools.showFaild(showQRController.this,"支付失败！请更换支付方式或重试");
							}
						}else{
							String paydata=jsonObject.getString("payData");
							JSONObject jsonPaydata = new JSONObject(paydata);
							
							Intent intent = new Intent(showQRController.this,showQRController2.class);
							// For the other method payCode is passed unchanged, and
							// showQRController2 loads it as an image location instead of encoding
							// it.
							String qrCode=jsonObject.getString("payCode");
							intent.putExtra("qrcode", qrCode);
							intent.putExtra("payway", jsonPaydata.getString("pay_type"));
							intent.putExtra("paywayname", jsonPaydata.getString("pay_name"));
							intent.putExtra("paymoney", jsonPaydata.getString("product_amount"));
							intent.putExtra("remark", jsonPaydata.getString("remark"));
							startActivityForResult(intent, 0);
						}
						
					}else if(jsonObject.getString("status").equals("2")){
						
						Intent intent = new Intent();
						// Result 4 is set here without the type and msg extras that
						// onActivityResult adds.
						setResult(4,intent);
						finish();
						
					}else if(jsonObject.getString("status").equals("3")){
						
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						// commit writes the flag synchronously. The dialog below has only a back
						// button, which ends this screen with result 0.
						editor.putString("enable", "0");
						editor.commit();
						
						MainApp.getInstance().needToRefresh=true;
						
						AlertDialog.Builder normalDia =new AlertDialog.Builder(showQRController.this);
						normalDia.setTitle("提示");
						normalDia.setMessage(jsonObject.getString("reson"));
						
						normalDia.setNegativeButton("返回", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								setResult(0,intent);
								finish();
							}
						});
						normalDia.create().show();
						
					}else{ 
						
						// The server's reson text is shown and the screen stays open for another
						// try.
						Tools.showFaild(showQRController.this,jsonObject.getString("reson"));
					}
					
				} catch (JSONException e1) {
					// A missing key or unparseable nested JSON in any branch above ends here with
					// a generic message.
					Tools.showFaild(showQRController.this,"生成支付订单失败，请重试");
					e1.printStackTrace();
				}
			}
            @Override
            public void onStart() {
            	
            }
            // 下载数据失败会调用这里
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// Only a message is shown here; onFinish closes the progress dialog.
				Tools.showFaild(showQRController.this,"生成支付订单失败，请检查网络或稍后重试");
			}
			@Override
			public void onFinish() {
				progressDialog.dismiss();
			}
		});
		
    }
}
