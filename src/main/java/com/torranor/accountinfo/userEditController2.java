/*
 * An Android screen for entering or editing a personal account profile and avatar, then sending it
 * to the server. onCreate binds the fields, and when the "editable" extra is 1 it fills them from
 * the "app_share" preferences. Picker screens started with startActivityForResult hand values back
 * through onActivityResult, which also saves and uploads a picked avatar. loginAction checks the
 * fields, builds a JSON "data" string and posts it. On success it copies the response into the
 * same preferences. Result codes 1, 3 and 4 are passed back to the caller to report back, success
 * and forced re-login.
 */
package com.torranor.accountinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.image.AbImageLoader;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.mycart.LocationDemo;
import com.torranor.mycart.SelectCityView;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class userEditController2 extends BaseActivity implements View.OnClickListener{ 
	EditText mobile,address,category,company,regin,regionCode,contact;
	/**
	 * province, city, reginName and cateID are not typed by the user; they come from the pickers
	 * or stored preferences and are sent as separate JSON values in loginAction.
	 */
	String province,city,reginName,cateID,cateName;
	private InputMethodManager imm;	
	private Intent intent ;	
	private ProgressDialog progressDialog;
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences mSharedPreferences = null;
	int registerType = 1;	
	int editable;
	TextView avatarbtntop;
	private AbImageLoader mAbImageDownloader = null;
	private CropImages cropImage = null;
	ImageView avatar;
    RelativeLayout avatarview;
    Map<String, Object> cateData;
    /**
     * The default error toast for registration; loginAction swaps in an update-failure text when
     * editable is 1.
     */
    String tip = "注册失败！请返回重新登录或稍后重试";
	/************** 加载布局  ***************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spusereditview2);
		// CropImages owns the album/camera flow; its result is read back in onActivityResult
		// through cropImage.onResult.
		cropImage = new CropImages(userEditController2.this);
		intent = getIntent();
		TextView btnText = (TextView)findViewById(R.id.title_bar_name);//标题
		btnText.setText("个人入驻");
		
		mSharedPreferences = userEditController2.this.getSharedPreferences("app_share", MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        avatar = (ImageView) this.findViewById(R.id.avatar);
        
        mAbImageDownloader = new AbImageLoader(this);
		// editable 1 means editing an existing profile, and any other value, including the default
		// 0, means first registration; it decides prefilling, the request payload and whether the
		// screen closes on success.
		editable = intent.getIntExtra("editable", 0);
		avatarbtntop = (TextView)findViewById(R.id.avatarbtntop);
		avatarbtntop.setOnClickListener(this);
		/************ 通过ID查找元素  ***************/
		ImageView menuImg = (ImageView)findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		company = (EditText)findViewById(R.id.company);
		address = (EditText)findViewById(R.id.address);
		regionCode = (EditText)findViewById(R.id.regionCode);
		contact = (EditText)findViewById(R.id.contact);
		category = (EditText)findViewById(R.id.category);
		
		mobile = (EditText)findViewById(R.id.mobile);		
		mobile.setText(intent.getStringExtra("mobile"));		
		regin = (EditText)findViewById(R.id.regin);   
		RelativeLayout avatartopview = (RelativeLayout) findViewById(R.id.avatartopview);
		/************ 加载默认值 ***************/
		if(editable==1){
	        loadDefaultValues();
	        avatartopview.setVisibility(View.VISIBLE);
		}
		/************ 名称输入框获取焦点  ***************/
		company.requestFocus();
		imm.showSoftInputFromInputMethod(company.getWindowToken(), 0);
		// showSoftInput called during onCreate can be ignored before the window has focus, so a
		// one-shot Timer asks again after 100 ms and then cancels itself.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run(){
				imm.showSoftInput(company, 0);
				timer.cancel();
			}
		},100);
	}	
	
	public void loadDefaultValues(){
        // The avatar URL is the host prefix plus the stored relative "image" path; width and
        // height both come from Tools.getDpValue(avatar, 80).
        mAbImageDownloader.display(avatar, "http://www.app-host.example/" + mSharedPreferences.getString("image", null),Tools.getDpValue(avatar, 80),Tools.getDpValue(avatar, 80));
        company.setText(mSharedPreferences.getString("name", null));
        address.setText(mSharedPreferences.getString("address",null));
        regionCode.setText(mSharedPreferences.getString("reginCode", null));
        contact.setText(mSharedPreferences.getString("contact", null));
        category.setText(mSharedPreferences.getString("cat_name", null));
        // cateID is kept in a field because the category EditText shows only the name, while the
        // id must be sent separately.
        cateID = mSharedPreferences.getString("cat_id", null);
        mobile.setText(mSharedPreferences.getString("phone", null));  
        province = mSharedPreferences.getString("province", null);
        city = mSharedPreferences.getString("city", null);
        reginName = mSharedPreferences.getString("regin", null);
		// Java string concatenation turns a missing key into the text "null", so an empty profile
		// shows "null null null" here.
		regin.setText(mSharedPreferences.getString("province", null)+" "
				+mSharedPreferences.getString("city", null)+" "
				+mSharedPreferences.getString("regin", null));        
	}
	
	public void  backbtn(View view){
		finish();
	}	
	
