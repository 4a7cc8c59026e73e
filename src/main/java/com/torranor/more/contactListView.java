/*
 * Shows a chat-style feedback thread and lets the user send new messages. loadViewData posts the
 * user's stored id and mobile with a page number and page size, then turns the returned JSON array
 * into maps in the shared list. The inner adapter draws each map either as a user bubble or, when
 * its name is "admin", as a service-side bubble. submitAction posts a new message and, on success,
 * appends it to the same list without reloading. Pull-to-refresh resets the page to 1 and reloads,
 * which clears the list before refilling it. A banner offers a confirmed phone call to the service
 * number.
 */
package com.torranor.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.image.AbImageLoader;
import com.ab.view.pullview.AbPullToRefreshView;
import com.torranor.global.BaseActivity;
import com.torranor.global.MainApp;
import com.torranor.global.constant;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class contactListView extends BaseActivity implements View.OnClickListener, AbPullToRefreshView.OnHeaderRefreshListener{

	private Intent intent;
	private AbHttpUtil mAbHttpUtil = null;
    public SharedPreferences preferences = null;
	/**
	 * Rows backing the adapter. Every row holds "content", "name" and "add_time"; rows from the
	 * server also hold "id". Both request callbacks and the adapter read and change this one list.
	 */
	private List<Map<String, Object>> list = null;
	private ListView tableView = null;
	private boolean isOnLoading;
	/**
	 * Page size sent to the server. A response with fewer rows than this is treated as the last
	 * page.
	 */
	private int perpage = 100;
	private LayoutInflater inflater;
	private TextView titleNameView;
	private AbPullToRefreshView mAbPullToRefreshView;
	private LinearLayout loadingview;
	private LinearLayout nodataview;
	/**
	 * One-based page number sent with each load. initLoadingView resets it to 1, loadmoreAction
	 * raises it and loadFaid lowers it.
	 */
	private int page;
	private BaseAdapter adp = null;
	private AbImageLoader mAbImageDownloader = null;
	LinearLayout changeData,vline;
	private ProgressDialog progressDialog=null;
	EditText edittext;
	private InputMethodManager imm;
	private LinearLayout holderTop;
	private TextView money;
	private RelativeLayout topimgbg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spcontactlistview);
		// Application-wide flag that is true while this screen exists; onDestroy clears it.
		MainApp.getInstance().showFAQListView = true;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		edittext =(EditText)findViewById(R.id.edittext);
		mAbImageDownloader = new AbImageLoader(this);
		changeData = (LinearLayout)findViewById(R.id.changeData);
		changeData.setOnClickListener(this);
		topimgbg = (RelativeLayout)findViewById(R.id.topimgbg);
		
		// Screen width sizes both banners. For example, a 1080 px wide screen gives a 518 px tall
		// image area (1080 × 0.48 = 518.4, truncated) and a 302 px holder (1080 × 0.28).
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int sW = mDisplay.getWidth();
		
		money = (TextView)findViewById(R.id.money);
		money.setText(constant.PHONENUMBER);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sW,(int)(sW * 0.48));
		topimgbg.setLayoutParams(params);
		
		holderTop = (LinearLayout)findViewById(R.id.holderTop);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(sW,(int)(sW * 0.28));
		holderTop.setLayoutParams(params2);
		
		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.refreshController);
		// These preferences supply name, contact, mobile, id and image for the requests and for
		// the user avatar.
		preferences = getSharedPreferences("app_share", Activity.MODE_PRIVATE);
		isOnLoading = false;
		page = 1;
		intent = getIntent();
		vline = (LinearLayout)findViewById(R.id.vline);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		list = new ArrayList<Map<String, Object>>();
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn); 
		menuImg.setOnClickListener(this);
		titleNameView = (TextView)findViewById(R.id.title_bar_name);
		loadingview = (LinearLayout)findViewById(R.id.loadingview);
		nodataview = (LinearLayout)findViewById(R.id.nodataview);
		nodataview.setVisibility(View.INVISIBLE);
		tableView = (ListView) findViewById(R.id.tableView);
		mAbPullToRefreshView.setVisibility(View.INVISIBLE);
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		// Only header pull-to-refresh is enabled; further pages come only through loadmoreAction.
		mAbPullToRefreshView.setLoadMoreEnable(false);
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular2));
		inflater = LayoutInflater.from(this);
		View footerView = inflater.inflate(R.layout.spblankview, null);
		AbsListView.LayoutParams params3 = new AbsListView.LayoutParams(sW,Tools.getDpValue(footerView, 120));
		footerView.setLayoutParams(params3);
		adp = new tableViewDelegate();
		// The header and footer are added before setAdapter, which older Android versions require.
		// With them in place, the ListView's count is two more than the list size.
		tableView.addFooterView(footerView);
		
		View headerView = inflater.inflate(R.layout.spheaderview, null);
		AbsListView.LayoutParams params4=new AbsListView.LayoutParams(sW,Tools.getDpValue(headerView, 22));
		headerView.setLayoutParams(params4);
		tableView.addHeaderView(headerView);
		
		tableView.setAdapter(adp);
		tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position,long id) {
				
			}
		});
		// First load runs with page 1, which clears the list on success.
		loadViewData();
	}
	
	public void submitAction(View view){
ConnectivityManager manager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A request is made only when an active network is connected; otherwise the code shows
        // just a toast.
        if (info != null && info.isConnected()) {
		
		// All whitespace is removed, not only the ends. For example, "hello world!" becomes
		// "helloworld!", which has 11 characters and passes the length check.
		final String textField01_t =edittext.getText().toString().trim().replaceAll("\\s+", "");

        // Empty input sends nothing; the code focuses the field and opens the keyboard instead.
        if(textField01_t.equals("")){

        	edittext.requestFocus();
        	imm.showSoftInput(edittext,0);


        }else if(textField01_t.length()<10){
        	Tools.showFaild(contactListView.this, "请输入10个以上字符");
        }else{
        	
        	// The last argument makes the dialog non-cancelable, so it stays up until onFinish
        	// dismisses it.
        	progressDialog = ProgressDialog.show(contactListView.this, null, "正在提交", true, false);
    		progressDialog.show();
        	
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
		String url = "https://www.app.example/app2/appCommon.php/addFeedBack";
		AbRequestParams params = new AbRequestParams();
		// When no name is stored, a default display name is sent. Contact, mobile and id are sent
		// as null when absent.
		params.put("name", preferences.getString("name","用户"));
		params.put("contact", preferences.getString("contact", null));
		params.put("content", textField01_t);
		params.put("mobile", preferences.getString("mobile", null));
		params.put("id", preferences.getString("id", null));

		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(content);
						// Only status 1 counts as success. Any other status leaves the input and
						// the list unchanged and shows no message.
						int status = Integer.parseInt(jsonObject.getString("status"));
						if(status == 1){
					try{
						
						edittext.setText("");
						// The local row has no id and an empty add_time. Its name is the default
						// user name, so the adapter draws it as a user bubble.
						Map<String, Object> itemData = new HashMap<String, Object>();
					

						itemData.put("add_time", "");
						itemData.put("name","用户");
						itemData.put("content", textField01_t);

						list.add(list.size(), itemData);
						adp.notifyDataSetChanged();
						// A single row means the list was empty before, so the refresh view was
						// still hidden and must be revealed. Otherwise the code scrolls to the end
						// after 100 ms, once the ListView has taken in the data change. The last
						// ListView position is the footer.
						if(list.size()==1){
							mAbPullToRefreshView.setVisibility(View.VISIBLE);
				    	    nodataview.setVisibility(View.INVISIBLE);
				    	    loadingview.setVisibility(View.INVISIBLE);
						}else{
						tableView.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								tableView.setSelection(tableView.getCount()-1);
							}
						},100);
						}
					}catch(Exception e){
						Tools.showFaild(contactListView.this, "提交失败!请重试 ");
	    				e.printStackTrace();
					}
						}
					
					} catch (JSONException e1) {
						Tools.showFaild(contactListView.this, "提交失败!请重试 ");
						e1.printStackTrace();
					}
				}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				Tools.showFaild(contactListView.this, "网络连接失败!请检查网络连接是否正确 ");
			}

			@Override
			public void onFinish() {
				// Runs after success or failure, so the dialog always closes and any header
				// refresh animation ends.
				progressDialog.dismiss();
				mAbPullToRefreshView.onHeaderRefreshFinish();
			}
		});
        }
        }else{
        Toast ts = Toast.makeText(contactListView.this, "当前网络不可用！", Toast.LENGTH_LONG);
		ts.show();
        }
	}
	
	@Override
    public void onHeaderRefresh(AbPullToRefreshView view) {
    	initLoadingView();
        loadViewData();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Retry from the no-data view: it swaps in the loading view and reloads with the current page
	 * number.
	 */
	public void onRefreshAction(View v){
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
	        // After confirmation, ACTION_CALL dials directly rather than opening the dialer, which
	        // needs the CALL_PHONE permission.
	        case R.id.changeData:{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("确定拨打电话?");
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface dialog, int whichButton) { 
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + constant.PHONENUMBER));  
						startActivity(intent);
					}   
				});
				alert.setNegativeButton("返回", null);
				alert.show();
	        }break;
	        default:
				break;
		}
	}
	
	/**
	 * Fetches one page of messages. On page 1 it replaces the list; on later pages it appends. The
	 * request callbacks decide which of the loading, no-data and list views is shown.
	 */
	public void loadViewData(){

        AbRequestParams params = new AbRequestParams();
        params.put("perpage", String.valueOf(perpage));
        params.put("page",String.valueOf(page));
        params.put("id", preferences.getString("id", null));
        params.put("mobile", preferences.getString("mobile",null));
        String url = "https://www.app.example/app2/appCommon.php/getFeedbackList";
        mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
        	 @Override
             public void onSuccess(int statusCode, String content) {
        		
        		 // The list is cleared before parsing, so on page 1 a failed or non-success
        		 // response leaves it empty.
        		 if(page == 1){
        			if(list.size() != 0){
        				list.clear();
        				adp.notifyDataSetChanged();
        			}
        		 }
        		 JSONObject jsonObject;
 				try {
 					jsonObject = new JSONObject(content);
 					int status = Integer.parseInt(jsonObject.getString("status"));
                    if(status == 1){
         		try{
         			
         			JSONArray bannerData  = jsonObject.getJSONArray("data");
         			
         			 // With perpage 100, a page of 40 rows takes the loadComplete path and exactly
         			 // 100 rows takes currentPageComplete. Both methods have empty bodies.
         			 if(bannerData.length() < perpage ){
         				 loadComplete();
         			 }else{
         				currentPageComplete(); 
         			 }
         			 
         			if(!(bannerData.length() == 0 || bannerData == null)){
             			 
             			 // Each item must carry all four string fields. A missing field throws
             			 // into the inner catch, which calls loadFaid and keeps any rows already
             			 // added from this page.
             			 for(int i=0;i<bannerData.length();i++){
             				 
             				JSONObject itemData = (JSONObject) bannerData.opt(i);
             				Map<String, Object> dictItemData = new HashMap<String, Object>();

             		    	dictItemData.put("id", itemData.getString("id"));
                 			dictItemData.put("add_time", itemData.getString("add_time"));
                 			dictItemData.put("name", itemData.getString("name"));
             				dictItemData.put("content", itemData.getString("content"));
                 			list.add(dictItemData);
             			 }

             		}
         			adp.notifyDataSetChanged();
         			
         			// The divider shows only when there are rows. The scroll to the last position
         			// runs after 500 ms so the newest messages are in view.
         			if(list != null && list.size()>0){
         				vline.setVisibility(View.VISIBLE);
         				tableView.postDelayed(new Runnable() {
         					@Override
         					public void run() {
         						tableView.setSelection(tableView.getCount()-1);
         					}
         				}, 500);
         			}else{
         				vline.setVisibility(View.GONE);
         			}
         		
         			
         		}catch(Exception e){
         			// Stepping the page back makes the next load ask for the same page again.
         			loadFaid();
         			e.printStackTrace();
         		}
                    }else{
                    	loadFaid();
                    }
                    

}catch (JSONException e) {
    loadFaid();
	e.printStackTrace();
}
             }
        	 
        	 @Override
        	 public void onStart() {
        		 // The loading view shows only while nothing is listed yet, so reloads over
        		 // existing rows stay silent.
        		 if(list != null && list.size()>0){
        			 nodataview.setVisibility(View.INVISIBLE);
         			 loadingview.setVisibility(View.INVISIBLE);
         		}else{
         			nodataview.setVisibility(View.INVISIBLE);
          			loadingview.setVisibility(View.VISIBLE);
         		}
        	 }
        	 
        	@Override
	           public void onFailure(int statusCode, String content,
	                   Throwable error) {
        		// The no-data view appears only when the list is empty. The page is stepped back
        		// only when rows already exist.
        		if(list != null && list.size() != 0){
        			nodataview.setVisibility(View.INVISIBLE);
        			loadingview.setVisibility(View.INVISIBLE);
        		}else{
        			nodataview.setVisibility(View.VISIBLE);
        			loadingview.setVisibility(View.INVISIBLE);
        		}
	                   if(list.size()!=0){
	                   loadFaid();
	                   }
            }
        	 
        	@Override
        	public void onFinish() {
        		// Runs last and recomputes visibility from the list, overriding what onStart or
        		// onFailure set. This is where loading reveals the refresh view once rows exist.
        		mAbPullToRefreshView.onHeaderRefreshFinish();
        		if(list != null && list.size()>0){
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
	    // Passes the resume event to the push library and records this activity as the
	    // application's current context.
	    JPushInterface.onResume(this);
	    MainApp.getInstance().context = this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    MainApp.getInstance().showFAQListView = false;
	}
	
	 /**
	  * Requests the next page; because page is above 1, the new rows are appended to the list.
	  */
	 public void loadmoreAction(View v){
	    	isOnLoading = true;
	    	page++;
	        loadViewData();
	 }
     
     public void loadFaid(){
    	 // Undoes the page increment after a failed load.
    	 page--;
     }
     
     public void loadComplete(){
    	 
     }
     
     public void initLoadingView(){
    	 // Returns to the first page before a full reload.
    	 page=1; 
    	 isOnLoading = false;
     }
     
     public void currentPageComplete(){
    	 
     }
	/**
	 * Looks rows up directly in the list by position. ListView offsets positions for its header
	 * and footer, so a position here is a list index. getItem and getItemId are not used for
	 * lookups.
	 */
	private class tableViewDelegate extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}
		

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A recycled cell reuses the child views cached in its tag instead of inflating and
			// searching again.
			if(convertView == null){
				
				LayoutInflater inflater = LayoutInflater.from(contactListView.this);
				convertView = inflater.inflate(R.layout.spcantactcell, parent, false);
				holder = new ViewHolder();
				
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.circel = (ImageView)convertView.findViewById(R.id.circel);
				
				holder.content1 = (TextView)convertView.findViewById(R.id.content1);
				holder.username1 = (TextView)convertView.findViewById(R.id.username1);
				holder.circel1 = (ImageView)convertView.findViewById(R.id.circel1);

				holder.user = (RelativeLayout)convertView.findViewById(R.id.user);
				holder.admin = (RelativeLayout)convertView.findViewById(R.id.admin);

				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			final Map<String, Object> dataSet = list.get(position);
			if (dataSet == null) {
				return null;
			}
			 String admin=(String) dataSet.get("name");
			 int userType;
			 // Only a name exactly equal to "admin" picks the service layout; every other row,
			 // including locally added ones, uses the user layout.
			 if(admin.equals("admin")==true){
				 userType = 1;
			 }else{
				 userType = 0;
			 }
			
			 if(userType == 0){
				 
					holder.user.setVisibility(View.VISIBLE);
					holder.admin.setVisibility(View.GONE);
					holder.content.setText((String)dataSet.get("content"));

					
					// The user avatar is built from the stored "image" path appended to the site
					// base. When that path is missing or empty, the library's app icon is shown
					// instead.
					if(!(preferences.getString("image","").equals(""))){
						String imageUrl = "http://www.app.example/"+preferences.getString("image", null);
						mAbImageDownloader.display(holder.circel, imageUrl);
					}else{
						holder.circel.setImageResource(com.ab.R.drawable.app_icon);
					}

				 
			 }else{
				 
				// Service rows always show a fixed avatar and a fixed display name, whatever the
				// row data holds.
				holder.admin.setVisibility(View.VISIBLE);
				holder.user.setVisibility(View.GONE);
				holder.content1.setText((String)dataSet.get("content"));
				holder.circel1.setImageResource(R.drawable.spservicer);
				holder.username1.setText("客服代表阿明");
				 
			 }
			 
			 
			return convertView;
		}
	}
	
	/**
	 * Holds a cell's child views. Each cell contains both the user and the service layouts, and
	 * getView hides one per row.
	 */
	static class ViewHolder{
		TextView content;
		TextView username,username1;
		ImageView circel,circel1;
		TextView content1;
		RelativeLayout user;
		RelativeLayout admin;
	}


}
