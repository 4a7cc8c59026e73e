/*
 * Fetches entries from a server, shows each one's cat_name in a pull-to-refresh list, and returns
 * the tapped entry to the calling activity. onCreate wires up the views and the adapter, then
 * calls loadDataView. loadDataView posts to the endpoint and replaces the contents of list when
 * the response's status is 1 and its "cate" array is non-empty. The adapter draws its rows from
 * that list, and the item click handler reads from it too, returning result code 5 with the row's
 * cat_id and cat_name. The request callbacks switch between the loading view, the no-data view and
 * the list, depending on whether list holds rows.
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

public class getCateListView extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener,View.OnClickListener {
	
	/**
	 * Each row is a map with String values under cat_id and cat_name. The list is created in
	 * onCreate before the adapter is attached, and afterwards only onSuccess changes it, replacing
	 * all of its contents at once.
	 */
	private List<Map<String, Object>> list = null;
    private BaseAdapter adp = null;
    private AbPullToRefreshView mAbPullToRefreshView;
	private Intent intent;
	
	/**
	 * Holds a row's title TextView in the row view's tag, so a recycled row needs no findViewById.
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
		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.homeMainView);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		loadingview = (LinearLayout) findViewById(R.id.loadingview);
	  	nodataview = (LinearLayout) findViewById(R.id.nodataview);
	  	// Both placeholders start hidden; the request callbacks decide which one to show.
	  	nodataview.setVisibility(View.INVISIBLE);
	  	ImageView menuImg = (ImageView)findViewById(R.id.backbtn);
	  	menuImg.setOnClickListener(this);
		inflater = LayoutInflater.from(getCateListView.this);
		preferences = getSharedPreferences("app_share", Context.MODE_PRIVATE);
		intent=this.getIntent();
		list = new ArrayList<Map<String, Object>>();
        tableView = (ListView) findViewById(R.id.tableView);
        // The list stays hidden until onFinish sees at least one row, so an empty or failed first
        // load never shows a blank list.
        tableView.setVisibility(View.INVISIBLE); 
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
        // Only pull-down refresh is enabled, and loadDataView sends no paging parameters.
        mAbPullToRefreshView.setLoadMoreEnable(false);
        mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular2));
        adp = new tableViewDelegate();
        tableView.setAdapter(adp); 
       
        
        tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {  
				// position is used as a direct index into list, the same list whose size getCount
				// reports.
				Map<String, Object> obj = getCateListView.this.list.get(position);  
	 			Intent intent = new Intent();
	            // Returns result code 5 with the chosen row's cat_id and cat_name; finish then
	            // hands control back to the caller.
	            setResult(5, intent);
	            intent.putExtra("cat_id",(String) obj.get("cat_id"));
	            intent.putExtra("cat_name",(String) obj.get("cat_name"));
				finish();
			}
        });
        
        this.loadDataView();
	}
	/**
	 * Puts the screen back in the loading state before reloading. The View parameter gives it the
	 * signature of a click handler.
	 */
	public void onRefreshAction(View v)
	{
		nodataview.setVisibility(View.INVISIBLE);
  		loadingview.setVisibility(View.VISIBLE);
  		this.loadDataView();
	}
	
	@Override
    public void onHeaderRefresh(AbPullToRefreshView view) {
  
    	// A pull-down reload; onFinish later calls onHeaderRefreshFinish to stop the header
    	// spinner.
    	this.loadDataView(); 
    }
	
	private class tableViewDelegate extends BaseAdapter
	{
		@Override
		public int getCount() {
			 return list.size(); 
		}

		/**
		 * Every row reports id 0 and getItem returns null, so rows must be read from list by
		 * position, as the click handler does.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 ViewHolder holder; 
             // A new row view is inflated only when the ListView offers none to recycle; otherwise
             // the holder kept in its tag is reused.
             if (convertView == null) 
             {  
            	 convertView = LayoutInflater.from(getCateListView.this).inflate(R.layout.spcatecell, parent,false);  
            	 holder=new  ViewHolder();
            	 holder.itemsTitle=(TextView)convertView.findViewById(R.id.title);  
                 convertView.setTag(holder);  
             }else
             {    
            	 holder = (ViewHolder) convertView.getTag(); 
           	 	 
             }
             Map<String, Object> dataSet=list.get(position);
             // Rows come only from the maps built in loadDataView, so dataSet is non-null here and
             // the title is set from cat_name.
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
		// Posts with no parameters. The reply must be a JSON object whose status value parses as
		// an integer.
		String url = "http://www.scanpay.example/app2/app.php/getCateList";
        mAbHttpUtil.post(url, null, new AbStringHttpResponseListener() {  
              public void onSuccess(int statusCode, String content) { 
  		    	try {
  					JSONObject jsonObject = new JSONObject(content);
  		    		int status=Integer.parseInt(jsonObject.getString("status"));
  		    		// Any status other than 1 leaves list unchanged; onFinish then shows the
  		    		// existing rows or the no-data view.
  		    		if(status!=1){
  		    			
  		    		}else {
  		    			try{
  		    				//清空数据
  		            		JSONArray listData=jsonObject.getJSONArray("cate");
  			            	// An empty cate array keeps the current rows, so a refresh that
  			            	// returns nothing does not wipe the screen.
  			            	if (listData.length()==0||listData==null) { 
  			            	} else {
  			            		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
  			            		// If an item is not an object or lacks cat_id or cat_name, the
  			            		// exception ends the loop before the list is touched, so the rows
  			            		// shown stay as they are.
  			            		for(int i=0;i<listData.length();i++)
  			            		{
  			            			JSONObject itemData=(JSONObject)listData.opt(i);
  			            			Map<String, Object> map = new HashMap<String, Object>(); 
  			            			map.put("cat_id", itemData.getString("cat_id"));
  			            			map.put("cat_name", itemData.getString("cat_name"));
  			            			rows.add(map);
  			            		}
  			            		// Example: a cate array of three valid items turns a five-row list
  			            		// into three rows; if the third item lacks cat_name, the five rows
  			            		// remain.
  			            		list.clear();
  			            		list.addAll(rows);
  				            	 
  			            	}
  			        		// The adapter is told to redraw only when rows exist; making tableView
  			        		// visible is left to onFinish.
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
            	  // If rows are already on screen, the central loading view stays hidden and a
            	  // pull-down refresh shows only the header spinner; if there are none, the
            	  // loading view appears.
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
	            	 // A failed request shows the no-data view only when there is nothing to keep;
	            	 // existing rows stay visible.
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
            	 	 // Stops the pull-down spinner, then sets the final state: the list is shown
            	 	 // if it has rows, otherwise the no-data view.
            	 	 mAbPullToRefreshView.onHeaderRefreshFinish();
            		if(list != null && list.size() > 0)
	                { 
            			tableView.setVisibility(View.VISIBLE);                		 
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
