/*
 * Runs the withdrawal-request screen. Balance ("price"), saved bank card ("bankData") and fee
 * settings ("config") are read from the "app_share" preferences, shown, and turned into a fee
 * description. On confirm, tixianAction re-reads the card and balance, checks the typed amount
 * against the minimums and the balance, and picks a fee: the flat shouxufei below xianzhifeiyong,
 * otherwise a matching tixianGuize tier. After the user agrees, tixianAct posts the request and
 * updates the stored balance and MainApp.needToRefresh according to the returned status. The
 * caller receives result 0 after a finished request, 1 on the Back key, and 3 or 4 passed on from
 * the card screen; a server status "2" also returns 4.
 */
package com.torranor.tixian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * @desc 提现申请页面
 */
public class tixianApplyView extends BaseActivity implements View.OnClickListener{

	/**
	 * cardnumText holds the withdrawal amount that tixianAction parses into tixianMoney;
	 * cardnameText holds the remark that tixianAct sends.
	 */
	private EditText cardnumText,cardnameText;
	private InputMethodManager imm;
	private Intent intent;
	/** 网络请求 */
	private AbHttpUtil mAbHttpUtil = null;
	/**
	 * Preferences "app_share" supply price, bankData, config, mobile and id. Responses in
	 * tixianAct write price and enableTixian back here.
	 */
	public SharedPreferences mSharedPreferences;
	private ProgressDialog progressDialog = null;
	TextView cardinfo,cardbank,money,desc;
	//提现详情
	String resultString;
	Button tixianBtn;
	private RelativeLayout topimgbg;
	private LinearLayout  holderTop;
	/**
	 * Copied from bankData in loadDefaultValues, onResume and tixianAction; onCreate resets them
	 * to "" first, so a missing card leaves them empty.
	 */
	String cardNum;
	String cardName;
	String cardBankName;
	//余额
	float  yue;
	//提现余额限制
	float  tixianMin1 = 10;
	/**
	 * tixianMin1 is the minimum balance and tixianMin2 the minimum amount. The defaults of 10 are
	 * replaced from config only when tixianCost is non-empty.
	 */
	float  tixianMin2 = 10;
	//提现金额
	float  tixianMoney = 0;
	/**
	 * Set in tixianAction to balance minus requested amount.
	 */
	float  shengyu;
	//手续费
	float  shouxufei = 1;
	//费用限制
	float xianzhifeiyong = 10;
	//当前需要的手续费
	float shouxuCost = 0;
	
