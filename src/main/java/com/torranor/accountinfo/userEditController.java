/*
 * Collects a user's shop or personal profile and posts it to the server, either to register a new
 * account or to update a stored one, and can also crop and upload a new avatar. onCreate reads the
 * intent extras "editable", "utype" and "mobile"; in edit mode (editable 1) it fills the form from
 * the "app_share" preferences through loadDefaultValues. Location, region and category pickers are
 * child activities whose answers return through onActivityResult into the shared fields province,
 * city, reginName and cateID. loginAction later reads those fields together with the form text. A
 * successful submit writes the server's reply back into the same preferences that
 * loadDefaultValues reads.
 */
package com.torranor.accountinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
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

public class userEditController extends BaseActivity  implements View.OnClickListener{
	/**
	 * Form inputs; loginAction reads each of them except regin's source fields, which come from
	 * the pickers instead.
	 */
	EditText company, category, mobile, address,regionCode,regin,contact;
	private ProgressDialog progressDialog;
	private InputMethodManager imm;
	private Intent intent;
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences mSharedPreferences = null;
	Map<String, Object> cateData;
	/**
	 * Filled either by loadDefaultValues or by a picker result; if neither ran they stay null and
	 * are concatenated into the request as the text "null".
	 */
	String cateName,cateID,province,city,reginName;
	/**
	 * editable is 1 for editing an existing profile and 0 (the default) for a new registration;
	 * registerType copies the "utype" extra, defaulting to 1.
	 */
	int editable,registerType = 1;
    /**
     * Message shown when a success reply cannot be parsed or stored; loginAction switches it to
     * the update wording in edit mode.
     */
    String tip = "注册失败！请返回重新登录或稍后重试";
	private AbImageLoader mAbImageDownloader = null;
	ImageView avatar;
	TextView avatarbtntop;
	/**
	 * Drives album and camera selection and turns the returned data into a Bitmap in the RESULT_OK
	 * branch of onActivityResult.
	 */
	CropImages cropImage = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spusereditview);
		cropImage = new CropImages(this);
		intent = getIntent();
		// The same preferences file is read by loadDefaultValues and rewritten after a successful
		// submit or avatar upload, so its keys must stay in step across all three.
		mSharedPreferences = getSharedPreferences("app_share",MODE_PRIVATE);
		mAbHttpUtil = AbHttpUtil.getInstance(this);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		avatar = (ImageView)findViewById(R.id.avatar);
		avatar.setOnClickListener(this);
		mAbImageDownloader = new AbImageLoader(this);

		// A missing extra gives 0, so the screen opens as a blank registration form.
		editable = intent.getIntExtra("editable", 0);
		avatarbtntop = (TextView)findViewById(R.id.avatarbtntop);
		avatarbtntop.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.title_bar_name);
		// utype 1 selects the merchant title; any other value selects the personal title.
		titleView.setText(intent.getIntExtra("utype", 1) == 1?"商户入驻":"个人入驻");
        registerType = intent.getIntExtra("utype", 1);
	    ImageView menuImg = (ImageView)findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		company = (EditText)findViewById(R.id.company);//店铺名称
		address = (EditText)findViewById(R.id.address);//详细地址
		regionCode = (EditText)findViewById(R.id.regionCode);//邮编
        contact = (EditText)findViewById(R.id.contact);//联系人
		category = (EditText)findViewById(R.id.category);//主营品类
		mobile = (EditText)findViewById(R.id.mobile);//联系电话
		// In edit mode this value is overwritten by loadDefaultValues with the stored "phone".
		mobile.setText(intent.getStringExtra("mobile"));
		regin = (EditText)findViewById(R.id.regin);//所在地

		RelativeLayout avatartopview = (RelativeLayout)findViewById(R.id.avatartopview);
		// The avatar area is shown only when editing, since uploading needs the stored id and
		// mobile.
		if(editable == 1) {
			loadDefaultValues();
			avatartopview.setVisibility(View.VISIBLE);
		}

		company.requestFocus();
		imm.showSoftInputFromInputMethod(company.getWindowToken(), 0);
		// The Timer fires once after 100 ms on its own thread, asks for the keyboard on the
		// company field, then cancels itself so the timer thread ends.
		Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				imm.showSoftInput(company, 0);
				timer.cancel();
			}
		}, 100);

	}

	/**
	 * Some preference keys differ from the widget names: "name" feeds company, "cat_name" feeds
	 * category and "phone" feeds mobile. cat_id, province, city and regin go into fields, not
	 * widgets, so they are resent unchanged unless a picker replaces them.
	 */
	public void loadDefaultValues() {
		// The stored "image" value is a server-relative path appended to the base address and
		// shown at 80 dp square.
		mAbImageDownloader.display(avatar,
				"http://www.app-server.example/"+mSharedPreferences.getString("image",null),
				Tools.getDpValue(avatar, 80), Tools.getDpValue(avatar, 80));

		company.setText(mSharedPreferences.getString("name",null));
		address.setText(mSharedPreferences.getString("address",null));
		regionCode.setText(mSharedPreferences.getString("reginCode",null));
		contact.setText(mSharedPreferences.getString("contact",null));
		category.setText(mSharedPreferences.getString("cat_name",null));
		cateID = mSharedPreferences.getString("cat_id",null);
		mobile.setText(mSharedPreferences.getString("phone",null));
		province = mSharedPreferences.getString("province",null);
		city = mSharedPreferences.getString("city",null);
		reginName = mSharedPreferences.getString("regin",null);
		// The region label joins the three parts with single spaces, e.g. "Guangdong Shenzhen
		// Nanshan"; a missing key appears as "null" through string concatenation.
		regin.setText(mSharedPreferences.getString("province",null)+" "+mSharedPreferences.getString("city",null)+" "+mSharedPreferences.getString("regin",null));
	}

	/**
	 * Finishes without setting a result, unlike the back button in onClick and the back key, which
	 * both return result code 1.
	 */
	public void backbtn(View view) {
		finish();
	}
	
	
	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		switch (v.getId()) {

		case R.id.backbtn:
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			// Returns result code 1 with an empty intent, the same result onKeyDown gives for the
			// hardware back key.
			this.setResult(1, intent);
			this.finish();
			break;
		case R.id.avatarbtntop:
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Item index 0 opens the album and 1 opens the camera; any other index does nothing,
			// so the order of picArray must match.
			builder.setItems(getResources().getStringArray(R.array.picArray), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					if (arg1 == 0) {
						cropImage.openAlbums();
					} else if (arg1 == 1) {
						cropImage.openCamera();
					}
				}
			});
			builder.show();
			break;
            default:
        		break;
		}
	}

	//通过定位获取详细地址
	public void getLocationAction(View v) {
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		Intent intent = new Intent(userEditController.this, LocationDemo.class);
		// onActivityResult branches on resultCode, not on this request code, so the location
		// screen must answer with result code 1 to be handled as a location.
		startActivityForResult(intent, 1);
	}

	//获取城市列表
	public void getReginAction(View v) {
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		Intent intent = new Intent(userEditController.this, SelectCityView.class);
		// The city picker must answer with result code 2; that branch updates the region label but
		// leaves the address text alone.
		startActivityForResult(intent, 2);
	}

	//获取品类
	public void getCateAction(View v) {
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		Intent intent = new Intent(userEditController.this, getCateListView.class);
		// The category list must answer with result code 5, carrying cat_id and cat_name extras.
		startActivityForResult(intent, 5);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 1) {
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			reginName = data.getStringExtra("disName");
			String addressStr = data.getStringExtra("regin");
			regin.setText(province + " " + city + " " + reginName);
			// The address is the region parts plus the street with no separators, e.g. Guangdong,
			// Shenzhen, Nanshan and "1 Keji Rd" become "GuangdongShenzhenNanshan1 Keji Rd".
			address.setText(province+city+reginName+addressStr);
		} else if(resultCode == 2) {
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			reginName = data.getStringExtra("disName");
			regin.setText(province + " " + city + " " + reginName);
		} else if(resultCode == 5) {
			// The id is kept for the request body and the name only for display.
			cateID = data.getStringExtra("cat_id");
			cateName = data.getStringExtra("cat_name");
			category.setText(cateName);
		} else if (resultCode == RESULT_OK) {
			// A null bitmap skips the preview and the upload entirely.
			Bitmap bitmap = cropImage.onResult(requestCode, resultCode, data);
			if(bitmap!=null){
				avatar.setImageBitmap(bitmap);
				// The file name is the stored mobile, an underscore, the current time and ".jpg";
				// it is written at the external storage root and also sent as the image name in
				// the upload data.
				String FilePath = mSharedPreferences.getString("mobile",null)+"_"+Tools.getCurrentTime()+".jpg";
				this.saveMyBitmap(FilePath, bitmap);
				// saveMyBitmap reports no errors, so checking that the file exists is the only
				// sign here that the write succeeded before uploading it.
				if(this.fileIsExists(Environment.getExternalStorageDirectory().getPath()+"/"+FilePath)){
					progressDialog = ProgressDialog.show(this, null, "正在上传头像", true, false);
					progressDialog.show();
					String url = "https://www.app-server.example/app2/app.php/uploadAvatar";
					AbRequestParams params = new AbRequestParams();
					try {
						// The data part carries the stored id and mobile plus the file name; the
						// file itself goes in the separate "file" part.
						params.put("data", "{\"id\":\"" + mSharedPreferences.getString("id",null)
								+ "\",\"mobile\":\"" + mSharedPreferences.getString("mobile",null)
								+ "\",\"image\":\"" + FilePath
								+ "\"}");
						File file1 = new File(Environment.getExternalStorageDirectory().getPath()+"/"+FilePath);
						params.put("file",file1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onFinish() {

						}

						@Override
						public void onSuccess(int statusCode, String content) {
							// In this listener the dialog is dismissed in both onSuccess and
							// onFailure, not in onFinish.
							progressDialog.dismiss();
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(content);
								// Status 1 means the upload was accepted. The returned "image"
								// path is stored so loadDefaultValues shows it next time, and the
								// avatar is reloaded from the server copy in place of the local
								// preview.
								if(Integer.parseInt(jsonObject.getString("status"))==1){
									Toast.makeText(userEditController.this,"头像更新成功",Toast.LENGTH_SHORT).show();
									SharedPreferences.Editor editor = mSharedPreferences.edit();
									editor.putString("image",jsonObject.getString("image"));
									editor.commit();
									mAbImageDownloader.display(avatar,
											"http://www.app-server.example/"+jsonObject.getString("image"),
											Tools.getDpValue(avatar, 80), Tools.getDpValue(avatar, 80));
								}else{
									// On rejection the server's "reson" field is shown as the
									// message.
									Toast.makeText(userEditController.this, jsonObject.getString("reson"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(userEditController.this, "上传头像失败，请重试", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, String content, Throwable error) {
							progressDialog.dismiss();
							Toast.makeText(userEditController.this, "上传头像失败，请检查网络连接", Toast.LENGTH_SHORT).show();
						}

					});
				}else{
					Toast.makeText(this, "上传图片失败，请重试", Toast.LENGTH_LONG).show();
				}
			}

		}  else if (resultCode ==4){
			// Passes type "1" and a re-login message up to this screen's caller and finishes; the
			// early return skips the super call.
			Intent intent = new Intent();
			intent.putExtra("type","1");
			intent.putExtra("msg","帐号有误，请重新登录");
			this.setResult(4, intent);
			this.finish();
			return;
		} else if (resultCode ==3){
			// Forwards result code 3 with no extras and finishes; this is the same code a
			// successful registration returns.
			Intent intent = new Intent();
			this.setResult(3, intent);
			this.finish();
		}
		// Reached for every branch except result code 4.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// escapes text so that it can be placed inside a JSON string value
	private static String jsonEscape(String value) {
		// JSONObject.quote wraps the text in double quotes and escapes it; cutting the first and
		// last character leaves just the escaped body, e.g. a"b becomes a\"b. The callers pass
		// strings from toString, which are never null.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	/**
	 * Does nothing beyond a toast when there is no connected network, so no validation runs
	 * offline.
	 */
	public void loginAction(View view){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (null == info || !info.isConnected())
        {
            Toast ts = Toast.makeText(this, "当前网络不可用！", Toast.LENGTH_LONG);
        	ts.show();
        }else{
            // replaceAll strips every whitespace character, not just the ends, so "Fresh Fruit
            // Shop" is sent as "FreshFruitShop".
            final String textField01_t=company.getText().toString().trim().replaceAll("\\s+", "");//商户名称
            String textField02_t=address.getText().toString().trim().replaceAll("\\s+", "");//详细地址
            String textField03_t=regin.getText().toString().trim().replaceAll("\\s+", "");//所在地区
            String textField04_t=regionCode.getText().toString().trim().replaceAll("\\s+", "");//邮政编码
            String textField05_t=contact.getText().toString().trim().replaceAll("\\s+", "");//联系人
            String textField06_t=mobile.getText().toString().trim().replaceAll("\\s+", "");//联系电话
            String textField07_t=category.getText().toString().trim().replaceAll("\\s+", "");//主营品类

            // Checks run in form order and stop at the first failure, focusing that field. The
            // postcode (textField04_t) is never required, and the phone must also pass
            // Tools.isMobileNum.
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
                Toast.makeText(this,"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                mobile.requestFocus();
                imm.showSoftInput(mobile, 0);
            }else if(textField07_t.equals("")){
                category.requestFocus();
                imm.showSoftInput(category, 0);
            }else{
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                progressDialog = ProgressDialog.show(this, null, "正在注册", true, false);
                progressDialog.show();

                String url = "https://www.app-server.example/app2/app.php/updateUserData";
                TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                AbRequestParams params = new AbRequestParams();
                // Registration body: username and id come from the intent's "mobile" and "uid"
                // extras, and device details come from Build, the telephony device id and the
                // local IP. Only the seven typed texts go through jsonEscape; cateID, province,
                // city and reginName are inserted as they are.
                params.put("data","{\"username\":\""+intent.getStringExtra("mobile")+"\",\"id\":\""+intent.getStringExtra("uid")+"\""+
                       ",\"loginSystem\":\""+Build.VERSION.RELEASE+ "\",\"device\":\""+Build.MODEL+ "\",\"phoneid\":\""+ imei+ "\",\"phoneinfo\":\""+Build.BRAND+
                        "\",\"uuid\":\"" + imei + "\",\"ip\":\"" + Tools.getLocalIpAddress()+
                        "\",\"name\":\"" + jsonEscape(textField01_t)+
                        "\",\"address\":\"" + jsonEscape(textField02_t)+
                        "\",\"reginCode\":\"" + jsonEscape(textField04_t)+
                        "\",\"contact\":\"" + jsonEscape(textField05_t)+
                        "\",\"phone\":\"" + jsonEscape(textField06_t)+
                        "\",\"cat_name\":\"" + jsonEscape(textField07_t)+
                        "\",\"cat_id\":\"" + cateID+
                        "\",\"province\":\"" + province+
                        "\",\"city\":\"" + city+
                        "\",\"regin\":\"" + reginName
                        +"\"}");
                // In edit mode the same body is rebuilt with username and id from the stored
                // preferences instead of the intent extras, and put under the same "data" key.
                if(editable == 1) {
                    tip = "更新资料失败！请重新登录或重试";
                    params.put("data", "{\"username\":\""+mSharedPreferences.getString("mobile",null)+"\",\"id\":\""+mSharedPreferences.getString("id",null)+"\""+
                            ",\"loginSystem\":\""+Build.VERSION.RELEASE+ "\",\"device\":\""+Build.MODEL+ "\",\"phoneid\":\""+ imei+ "\",\"phoneinfo\":\""+Build.BRAND+
                            "\",\"uuid\":\"" + imei + "\",\"ip\":\"" + Tools.getLocalIpAddress()+
                            "\",\"name\":\"" + jsonEscape(textField01_t)+
                            "\",\"address\":\"" + jsonEscape(textField02_t)+
                            "\",\"reginCode\":\"" + jsonEscape(textField04_t)+
                            "\",\"contact\":\"" + jsonEscape(textField05_t)+
                            "\",\"phone\":\"" + jsonEscape(textField06_t)+
                            "\",\"cat_name\":\"" + jsonEscape(textField07_t)+
                            "\",\"cat_id\":\"" + cateID+
                            "\",\"province\":\"" + province+
                            "\",\"city\":\"" + city+
                            "\",\"regin\":\"" + reginName
                            +"\"}");
                }
                mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {

                    @Override
                    public void onStart() {

                    }
                    @Override
                    public void onFinish() {
                        // onFinish dismisses the dialog whatever the outcome; the hide calls below
                        // run earlier on their own paths.
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // Unlike the avatar upload, status is compared here as the string "1".
                            if(jsonObject.getString("status").equals("1")){
                                try {
                                    // Every listed key must be present in the reply; the first
                                    // missing one makes getString throw, the inner catch shows
                                    // tip, and nothing is saved because commit comes only after
                                    // all the puts.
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

                                    // Clears the app-wide refresh flag once the new profile data
                                    // is stored.
                                    MainApp.getInstance().needToRefresh = false;

                                    Toast.makeText(userEditController.this,editable == 1?"恭喜！资料修改成功": "恭喜！注册成功",Toast.LENGTH_LONG).show();
                                    // A new registration returns result code 3 and closes; an edit
                                    // stays on screen with the updated values.
                                    if(editable != 1) {
                                        Intent intent = new Intent();
                                        userEditController.this.setResult(3, intent);
                                        userEditController.this.finish();
                                    }


                                }catch (Exception e) {
                                    progressDialog.hide();
                                    Toast.makeText(userEditController.this, tip, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }else{
                                progressDialog.hide();
                                // A rejected request shows the server's "reson" text.
                                Toast.makeText(userEditController.this, jsonObject.getString("reson"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            progressDialog.hide();
                            Toast.makeText(userEditController.this, tip, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, String content, Throwable error) {
                        progressDialog.hide();
                        // The failure message depends only on the mode, not on statusCode.
                        Toast.makeText(userEditController.this, editable == 1?"资料修改失败！请检查网络或稍后重试":"注册失败！请检查网络或稍后重试", Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			Intent intent = new Intent();
			this.setResult(1, intent);
			this.finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

    /**
     * Returns false both when the file is missing and when checking it throws.
     */
    public boolean fileIsExists(String filepath){
        try
        {
            File f=new File(filepath);
            if(!f.exists())
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    public void saveMyBitmap(String bitName,Bitmap mBitmap) {
        // The file sits at the external storage root, matching the path onActivityResult checks
        // afterwards.
        File f = new File(Environment.getExternalStorageDirectory().getPath()+"/" + bitName);
        try {
            // A failure here is ignored; opening the stream below also creates the file.
            f.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            // If the stream cannot be opened the method returns without writing, which makes the
            // caller's existence check fail.
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // JPEG at quality 100; flush and close errors are only printed, so the caller learns of
        // them only through the file's presence.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
