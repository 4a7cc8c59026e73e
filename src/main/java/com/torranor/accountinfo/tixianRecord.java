/*
 * Shows a paged list of records fetched by POST with the saved "id" and "mobile", 30 rows per
 * page. loadViewData sends the current page; its listener parses the JSON "data" array into string
 * maps in list, and tableViewDelegate renders each map as a row. A footer button drives paging:
 * loadmoreAction advances page, loadFaid steps it back on failure, and loadComplete locks the
 * button once a page returns fewer than perpage rows. Pull-to-refresh resets page to 1, and a
 * page-1 response replaces the list instead of appending to it. MainApp.showTixianListView is true
 * from onCreate until onDestroy.
 */
package com.torranor.accountinfo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

public class tixianRecord extends BaseActivity implements View.OnClickListener,AbPullToRefreshView.OnHeaderRefreshListener{
	private AbHttpUtil mAbHttpUtil = null;
	/**
	 * Supplies the "id" and "mobile" values sent with every request; if a key is absent, null is
	 * put into the params.
	 */
	public SharedPreferences preferences = null;
	/**
	 * Rows shared by the adapter and the response callbacks; each map holds the JSON item's fields
	 * as strings, and its size decides which of the loading, no-data and list views is shown.
	 */
	private List<Map<String, Object>> list = null;
    
    private Intent intent;
	private ListView tableView = null;
    private LayoutInflater inflater;
    private LinearLayout loadingview;
    private LinearLayout nodataview;
    
    LinearLayout lineview;
    private TextView titleNameView;
    
    private AbPullToRefreshView mAbPullToRefreshView;
	/**
	 * Sent as the page size and also compared with the returned array length to detect the last
	 * page.
	 */
	private int perpage = 30;
	/**
	 * One-based page number; incremented before a load-more request and decremented by loadFaid,
	 * so a retry asks for the same page again.
	 */
	private int page;
	
	private ProgressBar progressBar;
	
