/*
 * Fetches a list of entries from the getZhiyeList endpoint, shows each entry's cat_name in a
 * pull-to-refresh list, and returns the tapped entry to the caller. onCreate reuses the
 * spcatelistview layout, replaces the title bar text, and wires up the adapter and click handler
 * before starting loadDataView. loadDataView fills the shared list from the response's "cate"
 * array only when status is 1 and every item parses. The adapter and the click handler both read
 * that list by position. The request callbacks switch among the loading view, the no-data view and
 * the list according to whether list holds rows.
 */
package com.torranor.accountinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.pullview.AbPullToRefreshView;
import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getZhiyeListView extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener,View.OnClickListener {
	
	/**
	 * Holds one map per row, with String values under cat_id and cat_name. It is built in onCreate
	 * before the adapter is attached, and afterwards only its contents are swapped, in onSuccess.
	 */
	private List<Map<String, Object>> list = null;
    private BaseAdapter adp = null;
    private AbPullToRefreshView mAbPullToRefreshView;
	private Intent intent;
	
	/**
	 * Stores a row's title TextView in the row view's tag so a recycled row can be filled without
	 * another lookup.
	 */
	static class ViewHolder
    { 
        TextView itemsTitle;
    }
	
	private ListView tableView;
	private int selectTag=-1;
	private Map<String, Object> selectDataSet=null;
	private SharedPreferences preferences=null;
	private LinearLayout loadingview;
	private LinearLayout nodataview;
	private AbHttpUtil mAbHttpUtil  = null;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spcatelistview);
		TextView titleName = (TextView) findViewById(R.id.title_bar_name);
		// Only the title bar text is changed; the rest of the screen is the same spcatelistview
		// layout.
		titleName.setText("请选择从事职业");
		
		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.homeMainView);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		loadingview = (LinearLayout) findViewById(R.id.loadingview);
	  	nodataview = (LinearLayout) findViewById(R.id.nodataview);
	  	
	  	// The no-data view starts hidden until a request callback decides whether it is needed.
	  	nodataview.setVisibility(View.INVISIBLE); 
	  	ImageView menuImg = (ImageView)findViewById(R.id.backbtn);
	  	menuImg.setOnClickListener(this);
		inflater = LayoutInflater.from(getZhiyeListView.this);
		preferences = getSharedPreferences("app_share", Context.MODE_PRIVATE);
		
		intent=this.getIntent(); 
		list = new ArrayList<Map<String, Object>>();
        tableView = (ListView) findViewById(R.id.tableView);
        // The list stays hidden until onFinish finds at least one row, so no empty list is shown
        // while loading or after a failure.
        tableView.setVisibility(View.INVISIBLE);
       
		 
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
        // Loading more is turned off; only the pull-down header triggers a reload, and the request
        // carries no paging parameters.
        mAbPullToRefreshView.setLoadMoreEnable(false);
        mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular2));
        adp = new tableViewDelegate();
        tableView.setAdapter(adp); 
       
        
        tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				
				// position indexes list directly, matching the row count getCount reports.
				Map<String, Object> obj = getZhiyeListView.this.list.get(position);  
	 			Intent intent = new Intent();
	            // Sends result code 5 with the selected row's cat_id and cat_name back to the
	            // caller, then finish closes this screen.
	            setResult(5, intent);
	            intent.putExtra("cat_id",(String) obj.get("cat_id"));
	            intent.putExtra("cat_name",(String) obj.get("cat_name"));
				finish(); 
				
			}
        });
        
        this.loadDataView();
	}
	/**
	 * Shows the loading view and hides the no-data view before requesting again; it takes a View
	 * as a click handler would.
	 */
	public void onRefreshAction(View v)
	{
		nodataview.setVisibility(View.INVISIBLE);
  		loadingview.setVisibility(View.VISIBLE);
  		this.loadDataView();
	}
	@Override
    public void onHeaderRefresh(AbPullToRefreshView view) {
    	// Reloads on pull-down; onFinish ends the header spinner through onHeaderRefreshFinish.
    	this.loadDataView(); 
    }
	
	private class tableViewDelegate extends BaseAdapter
	{
		@Override
		public int getCount() {
			 return  list.size(); 
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 ViewHolder holder; 
             // Inflates spcatecell only when there is no recycled view; a recycled view brings its
             // ViewHolder along in its tag.
             if (convertView == null) 
             {  
            	 convertView = LayoutInflater.from(getZhiyeListView.this).inflate(R.layout.spcatecell, parent,false);  
            	 holder=new  ViewHolder();
            	 holder.itemsTitle=(TextView)convertView.findViewById(R.id.title);
            	  
                 convertView.setTag(holder);  
             }else
             {    
            	 holder = (ViewHolder) convertView.getTag(); 
           	 	 
             }
             Map<String, Object> dataSet=list.get(position);
             // list only ever receives non-null maps from loadDataView, so the title is always
             // filled from cat_name.
             if(dataSet==null)
             {
            	 convertView=null;
             }else
             {
            	holder.itemsTitle.setText((String)dataSet.get("cat_name"));
                 
             }
             return convertView;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
	}
	
	  
	
	
	
	private void loadDataView()  
	{
		// Posts with no parameters to this endpoint; the response must be a JSON object with a
		// numeric status string and, for success, a cate array.
		String url = "http://www.scanpay.example/app2/app.php/getZhiyeList";
		
        mAbHttpUtil.post(url, null, new AbStringHttpResponseListener() {  
              public void onSuccess(int statusCode, String content) { 
  		    	try {
  					JSONObject jsonObject = new JSONObject(content);
  		    		int status=Integer.parseInt(jsonObject.getString("status"));
  		    		// A status other than 1 changes nothing here; onFinish still decides what is
  		    		// shown from the rows already held.
  		    		if(status!=1){
  		    			
  		    		}else {
  		    			
  		    			try{
  		    				//清空数据
  		            		JSONArray listData=jsonObject.getJSONArray("cate");
  			            	// An empty cate array is ignored, so rows loaded earlier stay on
  			            	// screen after a refresh that returns none.
  			            	if (listData.length()==0||listData==null) { 
  			            	} else {
  			            		
  			            		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
  			            		// An item that is not an object or lacks cat_id or cat_name throws
  			            		// and ends the loop before the list is touched, so the rows shown
  			            		// stay as they are.
  			            		for(int i=0;i<listData.length();i++)
  			            		{
  			            			JSONObject itemData=(JSONObject)listData.opt(i);
  			            			Map<String, Object> map = new HashMap<String, Object>(); 
  			            			
  			            			map.put("cat_id", itemData.getString("cat_id"));
  			            			map.put("cat_name", itemData.getString("cat_name"));
  			            			rows.add(map);
  			            		}
  			            		// Example: with four rows shown, a response holding two valid
  			            		// items leaves exactly those two; one malformed item among them
  			            		// leaves the four unchanged.
  			            		list.clear();
  			            		list.addAll(rows);
  				            	   
  			            	}
  			        		// The redraw is requested only when there are rows; showing tableView
  			        		// itself happens in onFinish.
  			        		if(list != null && list.size() > 0)
  			                { 
  			        			adp.notifyDataSetChanged();
  			        			
  			                }
  			        		 
  		    			}catch(Exception ex){ 
  		    				ex.printStackTrace();
  		    			}
  		    			
  		    		}
  				} catch (JSONException e) {
  					e.printStackTrace();
  				} 
                
              } 
             @Override
             public void onStart() {   
            	  // On a refresh with rows already shown, both placeholders stay hidden and the
            	  // header spinner alone signals progress; on a first or empty load, the loading
            	  // view is shown.
            	  if(list == null || list.size() <= 0){
            		  nodataview.setVisibility(View.INVISIBLE);
                	  	loadingview.setVisibility(View.VISIBLE);
                  }else{
                	  nodataview.setVisibility(View.INVISIBLE);
                 	 	loadingview.setVisibility(View.INVISIBLE); 
                  } 
             }
        	 @Override
				 public void onFailure(int statusCode, String content, Throwable error) { 
	            	 // On failure, the no-data view appears only if list is empty; otherwise the
	            	 // previous rows remain visible.
	            	 if(list == null || list.size() <= 0){
	            		 nodataview.setVisibility(View.VISIBLE);
	         	  			loadingview.setVisibility(View.INVISIBLE); 
	                  }else{
	                	  nodataview.setVisibility(View.INVISIBLE);
	                 	 	loadingview.setVisibility(View.INVISIBLE); 
	                  } 
	             
	          } 
             @Override
             public void onFinish() {
            	 	 // Stops the header spinner, then shows the list when it holds rows and the
            	 	 // no-data view when it does not, hiding the loading view either way.
            	 	 mAbPullToRefreshView.onHeaderRefreshFinish();
            		if(list != null && list.size() > 0)
	                {  
            			nodataview.setVisibility(View.INVISIBLE);
                 	 	loadingview.setVisibility(View.INVISIBLE); 
                 	 	tableView.setVisibility(View.VISIBLE);
	                }else{
	                	nodataview.setVisibility(View.VISIBLE);
                 	 	loadingview.setVisibility(View.INVISIBLE); 
	                } 
             }
        });  
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.backbtn:
				finish();
				break;
				
			default:break;
		}
		
	}
}
