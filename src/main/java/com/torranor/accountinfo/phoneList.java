/*
 * Shows the user's phone entries fetched from a server, and lets the user add or edit an entry in
 * addPhoneView or delete one after a confirmation dialog. loadDataView posts the saved mobile and
 * id preferences and refills the shared list that tableViewDelegate draws; it runs on creation, on
 * pull-down and from onRefreshAction. Results from addPhoneView come back through
 * onActivityResult: result 1 puts a new row on top, and result 2 replaces the row at selectTag,
 * which the item click sets just before launching the editor. Result 4, or a delete reply with
 * status 2, finishes this screen with result 4 so the screen below can react.
 */
package com.torranor.accountinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.pullview.AbPullToRefreshView;
import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own pull-to-refresh header listener and as the click listener for the back button.
 */
public class phoneList extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener,View.OnClickListener{
	
	private AbPullToRefreshView mAbPullToRefreshView = null;
	private ListView tableView;
	private LinearLayout loadingview;
	private LinearLayout nodataview;
	/**
	 * Shared by the adapter, the loader, onActivityResult and deleteAction; each row maps id,
	 * phone, name, enable and remark to String values.
	 */
	private List<Map<String, Object>> list =  null;
	private LayoutInflater inflater;
	private BaseAdapter adp = null;
	private Intent intent;
	/**
	 * Index of the row last opened for editing; onActivityResult uses it for result 2, and it is
	 * reset to -1 after a delete.
	 */
	private int selectTag = -1;
	private Map<String, Object> selectDataSet = null;
	
	private ProgressDialog progressDialog;
	private SharedPreferences preferences = null;
	private int page;

