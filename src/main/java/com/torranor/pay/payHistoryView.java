/*
 * Shows the signed-in merchant's income records as a paged list, under a header that holds the
 * total amount and record count for a chosen period. Records come from a POST that sends the page,
 * the page size and the period type. Each response row becomes a string map in list, which the
 * inner adapter draws as either a payment row or a red-envelope row. The footer button drives
 * paging, and four helper methods set its states for more, end, retry and reset. For period 0 the
 * totals come from SharedPreferences, refreshed by a relogin request; other periods use a separate
 * totals request.
 */
package com.torranor.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.pullview.AbPullToRefreshView;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class payHistoryView extends BaseActivity implements View.OnClickListener, AbPullToRefreshView.OnHeaderRefreshListener{
	
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences preferences = null;
    /**
     * Tappable area that opens the period picker dialog.
     */
    LinearLayout changeData;
	/**
	 * One map per row, with every value a String copied from the response; the adapter reads it
	 * directly, so each change must be followed by adp.notifyDataSetChanged().
	 */
	private List<Map<String, Object>> list = null;
	// 下拉刷新
	private AbPullToRefreshView mAbPullToRefreshView;
	// 列表数据
	private ListView tableView = null;
	/**
	 * Inflates the footer, the header and the recycled row layouts.
	 */
	private LayoutInflater inflater;
	// 第几页
	private int page;
	// 每页多少条
	private int perpage = 30;
	private Intent intent;
	private TextView titleNameView;
	/**
	 * Header block whose height follows the screen width, set in onCreate.
	 */
	private LinearLayout holderTop;
	// 数据为空view
	private LinearLayout nodataview;
	// 加载动画
	private LinearLayout loadingview;
	// 正在加载更多
	private boolean isOnLoading;
	// adapter
	private BaseAdapter adp = null;
	// 加载更多按钮
	private Button loadbtn;
	// 加载进度
	private ProgressBar progressBar;
	/**
	 * Shown only while list has rows.
	 */
	LinearLayout vline;
	/**
	 * Holds the index of the chosen entry in R.array.itemData, sent as the type parameter of both
	 * the list request and the totals request.
	 */
	int currentType=0;//当前周期类型，0为全部交易
	/**
	 * For type 0 this is parsed from the cached totalMoney string; for other types it comes from
	 * the totals response.
	 */
	float totalMoney=0.00f;//收益
	int totalNumber=0;//笔数
	private TextView bishu;//笔数
	 /**
	  * Label written to typetext by reloadData; it starts as the text for index 0.
	  */
	 String currentShowTypeText="全部交易";
	 private  RelativeLayout topimgbg;
	 private TextView money;
	 private TextView typetext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sppayrecordlistview);
		MainApp.getInstance().showIncomeListView=true;
		typetext=(TextView)findViewById(R.id.typetext);
		bishu=(TextView)findViewById(R.id.bishu);
		changeData=(LinearLayout)findViewById(R.id.changeData);
		changeData.setOnClickListener(this);
		topimgbg=(RelativeLayout)findViewById(R.id.topimgbg);
		 Display mDisplay = getWindowManager().getDefaultDisplay();
         int sW = mDisplay.getWidth();
         int sH = mDisplay.getHeight();
		money=(TextView)findViewById(R.id.money);
		// The banner height is a fixed share of the screen width, for example 1080 px wide gives
		// (int)(1080*0.48) = 518 px high; holderTop below uses 0.28, giving 302 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sW, (int) (sW * 0.48));
		topimgbg.setLayoutParams(params);
		holderTop=(LinearLayout)findViewById(R.id.holderTop);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(sW, (int) (sW * 0.28));
		holderTop.setLayoutParams(params2);
		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.refreshController);
		// The same preference file holds the login fields (id, token, mobile) and the cached
		// totals that reloginAction rewrites.
		preferences = getSharedPreferences("app_share", MODE_PRIVATE);
		isOnLoading = false;
		page = 1;
		intent = getIntent();
		currentType=0;
		vline=(LinearLayout)findViewById(R.id.vline);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		list = new ArrayList<Map<String, Object>>();
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		titleNameView = (TextView) findViewById(R.id.title_bar_name);
		loadingview = (LinearLayout) findViewById(R.id.loadingview);
		nodataview = (LinearLayout) findViewById(R.id.nodataview);
		nodataview.setVisibility(LinearLayout.INVISIBLE);
		tableView = (ListView) findViewById(R.id.tableView);
		// Stays hidden until a load finishes with at least one row.
		mAbPullToRefreshView.setVisibility(View.INVISIBLE);
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		// Paging goes through the footer button and loadmoreAction, not through the pull view's
		// own load-more.
		mAbPullToRefreshView.setLoadMoreEnable(false);
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular2));
		inflater = LayoutInflater.from(this);
		View footerView = inflater.inflate(R.layout.spfooterloadingview,
				null);
		AbsListView.LayoutParams params3 = new AbsListView.LayoutParams(sW, Tools.getDpValue(footerView,55));
		footerView.setLayoutParams(params3);
		loadbtn = (Button) footerView.findViewById(R.id.loadbtn);
		progressBar = (ProgressBar)footerView.findViewById(R.id.progressBar);
		// 设置更多加载
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		adp=new tableViewDelegate();
		// The header and footer are added before setAdapter, which older platform versions
		// require; the adapter's positions then exclude both.
		tableView.addFooterView(footerView);
		View headerView = inflater.inflate(R.layout.spheaderview, null);
		 AbsListView.LayoutParams params4 = new AbsListView.LayoutParams(sW, Tools.getDpValue(headerView,42));
		 headerView.setLayoutParams(params4);
		 tableView.addHeaderView(headerView);
		 tableView.setAdapter(adp);
		 tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		 // Shows the cached totals at once, then asks for page 1.
		 loadDefaultValue();
		 loadViewData();
	}
	
	/**
	 * Rereads the cached totals only for type 0; other types keep whatever getIncomeTotal stored
	 * in the fields, so the same call redraws either case. For example, totalNumber 12 shows as
	 * "\t【12笔】".
	 */
	public void loadDefaultValue(){
    	if(currentType==0){
    		totalMoney=Float.valueOf(preferences.getString("totalMoney", "0"));
    		totalNumber=Integer.parseInt(preferences.getString("total", "0"));
    		typetext.setText("全部交易");
    	}
    	bishu.setVisibility(View.VISIBLE);
    	money.setText(Tools.getFormatText(totalMoney));
    	bishu.setText("\t【"+totalNumber+"笔】");
    }
	

	/**
	 * Pull-down refresh resets page to 1 first, so onSuccess clears the old rows before adding the
	 * new ones.
	 */
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		initLoadingView();
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		loadViewData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Result 4 from a child screen is passed on to this activity's caller with type "1" and a
		// re-login message, and this screen closes.
		if(resultCode==4){
			Intent intent = new Intent();
			intent.putExtra("type", "1");
			intent.putExtra("msg", "帐号有误，请重新登录");
			setResult(4, intent);
			finish();
		}else{
			// Result 3 is passed upward as well; super still runs after finish in this branch.
			if(resultCode==3){
				Intent intent = new Intent();
				setResult(3, intent);
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Its public (View) signature is the one an android:onClick layout attribute needs; it retries
	 * the current page from the no-data view.
	 */
	public void onRefreshAction(View v) {
		nodataview.setVisibility(View.INVISIBLE);
		loadingview.setVisibility(View.VISIBLE);
		loadViewData();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.changeData:
			final String[] items = getResources().getStringArray(R.array.itemData);
			 new AlertDialog.Builder(this).setTitle("请选择周期").setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The picked index becomes the new period; the record count stays hidden until
					// the totals request finishes.
					currentType=which;
					bishu.setVisibility(View.INVISIBLE);
					currentShowTypeText=items[currentType];
					reloadData();
					// Non-zero periods fetch their own totals. Period 0 instead forces a relogin,
					// whose response rewrites the cached totals that loadDefaultValue shows.
					if(currentType!=0){//获取当前周期的总收益状况
						money.setText("计算中..");
						getIncomeTotal();
					}else{
						MainApp.getInstance().needToRefresh=true;
						money.setText("载入中..");
						reloginAction();//刷新重新登陆
					 }
		        }}).show();
			break;
		}
	}
	//查询收益总额
    public void getIncomeTotal(){
    	// The token is only checked for presence here; the request sends id, mobile and type.
    	String userId=preferences.getString("id", null);
		String token=preferences.getString("token", null);
		if(userId!=null&&token!=null){
			String url = "https://api.paydemo.example/app2/appPay.php/getTotalIncome";
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			AbRequestParams params = new AbRequestParams();
			params.put("id",preferences.getString("id", null));
			params.put("mobile", preferences.getString("mobile", null));
			params.put("type",currentType);
			mAbHttpUtil.post(url, params, new AbStringHttpResponseListener(){
						@Override
						public void onStart() {}
						@Override
						public void onFailure(int statusCode, String content,
								Throwable error) {}

						@Override
						public void onSuccess(int statusCode, String content) {
							try {
								JSONObject jsonObject = new JSONObject(content);
								// If status is anything other than "1", nothing is reset, so the
								// amount keeps its "计算中.." placeholder until another load.
								if(jsonObject.getString("status").equals("1")){
									try {
										// Both keys must be present; otherwise the totals and
										// labels are left as they were.
										if(jsonObject.has("total")&&jsonObject.has("totalNum")){
											totalMoney=Float.valueOf(jsonObject.getString("total"));
											totalNumber=Integer.valueOf(jsonObject.getString("totalNum"));
											money.setText(Tools.getFormatText(Float.valueOf(jsonObject.getString("total"))));
											bishu.setText("\t【"+totalNumber+"笔】");
											// Redraws from the fields just set. For type 0 it
											// would reread the cache instead, but this request
											// runs only for non-zero types.
											loadDefaultValue();
										}
									} catch (Exception e) {
										totalMoney=0.00f;
										totalNumber=0;
										money.setText("0.00");
										bishu.setText("\t【0笔】");
										loadDefaultValue();
										e.printStackTrace();
									}
								}
							} catch (JSONException e) {
								// A response that is not valid JSON shows zero totals instead of
								// the placeholder.
								totalMoney=0.00f;
								totalNumber=0;
								money.setText("0.00");
								bishu.setText("\t【0笔】");
								loadDefaultValue();
								e.printStackTrace();
							}
						}
				@Override
				public void onFinish(){
					// Runs after success and after failure alike, undoing the hide done when the
					// period was picked.
					bishu.setVisibility(View.VISIBLE);
				}
			});
		}else{
			// Without stored credentials the screen closes with result 4, type 0 and an empty
			// message.
			clearUserData(0,"");
		}
	}

    /**
     * Does nothing unless MainApp.needToRefresh is set; callers set it just before calling. On
     * success it stores the returned profile and totals, then clears the flag.
     */
    public void reloginAction(){
    	if(MainApp.getInstance().needToRefresh){
    		String userId=preferences.getString("id", null);
    		String token=preferences.getString("token", null);
    		if(userId!=null&&token!=null){
    			String url = "https://api.paydemo.example/app2/app.php/login";
    			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    			String device_id = tm.getDeviceId();
    			AbRequestParams params = new AbRequestParams();
    			// The login body is one JSON string built by concatenation and sent as the single
    			// form field "data"; the device id fills both phoneid and uuid.
    			String postData="{\"username\":\""+preferences.getString("mobile", null)+"\","
    					+ "\"loginSystem\":\""+android.os.Build.VERSION.RELEASE+"\","
    					+ "\"device\":\""+android.os.Build.MODEL+"\","
    					+ "\"phoneid\":\""+device_id+"\","
    					+ "\"phoneinfo\":\""+android.os.Build.BRAND+"\","
    					+ "\"uuid\":\""+device_id+"\","
    					+ "\"ip\":\""+Tools.getLocalIpAddress()+"\","
    					+ "\"token\":\""+preferences.getString("token", null)+"\"}";
    			params.put("data",postData);
    			mAbHttpUtil.post(url, params, new AbStringHttpResponseListener(){
    						@Override
    						public void onStart() {}
    						@Override
    						public void onFailure(int statusCode, String content,
    								Throwable error) {}

    						@Override
    						public void onSuccess(int statusCode, String content) {
    							try {
    								JSONObject jsonObject = new JSONObject(content);
    								if(jsonObject.getString("status").equals("1")){
    		                        	try{
    		                        		// Every getString call throws if its key is missing,
    		                        		// which jumps to the catch before commit, so a partial
    		                        		// profile is never saved.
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
    		                                editor.putString("enable", jsonObject.getString("enable"));
    		                                editor.putString("enableTixian", jsonObject.getString("enableTixian"));
    		                                editor.putString("total", jsonObject.getString("total"));
    		                                editor.putString("totalMoney", jsonObject.getString("totalMoney"));
    		                                editor.putString("utype", jsonObject.getString("utype"));
    		                                editor.putString("bankData", jsonObject.getString("bankData"));
    		                                editor.putString("config", jsonObject.getString("config"));
    		                                editor.commit();
    		                                
    		                                // Cleared only after commit, so a failed parse leaves
    		                                // the flag set for the next call.
    		                                MainApp.getInstance().needToRefresh=false;//登陆完毕 无需要从新刷新状态
    		                                loadDefaultValue();
    		                        	}catch(Exception e){
    		                        		e.printStackTrace();
    		                        		}
    		                        }
    							} catch (JSONException e) {
    								e.printStackTrace();
    							}
    						}
    						@Override
    						public void onFinish(){
    						}
    					});
    			  }
    		}
    }
	/**
	 * Returns result code 4 with the given type and message, and closes; the caller decides how to
	 * handle the sign-out.
	 */
	public void clearUserData(int type,String showMeg){
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("msg", showMeg);
		setResult(4, intent);
		finish();
	}

	/**
	 * The request is keyed on the current page, perpage and currentType, so callers set those
	 * first. The listener then updates the list and footer, and onFinish triggers a relogin.
	 */
	public void loadViewData() {
		AbRequestParams params = new AbRequestParams();
		params.put("perpage", String.valueOf(perpage));
		params.put("page", String.valueOf(page));
		params.put("id",preferences.getString("id", null));
		params.put("mobile", preferences.getString("mobile", null));
		params.put("type",currentType);
		String url = "https://api.paydemo.example/app2/appPay.php/getMyIncomList";
		mAbHttpUtil.post(url, params,
				new AbStringHttpResponseListener() {
					@Override
					public void onStart() {
						// The full-screen spinner appears only when there are no rows yet; later
						// pages rely on the footer progress bar.
						if (list != null&& list.size() > 0) {
							nodataview.setVisibility(View.INVISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						} else {
							nodataview.setVisibility(View.INVISIBLE);
							loadingview.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(int statusCode, String content,
							Throwable error) {
						if (list != null&& list.size() > 0) {
							nodataview.setVisibility(View.INVISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						} else {
							nodataview.setVisibility(View.VISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						}
						// With rows on screen a failure turns the footer into a retry button and
						// steps page back, so the next tap asks for the same page again.
						if(list.size()!=0){loadFaid();}
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						// Old rows are dropped only once page 1 succeeds, so a failed refresh
						// keeps the previous rows on screen.
						if(page == 1){if(list.size() != 0){list.clear();adp.notifyDataSetChanged();}}
						try {
							JSONObject jsonObject = new JSONObject(content);
							if (Integer.parseInt(jsonObject.getString("status")) == 1) {
								try {
									JSONArray bannerData = jsonObject.getJSONArray("data");
									// A page shorter than perpage ends the list. With 30 per page,
									// 12 rows disable the button; exactly 30 rows leave it
									// enabled, and the next request may return 0 rows and disable
									// it then.
									if (bannerData.length() < perpage) {
										loadComplete();
									} else {
										currentPageComplete();
									}
									if (bannerData.length() != 0&& bannerData != null) {
										for (int i = 0; i < bannerData.length(); i++) {
											// Each listed field is required; a missing key throws,
											// is caught below and calls loadFaid, but the rows
											// already added from this page stay in list.
											JSONObject item = (JSONObject) bannerData.opt(i);
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("order_id",item.getString("order_id"));
											map.put("order_sn",item.getString("order_sn"));
											map.put("user_id",item.getString("user_id"));
											map.put("user_name",item.getString("user_name"));
											map.put("uid",item.getString("uid"));
											map.put("telphone",item.getString("telphone"));
											map.put("contact",item.getString("contact"));
											map.put("address",item.getString("address"));
											map.put("remark",item.getString("remark"));
											map.put("pay_type",item.getString("pay_type"));
											map.put("income_type",item.getString("income_type"));
											map.put("pay_name",item.getString("pay_name"));
											map.put("product_amount",item.getString("product_amount"));
											map.put("status",item.getString("status"));
											map.put("add_time",item.getString("add_time"));
											list.add(map);
										}
									}
									// The separator and the notify follow the list's size after
									// this page, not the page's own length.
									if (list!=null&&list.size()>0) {
										vline.setVisibility(View.VISIBLE);
										adp.notifyDataSetChanged();
									} else {
										vline.setVisibility(View.GONE);
									}
								} catch (Exception e) {
									loadFaid();
									e.printStackTrace();
								}
							} else {
								loadFaid();
							}
						} catch (JSONException e) {
							loadFaid();
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						// Ends the pull-down animation whether the request succeeded or failed.
						mAbPullToRefreshView.onHeaderRefreshFinish();
						if (list != null && list.size() > 0) {
							mAbPullToRefreshView.setVisibility(View.VISIBLE);
							nodataview.setVisibility(View.INVISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						} else {
							nodataview.setVisibility(View.VISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						}
						// Every list load also forces a relogin, so the cached profile and totals
						// are refreshed after each page.
						MainApp.getInstance().needToRefresh=true;
						reloginAction();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the JPush SDK's resume tracking paired with this activity and records it as the
		// app's current context.
		JPushInterface.onResume(this);
		MainApp.getInstance().context=this;
	}
	/**
	 * The signature fits an android:onClick attribute on the footer button.
	 */
	public void loadmoreAction(View v) {
		isOnLoading = true;
		// 执行加载更多操作
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		// Goes to the next page before the request; loadFaid steps it back if the request fails.
		page++;
		loadViewData();
	}

	/**
	 * Draws list through recycled row views; getItem and getItemId return fixed values, so rows
	 * are read only through list.
	 */
	private class tableViewDelegate extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Returns null whatever the position.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * Both income branches set the visibility, colours and background of every view they
		 * touch, so a recycled row never keeps the look of its previous type.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row caches its child views in a ViewHolder tag, so reused rows skip
			// findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(payHistoryView.this).inflate(R.layout.sppayrecordcell, parent, false);
				holder = new ViewHolder();
				holder.danwei = (TextView) convertView.findViewById(R.id.danwei);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.baninfo = (TextView) convertView.findViewById(R.id.baninfo);
				holder.remark=(TextView) convertView.findViewById(R.id.remark);
				holder.status=(TextView) convertView.findViewById(R.id.status);
				holder.paytypeicon=(ImageView)convertView.findViewById(R.id.paytypeicon);
				holder.circel=(LinearLayout)convertView.findViewById(R.id.circel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> item = list.get(position);
			if (item == null) {
				convertView = null;
			} else {
				// The fields are parsed from stored strings; a non-numeric value throws
				// NumberFormatException here.
				int type=Integer.parseInt((String) item.get("income_type"));
				String remarkDescription="";
				// Type 0 is a payment row; any other value is drawn as a red envelope.
				if(type==0){//支付收益记录
					holder.paytypeicon.setVisibility(View.VISIBLE);
					holder.status.setVisibility(View.VISIBLE);
					int pay_type=Integer.parseInt((String) item.get("pay_type"));
					// A pay_type of 0 picks the Alipay icon and label; every other value picks
					// WeChat.
					holder.paytypeicon.setImageResource(pay_type==0?R.drawable.spalipayicon:R.drawable.spwechaticon);
					int status=Integer.parseInt((String) item.get("status"));
					String statusText="";
					// Only statuses 0 and 1 have text; any other status shows blank.
					if(status==0){statusText="\t未付款";}else if(status==1){statusText="\t已付款";}
					holder.status.setText(statusText);
					// An empty user_name falls back to a generic name for the pay type. For
					// example, an empty remark with pay_type 1 gives "支付方式：微信支付\n支付用户微信用户".
					String uname="支付用户"+(((String) item.get("user_name")).equals("")?(pay_type==0?"支付宝用户":"微信用户"):(String) item.get("user_name"));
					remarkDescription=(((String) item.get("remark")).equals("")?"":((String) item.get("remark"))+"\n");
					remarkDescription=remarkDescription+"支付方式："+(pay_type==0?"支付宝\n":"微信支付\n")+uname;
					holder.remark.setText(remarkDescription);
					holder.price.setTextColor(Color.parseColor("#000000"));
					holder.circel.setBackgroundResource(R.drawable.spcircel3);
					holder.danwei.setTextColor(Color.parseColor("#383838"));
	 			}else{//红包记录
	 				// Red-envelope rows hide the status and icon and use the red text colour and
	 				// background.
	 				holder.status.setVisibility(View.GONE);
	 				holder.paytypeicon.setVisibility(View.GONE);
	 				remarkDescription=(((String) item.get("remark")).equals("")?"":((String) item.get("remark")));
	 				holder.remark.setText("【红包奖励】"+remarkDescription);
					holder.price.setTextColor(Color.parseColor("#ed5169"));
					holder.circel.setBackgroundResource(R.drawable.spcircel6);
					holder.danwei.setTextColor(Color.parseColor("#ed5169"));
	 			}
				holder.price.setText((String) item.get("product_amount"));
				// add_time must parse as a long; Tools.convertTime2 formats it for the row.
				holder.baninfo.setText(Tools.convertTime2(Long.valueOf((String) item.get("add_time"))));
			}
			return convertView;
		}
	}

	/**
	 * Turns the footer into a retry button and steps page back by one, so the retry requests the
	 * failed page again.
	 */
	public void loadFaid() {
		loadbtn.setVisibility(View.VISIBLE);
		loadbtn.setText("加载失败！请点击重试");
		progressBar.setVisibility(View.INVISIBLE);
		page--;
	}

	/**
	 * The disabled state stays until initLoadingView re-enables the button.
	 */
	public void loadComplete() {//载入完毕
		loadbtn.setVisibility(View.VISIBLE);
		loadbtn.setText("已经到底了！");
		loadbtn.setTextColor(Color.parseColor("#D0D0D0"));
		loadbtn.setEnabled(false);
		loadbtn.setClickable(false);
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Restores page 1 and the enabled "load more" footer; it must run before any load that should
	 * start from the top.
	 */
	public void initLoadingView() {
		page = 1;
		isOnLoading = false;
		loadbtn.setVisibility(View.VISIBLE);
		loadbtn.setText("点击加载更多");
		loadbtn.setEnabled(true);
		loadbtn.setClickable(true);
		loadbtn.setTextColor(Color.parseColor("#656565"));
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Leaves page as it is; a full page means more may follow.
	 */
	public void currentPageComplete() {
		loadbtn.setText("点击加载更多");
		loadbtn.setEnabled(true);
		loadbtn.setClickable(true);
		loadbtn.setTextColor(Color.parseColor("#656565"));
		loadbtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
	/**
	 * Holds one row's child views, kept as the row's tag.
	 */
	static class ViewHolder {
		TextView remark;TextView danwei;TextView status;
		TextView price;TextView baninfo;ImageView paytypeicon;
		LinearLayout circel;
	}
	/**
	 * Switching periods empties the list right away and shows only the spinner; the pull view
	 * comes back in onFinish when rows arrive.
	 */
	public void reloadData(){
		typetext.setText(currentShowTypeText);
		initLoadingView();
    	list.clear();
    	// Notifying right after clear keeps the ListView from reading rows that are gone.
    	adp.notifyDataSetChanged();
    	vline.setVisibility(View.GONE);
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		mAbPullToRefreshView.setVisibility(View.INVISIBLE);
		nodataview.setVisibility(View.INVISIBLE);
		loadingview.setVisibility(View.VISIBLE);
    	loadViewData();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		// Clears the flag set in onCreate, so the app can tell this screen is no longer open.
		MainApp.getInstance().showIncomeListView=false;
	}

}