	/**
	 * Views are bound and sized before loadDefaultValues runs, because that method writes into
	 * money, cardinfo, cardbank, desc and tixianBtn.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sptixianapplyview);
		
		cardNum = "";
		cardName = "";
		cardBankName = "";
		tixianMoney = 0;
		
		cardinfo = (TextView) findViewById(R.id.cardinfo);
		cardbank = (TextView) findViewById(R.id.cardbank);
		money = (TextView) findViewById(R.id.money);
		desc = (TextView) findViewById(R.id.desc);
		
		tixianBtn = (Button) findViewById(R.id.tixianBtn);
		tixianBtn.setOnClickListener(this);
		
		topimgbg = (RelativeLayout) findViewById(R.id.topimgbg);
		// The header is as wide as the screen and 0.48 of that tall; for example, width 1080 gives
		// (int)518.4 = 518 px. holderTop adds 65 dp on top of that height.
		Display mDisplay = this.getWindowManager().getDefaultDisplay();
		int sW = mDisplay.getWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sW,(int) (sW*0.48));
		topimgbg.setLayoutParams(params);
		holderTop = (LinearLayout) findViewById(R.id.holderTop);
		LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(sW,(int)(sW*0.48) + Tools.getDpValue(holderTop,65));
		holderTop.setLayoutParams(params2);
		
		
		intent = getIntent();
		mSharedPreferences = this.getSharedPreferences("app_share", Context.MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		imm	= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ImageView backbtn=(ImageView)findViewById(R.id.backbtn);
		backbtn.setOnClickListener(this); 
		//选择银行卡
		RelativeLayout bankbtn=(RelativeLayout)findViewById(R.id.bankbtn);
		bankbtn.setOnClickListener(this); 
		
		cardnumText = (EditText)this.findViewById(R.id.cardnum);	
		cardnameText = (EditText)this.findViewById(R.id.cardname);
		// Keeps the keyboard closed on both inputs when the screen opens.
		imm.hideSoftInputFromWindow(cardnumText.getWindowToken(), 0); 
		imm.hideSoftInputFromWindow(cardnameText.getWindowToken(), 0);
		loadDefaultValues();
	}
	
	//加载默认值
	public void loadDefaultValues(){
		// Needs a numeric "price" entry, since Float.valueOf throws on null or non-numeric text.
		String yueStr = mSharedPreferences.getString("price", null);
		yue = Float.valueOf(yueStr);
		money.setText(yueStr);
		
		// The "" default makes new JSONObject throw, so an unsaved card falls into the catch and
		// the card labels stay as laid out.
		String bankData = mSharedPreferences.getString("bankData", "");
		try {
			JSONObject jsonObject=new JSONObject(bankData);
			cardinfo.setText(jsonObject.getString("cardNum") + "\t" + jsonObject.getString("cardName"));
			cardbank.setText(jsonObject.getString("cardBankName"));
			cardNum = jsonObject.getString("cardNum");
			cardName = jsonObject.getString("cardName");
			cardBankName = jsonObject.getString("cardBankName");
		} catch (JSONException e1) {
			// 银行卡资料不全：卡信息留空，提现规则照常加载，提现时再提示
		}
		
		String config = mSharedPreferences.getString("config", null);
		try{
			JSONObject jsonObject=new JSONObject(config);
			// tixianCost has the form "threshold|fee"; for example, "10|1" gives xianzhifeiyong 10
			// and shouxufei 1. If it is empty, the description and both minimums keep their
			// defaults.
			String tixian = jsonObject.getString("tixianCost");
			if(!tixian.equals("")){
				String[] strArr = tixian.split("\\|");
				String v1 = strArr[0];
				String v2 = strArr[1];
				
				xianzhifeiyong = Float.valueOf(v1);
				shouxufei = Float.valueOf(v2);
				
				//提现次数
				String times;
				// An empty tixianTimes is shown as once per day.
				if(jsonObject.getString("tixianTimes").equals("")){
					times = "1";
				}else{
					times = jsonObject.getString("tixianTimes");
				}
				
				String tixianGuize;
				if(jsonObject.getString("tixianGuize").equals("")){
					tixianGuize = ""; 
				}else{
					tixianGuize = jsonObject.getString("tixianGuize");
				}
				if(tixianGuize.equals("")){
					resultString = "一天只能提现" + times + "次，每次提现低于" + xianzhifeiyong + "元收取" + shouxufei + "元/笔手续费，高于" + xianzhifeiyong + "元不收取任何手续费。具体到账时间以银行处理时间为准，如遇节假日顺延";
					desc.setText(resultString);
				}else{
					// tixianGuize is a comma-separated list of "low|high|fee" tiers. For example,
					// "0|5|1,5|10|2" yields two sentences, one per tier; entries without exactly
					// three parts are skipped.
					String[] tarr = tixianGuize.split(",");
					if(tarr.length > 0){
						String ms = "";
						for(int i=0;i < tarr.length;i++){
							String mstr = tarr[i];
							String[] mst = mstr.split("\\|");
							if(mst.length==3){
								ms += "高于" + mst[0] + "元低于" + mst[1] + "元，收取" + mst[2] + "元/笔手续费；";
							}
						}
						// Drops the separator appended after the last tier so the sentence ends
						// cleanly.
						ms = ms.substring(0, ms.length()-1);
						
						resultString = "一天只能提现" + times + "次，每次提现低于" + xianzhifeiyong + "元收取" + shouxufei + "元/笔手续费。" + ms + "。具体到账时间以银行处理时间为准，如遇节假日顺延";
						desc.setText(resultString);
					}else{
						resultString = "一天只能提现" + times + "次，每次提现低于" + xianzhifeiyong + "元收取" + shouxufei + "元/笔手续费，高于" + xianzhifeiyong + "元不收取任何手续费。具体到账时间以银行处理时间为准，如遇节假日顺延";
						desc.setText(resultString);
					}
				}
				
				
				
				//提现余额下限  提现最低金额
				tixianMin1 = Float.valueOf(jsonObject.getString("tixianMin1"));
				tixianMin2 = Float.valueOf(jsonObject.getString("tixianMin2"));
			}
		} catch (JSONException e) {
			// Leaves the button in its layout state instead of setting its enabled text.
			return;
		}
		
		// A balance of 9.5 disables the button with an explanatory label; 10 or more enables it.
		if(yue < 10){
			Tools.showFaild(this, "您的余额少于10元，无法提现");
			tixianBtn.setText("余额少于10元无法提现");
			tixianBtn.setEnabled(false);
		}else{
			tixianBtn.setText("确定提现");
			tixianBtn.setEnabled(true);
		}
		
	}
	
	/**
	 * Codes 3 and 4 from the card-selection screen close this screen and pass the same code to the
	 * caller. Code 4 also carries a re-login message with type "1".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==3){
			Intent intent = new Intent();
			setResult(3, intent);
			finish();
		}else if(resultCode==4){
			//登录
			Intent intent = new Intent();
			intent.putExtra("type", "1");
			intent.putExtra("msg", "帐号有误，请重新登录");
			setResult(4, intent);
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Closes without calling setResult, unlike the Back key, which returns 1.
	 */
	public void backbtn(View view){
		finish();
	}
	