	private AbHttpUtil mAbHttpUtil = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spphonelistview);
		mAbPullToRefreshView = (AbPullToRefreshView)findViewById(R.id.homeMainView);
		// Stays hidden until there is a row to show, either after a load that returns rows or
		// after an add.
		mAbPullToRefreshView.setVisibility(View.INVISIBLE);
		
		mAbHttpUtil = AbHttpUtil.getInstance(this);
			
		loadingview = (LinearLayout)findViewById(R.id.loadingview);
		nodataview = (LinearLayout)findViewById(R.id.nodataview);
		nodataview.setVisibility(View.INVISIBLE);
		
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
	    menuImg.setOnClickListener(this);
	    
		inflater = LayoutInflater.from(this);

		this.preferences = getSharedPreferences("app_share", MODE_PRIVATE);
		intent = getIntent();
	
		list = new ArrayList<Map<String, Object>>();
		tableView = (ListView)findViewById(R.id.tableView);
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		
	    // Only the header refresh is used, since loadDataView always asks for page 1 with 50 per
	    // page.
	    mAbPullToRefreshView.setLoadMoreEnable(false);
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular2));
		
		adp = new tableViewDelegate();
		tableView.setAdapter(adp);
		tableView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	      {
	              @Override
	              public void onItemClick(AdapterView<?> parent, View view,
	                              int position, long id) { 
	            	  
	            	  selectTag = position;
	            	  Map<String, Object> dataSet = list.get(position); 
	            	    
	                  Intent intent = new Intent(phoneList.this,addPhoneView.class); 
		   			  intent.putExtra("id", (String)dataSet.get("id"));
		   			  intent.putExtra("phone", (String)dataSet.get("phone"));
		   			  intent.putExtra("name", (String)dataSet.get("name"));
		   			  // The enable value is stored as a string and parsed here, so a non-numeric
		   			  // value throws NumberFormatException before the editor opens.
		   			  intent.putExtra("enable", Integer.parseInt((String)dataSet.get("enable")));
		   			  intent.putExtra("remark", (String)dataSet.get("remark"));
		   			  intent.putExtra("type", 1);
		   			  // Type 1 opens the editor in edit mode, and type 0 in addPhoneview is used
		   			  // for adding; onActivityResult acts on the result code only, not on this
		   			  // request code.
		   			  startActivityForResult(intent,2);
	              }
	     });
		
        loadDataView();
	}
	
	/**
	 * A new row is added only if addPhoneView returns result 1.
	 */
	public void addPhoneview(View v){
		 Intent intent = new Intent(this,addPhoneView.class); 
		 intent.putExtra("type", 0);
		 this.startActivityForResult(intent,1 );
	}
	
	/**
	 * Shows the loading view at once instead of the no-data view while the reload runs.
	 */
	public void onRefreshAction(View v){
		nodataview.setVisibility(View.INVISIBLE);
		loadingview.setVisibility(View.VISIBLE);
		loadDataView();	
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Each extra is read as a String, including enable, so these rows keep the same value
		// types as rows from loadDataView.
		if(resultCode == 1){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", data.getStringExtra("id"));
			map.put("phone", data.getStringExtra("phone"));
			map.put("name", data.getStringExtra("name"));
			map.put("enable", data.getStringExtra("enable"));
			map.put("remark", data.getStringExtra("remark"));
			
			list.add(0,map);//置顶存储
			
			// The first load may have found no rows and left the list hidden, so an add makes it
			// visible.
			mAbPullToRefreshView.setVisibility(View.VISIBLE);
			nodataview.setVisibility(View.INVISIBLE);
			loadingview.setVisibility(View.INVISIBLE);
		}
		else if(resultCode == 2){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", data.getStringExtra("id"));
			map.put("phone", data.getStringExtra("phone"));
			map.put("name", data.getStringExtra("name"));
			map.put("enable", data.getStringExtra("enable"));
			map.put("remark", data.getStringExtra("remark"));
			// Replaces in place so the row keeps its position: editing row 3 removes index 3 and
			// inserts the new map back at index 3.
			list.remove(selectTag);
			list.add(selectTag,map);
		}
		else if(resultCode == 4){
			Intent intent = new Intent();  
	        intent.putExtra("type", "1");
	        intent.putExtra("msg", "帐号有误，请重新登录");  
	        setResult(4, intent);  
	        //需要结束Activity，下面的Activity才会接收到
	        this.finish();
	        
	        // Returning here skips the adapter refresh and the super call, since the screen is
	        // closing.
	        return;
		}
		
		// Also reached when the editor closes with any other result code, in which case the list
		// is unchanged.
		adp.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}
	 
	public void onHeaderRefresh(AbPullToRefreshView view) {
        loadDataView();
    }
	
	/**
	 * Asks for the first 50 entries and, on success with rows, replaces the whole list; the
	 * listener callbacks decide which of the list, loading and no-data views is visible.
	 */
	private void loadDataView(){
		String url = "https://www.payservice.example/app2/app.php/getPhoneList";
	    
		AbRequestParams params = new AbRequestParams();
		params.put("perpage","50"); 
		params.put("page", "1");
		// If the preferences were never saved, these values are null.
		params.put("mobile", preferences.getString("mobile", null));
		params.put("id", preferences.getString("id", null));
		mAbHttpUtil.post(url,params,new AbStringHttpResponseListener(){

			@Override
			public void onSuccess(int statusCode, String content) { 
				try {
					JSONObject jsonObject = new JSONObject(content);
					
					// Any other status leaves the list untouched, and onFinish then sets the views
					// from the current list.
					if(Integer.parseInt(jsonObject.getString("status")) == 1)
					{	
				    	JSONArray listData = null;
						try {
							listData = jsonObject.getJSONArray("data");
							// an empty result keeps the current list
							if(listData.length() != 0 && listData != null){
								// Cleared only after "data" and each of its items have been read, so a
								// reply without that array or a field throws first and leaves the old
								// rows in place.
								List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				
					    	    for(int i=0;i<listData.length() ; i++ ){
					    	    	JSONObject itemData = (JSONObject)listData.opt(i);
					    	    	Map<String, Object> map = new HashMap<String, Object>();
					    	    	map.put("id", itemData.getString("id"));
					    	    	map.put("phone", itemData.getString("phone"));
					    	    	map.put("name", itemData.getString("name"));
					    	    	map.put("enable", itemData.getString("enable"));
					    	    	map.put("remark", itemData.getString("remark"));	    	    	
					    	    	rows.add(map);
					    	    }
					    	    list.clear();
					    	    list.addAll(rows);
							}
				    	    
				    	    // The list view is only shown when there is at least one row;
				    	    // otherwise onFinish shows the no-data view.
				    	    if(list != null && list.size() > 0){
				    	    	mAbPullToRefreshView.setVisibility(View.VISIBLE);
				    	    	adp.notifyDataSetChanged();
				    	    }
				    	   
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		
			@Override
			public void onStart() {   
				// Keeps rows already on screen visible during a reload and shows the loading view
				// only when there is nothing to display.
				if(list != null && list.size() > 0){
					nodataview.setVisibility(View.INVISIBLE);
					loadingview.setVisibility(View.INVISIBLE);
				}
				else
				{
					nodataview.setVisibility(View.INVISIBLE);
					loadingview.setVisibility(View.VISIBLE);
				}
			}
		
			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				// After a failure, rows from an earlier load remain visible; the no-data view
				// appears only when the list is empty.
				if(list != null && list.size() > 0){
					nodataview.setVisibility(View.INVISIBLE);
					loadingview.setVisibility(View.INVISIBLE);
				}
				else
				{
					nodataview.setVisibility(View.VISIBLE);
					loadingview.setVisibility(View.INVISIBLE);
				}
			}
		
			@Override
			public void onFinish() {   

		    	// Ends the header refresh animation whether the request succeeded or failed.
		    	mAbPullToRefreshView.onHeaderRefreshFinish();
		    	  
				if((list != null && list.size() > 0)){
					nodataview.setVisibility(View.INVISIBLE);
					loadingview.setVisibility(View.INVISIBLE);
				}
				else
				{
					nodataview.setVisibility(View.VISIBLE);
					loadingview.setVisibility(View.INVISIBLE);
				}
			}
		
		});	 
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.backbtn:
			this.finish();
		break; 
		default:
		break;			
		}				
	}
	
	/**
	 * Reads the activity's list directly; getItem returns null and getItemId returns 0, so the
	 * item click looks rows up by position in list.
	 */
	private class tableViewDelegate extends BaseAdapter
	{
	
		@Override
		public int getCount() {
			return phoneList.this.list.size();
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
			// Captured for the delete button; because recycled views get a new listener on every
			// bind, the button always refers to the row it currently shows.
			final int currenttag = position;
			
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(phoneList.this).inflate(
					R.layout.newslistcell, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.btnview = (Button) convertView.findViewById(R.id.deletebtn);
	 
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Map<String, Object> dataSet = list.get(position);

			
			if(dataSet==null)
				return null;
			
			// Phone and name share one line, separated by two tabs.
			holder.title.setText((String)dataSet.get("phone") +"\t\t"+(String)dataSet.get("name"));
		    String remark = (String)dataSet.get("remark");
		    String remark1;
		    // An empty remark is replaced by placeholder text.
		    if(remark.equals("") || remark.isEmpty()){
			    remark1 = "无备注";
			}else{
				remark1 = (String)dataSet.get("remark");
			}
		    holder.date.setText(remark1);
		    holder.btnview.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	
                	// The row is read when the button is tapped, before the dialog opens, so the
                	// id sent is the one shown at that moment.
                	Map<String, Object> obj = list.get(currenttag);
                	
                	AlertDialog.Builder normalDia = new AlertDialog.Builder(phoneList.this);
    			    normalDia.setTitle("提示");
    			  
    			    normalDia.setMessage("是否删除记录？"); 
    			    normalDia.setPositiveButton("删除",new DialogInterface.OnClickListener() {
    			        @Override
    			        public void onClick(DialogInterface dialog, int which) {
    			        	// The row is later removed by this index when the server confirms, so
    			        	// it must still point to the same entry when the reply arrives.
    			        	deleteAction((String)obj.get("id"), currenttag); 
    			        }
    			    });
    			  
    			    normalDia.setNegativeButton("返回",null);
    			    normalDia.create().show();
                }
            });
			 
			return convertView;
		}
	}
	
	/**
	 * Caches the three child views of a row so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView title;
		TextView date;
		Button btnview;
	}

/**
 * Posts a delete for one entry while a blocking progress dialog is shown, then updates the list or
 * the screen depending on the reply status.
 */
