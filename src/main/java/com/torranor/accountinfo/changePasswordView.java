/*
 * Sets a new payment password. The user types it twice, and loginAction checks that it is
 * non-empty, at least six characters long and matching. changePayPassword then posts its MD5 hash
 * together with the stored mobile and id and the launching intent's "code" extra. Depending on the
 * server status, the stored "bankData" preference is either patched locally (status 3) or replaced
 * from the response (status 1). changeSuccess then confirms and returns result code 3.
 */
package com.torranor.accountinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import com.torranor.global.MainApp;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class changePasswordView extends BaseActivity implements View.OnClickListener {
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences mSharedPreferences = null;
	private ProgressDialog progressDialog;
	private InputMethodManager imm;

	private EditText password;
	private EditText repassword;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spchangepassword);

		intent = this.getIntent();


		mSharedPreferences = this.getSharedPreferences("app_share",
				Context.MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);

		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		TextView tview = (TextView) findViewById(R.id.title_bar_name);
		tview.setText("修改支付密码");

		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		password = (EditText) findViewById(R.id.password);
		repassword = (EditText) findViewById(R.id.repassword);

		password.requestFocus();

		// The keyboard is asked for again after 100 ms, because the field may not have a window
		// yet during onCreate. The timer cancels itself after running once.
		imm.showSoftInputFromInputMethod(password.getWindowToken(), 0);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				imm.showSoftInput(password, 0);
				timer.cancel();
			}
		}, 100);
	}

	public void backbtn(View view) {
		this.finish();
	}

	/**
	 * A child result of 3 is passed up unchanged, and 4 is passed up with a re-login message;
	 * either way this screen closes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 3) {
			Intent intent = new Intent();
			this.setResult(3, intent);
			this.finish();
		} else if (resultCode == 4) {
			Intent intent = new Intent();
			intent.putExtra("type", "1");
			intent.putExtra("msg", "帐号有误，请重新登录");
			this.setResult(4, intent);
			this.finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void addMyCartAction(View v) {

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
	 * Checks connectivity, then runs the checks in this order: empty first field, empty second
	 * field, length, match. Whitespace is stripped before the length check, so "12 345" becomes
	 * "12345" (length 5), is rejected, and the first field is cleared.
	 */
	public void loginAction(View view) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			String textField01_t = password.getText().toString().trim()
					.replaceAll("\\s+", "");
			String textField02_t = repassword.getText().toString().trim()
					.replaceAll("\\s+", "");

			if (textField01_t.equals("")) {
				password.requestFocus();
				imm.showSoftInput(password, 0);
			} else if (textField02_t.equals("")) {
				repassword.requestFocus();
				imm.showSoftInput(repassword, 0);
			} else if (textField01_t.length() < 6) {
				password.setText("");
				password.requestFocus();
				imm.showSoftInput(password, 0);
				Tools.showFaild(this, "支付密码长度不少于6位");
			} else if (!textField02_t.equals(textField01_t)) {
				// On a mismatch the first entry is kept and only the repeat field gets focus
				// again.
				repassword.requestFocus();
				imm.showSoftInput(repassword, 0);
				Tools.showFaild(this, "两次密码输入不一致，请重新输入");
			} else {
				imm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), 0);
				progressDialog = ProgressDialog.show(this, null, "正在修改密码",
						true, false);
				progressDialog.show();
				changePayPassword();
			}
		} else {
			Toast ts = Toast.makeText(this, "当前网络不可用！", Toast.LENGTH_LONG);
			ts.show();
		}
	}

	/**
	 * Result code 3 is set only when the user taps the confirm button, so the caller can tell
	 * success from leaving by back (code 1).
	 */
	public void changeSuccess() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("提示");
		alert.setMessage("密码设置成功");
		alert.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						changePasswordView.this.setResult(3, intent);
						changePasswordView.this.finish();
					}
				});
		alert.show();
	}

	// 修改密码
	public void changePayPassword() {
		// Reads the field again instead of taking a parameter, so it depends on loginAction having
		// checked it. It is final so the response listener can store the same hash in "bankData"
		// for status 3.
		final String textField01_t = password.getText().toString().trim()
				.replaceAll("\\s+", "");
		String url = "https://www.payservice.example/app2/app.php/" + "changePayPassword";
		AbRequestParams params = new AbRequestParams();
		params.put("data",
				"{\"mobile\":\""
						+ mSharedPreferences.getString("mobile", null)
						+ "\",\"id\":\""
						+ mSharedPreferences.getString("id", null)
						+ "\",\"newPassword\":\"" + Tools.MD5(textField01_t)
						+ "\",\"code\":\"" + getIntent().getStringExtra("code")
						+ "\"}");
		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int statusCode, String content) {
				// The shared cateData cache on MainApp is cleared on every successful HTTP
				// response, before the status is looked at.
				MainApp.getInstance().cateData.clear();
				try {
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.getString("status").equals("0")) {
						Toast.makeText(changePasswordView.this,
								jsonObject.getString("reson"),
								Toast.LENGTH_LONG).show();
					} else if (jsonObject.getString("status").equals("3")) {
						// Status "3" patches the saved "bankData" JSON: "id" is replaced with the
						// server's id and "password" with the new hash. A parse error shows a
						// failure toast and leaves the preference unchanged.
						String bankData = mSharedPreferences.getString(
								"bankData", null);
						try {
							JSONObject bankObject = new JSONObject(bankData);
							bankObject.remove("id");
							bankObject.put("id", jsonObject.getString("id"));
							bankObject.put("password", Tools.MD5(textField01_t));
							String bankString = bankObject.toString();
							Editor mEditor = mSharedPreferences.edit();
							mEditor.putString("bankData", bankString);
							mEditor.commit();
							changeSuccess();
						} catch (JSONException e) {
							Toast.makeText(changePasswordView.this,
									"提现密码设置失败！请重试", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					} else if (jsonObject.getString("status").equals("1")) {
						// 修改成功后，也要修改本地储存的
						Editor mEditor = mSharedPreferences.edit();
						mEditor.putString("bankData",
								jsonObject.getString("bankData"));
						mEditor.commit();
						changeSuccess();
					} else {
						Toast.makeText(changePasswordView.this,
								"提现密码设置失败！请重试", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(changePasswordView.this,
							"提现密码设置失败！请重试", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				Toast.makeText(changePasswordView.this,
						"提现密码设置失败！请检查网络或稍后重试", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinish() {
				// Runs after both success and failure. The next submit creates a new dialog
				// through ProgressDialog.show.
				progressDialog.hide();
			}

		});
	}

	// keyDown
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides the keyboard and returns result code 1, which differs from the 3 returned
		// after a confirmed change. Returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			imm.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
			Intent intent = new Intent();
			this.setResult(1, intent);
			this.finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
