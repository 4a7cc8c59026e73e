/*
 * Runs a menu screen with a back button, two bundled web pages, a logout confirmation and an
 * update check, and shows the installed version name and code when it is created. It reports back
 * to the caller through result codes: 1002 when the user leaves by the back button or the hardware
 * back key, and 4 after a confirmed logout. The update check posts the installed version code to a
 * server. If a newer build is offered, it shows a dialog that starts UpdataService with the
 * returned download url. The outcome is stored in the MainApp flags isLastNewVersion and
 * isUpdateChecked, which later taps read.
 */
package com.torranor.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.global.UpdataService;
import com.torranor.scanpay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreView extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Obtained in onCreate; the update-check branch of onClick uses it to post the request.
	 */
	private AbHttpUtil mAbHttpUtil = null;
	/**
	 * Created anew for each update check and dismissed in the request's onFinish callback.
	 */
	private ProgressDialog progressDialog=null;
	
	private Button menu01;
	private Button menu02;
	private Button menu03;
	private Button menu04;
	TextView versionname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreview);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		
		versionname = (TextView) findViewById(R.id.versionname);
		
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		
		menu01 = (Button) findViewById(R.id.menuclick01);
		menu01.setOnClickListener(this);
		menu02 = (Button) findViewById(R.id.menuclick02);
		menu02.setOnClickListener(this);
		menu03 = (Button) findViewById(R.id.menuclick03);
		menu03.setOnClickListener(this);
		menu04 = (Button) findViewById(R.id.menuclick04);
		menu04.setOnClickListener(this);
		
		initDataView();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.backbtn:
				{
					Intent resultIntent = new Intent();
					// Uses the same result code as the hardware back key in onKeyDown, so the
					// caller sees one outcome for both ways of leaving.
					setResult(1002, resultIntent);
					this.finish();
				}
				break;
			case R.id.menuclick01:
				{//关于我们
					Intent intent = new Intent(this, webViewController.class);
					intent.putExtra("urlpath", "file:///android_asset/aboutus.html");
					intent.putExtra("viewTitle", "关于我们");
					intent.putExtra("type", "2");
					startActivity(intent);
				}
				break;
			case R.id.menuclick02:
				{//使用协议
					Intent intent = new Intent(this, webViewController.class);
					intent.putExtra("urlpath", "file:///android_asset/agree.html");
					intent.putExtra("viewTitle", "使用协议");
					intent.putExtra("type", "2");
					startActivity(intent); 
				}
				break;
			case R.id.menuclick04:
				{//版本升级
					
					// A cached "up to date" result skips the network. The flag returns to false
					// when an update is found or a reply fails to parse, and then the next tap
					// checks again.
					if(MainApp.getInstance().isLastNewVersion){
						Toast.makeText(MoreView.this,"已是最新版本", Toast.LENGTH_LONG).show();
						return;
					}
					
					// The dialog is indeterminate and not cancelable, so the user cannot dismiss
					// it while the request is in flight.
					progressDialog=ProgressDialog.show(this,null, "正在检查更新", true, false);
					progressDialog.show();
					
					PackageManager pm = getApplicationContext().getPackageManager();
					try {
						PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
						String versionName = pi.versionName;
						final int versioncode = pi.versionCode;
						// The request is made only when the package reports a version name.
						if(versionName != null && versionName.length() > 0){
							String url = "https://www.scanpay.example/app2/app.php/appCheckUpdate";
							AbRequestParams params = new AbRequestParams();
							// The server receives the integer version code, not the version name.
							params.put("versioncode", versioncode);
							mAbHttpUtil.post(url, params, new AbStringHttpResponseListener(){
								//如果访问成功了 则...
								@Override
								public void onSuccess(int statusCode, String content) {
									try {
										final JSONObject jsonObject = new JSONObject(content);
										// An update is offered only when status is "1" and both
										// "reson" and "url" are present. Any other well-formed
										// reply counts as up to date; for example, {"status":"0"}
										// sets the flag to true and shows the toast.
										if(jsonObject.getString("status").equals("1") && jsonObject.has("reson") && jsonObject.has("url")){
											
											MainApp.getInstance().isLastNewVersion = false;
											AlertDialog.Builder alert = new AlertDialog.Builder(MoreView.this);
											alert.setTitle("版本更新提示");
											alert.setMessage(jsonObject.getString("reson"));
											alert.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													try {
														Intent iten = new Intent(MoreView.this, UpdataService.class);
														// The download url is read from the captured reply
														// at click time and passed to UpdataService, which
														// handles the download.
														iten.putExtra("url",jsonObject.getString("url"));
														startService(iten);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											});
											alert.setNegativeButton("返回", null);
											alert.show();
										}else{
											MainApp.getInstance().isLastNewVersion = true;
											Toast.makeText(MoreView.this,"已是最新版本", Toast.LENGTH_LONG).show();
										}
									} catch (JSONException e) {
										// A reply that is not valid JSON shows nothing and leaves
										// the flag false, so the check is retried on the next tap.
										MainApp.getInstance().isLastNewVersion = false;
										e.printStackTrace();
									}
								}
								
								//如果失败了 则...
								@Override
								public void onFailure(int statusCode, String content,Throwable error) {
								}
								
								//开始访问的时候...
								@Override
								public void onStart() {}
								
								//结束访问的时候...
								@Override 
								public void onFinish() {
									// Marks the check as done in MainApp and dismisses the
									// progress dialog opened before the request.
									MainApp.getInstance().isUpdateChecked = true;
									progressDialog.dismiss();
								}
							});
						}
					} catch (PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
					}
				}
				break;
			case R.id.menuclick03:
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.create();
					alert.setTitle("提示");
					alert.setMessage("确定要退出当前的账号吗？");
					alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				  	    public void onClick(DialogInterface dialog, int whichButton) {
				  	    	dialog.dismiss();
				  	    }
					});
					alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				  	    public void onClick(DialogInterface dialog, int whichButton) {
				  	    	Intent intent = new Intent();
							// Result code 4 tells the caller that logout was confirmed. This
							// screen only finishes, and any account clearing happens in the
							// caller.
							setResult(4, intent);
							MoreView.this.finish();
				  	    }
					});
					alert.show();
				}
				break;
		}
		
	}
	
	/**
	 * Shows the version as name(code); for example, version name "1.2" with code 5 displays
	 * "1.2(5)". If the package lookup fails, the label is hidden instead.
	 */
	public void initDataView(){
		PackageManager pm = getApplicationContext().getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
			String versionName = pi.versionName;
			int versioncode = pi.versionCode;
			versionname.setText(versionName+"("+versioncode+")");
		} catch (PackageManager.NameNotFoundException e) {
			versionname.setVisibility(View.INVISIBLE);
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back keep their default handling. Back finishes the screen with the same
		// 1002 result as the back button.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		Intent resultIntent = new Intent();
		setResult(1002, resultIntent);
		this.finish();
    	return false;
	}
	
}