private void deleteAction(String pid,int currentRow)
{
	 
	// Shown as indeterminate and not cancelable, so the user cannot act until onFinish dismisses
	// it.
	progressDialog = ProgressDialog.show(phoneList.this, null, "正在删除", true, false); 
	progressDialog.show();
	final int deleteRow = currentRow;
	String url = "https://www.payservice.example/app2/app.php/deletePhone";
    
	AbRequestParams params = new AbRequestParams();
	// Builds the JSON text by hand, with JSONObject.quote escaping each value; for pid "7", mobile
	// "m" and id "u" it sends {"pid":"7","mobile":"m","id":"u"}, and String.valueOf turns a
	// missing preference into the text null.
	params.put("data", "{\"pid\":" + JSONObject.quote(String.valueOf(pid)) + ",\"mobile\":" + JSONObject.quote(String.valueOf(preferences.getString("mobile", null))) + ",\"id\":" + JSONObject.quote(String.valueOf(preferences.getString("id", null))) + "}");
	mAbHttpUtil.post(url,params,new AbStringHttpResponseListener(){

		@Override
		public void onSuccess(int statusCode, String content) {  
			
			try {
				JSONObject jsonObject = new JSONObject(content);
				if(Integer.parseInt(jsonObject.getString("status")) == 1)
				{
					// Removes the row by the index captured when the button was tapped, then
					// clears selectTag.
					list.remove(deleteRow);
					adp.notifyDataSetChanged();
					selectTag = -1;
					Toast.makeText(phoneList.this, "删除成功",Toast.LENGTH_LONG).show();
				}
				else if(Integer.parseInt(jsonObject.getString("status")) == 2)
				{	
					// Status 2 closes the screen with result 4 and an empty intent, the same code
					// onActivityResult passes on from the editor.
					Intent intent = new Intent();   
		            setResult(4, intent);  
			        //需要结束Activity，下面的Activity才会接收到
			        finish();
				}
				else
					Tools.showFaild(phoneList.this, jsonObject.getString("reson"));	
			} catch (JSONException e1) {
				Tools.showFaild(phoneList.this, "删除失败！请稍后重试");
				e1.printStackTrace();
			}
			
		}
	
		@Override
		public void onStart() {  
			 
		}
	
		// A network failure shows nothing to the user; onFinish still closes the progress dialog.
		@Override
		public void onFailure(int statusCode, String content,
				Throwable error) {

		}
	
		@Override
		public void onFinish() {                 
           	// Closes the dialog opened at the start of deleteAction, whatever the outcome.
           	progressDialog.dismiss();
		}
	
	});	
	
	}

}
