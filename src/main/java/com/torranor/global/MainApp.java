/*
 * Holds process-wide state for the app. At creation it starts the map and crash-report SDKs and
 * creates the DAO and empty list and map caches. It also loads the user's city from the
 * "app_share" preferences, falling back to defaults. Other code reaches this state through
 * getInstance and must set the public context field to a live BaseActivity, because every dialog
 * built here (update offer, install tip, forced re-login) uses it. checkUpdate and autologin post
 * to the server and act on the reply's JSON "status" field; autologin writes the profile into the
 * same preferences file that clearUserData and clearLoginParams wipe.
 */
package com.torranor.global;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.torranor.accountinfo.LoginIntroView;
import com.torranor.database.appDao;
import com.torranor.util.Tools;
import com.baidu.mapapi.SDKInitializer;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApp extends Application {

	/** 上下文 */
	public Context context;
	/**
	 * Assigned in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static MainApp mInstance;
	public static String jsession;
	// 获取api
	public static api api = new api();
	/**
	 * Filled from stored or default city values in onCreate, and set to null by clearLoginParams.
	 */
	public userCity mUser = null;
	/**
	 * Opens the same "app_share" file as preferences below, so writes through either field are
	 * visible through the other.
	 */
	public SharedPreferences mSharedPreferences = null;
	/**
	 * Set to false only in updateCityParams, so it stays true on any run that found a city already
	 * stored.
	 */
	public boolean isFirstStart = true;
	/**
	 * Used by both checkUpdate and autologin; every AbHttpUtil field here is obtained from the
	 * same AbHttpUtil.getInstance(this) call.
	 */
	private AbHttpUtil mAbHttpUtil = null;
	private AbHttpUtil mAbHttpUtil2 = null;
	private AbHttpUtil hongbaoRequest = null;
	private AbHttpUtil dikouRequest = null;
	private AbHttpUtil deliverRequest = null;
	public List<Map<String, Object>> cateData = null; // 分类
	public String filePath = "";
	public Uri apk; // 升级的apk
	public List<Map<String, Object>> dikouList = null;
	public List<Map<String, Object>> hongbaoList = null;
	public List<Map<String, Object>> deliverList = null;
	public Map<String, Object> promoData = null;
	public float deliverCost = 0;
	public boolean hongbaoReload = true;
	public boolean dikouReload = true;
	public Map<String, Object> orderDict = null;
	private appDao dao = null;
	/**
	 * Cleared only after autologin has committed every profile field from a successful reply.
	 */
	public boolean needToRefresh = true;
	public boolean showIncomeListView = false;
	public boolean showFAQListView = false;
	public boolean showTixianListView = false;
	Handler handler;
	public SharedPreferences preferences = null;
	/**
	 * Becomes true once the update request finishes, whatever its outcome; until then each
	 * checkUpdate call starts a new thread and request.
	 */
	public boolean isUpdateChecked = false;
	/**
	 * Only ever assigned false in this class, when an update is offered or the reply cannot be
	 * parsed.
	 */
	public boolean isLastNewVersion = false;

	@Override
	public void onCreate() {
		super.onCreate();
		
		SDKInitializer.initialize(this);
		preferences = this.getSharedPreferences("app_share",
				Context.MODE_PRIVATE);
		// 初始化日志
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
		// 初始化数据库
		dao = new appDao(this);
		// Caches start as empty collections rather than null, so callers can add to them at once.
		orderDict = new HashMap<String, Object>();
		cateData = new ArrayList<Map<String, Object>>();
		dikouList = new ArrayList<Map<String, Object>>();
		hongbaoList = new ArrayList<Map<String, Object>>();
		deliverList = new ArrayList<Map<String, Object>>();
		promoData = new HashMap<String, Object>();
		// 设置处理类
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		mAbHttpUtil2 = AbHttpUtil.getInstance(this);
		hongbaoRequest = AbHttpUtil.getInstance(this);
		deliverRequest = AbHttpUtil.getInstance(this);
		dikouRequest = AbHttpUtil.getInstance(this);
		mInstance = this;
		// 初始化配置
		mSharedPreferences = this.getSharedPreferences("app_share",
				Context.MODE_PRIVATE);
		// mSharedPreferences and mUser must both exist before initUserConfig, because its fallback
		// path writes the defaults into both.
		mUser = new userCity();
		this.initUserConfig();

	}

	/**
	 * 更新提示
	 */
	public void showInstallTip() {
		// The dialog is built on the context field, which both buttons also cast to BaseActivity,
		// so it must hold one when this runs.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("下载完成！请更新至最新版本");
		alert.setMessage("为了获得更好的使用体验，请将软件更新到最新版本。如下载完成后无法自动安装，请打开应用下载完成更新！");
		alert.setPositiveButton("立即更新",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Hands the downloaded file in apk to the system with the package-archive
						// MIME type; NEW_TASK is required because startActivity is called on the
						// Application.
						Intent intents = new Intent();
						intents.setAction(Intent.ACTION_VIEW);
						intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intents.setDataAndType(apk,
								"application/vnd.android.package-archive");
						startActivity(intents);
						((BaseActivity) context).post(new Runnable() {
							public void run() {
								showInstallTip();
							}
						}, 1000); // 过1秒钟再来检测
					}
				});
		alert.setNegativeButton("打开应用宝",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 启动到应用宝app的详情页
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Uri uri = Uri
								.parse("market://details?id=com.torranor.scanpay");
						intent.setData(uri);
						intent.setPackage("com.tencent.android.qqdownloader");
						startActivity(intent);
						((BaseActivity) context).post(new Runnable() {
							public void run() {
								showInstallTip();
							}
						}, 1000); // 过1秒钟再来检测
					}
				});
		alert.show();
	}

	/**
	 * 检测app版本
	 */
	public void checkUpdate() {
		// Lets requests go out only until one has finished; see onFinish below.
		if (!isUpdateChecked) {
			/**
			 * 在后台线程中检测版本
			 */
			final HandlerThread ht = new HandlerThread("handler thread");
			ht.start();
			handler = new Handler(ht.getLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 获取包管理器
					PackageManager pm = getApplicationContext()
							.getPackageManager();
					try {
						// 获取当前应用版本信息
						PackageInfo pi = pm.getPackageInfo(
								getApplicationContext().getPackageName(), 0);
						String versionName = pi.versionName;
						int versioncode = pi.versionCode;
						// Nothing is sent when versionName is empty, although only versionCode
						// goes to the server.
						if (versionName == null || versionName.length() <= 0) { // 当前版本不存在参数
						} else {
							String url = "https://www.app-server.example/app2/app.php/appCheckUpdate";
							AbRequestParams params = new AbRequestParams();
							params.put("versioncode", versioncode);
							mAbHttpUtil.post(url, params,
									new AbStringHttpResponseListener() {
										@Override
										public void onSuccess(int statusCode,
												String content) {
											try {
												// 参数解析
												final JSONObject jsonObject;
												jsonObject = new JSONObject(
														content);
												// A dialog appears only when status is "1" and both
												// "reson" and "url" are present; any other reply
												// shows nothing.
												if (jsonObject.getString(
														"status").equals("1")) { // 成功
													if (jsonObject
															.has("reson")
															&& jsonObject
																	.has("url")) {
														isLastNewVersion = false;
														AlertDialog.Builder alert = new AlertDialog.Builder(
																context);
														alert.setTitle("版本更新提示");
														alert.setMessage(jsonObject
																.getString("reson"));
														alert.setPositiveButton(
																"立即更新",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		try {
																			// jsonObject is final so this click listener can
																			// read the download URL later and pass it to
																			// UpdataService as the "url" extra.
																			Intent iten = new Intent(
																					context,
																					UpdataService.class);
																			iten.putExtra(
																					"url",
																					jsonObject
																							.getString("url"));
																			context.startService(iten);
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}

																	}
																});
														alert.setNegativeButton(
																"返回", null);
														alert.show();
													}
												}
											} catch (JSONException e) {
												isLastNewVersion = false;
												e.printStackTrace();
											}
										}

										@Override
										public void onStart() {
										}

										@Override
										public void onFailure(int statusCode,
												String content, Throwable error) {
										}

										@Override
										public void onFinish() {
											// Runs after success or failure alike, so one finished
											// request blocks further checks and ends the helper
											// thread.
											isUpdateChecked = true;
											ht.quit();
										}
									});
						}
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static MainApp getInstance() {
		return mInstance;
	}

	/**
	 * 初始化用户信息
	 **/
	public void initUserConfig() {
		SharedPreferences preferences = this.getSharedPreferences("app_share",
				Context.MODE_PRIVATE);
		String city = preferences
				.getString(constant.INCITYNAME, null);
		String cityid = preferences.getString(constant.INCITYID, null);
		String lat = preferences
				.getString(constant.INCITYLAT, null);
		String lon = preferences.getString(constant.INCITYLON, null);

		// Only a missing name or id triggers the fallback, which overwrites all four keys,
		// including any stored lat and lon, with the defaults.
		if (city == null || cityid == null) {
			this.updateCityParams();
		} else {
			mUser.setCity(city);
			mUser.setCityID(cityid);
			mUser.setCityLat(lat);
			mUser.setCityLon(lon);
		}
	}

	/**
	 * Sets both mUser and the stored preferences to the four default city values; commit writes
	 * them synchronously.
	 */
	public void updateCityParams() {
		this.mUser.setCity(constant.DEFAULTCITYNAME);
		this.mUser.setCityID(constant.DEFAULTCITYID);
		this.mUser.setCityLat(constant.DEFAULTCITYLAT);
		this.mUser.setCityLon(constant.DEFAULTCITYLON);
		Editor editor = mSharedPreferences.edit();
		editor.putString(constant.INCITYNAME,
				constant.DEFAULTCITYNAME);
		editor.putString(constant.INCITYID, constant.DEFAULTCITYID);
		editor.putString(constant.INCITYLAT, constant.DEFAULTCITYLAT);
		editor.putString(constant.INCITYLON, constant.DEFAULTCITYLON);
		editor.commit();
		isFirstStart = false;
	}

	/**
	 * Clears the entire "app_share" file, so the stored city and message count are removed along
	 * with login data.
	 */
	public void clearLoginParams() {
		Editor editor = mSharedPreferences.edit();
		editor.clear();
		editor.commit();
		this.mUser = null;
	}

	// ////////////////////////////////退出程序//////////////////////////////////////////////

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	// /////////////////////////////////////////////////////////////////////////
	/**
	 * 增加消息数中
	 */
	public void setMessageCount() {
		// The count is kept as a decimal string: a stored "4" becomes "5", and a missing key
		// starts at "1".
		String messageCount = this.getSharedPreferences("app_share",
				Context.MODE_PRIVATE).getString(
				constant.MESSAGECOUNT, null);
		Editor editor = mSharedPreferences.edit();
		if (messageCount == null) { // 第一次的时候
			editor.putString(constant.MESSAGECOUNT, "1");
		} else { // 新消息自加
			editor.putString(constant.MESSAGECOUNT,
					String.valueOf(Integer.parseInt(messageCount) + 1));

		}
		editor.commit();
	}

	/**
	 * 获取消息数量
	 */
	public int getMessageCount() {
		// The first call, with no key stored, writes "0" so later setMessageCount calls can parse
		// it.
		String messageCount = this.getSharedPreferences("app_share",
				Context.MODE_PRIVATE).getString(
				constant.MESSAGECOUNT, null);
		if (messageCount == null) { // 第一次的时候
			Editor editor = mSharedPreferences.edit();
			editor.putString(constant.MESSAGECOUNT, "0");
			editor.commit();
			return 0;
		} else { // 获取
			return Integer.parseInt(messageCount);
		}
	}

	/** ****************************自动登录检测*********************************** **/
	/**
	 * 系统启动的时候自动登录
	 */
	public void autologin() {
		String userId = preferences.getString("id", null);
		String token = preferences.getString("token", null);
		if (userId != null && token != null) { // 两个值都不等于空那么久登录
			String url = "https://www.app-server.example/app2/app.php/login";
			// The device ID obtained here is sent twice, as both phoneid and uuid.
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			AbRequestParams params = new AbRequestParams();
			// The request carries one "data" parameter holding a JSON string concatenated from the
			// stored mobile and token, build info, device ID and local IP.
			params.put(
					"data",
					"{\"username\":\""
							+ preferences.getString("mobile", null)
							+ "\",\"loginSystem\":\""
							+ android.os.Build.VERSION.RELEASE
							+ "\",\"device\":\"" + android.os.Build.MODEL
							+ "\",\"phoneid\":\"" + imei + "\"," + "\"phoneinfo\":\""
							+ android.os.Build.BRAND + "\","
							+ "\"uuid\":\"" + imei + "\","
							+ "\"ip\":\"" + Tools.getLocalIpAddress()
							+ "\",\"token\":\""
							+ preferences.getString("token", null) + "\"}");
			mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
				@Override
				public void onSuccess(int statusCode, String content) {
					try {
						// 参数解析
						JSONObject jsonObject;
						jsonObject = new JSONObject(content);
						// On status "1" every profile field is copied into preferences; getString
						// throws on any missing key, and the catch then clears user data and opens
						// the login screen.
						if (jsonObject.getString("status").equals("1")) {
							try {
								Editor editor = preferences.edit();
								editor.putString("token",
										jsonObject.getString("token"));
								editor.putString("id",
										jsonObject.getString("id"));
								editor.putString("mobile",
										jsonObject.getString("mobile"));
								editor.putString("province",
										jsonObject.getString("province"));
								editor.putString("city",
										jsonObject.getString("city"));
								editor.putString("regin",
										jsonObject.getString("regin"));
								editor.putString("cat_id",
										jsonObject.getString("cat_id"));
								editor.putString("cat_name",
										jsonObject.getString("cat_name"));
								editor.putString("name",
										jsonObject.getString("name"));
								editor.putString("address",
										jsonObject.getString("address"));
								editor.putString("reginCode",
										jsonObject.getString("reginCode"));
								editor.putString("contact",
										jsonObject.getString("contact"));
								editor.putString("phone",
										jsonObject.getString("phone"));
								editor.putString("image",
										jsonObject.getString("image"));
  								editor.putString("price",
										jsonObject.getString("price"));
								editor.putString("enable",
										jsonObject.getString("enable"));
								editor.putString("enableTixian",
										jsonObject.getString("enableTixian"));
								editor.putString("total",
										jsonObject.getString("total"));
								editor.putString("totalMoney", jsonObject.getString("totalMoney"));
								editor.putString("utype",
										jsonObject.getString("utype"));
								editor.putString("bankData",
										jsonObject.getString("bankData"));
								editor.putString("config", jsonObject.getString("config"));
								editor.commit();
								getInstance().needToRefresh = false;
							} catch (Exception e) {
								MainApp.this.clearUserData(0,"");
								e.printStackTrace();
							}
						} else {
							// Statuses "4" and "5" show the server's "reson" text in a dialog
							// before logging out; any other status logs out silently.
							if (jsonObject.getString("status").equals("4")
									|| jsonObject.getString("status")
											.equals("5") || jsonObject.getString("status").equals("1")) {
								MainApp.this
										.clearUserData(1,jsonObject.getString("reson"));
							} else {
								MainApp.this.clearUserData(0,"");
							}
						}
					} catch (JSONException e) {
						// A reply that is not JSON or lacks "status" also logs the user out.
						MainApp.this.clearUserData(0,"");
						e.printStackTrace();
					}
				}

				@Override
				public void onStart() {
				}

				// Network failures leave the stored login data untouched.
				@Override
				public void onFailure(int statusCode, String content,
						Throwable error) {
				}

				@Override
				public void onFinish() {
				}
			});
		}
	}

	/**
	 * 清楚用户数据进行提示
	 * 
	 * @param triggerType
	 *            触发方式 0：直接清楚，1：需要提示
	 * @param tip
	 *            提示文字
	 */
	public void clearUserData(int triggerType, String tip) {
		// Mode 1 clears nothing until the user presses the dialog button; any other value clears
		// at once.
		if (triggerType == 1) { // 提示方式
			final AlertDialog.Builder alert = new AlertDialog.Builder(
					context);
			alert.create();
			alert.setTitle("提示");
			alert.setMessage(tip);
			alert.setNegativeButton("重新登录",
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Resets the push alias to an empty string before the preferences are
							// wiped.
							JPushInterface.setAliasAndTags(MainApp.getInstance(), "", null);
							// 清空缓存
							SharedPreferences preferences = getSharedPreferences(
									"app_share", Context.MODE_PRIVATE);
							Editor editor = preferences.edit();
							editor.clear();
							editor.commit();
							Intent intent = new Intent(
									getApplicationContext(),
									LoginIntroView.class);
							// NEW_TASK is needed to start an activity from the Application;
							// CLEAR_TOP removes activities above an existing login screen.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
			alert.show();
		} else { // 直接调整
			JPushInterface.setAliasAndTags(MainApp.getInstance(), "", null);
			// 清空缓存
			SharedPreferences preferences = getSharedPreferences("app_share",
					Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
			Intent intent = new Intent(getApplicationContext(),
					LoginIntroView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * 是否包含某个字符串
	 * @param src 原始字符串
	 * @param dest 包含字符
	 * @return 
	 */
	public static boolean containsString(String src,String dest){
		// The result equals src.contains(dest); src must be non-null.
		boolean flag = false;
		if(src.contains(dest)){
			flag = true;
		}
		return flag;
	}

}
