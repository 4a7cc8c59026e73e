package com.torranor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.image.AbImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Two-column product grid adapter. Each item is a Map with the keys "title", "source", "bprice",
 * "pic" and "promo".
 */
public class ImageGridAdapter extends BaseAdapter {
	
	static class ViewHolder {
        ImageView itemsIcon;
        TextView tv01;  //商品名称
        TextView tv02;  //商城名称
        TextView tv03;  //商品价格
        TextView tv04;
        RelativeLayout mainView;
        
        LinearLayout rightLine;
        LinearLayout bottomLine;

   }

	private Context mContext;
	private LayoutInflater mInflater;
	private List mData;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;
    private int gw;
    private int gh;
    private AbImageLoader mAbImageDownloader = null;
    
	/**    
	 * 创建一个新的实例 ImageGridAdapter.    
	 *    
	 * @param context    
	 * @param data    
	 * @param resource    
	 * @param from    
	 * @param to    
	 */
	public ImageGridAdapter(int gw, int gh,Context context, List data,int resource,String[] from, int[] to) {
		mContext = context;
		mData = data;
		mResource = resource;
	    mFrom = from;
	    mTo = to;
	    this.gw = gw;
	    this.gh = gh;
	    // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // 创建ImageDownLoader用于加载网络图片。
		mAbImageDownloader = new AbImageLoader(mContext);
	}

	/** 
	 * Get the number of items in the data set represented by this Adapter.
	 */
	@Override
	public int getCount() {
		return mData.size();
	}

	/** 
	 * Get the data item associated with the specified position in the data set.
	 * @param position Position of the item whose data we want within the adapter's data set.
	 */
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 * @param position The position of the item within the adapter's data set whose row id we want.
	 */
	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable across data changes.
		return position;
	}

	/** 
     * Get a View that displays the data at the specified position in the data set.
     * @param position The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent The parent that this view will eventually be attached to
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);
			holder = new ViewHolder();
			holder.itemsIcon = (ImageView)convertView.findViewById(mTo[1]);
	        holder.tv01 = (TextView)convertView.findViewById(mTo[0]);
	        holder.tv02 = (TextView)convertView.findViewById(mTo[2]);
	        holder.tv03 = (TextView)convertView.findViewById(mTo[3]);
	        holder.tv04 = (TextView)convertView.findViewById(mTo[4]);
	        
	        holder.bottomLine = (LinearLayout)convertView.findViewById(mTo[5]);
	        holder.rightLine = (LinearLayout)convertView.findViewById(mTo[6]);
	        
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		 //获取数据。
        Map<String, Object> obj = (Map<String, Object>)mData.get(position);
        holder.tv01.setText((String)obj.get("title"));
        holder.tv02.setText((String)obj.get("source"));
        holder.tv03.setText((String)obj.get("bprice")+"/");
        String imageUrl = "http://www.paysite.example/"+(String)obj.get("pic");
        
        // "promo" must be non-null, since trim is called on it directly.
        String promo = (String)obj.get("promo");
        promo = promo.trim().replaceAll("\\s+", "");
        holder.tv04.setVisibility(View.GONE);
        if(!promo.equals("")){
        	// The expected form is "a|b" after whitespace removal: "3|1" shows "买3送1". Any other
        	// number of parts leaves tv04 hidden.
        	String[] stringArr = promo.split("\\|");
	  
	        if(stringArr.length==2){
	        	holder.tv04.setText("买"+stringArr[0]+"送"+stringArr[1]);
	        	holder.tv04.setVisibility(View.VISIBLE);
	        }
        }
        
        
        // The bottom row gets no bottom line. With 6 items, positions 4 and 5 hide it; with 5,
        // position 4 alone.
        if(position < (mData.size()-1)/2*2){
        	holder.bottomLine.setVisibility(View.VISIBLE);
        }
        else{
        	holder.bottomLine.setVisibility(View.INVISIBLE);
        }
        // Even positions are the left column, so only they draw the divider on their right.
        if(position %2 == 0){
        	holder.rightLine.setVisibility(View.VISIBLE);
        }
        else{
        	holder.rightLine.setVisibility(View.INVISIBLE);
        }
        mAbImageDownloader.display(holder.itemsIcon, imageUrl); 
		return convertView;
	}
	
}