	private Button loadbtn;
	private boolean isOnLoading;
	private BaseAdapter adp = null;
	@Override
    protected void onDestroy() {
		super.onDestroy();
    	// Clears the flag raised in onCreate, so it is true only while this activity exists.
    	MainApp.getInstance().showTixianListView = false;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spproductslistview);
		MainApp.getInstance().showTixianListView = true;
		//初始化
		lineview = (LinearLayout) findViewById(R.id.lineview);
		// Stays hidden until a successful response has added at least one row.
		lineview.setVisibility(View.INVISIBLE);
		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.refreshController);
		 preferences = this.getSharedPreferences("app_share", MODE_PRIVATE);
		 
		 isOnLoading = false;
		 page = 1;
	     intent = getIntent();
         mAbHttpUtil = AbHttpUtil.getInstance(this);
		 list = new ArrayList<Map<String, Object>>();
	     ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
	     menuImg.setOnClickListener(this);
	     titleNameView = (TextView)findViewById(R.id.title_bar_name);
	     Display mDisplay = getWindowManager().getDefaultDisplay();
      	 int sW = mDisplay.getWidth();
	     loadingview = (LinearLayout) findViewById(R.id.loadingview);

	     nodataview = (LinearLayout) findViewById(R.id.nodataview);
	     nodataview.setVisibility(View.INVISIBLE);
	     
			tableView = (ListView)findViewById(R.id.tableView);
			// Revealed by onFinish only once list has rows, so an empty first load leaves only the
			// no-data view.
			mAbPullToRefreshView.setVisibility(View.INVISIBLE);
			mAbPullToRefreshView.setOnHeaderRefreshListener(this);
			// Paging goes through the footer button instead of the pull view's load-more.
			mAbPullToRefreshView.setLoadMoreEnable(false);
			mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular2));
			//添加Footer
		    inflater = LayoutInflater.from(this);
			View footerView = inflater.inflate(R.layout.spfooterloadingview, null);
	        // The footer spans the display width and is 55dp tall, converted through
	        // Tools.getDpValue.
	        AbsListView.LayoutParams params3=new AbsListView.LayoutParams(sW,Tools.getDpValue(footerView, 55));
	      	footerView.setLayoutParams(params3);
	      	loadbtn = (Button)footerView.findViewById(R.id.loadbtn);
	      
	      	progressBar =(ProgressBar)footerView.findViewById(R.id.progressBar);
	      	// Both stay hidden until the first response decides between currentPageComplete and
	      	// loadComplete.
	      	loadbtn.setVisibility(View.INVISIBLE);
	      	progressBar.setVisibility(View.INVISIBLE);
	        tableView.addFooterView(footerView);
	        //添加Adapter
	        adp = new tableViewDelegate();
			tableView.setAdapter(adp); 
			
			tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
				}
			});
	        loadViewData();
	}
	/**
	 * Shows the spinner in place of the button and requests the next page; if that request fails,
	 * loadFaid restores the button and undoes the increment.
	 */
	public void loadmoreAction(View v) {
		isOnLoading = true;
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		page++;
		loadViewData();
	}
	/**
	 * Example: page 2 fails, page returns to 1, and the next tap requests page 2 again.
	 */
	public void loadFaid(){
		loadbtn.setVisibility(View.VISIBLE);
		loadbtn.setText("加载失败！请点击重试");
		progressBar.setVisibility(View.INVISIBLE);
		page--;
	}
	/**
	 * The button stays disabled until initLoadingView re-enables it on a pull refresh.
	 */
	public void loadComplete(){
		loadbtn.setVisibility(View.VISIBLE);
		loadbtn.setText("已经到底了！");
		loadbtn.setTextColor(Color.parseColor("#D0D0D0"));
		loadbtn.setEnabled(false);
		loadbtn.setClickable(false); 
		progressBar.setVisibility(View.INVISIBLE);
	}
	/**
	 * Restores page 1 and a clickable "load more" button, undoing loadComplete's locked state.
	 */
	public void initLoadingView(){
		page = 1;
		isOnLoading = false;
		loadbtn.setVisibility(View.VISIBLE);
		loadbtn.setText("点击加载更多");
		loadbtn.setEnabled(true);
		loadbtn.setClickable(true);
		loadbtn.setTextColor(Color.parseColor("#656565"));
		progressBar.setVisibility(View.INVISIBLE);
	}
	public void currentPageComplete(){
		loadbtn.setText("点击加载更多");
		loadbtn.setEnabled(true);
		loadbtn.setClickable(true);
		loadbtn.setTextColor(Color.parseColor("#656565"));
		loadbtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
	//下拉刷新
	public void onHeaderRefresh(AbPullToRefreshView view) {
		// With page at 1, the next onSuccess clears the old rows before adding new ones; the
		// footer is hidden until that response arrives.
		initLoadingView();
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		loadViewData();
	}
	/**
	 * 下级页面返回账号错误或退出结果时，关闭本页并向上返回
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 4 is passed up with "type" and "msg" extras and 3 without extras, each finishing
		// this page; only results other than 4 reach the superclass.
		if (resultCode == 4) {
			Intent intent = new Intent();
			intent.putExtra("type", "1");
			intent.putExtra("msg", "帐号有误，请重新登录");
			setResult(4, intent);
			this.finish();
		}else {
			if (resultCode == 3) {
				Intent intent = new Intent();
				setResult(3, intent);
				this.finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * 数据错误时刷新
	 */
	public void onRefreshAction(View v) {
		// Retries with the current page unchanged, showing the loading view in place of the
		// no-data view.
		nodataview.setVisibility(View.INVISIBLE);
		loadingview.setVisibility(View.VISIBLE);
		loadViewData();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			this.finish();
			break;
		default:
			break;
		}
	}
	//读取后台数据
	public void loadViewData(){
		    AbRequestParams params = new AbRequestParams();
		    params.put("perpage", String.valueOf(perpage));
		    params.put("page", String.valueOf(page));
		    params.put("id", preferences.getString("id", null));
		    params.put("mobile", preferences.getString("mobile", null));
			
		    String url="https://api.example/app2/app.php/getTixianList";
	        // The anonymous listener updates list, the footer and the three state views as the
	        // request progresses.
	        mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
				// 获取数据成功会调用这里
				public void onSuccess(int statusCode, String content) {
					
					// Clearing happens only when the page-1 response arrives, so old rows stay on
					// screen during a refresh; later pages append.
					if(page == 1 && list.size() != 0){
						list.clear();
						adp.notifyDataSetChanged();
					}
					
					try {
						JSONObject jsonObject = new JSONObject(content);
						// The status string must parse as an integer, or the outer catch runs
						// loadFaid. Only status 1 touches the list. Other values run loadFaid too.
						int status  = Integer.parseInt(jsonObject.getString("status"));
						
							try {
								if(status == 1){
									
									JSONArray bannerData = jsonObject.getJSONArray("data");
									// Example: 30 rows keeps the button active through
									// currentPageComplete; 12 rows, or 0 rows, triggers
									// loadComplete.
									if(bannerData.length() < perpage){
										loadComplete();
									}else{
										currentPageComplete();
									}
									if(bannerData.length() != 0 && bannerData != null){
										// Each field is copied with getString; a missing key
										// throws into the inner catch, and rows added before that
										// item stay in list.
										for (int i = 0; i < bannerData.length(); i++) {
											JSONObject itemData = (JSONObject) bannerData.opt(i);
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("id",itemData.getString("id"));
											map.put("uid",itemData.getString("uid"));
											map.put("mobile",itemData.getString("mobile"));
											map.put("addtime",itemData.getString("addtime"));
											map.put("money",itemData.getString("money"));
											map.put("yue",itemData.getString("yue"));
											map.put("shouxufei",itemData.getString("shouxufei"));
											
											map.put("cardNum",itemData.getString("cardNum"));
											map.put("cardName",itemData.getString("cardName"));
											map.put("cardBankName",itemData.getString("cardBankName"));
											
											map.put("remark",itemData.getString("remark"));
											map.put("daozhangDate",itemData.getString("daozhangDate"));
											
											map.put("status",itemData.getString("status"));
										
											list.add(map);		
										}
									}
								
							
									// Shows the list header and redraws only when there is at
									// least one row.
									if(list != null && list.size() >0){
										lineview.setVisibility(View.VISIBLE);
										adp.notifyDataSetChanged();
									}
								}else{
									loadFaid();
								}
								
							}catch (Exception e) {
								loadFaid();
								e.printStackTrace();
							}	
						
					} catch (JSONException e) {
						loadFaid();
						e.printStackTrace();
					}

				}
				public void onStart() {
					// While rows exist, paging or refreshing keeps them visible instead of
					// covering them with the loading view.
					if(list != null && list.size() >0){
						nodataview.setVisibility(View.INVISIBLE);
						loadingview.setVisibility(View.INVISIBLE);
					}else{
						nodataview.setVisibility(View.INVISIBLE);
						loadingview.setVisibility(View.VISIBLE);
					}
				}
				// An empty list shows the no-data view with its retry; with rows present, only the
				// footer is reset through loadFaid.
				public void onFailure(int statusCode, String content,Throwable error) {
					if(list != null && list.size() >0){
						nodataview.setVisibility(View.INVISIBLE);
						loadingview.setVisibility(View.INVISIBLE);
					}else{
						nodataview.setVisibility(View.VISIBLE);
						loadingview.setVisibility(View.INVISIBLE);
					}
					if(list.size() != 0){
						loadFaid();
					}
				}
				public void onFinish() {
					// Ends the pull-to-refresh spinner, then shows either the list or the no-data
					// view depending on whether rows exist.
					mAbPullToRefreshView.onHeaderRefreshFinish();
					if(list != null && list.size() >0){
						mAbPullToRefreshView.setVisibility(View.VISIBLE);
						nodataview.setVisibility(View.INVISIBLE);
						loadingview.setVisibility(View.INVISIBLE);
					}else{
						nodataview.setVisibility(View.VISIBLE);
						loadingview.setVisibility(View.INVISIBLE);
					}
				}
	        });
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity as the app's current context while it is in the foreground.
		MainApp.getInstance().context = this;
		JPushInterface.onResume(this);
	}
	/**
	 * Row count equals list size; getItem returns null and getItemId returns 0 for every position,
	 * so rows are read straight from list.
	 */
	private  class tableViewDelegate extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are inflated once and recycled, with their five TextViews cached in a
			// ViewHolder tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(tixianRecord.this).inflate(R.layout.sptixiancell, parent,false);
				holder = new ViewHolder();
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.baninfo = (TextView) convertView.findViewById(R.id.baninfo);
				holder.remark = (TextView) convertView.findViewById(R.id.remark);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.shouxufei = (TextView) convertView.findViewById(R.id.shouxufei);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			Map<String, Object> dataSet = list.get(position);
			if(dataSet == null){
				convertView = null;
			}else{
				
				    // Parsed as a float, so "2" prints as "（扣除2.0元手续费）"; a fee of zero leaves the
				    // text empty.
				    float shouxufei = Float.valueOf((String) dataSet.get("shouxufei"));
				    
				    String shouxufeiString = "";
				    if(shouxufei != 0){
				    	shouxufeiString = "（扣除"+shouxufei+"元手续费）";
				    }
				
				
					holder.price.setText((String) dataSet.get("money"));
					holder.shouxufei.setText(shouxufeiString);
					// Card number, name and bank name are joined with tab characters on one line.
					holder.baninfo.setText((String) dataSet.get("cardNum")+"\t"+(String) dataSet.get("cardName")+"\t"+(String) dataSet.get("cardBankName"));
					
					String remark = (String) dataSet.get("remark");
					// An empty remark is shown as "无备注".
					if(remark.equals("") || remark.isEmpty()){
						remark = "无备注";
					}
					holder.remark.setText(remark);
					
					// Status 1 is green with the time from daozhangDate, 2 is red, and any other
					// value is amber with a time based on addtime.
					int status = Integer.valueOf((String) dataSet.get("status"));
					if(status == 1){
						holder.status.setText("已到账，到账时间："+Tools.convertTime2(Long.valueOf((String) dataSet.get("daozhangDate"))));
						holder.status.setTextColor(Color.parseColor("#159100"));
					}else if(status == 2){
						holder.status.setText("被拒绝，请联系客服");
						holder.status.setTextColor(Color.parseColor("#cf0909"));
					}else{
					
						 // Current time in seconds, the same unit as addtime and the 259200
						 // offset.
						 Long tsLong = System.currentTimeMillis()/1000; 
						 
						 Long addtime = Long.valueOf((String) dataSet.get("addtime"));
						 //增加3天
						 addtime = addtime + 259200;
						 if(tsLong > addtime){
							
							 holder.status.setText("处理中");
						 }else{
							 holder.status.setText("预计到账时间："+Tools.convertTime2(addtime)+"\n【如遇双休日、节假日将顺延到账，请耐心等候我们的处理结果】");
						 }
						 
						 holder.status.setTextColor(Color.parseColor("#f6b600"));
						
					}
				
			}
		 return convertView;
		}
		 
	}
	
	/**
	 * Holds the five TextViews looked up once per inflated row and reused through the view's tag.
	 */
	static class ViewHolder {
		TextView price;
		TextView baninfo;
		TextView remark;
		TextView status;
		TextView shouxufei;
		
	}
}
