/*
 * Lets the user add a new bound phone number or edit an existing one; the "type" intent extra
 * picks the mode. onCreate sets the mode and, in edit mode, fills the fields from the launching
 * intent's extras. getCheckAction switches the enable flag through a two-item dialog. loginAction
 * checks the inputs and posts them as a JSON string built by hand to the addPhone or editPhone
 * endpoint. On success the record from the server's "phoneData" goes back to the caller with
 * result code 1 for add or 2 for edit; server status 4 goes back as result code 4.
 */
package com.torranor.accountinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class addPhoneView extends BaseActivity implements View.OnClickListener {
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences mSharedPreferences = null;
	private ProgressDialog progressDialog;
	private InputMethodManager imm;

	EditText phonenumber;
	EditText name;
	EditText remark;
	EditText enablemessage;
	/**
	 * 0 means add and 1 means edit; any nonzero "type" extra selects edit.
	 */
	int viewType = 0;
	private Intent intent;
	/**
	 * 1 is shown as "是" and 0 as "否", and the value is sent as the "enable" field. It starts at 1,
	 * so new numbers default to enabled.
	 */
	int enableType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spaddphoneview);

		// Kept as a field because loadDefaultValues and the edit request read extras ("phone",
		// "id", and others) from it later.
		intent = this.getIntent();
		if (intent.getIntExtra("type", 0) == 0) {
			viewType = 0;
		} else {
			viewType = 1;
		}

		mSharedPreferences = this.getSharedPreferences("app_share",
				Context.MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);

		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		TextView tview = (TextView) findViewById(R.id.title_bar_name);
		tview.setText(viewType == 1 ? "编辑号码" : "新增邦定号码");
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		phonenumber = (EditText) findViewById(R.id.phonenumber);
		name = (EditText) findViewById(R.id.name);
		remark = (EditText) findViewById(R.id.remark);
		enablemessage = (EditText) findViewById(R.id.enablemessage);
		if (viewType == 1) {
			loadDefaultValues();
		}
		phonenumber.requestFocus();
		imm.showSoftInputFromInputMethod(phonenumber.getWindowToken(), 0);
		// The keyboard is asked for again after 100 ms, because the field may not be attached to a
		// window yet during onCreate. The timer cancels itself after its one run.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				imm.showSoftInput(phonenumber, 0);
				timer.cancel();
			}
		}, 100);
	}

	/**
	 * A child result of 4 is passed up with a re-login message, and 3 is passed up unchanged. Both
	 * close this screen, so the code travels on to whoever launched it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 4) {
			Intent intent = new Intent();
			intent.putExtra("type", "1");
			intent.putExtra("msg", "帐号有误，请重新登录");
			this.setResult(4, intent);
			this.finish();
			return;
		} else if (resultCode == 3) {
			Intent intent = new Intent();
			this.setResult(3, intent);
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Used only in edit mode. A missing "enable" extra defaults to 1, so any value other than 0
	 * shows as enabled.
	 */
	public void loadDefaultValues() {
		phonenumber.setText(intent.getStringExtra("phone"));
		name.setText(intent.getStringExtra("name"));
		remark.setText(intent.getStringExtra("remark"));
		enableType = intent.getIntExtra("enable", 1);
		String etext = "是";
		if (enableType == 0) {
			etext = "否";
		}
		enablemessage.setText(etext);
	}

	/**
	 * Dialog items from R.array.checkArray are matched by position: index 0 sets enabled (1) and
	 * index 1 sets disabled (0). Any other index leaves the state as it was.
	 */
	public void getCheckAction(View v) {
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(this.getResources().getStringArray(R.array.checkArray),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							enablemessage.setText("是");
							enableType = 1;
						} else if (which == 1) {
							enablemessage.setText("否");
							enableType = 0;
						}
					}
				});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		}
	}

	/**
	 * Checks connectivity first, then checks in this order: empty phone, empty name, then mobile
	 * format through Tools.isMobileNum. The first failure refocuses that field and sends nothing.
	 * All whitespace, including inner spaces, is stripped, so "138 0000 0000" becomes
	 * "13800000000" before it is checked.
	 */
	public void loginAction(View view) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			String textField01_t = phonenumber.getText().toString().trim()
					.replaceAll("\\s+", "");
			String textField02_t = name.getText().toString().trim()
					.replaceAll("\\s+", "");
			String textField03_t = remark.getText().toString().trim()
					.replaceAll("\\s+", "");
			String textField04_t = enablemessage.getText().toString().trim()
					.replaceAll("\\s+", "");

			if (textField01_t.equals("")) {
				phonenumber.requestFocus();
				imm.showSoftInput(phonenumber, 0);
			} else if (textField02_t.equals("")) {
				name.requestFocus();
				imm.showSoftInput(name, 0);
			} else if (!Tools.isMobileNum(textField01_t)) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				phonenumber.requestFocus();
				imm.showSoftInput(phonenumber, 0);
			} else {
				imm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), 0);
				progressDialog = ProgressDialog.show(this, null, "正在提交", true,
						false);
				progressDialog.show();
				String api;
				if (viewType == 1) {
					api = "editPhone";
				} else {
					api = "addPhone";
				}
				String url = "https://www.payservice.example/app2/app.php/" + api;
				AbRequestParams params = new AbRequestParams();
				// name and remark go through JSONObject.quote, which adds the surrounding quotes
				// and escapes the content. The phone is inserted as-is after passing the mobile
				// check. mobile and id come from the "app_share" preferences, and a missing key is
				// concatenated as the text "null".
				if (viewType == 0) {// 新增
					params.put(
							"data",
							"{\"mobile\":\""
									+ mSharedPreferences.getString("mobile",
											null) + "\",\"id\":\""
									+ mSharedPreferences.getString("id", null)
									+ "\",\"phone\":\"" + textField01_t
									+ "\",\"name\":" + JSONObject.quote(textField02_t)
									+ ",\"remark\":" + JSONObject.quote(textField03_t)
									+ ",\"enable\":\"" + this.enableType
									+ "\"}");
				} else {// 编辑
					// Edit mode also sends "pid", taken from the launching intent's "id" extra, to
					// identify the record being changed.
					params.put(
							"data",
							"{\"pid\":\""
									+ intent.getStringExtra("id")
									+ "\",\"mobile\":\""
									+ mSharedPreferences.getString("mobile",
											null) + "\",\"id\":\""
									+ mSharedPreferences.getString("id", null)
									+ "\",\"phone\":\"" + textField01_t
									+ "\",\"name\":" + JSONObject.quote(textField02_t)
									+ ",\"remark\":" + JSONObject.quote(textField03_t)
									+ ",\"enable\":\"" + this.enableType
									+ "\"}");
				}
				mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						try {
							JSONObject jsonObject = new JSONObject(content);
							// Status "1" means saved. The inner try catches a missing or malformed
							// "phoneData" field, shows a retry toast and keeps the screen open
							// instead of returning a partial result.
							if (jsonObject.getString("status").equals("1")) {
								try {
									Toast.makeText(
											addPhoneView.this,
											viewType == 1 ? "恭喜！编辑成功"
													: "恭喜！添加成功",
											Toast.LENGTH_LONG).show();
									JSONObject phoneObject = new JSONObject(
											jsonObject.getString("phoneData"));
									Intent intent = new Intent();
									intent.putExtra("id",
											phoneObject.getString("id"));
									intent.putExtra("phone",
											phoneObject.getString("phone"));
									intent.putExtra("name",
											phoneObject.getString("name"));
									intent.putExtra("enable",
											phoneObject.getString("enable"));
									intent.putExtra("remark",
											phoneObject.getString("remark"));
									// The caller tells add from edit by result code: 1 after an
									// add, 2 after an edit.
									addPhoneView.this.setResult(viewType == 1 ? 2
											: 1, intent);
									addPhoneView.this.finish();
								} catch (Exception e) {
									progressDialog.hide();
									Toast.makeText(
											addPhoneView.this,
											viewType == 1 ? "编辑失败，请重试"
													: "添加失败，请重试",
											Toast.LENGTH_LONG).show();
									e.printStackTrace();
								}
							} else if (jsonObject.getString("status").equals(
									"4")) {
								// Status "4" is handed to the caller as result code 4 with no
								// extras, leaving the caller to handle re-login.
								Intent intent = new Intent();
								addPhoneView.this.setResult(4, intent);
								addPhoneView.this.finish();
							} else {
								// Any other status shows the server's "reson" text and keeps the
								// form so the user can retry.
								progressDialog.hide();
								Toast.makeText(addPhoneView.this,
										jsonObject.getString("reson"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							progressDialog.hide();
							Toast.makeText(
									addPhoneView.this,
									viewType == 1 ? "编辑失败，请稍后重试" : "添加失败，请稍后重试",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, String content,
							Throwable error) {
						progressDialog.hide();
						Toast.makeText(
								addPhoneView.this,
								viewType == 1 ? "编辑失败！请检查网络或稍后重试"
										: "添加失败！请检查网络或稍后重试",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFinish() {
						// onFinish runs after both success and failure and dismisses the dialog;
						// the earlier hide calls only clear it before a toast appears.
						progressDialog.dismiss();
					}
				});
			}
		} else {
			Toast ts = Toast.makeText(this, "当前网络不可用！", Toast.LENGTH_LONG);
			ts.show();
		}
	}

	// keyDown
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without calling setResult, so the caller receives Android's
		// default cancelled result. Returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			this.finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