/************ 点击事件处理  ***************/
	public void onClick(View v) {
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		switch(v.getId()){      
		//返回按钮事件
		case R.id.backbtn:
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			Intent intent = new Intent();
			// Result code 1 tells the caller the user backed out, the same code onKeyDown returns.
			setResult(1, intent);
			finish();
		break;
		//头像按钮事件
		case R.id.avatarbtntop:
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Item index 0 opens the album and 1 the camera; any other index does nothing.
			builder.setItems(getResources().getStringArray(R.array.picArray), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						cropImage.openAlbums();
					} else if (which == 1) {
						cropImage.openCamera();
					}
				}
			});
			builder.show();
		break;
		}
	}	
	//获取地址
	public void getLocationAction(View v){
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		Intent intent = new Intent(this,LocationDemo.class);
		// Request codes 1, 2 and 5 are only labels; onActivityResult branches on the result code
		// each picker returns.
		startActivityForResult(intent,1);
	}
	
	//选择区域
	public void getReginAction(View v){
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		Intent intent = new Intent(this,SelectCityView.class);
		startActivityForResult(intent,2);
	}	
	
	//选择我的职业
	public void getCateAction(View v){
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		Intent intent = new Intent(this,getZhiyeListView.class);
		startActivityForResult(intent,5);
	}	
	
	/**
	 * Dispatch is on resultCode, not requestCode, so each picker must return its own code: 1
	 * location, 2 region, 5 category, RESULT_OK (-1) for album or camera, 4 forced logout, 3
	 * registration done.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String addressStr = "";
		if(resultCode==1){//获取地址
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			reginName = data.getStringExtra("disName");
			addressStr = data.getStringExtra("regin");			
			regin.setText(province+" "+city+" "+reginName);
			// The location picker's extras fill both fields: for province "A", city "B", disName
			// "C" and regin "D", regin shows "A B C" and address becomes "ABCD" with no
			// separators.
			address.setText(province + city + reginName+addressStr);
		}else if(resultCode==2){//获取地址-区域
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			reginName = data.getStringExtra("disName");
			regin.setText(province+" "+city+" "+reginName);
		}else if(resultCode==5){//职业列表
			cateID = data.getStringExtra("cat_id");
			cateName = data.getStringExtra("cat_name");
			category.setText(cateName);
		}else if (resultCode == RESULT_OK) {//相册或拍照
			Bitmap bitmap = cropImage.onResult(requestCode, resultCode, data);
			if(bitmap!=null){
				avatar.setImageBitmap(bitmap);
	            //保存到SDCard后上传
				String FilePath = mSharedPreferences.getString("mobile", null) + "_"+ Tools.getCurrentTime()+".jpg";
				saveMyBitmap(FilePath, bitmap);
				String sdcard = Environment.getExternalStorageDirectory().getPath();
				String file = sdcard + "/" + FilePath;
				// saveMyBitmap returns silently when it cannot open the file, so the upload only
				// starts when the file is found on disk.
				boolean isExists = fileIsExists(file);
				if(isExists){
					progressDialog= ProgressDialog.show(userEditController2.this, null, "正在上传头像", true, false);
					progressDialog.show();
					String url = "https://www.app-host.example/app2/app.php/uploadAvatar";
					AbRequestParams params = new AbRequestParams(); 
					try {
						// The metadata is a hand-built JSON string holding the stored id and
						// mobile and the relative file name; the image itself goes as the "file"
						// part.
						params.put("data","{\"id\":\""+mSharedPreferences.getString("id", null)+"\",\"mobile\":\""+mSharedPreferences.getString("mobile", null)+"\",\"image\":\""+FilePath+"\"}");	
						File f = new File(sdcard + "/" + FilePath); 
						params.put("file", f);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
						public void onStart() {  }
						public void onSuccess(int statusCode, String content) {
							progressDialog.dismiss();
							try {
								JSONObject jsonObject = new JSONObject(content);
								// Here status is parsed to an int, while loginAction compares it
								// as the string "1".
								int status = Integer.parseInt(jsonObject.getString("status"));
								if(status==1){
									Toast.makeText(userEditController2.this,"头像更新成功",Toast.LENGTH_SHORT).show();
									SharedPreferences.Editor editor = mSharedPreferences.edit();
									// Storing the server's image path lets loadDefaultValues show
									// the new avatar on the next edit.
									editor.putString("image", jsonObject.getString("image"));
									editor.commit();								
								}else{
									Toast.makeText(userEditController2.this,jsonObject.getString("reson"),Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(userEditController2.this,"上传头像失败，请重试",Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
						public void onFailure(int statusCode, String content,Throwable error) {
							progressDialog.dismiss();
							Toast.makeText(userEditController2.this,"上传头像失败，请检查网络连接",Toast.LENGTH_SHORT).show();
						}
						public void onFinish() {}
					});
				}else{
					Toast.makeText(this, "上传图片失败，请重试", Toast.LENGTH_LONG).show();
				}	
			}
		}else if(resultCode==4){//退出
			// A result code 4 from a child screen is passed on with type "1" and a re-login
			// message, so the caller can send the user back to login.
			Intent intent2 = new Intent();
			intent2.putExtra("type", "1");
			intent2.putExtra("msg", "帐号有误，请重新登录");
			setResult(4, intent2);
			finish();	
			// Returning here skips the super call below, unlike every other branch.
			return;
		}else if(resultCode==3){//注册成功
			Intent intent2 = new Intent();
			setResult(3, intent2);
			finish();	
		}
		// Every branch but the logout one reaches this call, including result codes none of the
		// branches handle.
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	//转义用户输入，使其可安全放入JSON字符串中
	private static String jsonEscape(String s){
		String quoted = JSONObject.quote(s);
		return quoted.substring(1, quoted.length()-1);
	}
	
	/************ 提交注册/修改资料  ***************/
	public void loginAction(View view){
        ConnectivityManager cm =(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);    
        NetworkInfo info = cm.getActiveNetworkInfo();   
        if(info!=null&&info.isConnected()){
        	// Every field is trimmed and then has all whitespace removed, so "Zhang San" is sent
        	// as "ZhangSan".
        	String textField01_t = company.getText().toString().trim().replaceAll("\\s+", "");
        	String textField02_t = address.getText().toString().trim().replaceAll("\\s+", "");
        	String textField03_t = regin.getText().toString().trim().replaceAll("\\s+", "");
        	String textField04_t = regionCode.getText().toString().trim().replaceAll("\\s+", "");
        	String textField05_t = contact.getText().toString().trim().replaceAll("\\s+", "");
        	String textField06_t = mobile.getText().toString().trim().replaceAll("\\s+", "");   
        	String textField07_t = category.getText().toString().trim().replaceAll("\\s+", "");       
        	// Checks run top to bottom and stop at the first failure, focusing that field;
        	// regionCode is the only field not required.
        	if(textField01_t.equals("")){
                company.requestFocus();
        		imm.showSoftInput(company, 0);
        	}else if(textField02_t.equals("")){
                address.requestFocus();
        		imm.showSoftInput(address, 0);
        	}else if(textField03_t.equals("")){
                regin.requestFocus();
        		imm.showSoftInput(regin, 0);
        	}else if(textField05_t.equals("")){
                contact.requestFocus();
        		imm.showSoftInput(contact, 0);
        	}else if(textField06_t.equals("")){
                mobile.requestFocus();
        		imm.showSoftInput(mobile, 0);
        	}else if(!Tools.isMobileNum(textField06_t)){
    			Toast.makeText(this, "请输入正确的手机号码" , Toast.LENGTH_SHORT).show();
                mobile.requestFocus();
        		imm.showSoftInput(mobile, 0);        		
        	}else if(textField07_t.equals("")){
    			// Category is filled only by the picker, so an empty one shows a toast instead of
    			// focusing the field.
    			Toast.makeText(this, "请选择职业" , Toast.LENGTH_SHORT).show();
        	}else{
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                progressDialog= ProgressDialog.show(this, null, "正在注册", true, false);
            	progressDialog.show();
            	String url = "https://www.app-host.example/app2/app.php/updateUserData";
        		TelephonyManager tm = (TelephonyManager) this
        		.getSystemService(TELEPHONY_SERVICE);
        		// The same device id goes into both phoneid and uuid in the payload.
        		String imei = tm.getDeviceId();   
        		// Only the typed fields are escaped; textField03_t is only checked, since the
        		// region is sent as separate province, city and regin values.
        		textField01_t = jsonEscape(textField01_t);
        		textField02_t = jsonEscape(textField02_t);
        		textField04_t = jsonEscape(textField04_t);
        		textField05_t = jsonEscape(textField05_t);
        		textField06_t = jsonEscape(textField06_t);
        		textField07_t = jsonEscape(textField07_t);
            	AbRequestParams params = new AbRequestParams(); 
            	// Registration identifies the account with the "mobile" and "uid" extras from the
            	// launching intent.
            	params.put("data", "{\"username\":\""+intent.getStringExtra("mobile")+"\",\"id\":\""+intent.getStringExtra("uid")+"\",\"loginSystem\":\""+android.os.Build.VERSION.RELEASE+"\",\"device\":\""+android.os.Build.MODEL+"\",\"phoneid\":\""+imei+"\",\"phoneinfo\":\""+android.os.Build.BRAND+"\",\"uuid\":\""+imei+"\",\"ip\":\""+Tools.getLocalIpAddress()+"\",\"name\":\""+textField01_t+"\",\"address\":\""+textField02_t+"\",\"reginCode\":\""+textField04_t+"\",\"contact\":\""+textField05_t+"\",\"phone\":\""+textField06_t+"\",\"cat_name\":\""+textField07_t+"\",\"cat_id\":\""+cateID+"\",\"province\":\""+province+"\",\"city\":\""+city+"\",\"regin\":\""+reginName+"\"}");
            	if(editable==1){
            		tip ="更新资料失败！请重新登录或重试";
            		// In edit mode "data" is put again under the same key, built the same way but
            		// taking username and id from the stored "mobile" and "id" preferences.
            		params.put("data", "{\"username\":\""+mSharedPreferences.getString("mobile", null)+"\",\"id\":\""+mSharedPreferences.getString("id", null)+"\",\"loginSystem\":\""+android.os.Build.VERSION.RELEASE+"\",\"device\":\""+android.os.Build.MODEL+"\",\"phoneid\":\""+imei+"\",\"phoneinfo\":\""+android.os.Build.BRAND+"\",\"uuid\":\""+imei+"\",\"ip\":\""+Tools.getLocalIpAddress()+"\",\"name\":\""+textField01_t+"\",\"address\":\""+textField02_t+"\",\"reginCode\":\""+textField04_t+"\",\"contact\":\""+textField05_t+"\",\"phone\":\""+textField06_t+"\",\"cat_name\":\""+textField07_t+"\",\"cat_id\":\""+cateID+"\",\"province\":\""+province+"\",\"city\":\""+city+"\",\"regin\":\""+reginName+"\"}");	
            	}        	
                
                mAbHttpUtil.post(url, params,new AbStringHttpResponseListener() {
        			public void onStart() {  }
					public void onSuccess(int statusCode, String content) {
						try {
							JSONObject jsonObject = new JSONObject(content);
							String status = jsonObject.getString("status");
							if(status.equals("1")){	
								/** 存储Preference  **/
								try {
									// Each getString throws JSONException if its key is missing,
									// and commit runs only after every put, so a response lacking
									// any key stores nothing and shows tip.
									SharedPreferences.Editor editor = mSharedPreferences.edit();//获取编辑器     
									editor.putString("token",jsonObject.getString("token"));
									editor.putString("id",jsonObject.getString("id"));
									editor.putString("mobile",jsonObject.getString("mobile"));
									editor.putString("province",jsonObject.getString("province"));
									editor.putString("city",jsonObject.getString("city"));
									editor.putString("regin",jsonObject.getString("regin"));
									editor.putString("cat_id",jsonObject.getString("cat_id"));
									editor.putString("cat_name",jsonObject.getString("cat_name"));
									editor.putString("name",jsonObject.getString("name"));
									editor.putString("address",jsonObject.getString("address"));
									editor.putString("reginCode",jsonObject.getString("reginCode"));
									editor.putString("contact",jsonObject.getString("contact"));
									editor.putString("phone",jsonObject.getString("phone"));
									editor.putString("image",jsonObject.getString("image"));
									editor.putString("price",jsonObject.getString("price"));
									editor.putString("enable", jsonObject.getString("enable"));
									editor.putString("enableTixian",jsonObject.getString("enableTixian"));
									editor.putString("total",jsonObject.getString("total"));
									editor.putString("totalMoney",jsonObject.getString("totalMoney"));
									editor.putString("utype",jsonObject.getString("utype"));
									editor.putString("bankData",jsonObject.getString("bankData"));
									editor.putString("config",jsonObject.getString("config"));
									editor.commit();//提交修改 
			            	        // The needToRefresh flag on MainApp is cleared only after the
			            	        // response has been stored.
			            	        MainApp.getInstance().needToRefresh = false;
									Toast.makeText(userEditController2.this,editable==1?"恭喜！资料修改成功":"恭喜！注册成功", Toast.LENGTH_LONG).show(); 
									// Registration returns result 3 and closes; edit mode stays
									// open so the user can keep editing.
									if(editable!=1){
										Intent intent = new Intent();
										setResult(3, intent);
										finish();
									}
								} catch (Exception e) {	
									// Error paths only hide the dialog; onFinish is where it is
									// dismissed.
									progressDialog.hide();
									Toast.makeText(userEditController2.this,tip, Toast.LENGTH_LONG).show(); 
									e.printStackTrace();
								}
							}else{
								progressDialog.hide();
								// A non-"1" status shows the server's "reson" text; if that key is
								// missing, the outer catch shows tip instead.
								Toast.makeText(userEditController2.this,jsonObject.getString("reson"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							progressDialog.hide();
							Toast.makeText(userEditController2.this,tip, Toast.LENGTH_LONG).show(); 
							e.printStackTrace();
						}
					}
					public void onFailure(int statusCode, String content,Throwable error) {
						progressDialog.hide();
						// Network failure uses its own text by mode, not the tip field.
						Toast.makeText(userEditController2.this,editable==1?"资料修改失败！请检查网络或稍后重试":"注册失败！请检查网络或稍后重试",Toast.LENGTH_LONG).show();
					}
					public void onFinish() {
						progressDialog.dismiss();
					}
        		});
        	}
        }else{
        	Toast ts = Toast.makeText(this,"当前网络不可用！",Toast.LENGTH_LONG);
        	ts.show();
        }
	}
	
	
/************ 返回键处理 ***************/	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back behaves like the back button, returning result 1.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			Intent intent = new Intent();
			setResult(1, intent);
			finish();
		}
		// Returning true for the back key stops the default handling from running too; other keys
		// go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns false when the path is missing or when building or checking the File throws;
	 * otherwise true.
	 */
	public boolean fileIsExists(String fpath) {
		try {
			File f = new File(fpath);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the bitmap as a JPEG at the external storage root; the caller rebuilds the same path
	 * from bitName to find the file.
	 */
	public void  saveMyBitmap(String bitName, Bitmap mBitmap) {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		File f = new File(sdcard + "/" + bitName);
		try {
			// A failed createNewFile is ignored because FileOutputStream below creates or
			// truncates the file on its own.
			f.createNewFile();
		} catch (IOException e) {
		} 
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// Quality 100 is the top of the 0–100 JPEG scale, so the file gets the largest size and
		// least loss.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// close runs in its own try so that a failed flush still lets the stream be closed.
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 
}
