/*
 * Drives the app's home screen: it fetches banner entries from the server, turns them into a
 * looping image carousel, and opens feature screens from eight menu tiles. Each banner load,
 * whether from onCreate or a pull-to-refresh, ends by calling autologin, which re-sends the stored
 * token and either rewrites the saved account fields in the "app_share" preferences or wipes them
 * through clearUserData and returns to the login screen. The banner list and the carousel views
 * are shared between the server callback, loadImageData and the click listener, so they are
 * cleared and refilled together. Two broadcast receivers are registered in onCreate and removed in
 * onDestroy.
 */
package com.torranor.scanpay;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.pullview.AbPullToRefreshView;
import com.torranor.accountinfo.LoginIntroView;
import com.torranor.accountinfo.userController;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.global.constant;
import com.torranor.jpush.ExampleUtil;
import com.torranor.more.MoreView;
import com.torranor.more.contactListView;
import com.torranor.more.webViewController;
import com.torranor.news.NewsDetailView;
import com.torranor.news.newsListView;
import com.torranor.pay.payHistoryView;
import com.torranor.pay.showQRController;
import com.torranor.pay.showQRController3;
import com.torranor.util.DBUtils;
import com.torranor.util.Logger;
import com.torranor.util.Tools;
import com.torranor.view.CycleViewPager;
import com.torranor.view.ViewFactory;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class homeViewController extends BaseActivity implements View.OnClickListener,AbPullToRefreshView.OnHeaderRefreshListener {

	// 收到关闭广播后结束当前页面
	private BroadcastReceiver endbroadcastReceiver = new BroadcastReceiver() {
		// Any broadcast matching the close action registered in onCreate ends this screen,
		// whatever the intent carries.
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Carousel image views, one more at each end than there are banners; rebuilt only after a
	 * successful banner response.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	/**
	 * One map per banner with the keys id, image, title, linkType and link, all stored as strings;
	 * created in onCreate before the first request so the callbacks never see null.
	 */
	private List<Map<String, Object>> list = null;
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences preferences = null;
	/**
	 * Time of the last back press that showed the exit toast, compared against the next press in
	 * onKeyDown.
	 */
	private long mExitTime;
	/**
	 * Static so other code can tell whether this screen is showing; set true in onResume and false
	 * in onPause.
	 */
	public static boolean isForeground = false;
	private RelativeLayout slideView;
	private AbPullToRefreshView mAbPullToRefreshView = null;
	private CycleViewPager cycleViewPager;
	Handler handler;

	// 监听
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(Map<String, Object> obj, int postion, View imageView) {
			Log.d("====", postion + "");
			// loadImageData puts a copy of the last banner before the first, so the one subtracted
			// here maps a carousel position back to its index in list.
			Map<String, Object> dataSet = list.get(postion - 1);
			//点击广告后的处理
			int type = Integer.parseInt((String) dataSet.get("linkType"));
			//跳转到软件内的详情
			if(type==0){
				Intent intent = new Intent(homeViewController.this,
						NewsDetailView.class);
				intent.putExtra("id", (String) dataSet.get("link"));
				intent.putExtra("image", (String) dataSet.get("image"));
				intent.putExtra("title", (String) dataSet.get("title"));
				intent.putExtra("linkType", (String) dataSet.get("linkType"));
				intent.putExtra("link", (String) dataSet.get("link"));
				intent.putExtra("viewTitle", (String) dataSet.get("title"));
				intent.putExtra("contentType", "0");
				startActivity(intent);
			  //跳转到软件外的地址
			}else if(type==1){
				Intent intent = new Intent(homeViewController.this,
						webViewController.class);
				intent.putExtra("id", (String) dataSet.get("link"));
				intent.putExtra("image", (String) dataSet.get("image"));
				intent.putExtra(" ", (String) dataSet.get("title"));
				intent.putExtra("linkType", (String) dataSet.get("linkType"));
				intent.putExtra("link", (String) dataSet.get("link"));
				intent.putExtra("viewTitle", (String) dataSet.get("title"));
				startActivity(intent);

			}
		}
	};

	/**
	 * 消息监听
	 */
	private MessageReceiver mMessageReceiver;
	/**
	 * Action the message receiver listens for; the extras are read with KEY_MESSAGE and
	 * KEY_EXTRAS.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.torranor.scanpay.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Order matters here: push setup runs first, list exists before loadViewData can fill it, and
	 * preferences is assigned before the login check, the tile clicks or autologin read it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sphomeviewcontroller);
		//注册关闭广播
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.torranor.xuanzhuansiwei.close.action");
	    registerReceiver(endbroadcastReceiver, filter);
		init();
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		list = new ArrayList<Map<String, Object>>();
		//初始化下拉刷新组件
		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.mainscrollview);
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		mAbPullToRefreshView.setLoadMoreEnable(false);
		mAbPullToRefreshView.getHeaderView()
				.setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular2));
		slideView = (RelativeLayout) findViewById(R.id.slideView);
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int sW = mDisplay.getWidth();
		int sH = mDisplay.getHeight();
		// 设置图片长宽
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( // 设置长宽
				sW, (int) (sW * 0.5));
		slideView.setLayoutParams(params);
		cycleViewPager = (CycleViewPager) getFragmentManager()
				.findFragmentById(R.id.fragment_cycle_viewpager_content);
		loadTopBar();
		//文件缓存
		configImageLoader();
		//pref 缓存 用来判断 用户信息
		preferences = getSharedPreferences("app_share", MODE_PRIVATE);
		String userId = preferences.getString("id", null);
		String token = preferences.getString("token", null);
		// With no saved id or token the login screen opens at once with request code 0, while the
		// rest of onCreate still runs and loads banners behind it.
		if (userId == null || token == null) {

			Intent intent = new Intent(homeViewController.this,
					LoginIntroView.class);
			startActivityForResult(intent, 0);
		}

		// 绑定 点击事件
		RelativeLayout menu01 = (RelativeLayout) findViewById(R.id.menu01);
		menu01.setOnClickListener(this);
		RelativeLayout menu02 = (RelativeLayout) findViewById(R.id.menu02);
		menu02.setOnClickListener(this);
		RelativeLayout menu03 = (RelativeLayout) findViewById(R.id.menu03);
		menu03.setOnClickListener(this);
		RelativeLayout menu04 = (RelativeLayout) findViewById(R.id.menu04);
		menu04.setOnClickListener(this);
		RelativeLayout menu05 = (RelativeLayout) findViewById(R.id.menu05);
		menu05.setOnClickListener(this);
		RelativeLayout menu06 = (RelativeLayout) findViewById(R.id.menu06);
		menu06.setOnClickListener(this);
		RelativeLayout menu07 = (RelativeLayout) findViewById(R.id.menu07);
		menu07.setOnClickListener(this);
		RelativeLayout menu08 = (RelativeLayout) findViewById(R.id.menu08);
		menu08.setOnClickListener(this);

		registerMessageReceiver();
		loadViewData();
	}

	/**
	 * Every tile opens its screen with request code 4, and a child that returns result code 4 is
	 * signalling a logout; its "type" extra is parsed as an int, so 1 shows the message in a
	 * dialog and anything else clears data at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//注销
		if(resultCode == 4) {
			if(data.hasExtra("type") && data.hasExtra("msg")) {
				clearUserData(Integer.parseInt(String.valueOf(data.getExtras().get("type"))), data.getStringExtra("msg"));
			} else {
				clearUserData(0, "");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Puts the app name in the title bar and hides its right-hand menu button, which this screen
	 * does not use.
	 */
	public void loadTopBar() {
		TextView title = (TextView) findViewById(R.id.title_bar_name);
		title.setText(constant.appName);
		ImageView rightBtn = (ImageView) findViewById(R.id.title_bar_menu_btn);
		rightBtn.setVisibility(View.GONE);
	}

	/**
	 * 加载轮播图片
	 */
	public void loadImageData() {

		// Builds the looping strip by wrapping the banners with copies of their ends: for banners
		// A, B and C the views become C, A, B, C, A, five in all, so scrolling past either end
		// lands on a matching image.
		Map<String, Object> fdata = list.get(list.size() - 1);

		views.add(ViewFactory.getImageView(this,
				"http://www.scanpay.example/" + (String) fdata.get("image")));
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> obj = list.get(i);
			views.add(ViewFactory.getImageView(this, "http://www.scanpay.example/"
					+ (String) obj.get("image")));
		}
		Map<String, Object> fdata2 = list.get(0);
		views.add(ViewFactory.getImageView(this,
				"http://www.scanpay.example/" + (String) fdata2.get("image")));

		cycleViewPager.setCycle(true);
		cycleViewPager.setData(views, list, mAdCycleViewListener);
		cycleViewPager.setWheel(true);

		// The pager is given 10000 as its auto-advance interval, together with cycling and wheel
		// mode turned on above.
		cycleViewPager.setTime(10000);
		cycleViewPager.setIndicatorCenter();
	}

	/**
	 * Sets up the shared ImageLoader singleton so every banner shows the spbanner drawable while
	 * loading, on an empty address or on failure, and caches images in memory and on disk under
	 * MD5 file names, newest request first.
	 */
	private void configImageLoader() {

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.spbanner)
				.showImageForEmptyUri(R.drawable.spbanner).showImageOnFail(R.drawable.spbanner)
				.cacheInMemory(true).cacheOnDisc(true).build();

		// 创建配置ImageLoader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 下拉刷新监听
	 */
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		// 请求服务端
		loadViewData();
	}

	// 点击刷新
	public void onRefreshAction(View v) {
		// 请求服务端
		loadViewData();
	}

	/**
	 * 请求服务端数据
	 */
	public void loadViewData() {
		// Posts an empty parameter set; a reply whose status is 1 and whose data array is not
		// empty replaces all banners, while any other reply leaves the current carousel untouched.
		String url = "http://www.scanpay.example/app2/appCommon.php/getBannerData";
		AbRequestParams param = new AbRequestParams();

		mAbHttpUtil.post(url, param, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
				// onFinish runs whatever the outcome, so the refresh spinner always stops and an
				// auto-login attempt follows every banner load.
				mAbPullToRefreshView.onHeaderRefreshFinish();
				autologin();
			}

			@Override
			public void onSuccess(int statusCode, String content) {

				try {
					JSONObject jsonObject = new JSONObject(content);

					// The status string is parsed as an int, so a value that is not a number
					// throws and is caught by the outer handler along with bad JSON.
					if(Integer.parseInt(jsonObject.getString("status")) == 1) {

						try
						{
							JSONArray bannerData = jsonObject.getJSONArray("data");
							if( bannerData.length()==0 || bannerData==null ){
								return;
							}
							//清空集合数组
							list.clear();
							views.clear();
							for( int i=0;i<bannerData.length();i++ ){
								JSONObject itemData = (JSONObject) bannerData.opt(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", itemData.getString("id"));
								map.put("image", itemData.getString("image"));
								map.put("title", itemData.getString("title"));
								map.put("linkType",itemData.getString("linkType"));
								map.put("link",itemData.getString("link"));
								list.add(map);
							}
							if(list.size()>0){
								loadImageData();
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {

			}
		});


	}

	/**
	 * menu01 checks the "enable" flag saved by autologin and opens the QR screen only when it is
	 * 1, treating a missing value as 0; the other tiles open their screens directly.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu01:
				String enable = preferences.getString("enable", "0");
				if(Integer.parseInt(enable) == 1) {
					Intent intent = new Intent(this, showQRController.class);
					startActivityForResult(intent, 4);
				} else {
					Tools.showFaild(this, "您的账号暂时无法使用收款功能，请我们的联系客服");
				}
				break;
			case R.id.menu02:
				Intent intent = new Intent(this, payHistoryView.class);
				startActivityForResult(intent, 4);
				break;
			case R.id.menu03:
				Intent intent3 = new Intent(this, userController.class);
				startActivityForResult(intent3, 4);
				break;
			case R.id.menu04:
				Intent intent4 = new Intent(this, newsListView.class);
				startActivityForResult(intent4, 4);
				break;
			case R.id.menu05:
				Intent intent5 = new Intent(this, showQRController3.class);
				startActivityForResult(intent5, 4);
				break;
			case R.id.menu06:
				// The detail screen is opened with contentType 1 and a fixed id of 1, unlike
				// banner clicks, which pass contentType 0 and the banner's link.
				Intent intent6 = new Intent(this, NewsDetailView.class);
				intent6.putExtra("contentType", "1");
				intent6.putExtra("id", "1");

				startActivityForResult(intent6, 4);
				break;
			case R.id.menu07:
				Intent intent7 = new Intent(this, contactListView.class);//联系我们
				startActivityForResult(intent7, 4);
				break;
			case R.id.menu08:
				Intent intent8 = new Intent(this, MoreView.class);
				startActivityForResult(intent8, 4);
				break;
		}

	}

	private String getTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		return str;
	}

	/**
	 * 极光推送
	 */
	private void init() {

		// 极光推送功能的初始化
		JPushInterface.init(getApplicationContext());
		// Starts the push service and registers this device under the device identifier from
		// Tools.getPhoneImei with the single tag "user"; a response code of 0 is treated as
		// success and the returned alias is saved in the local config table under "AliasAndTag".
		Set<String> set = new HashSet<String>();
		set.add("user");
		JPushInterface.setAliasAndTags(this, Tools.getPhoneImei(this), set, new TagAliasCallback()
		{
			@Override
			public void gotResult(int responseCode, String arg1, Set<String> arg2)
			{
				Logger.error("setAlias responseCode  = " + responseCode);
				if (responseCode == 0)
				{
					DBUtils.getInstance(getApplicationContext()).insertCfg("AliasAndTag", arg1);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
		JPushInterface.onResume(this);
		// Marks this activity as the app-wide context each time it returns to the front.
		MainApp.getInstance().context = this;
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
		JPushInterface.onPause(this);


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(endbroadcastReceiver!=null)
		{
			unregisterReceiver(endbroadcastReceiver);
			endbroadcastReceiver=null;
		}
		// The message receiver is registered unconditionally in onCreate, so it is removed here
		// without a null check.
		unregisterReceiver(mMessageReceiver);
	}

	/**
	 * The filter is given the highest priority allowed for apps, so this receiver is offered the
	 * ordered broadcast before lower-priority ones.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * Turns each matching broadcast into one text block of the message line followed by an extras
	 * line, the second only when extras is not empty, and passes it to setCostomMsg.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
				setCostomMsg(showMsg.toString());
			}
		}
	}

	private void setCostomMsg(String msg) {
	}

	//自动登录
	public void autologin() {
		// Runs only while MainApp's needToRefresh flag is set and both id and token are stored; a
		// successful login clears the flag, so later banner refreshes skip this request.
		if (!MainApp.getInstance().needToRefresh) {
			return ;
		}

		String userId = preferences.getString("id", null);
		String token = preferences.getString("token", null);
		if (userId == null || token == null) {
			return ;
		}

		String url = "https://www.scanpay.example/app2/app.php/login";
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		AbRequestParams params = new AbRequestParams();

		// The request body is one JSON string assembled by concatenation from the saved mobile
		// number and token, the OS release, device model and brand, the device ID as both phoneid
		// and uuid, and the local IP address.
		params.put("data", "{\"username\":\"" + preferences.getString("mobile", null) + "\"," + "\"loginSystem\":\""
				+ android.os.Build.VERSION.RELEASE + "\"," + "\"device\":\""
				+ android.os.Build.MODEL + "\"," + "\"phoneid\":\"" + imei
				+ "\"," + "\"phoneinfo\":\"" + android.os.Build.BRAND + "\","
				+ "\"uuid\":\"" + imei + "\"," + "\"ip\":\""
				+ Tools.getLocalIpAddress() + "\"," + "\"token\":\""
				+ preferences.getString("token", null) + "\"}");

		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {
				// Whatever the login result, MainApp's update check is handed to post with a delay
				// argument of 10000.
				post(new Runnable() {
					public void run() {
						MainApp.getInstance().checkUpdate();
					}
				}, 10000);
			}

			@Override
			public void onSuccess(int statusCode, String content) {

				try {
					JSONObject jsonObject = new JSONObject(content);
					// Status "1" replaces every saved account field with the server's values; a
					// missing field throws, is caught, and logs the user out instead of leaving a
					// half-written profile.
					if(jsonObject.getString("status").equals("1")) {

						try
						{

							SharedPreferences.Editor editor = preferences.edit();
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
							editor.putString("enable", jsonObject.getString("enable"));//收款权限
							editor.putString("enableTixian", jsonObject.getString("enableTixian"));
							editor.putString("total", jsonObject.getString("total"));//收款笔数
							editor.putString("totalMoney", jsonObject.getString("totalMoney"));
							editor.putString("utype", jsonObject.getString("utype"));//用户权限标志
							editor.putString("bankData", jsonObject.getString("bankData"));
							editor.putString("config", jsonObject.getString("config"));
							editor.commit();

							MainApp.getInstance().needToRefresh = false;
						} catch (Exception e1) {
							clearUserData(0, "");
							e1.printStackTrace();
						}
					}else if (jsonObject.getString("status").equals("4") || jsonObject.getString("status").equals("5") || jsonObject.getString("status").equals("1")) {
						clearUserData(1, jsonObject.getString("reson"));
					} else {
						clearUserData(0, "");
					}

				} catch (JSONException e) {
					clearUserData(0, "");
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
			}
		});
	}

	//清除信息
	public void clearUserData(int type, String tip) {
		// Both branches do the same logout: clear the push alias, empty every key in "app_share"
		// and open the login screen with FLAG_ACTIVITY_CLEAR_TOP; type 1 only delays this until
		// the user taps the dialog's button, and other values skip the dialog.
		if(type == 1) {
			AlertDialog.Builder alert = new AlertDialog.Builder(homeViewController.this);
			alert.create();
			alert.setTitle("提示");
			alert.setMessage(tip);
			alert.setNegativeButton("重新登录", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					JPushInterface.setAliasAndTags(MainApp.getInstance(),
							"", null);
					SharedPreferences preferences = getSharedPreferences("app_share",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// Clearing removes id and token too, so the next start of this screen goes
					// straight to the login screen.
					editor.clear();
					editor.commit();
					Intent intent = new Intent(homeViewController.this, LoginIntroView.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			alert.show();
		} else {
			JPushInterface.setAliasAndTags(MainApp.getInstance(),
					"", null);
			SharedPreferences preferences = getSharedPreferences("app_share",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
			Intent intent = new Intent(homeViewController.this, LoginIntroView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Only the back key is consumed: the first press shows a toast and records the time, and a
	 * second press within 2000 ms closes the screen, e.g. presses at 0 ms and 1500 ms exit, while
	 * 0 ms and 2500 ms just show the toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(homeViewController.this, "再按一次退出程序", Toast.LENGTH_SHORT)
						.show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}
}