	public void addMyCartAction(View view){
		
	}

	@Override
	public void onClick(View v) {
		// Hides the keyboard before any button action.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		switch (v.getId())
		{
			case R.id.backbtn:
				finish();
			break;
			case R.id.tixianBtn:
				tixianAction();
			break;
			case R.id.bankbtn:
				// Opens the card picker; onResume reloads bankData when this screen returns.
				Intent intent = new Intent(this,tixianView.class);
				startActivityForResult(intent, 0);
			break;
		};
	}
	
	/** 点击返回事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns result 1 so the caller can tell it apart from a finished request (0).
		if (keyCode == KeyEvent.KEYCODE_BACK){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			setResult(1, intent);
			finish();
		}
		// Consumes the Back key so the default handling does not also run.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Refreshes balance and card on every return to the screen, for example after a card was
	 * picked. It also registers this activity as MainApp's current context and resumes JPush.
	 */
	protected void onResume() {
		String yue = this.mSharedPreferences.getString("price", null);
		money.setText(yue);
		String bankData = mSharedPreferences.getString("bankData", "");
		MainApp.getInstance().context=this;

		try {
			JSONObject jsonObject=new JSONObject(bankData);
			cardinfo.setText(jsonObject.getString("cardNum") + "\t" + jsonObject.getString("cardName"));
			cardbank.setText(jsonObject.getString("cardBankName"));
			
			cardNum = jsonObject.getString("cardNum");
			cardName = jsonObject.getString("cardName");
			cardBankName = jsonObject.getString("cardBankName");
		} catch (JSONException e1) {
			// 银行卡资料不全：卡信息留空，页面照常恢复
		}
		
		super.onResume();
		JPushInterface.onResume(this);
	}
	/**
	 * 提现
	 */
	public void tixianAction(){
		// Nothing is validated or sent without an active connection; a toast is shown instead.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info!=null && info.isConnected()) {
			String bankData = mSharedPreferences.getString("bankData", "");
			//判断是否设置了银行卡
			try {
				JSONObject jsonObject=new JSONObject(bankData);
				cardNum = jsonObject.getString("cardNum");
				cardName = jsonObject.getString("cardName");
				cardBankName = jsonObject.getString("cardBankName");
				// All three card fields must be non-empty before any amount checks run.
				if(cardNum=="" || cardName=="" || cardBankName=="" || cardNum.isEmpty() || cardName.isEmpty() || cardBankName.isEmpty()){
					Tools.showFaild(this, "提现银行账户未设置或资料不完整，请完善资料");
					return;
				}
			} catch (JSONException e1) {
				Tools.showFaild(this, "提现银行账户未设置或资料不完整，请完善资料");
				return;
			}
			//验证数据
			String textField01_t = cardnumText.getText().toString().trim().replaceAll("\\s+", "");
			
			if(textField01_t.equals("") || textField01_t.equals(".")){
				cardnumText.requestFocus();
				imm.showSoftInput(cardnumText, 0);
			}else{
				
				//判断余额
				String yueStr = mSharedPreferences.getString("price", null);
				yue = Float.valueOf(yueStr);
				tixianMoney = Float.valueOf(textField01_t);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				
				Log.d("=====", yue + "=====" + tixianMoney);
				
				
				// Checks run in order: positive balance, balance ≥ tixianMin1, amount ≤ balance,
				// amount ≥ tixianMin2. For example, with balance 50 and tixianMin2 10, an amount
				// of 8 fails only the last check.
				if(yue < 0 || yue == 0){
					Tools.showFaild(this, "你的余额不足，无法提现");
					return;
				}
				if(yue < tixianMin1){
					Tools.showFaild(this, "您的余额少于" + tixianMin1 + "元，无法申请提现");
					return;
				}
				if(yue < tixianMoney){
					Tools.showFaild(this, "提现金额大于余额，请重新输入");
					return;
				}
				if(tixianMoney < tixianMin2){
					Tools.showFaild(this, "最低提现金额不少于" + tixianMin2 + "元");
					return;
				}
				
				
				//判断费率
				if(tixianMoney < xianzhifeiyong){
					
					shouxuCost = shouxufei;
					shengyu = yue - tixianMoney;
					
					//开始提现
					AlertDialog.Builder alert = new AlertDialog.Builder(this); 
					alert.create();
					alert.setTitle("是否确定提现？");
					alert.setMessage("您的提现金额少于" + xianzhifeiyong + "元，将收取" + shouxufei + "元手续费，手续费将直接从您的提现金额中扣除");
					// The confirm label sits on the negative button, and only it calls tixianAct;
					// the "取消" button just dismisses the dialog.
					alert.setNegativeButton("确定",new DialogInterface.OnClickListener() 
					{ 
						public void onClick(DialogInterface dialog, int which) 
						{ 
							tixianAct();
						} 
					});
					alert.setPositiveButton("取消",null); 
					alert.show();
				}else{
					
					// The fee starts at zero and a matching tier may raise it.
					shouxuCost = 0;
					shengyu = yue - tixianMoney;
					
					//没有手续费
					String showText = "您的提现金额为：" + tixianMoney + "元";
					
					String config = mSharedPreferences.getString("config", null);
					try{
						JSONObject jsonObject=new JSONObject(config);
						
						
						
						String tixianGuize;
						if(jsonObject.getString("tixianGuize").equals("")){
							tixianGuize = "";
						}else{
							tixianGuize = jsonObject.getString("tixianGuize");
						}
						if(tixianGuize.equals("")){
							showText = "您的提现金额为：" + tixianMoney + "元";
						}else{
							String[] tarr = tixianGuize.split(",");
							if(tarr.length > 0){
								//格式：0|5|1,5|10|2,10|20|3
								for(int i=0;i < tarr.length;i++){
									String mstr = tarr[i];
									String[] mst = mstr.split("\\|");
									if(mst.length == 3){
										float val01 = Float.valueOf(mst[0]);
										float val02 = Float.valueOf(mst[1]);
										float val03 = Float.valueOf(mst[2]);
										// A tier matches when the amount lies strictly between low
										// and high, or equals both, and a later match overwrites
										// an earlier one. With "0|5|1,5|10|2,10|20|3", 15 matches
										// the third tier (fee 3), while exactly 20 matches none
										// and stays fee-free.
										if(tixianMoney > val01 && tixianMoney < val02 || (tixianMoney == val01 && tixianMoney == val02)){
											showText = "您的提现金额为：" + tixianMoney + "元，将收取" + val03 + "元手续费。手续费将直接从您的提现金额中扣除";
											shouxuCost = val03;
										}
									}
								}
							}else{
								showText = "您的提现金额为：" + tixianMoney + "元";
							}
						}
						//开始提现
						AlertDialog.Builder alert = new AlertDialog.Builder(this); 
						alert.create();
						alert.setTitle("是否确定提现？");
						alert.setMessage(showText);
						alert.setNegativeButton("确定",new DialogInterface.OnClickListener() 
						{ 
							public void onClick(DialogInterface dialog, int which) 
							{ 
								tixianAct();
							} 
						});
						alert.setPositiveButton("取消",null); 
						alert.show();
						
					} catch (JSONException e) {
						// Unreadable config blocks the request and no dialog is shown.
						Tools.showFaild(this, "当前无法提现，请退出帐号重新登录，或者联系我们的客服");
						return;
					}
					
				}
			}
		}else{
			Toast ts = Toast.makeText(this, "当前网络不可用！", Toast.LENGTH_LONG);
			ts.show();
		}
	}
	
	public void tixianAct(){
		// The progress dialog cannot be cancelled by the user; it is hidden in onSuccess and again
		// in onFinish.
		progressDialog = ProgressDialog.show(tixianApplyView.this, null, "正在提交", true,false); 
		progressDialog.show();
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
		String textField02_t = cardnameText.getText().toString().trim().replaceAll("\\s+", "");
		
		
		String url = "https://www.payapp.example/app2/app.php/tixian";
		AbRequestParams params = new AbRequestParams();
		// 用户输入的字段经过转义后再拼入 JSON
		params.put("data", "{\"mobile\":\""+mSharedPreferences.getString("mobile",null)+"\",\"id\":\""+mSharedPreferences.getString("id",null)+"\",\"money\":\""+tixianMoney+"\",\"yue\":\""+mSharedPreferences.getString("price",null)+"\",\"shouxufei\":\""+shouxuCost+"\",\"price\":\""+yue+"\",\"cardNum\":"+JSONObject.quote(cardNum)+",\"cardName\":"+JSONObject.quote(cardName)+",\"cardBankName\":"+JSONObject.quote(cardBankName)+",\"remark\":"+JSONObject.quote(textField02_t)+"}");
		mAbHttpUtil.post(url,params,new AbStringHttpResponseListener() {
			//获取数据成功会调用这里
			@Override
			public void onSuccess(int statusCode, String content) {
				progressDialog.hide();
				try {
					JSONObject jsonObject=new JSONObject(content);
					// Status "1" stores tixianData.yue as the new balance, flags a refresh and
					// shows a dialog whose button finishes with result 0.
					if(jsonObject.getString("status").equals("1")){
						JSONObject tixianData = new JSONObject(jsonObject.getString("tixianData"));
						//更新用户本地余额
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString("price",tixianData.getString("yue"));
						editor.commit();
						MainApp.getInstance().needToRefresh = true;
						//弹出成功
						AlertDialog.Builder normalDia = new AlertDialog.Builder(tixianApplyView.this);
						normalDia.setTitle("提现成功！");
						normalDia.setMessage("我们将在三个工作日内处理您的提现请求，并短信通知您，请耐心等候（节假日顺延，具体到账时间以银行处理时间为准）");
						normalDia.setNegativeButton("返回",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								Intent intent = new Intent();
								setResult(0, intent);
								finish();
							}
						});
						normalDia.create().show();
						MainApp.getInstance().needToRefresh = true;
					}else if(jsonObject.getString("status").equals("2")){
						//登录
						Intent intent = new Intent();
						setResult(4, intent);
						finish();
						return;
					}else if(jsonObject.getString("status").equals("3")){
						//更新用户本地余额
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString("price",jsonObject.getString("price"));
						editor.commit();
						MainApp.getInstance().needToRefresh = true;
						//弹出失败
						AlertDialog.Builder normalDia = new AlertDialog.Builder(tixianApplyView.this);
						normalDia.setTitle("提现失败！");
						normalDia.setMessage(jsonObject.getString("reson"));
						normalDia.setNegativeButton("返回",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								Intent intent = new Intent();
								setResult(0, intent);
								finish();
							}
						});
						normalDia.create().show();
					}else if(jsonObject.getString("status").equals("4")){
						//禁用提现
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString("enableTixian","0");
						editor.commit();
						MainApp.getInstance().needToRefresh = true;
						//失败信息重新提示
						Tools.showFaild(tixianApplyView.this, jsonObject.getString("reson"));
					}else{
						// Any other status shows "reson"; a missing key or malformed body lands in
						// the catch below.
						Tools.showFaild(tixianApplyView.this, jsonObject.getString("reson"));
					}
				} catch (JSONException e1) {
					Tools.showFaild(tixianApplyView.this, "提现失败，请重试");
					e1.printStackTrace();
				}
				
			}
			
			@Override
			public void onStart() {}
			
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// Transport failures only show a message; the screen stays open for a retry.
				Tools.showFaild(tixianApplyView.this, "提现失败，请检查网络或稍后重试");
			}
			
			@Override
			public void onFinish() {
				// Runs after either outcome so the progress dialog never stays up.
				progressDialog.hide();
			}
		});
	}
}
