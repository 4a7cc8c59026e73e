/*
 * Shows a paged list of the user's messages, 30 per page, with pull-down refresh and a footer
 * button that loads the next page. loadViewData posts the page number with the stored id and
 * mobile. Its success callback clears the list when page is 1, appends each row as a map of
 * strings and notifies the adapter. loadComplete, currentPageComplete and loadFaid set the
 * footer's state, and the page field is shared: loadmoreAction increments it before a request,
 * loadFaid decrements it on failure, and initLoadingView resets it to 1 for a refresh. Tapping a
 * row opens NewsDetailView with contentType "0", except rows of type "1" or "2", which do nothing.
 */
package com.torranor.news;

import android.content.Context;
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
import com.ab.image.AbImageLoader;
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

public class newsListView extends BaseActivity implements
		View.OnClickListener,AbPullToRefreshView.OnHeaderRefreshListener{

	private Intent intent;
	private TextView titleNameView;

	private LinearLayout loadingview;
	private LinearLayout nodataview;
	private LayoutInflater inflater;

	private Button loadbtn;
	private ProgressBar progressBar;
	
	
	private boolean isOnLoading;
	/**
	 * 1-based page number sent with each list request.
	 */
	private int page;
	
	private AbHttpUtil mAbHttpUtil = null;
	public SharedPreferences preferences=null;

	/**
	 * Each map holds the id, title, type, uid, mobile, image and add_time strings of one message;
	 * the adapter and the row click handler both read it directly.
	 */
	private List<Map<String, Object>> list = null;
	private ListView tableView = null;
	/**
	 * Page size sent to the server, and also the test for the last page: a reply with fewer rows
	 * means there are no more.
	 */
	private int perpage = 30;
	private BaseAdapter adp = null;
	private AbPullToRefreshView mAbPullToRefreshView = null;

	private AbImageLoader mAbImageDownloader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.spnewslistview);
		
		
		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.refreshController);
		
		mAbImageDownloader = new AbImageLoader(this);
		preferences = getSharedPreferences("app_share", Context.MODE_PRIVATE);
		isOnLoading = false;
		page = 1;
		intent = getIntent();
		mAbHttpUtil = AbHttpUtil.getInstance(this);

		
		list = new ArrayList<Map<String, Object>>();
		
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);
		

		titleNameView = (TextView) findViewById(R.id.title_bar_name);
		titleNameView.setText("消息中心");
		
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int sW = mDisplay.getWidth();

		loadingview = (LinearLayout) findViewById(R.id.loadingview);
		nodataview = (LinearLayout) findViewById(R.id.nodataview);
		nodataview.setVisibility(View.INVISIBLE);

		tableView = (ListView) findViewById(R.id.tableView);
		// The refresh container stays hidden until onFinish finds rows. Its own load-more is
		// disabled because the footer button handles paging.
		mAbPullToRefreshView.setVisibility(View.INVISIBLE);
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		mAbPullToRefreshView.setLoadMoreEnable(false);
		mAbPullToRefreshView.getHeaderView()
				.setHeaderProgressBarDrawable(
						this.getResources().getDrawable(
								R.drawable.progress_circular2));

		
		inflater = LayoutInflater.from(this);
		// Footer row, the screen width wide and 55 dp high; its button and spinner stay hidden
		// until the first reply sets them.
		View footerView = inflater.inflate(R.layout.spfooterloadingview, null);
		AbsListView.LayoutParams params3 = new AbsListView.LayoutParams(sW, Tools.getDpValue(footerView ,55));
		footerView.setLayoutParams(params3);
		
		loadbtn = (Button) footerView.findViewById(R.id.loadbtn);
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);

		adp = new tableViewDelegate();
		tableView.setAdapter(adp);

		tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// the footer row has no entry in the list
				if (position >= list.size()) {
					return;
				}
				Map<String, Object> dataSet = list.get(position);
				// Each map value is cast to String, so "type" must have been stored as a string,
				// which the parse loop guarantees.
				if (!((String) dataSet.get("type")).equals("1") && !((String) dataSet.get("type")).equals("2")) {

					// NewsDetailView fetches the message again by this id; contentType "0" selects
					// its message title.
					Intent intent = new Intent(newsListView.this, NewsDetailView.class);
					intent.putExtra("id", (String) dataSet.get("id"));
					intent.putExtra("title", (String) dataSet.get("title"));
					intent.putExtra("type", (String) dataSet.get("type"));
					intent.putExtra("uid", (String) dataSet.get("uid"));
					intent.putExtra("mobile", (String) dataSet.get("mobile"));
					intent.putExtra("image", (String) dataSet.get("image"));
					intent.putExtra("add_time", (String) dataSet.get("add_time"));

					intent.putExtra("contentType", "0");

					startActivity(intent);
				}
			}
		});

		tableView.addFooterView(footerView);

		loadViewData();
	}

	/**
	 * The page number is incremented before the request. If the request fails, loadFaid steps it
	 * back, so a retry asks for the same page: page 2 fails, page returns to 1, and the next tap
	 * asks for 2 again.
	 */
	public void loadmoreAction(View v) {
		isOnLoading = true;
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		page++;
		loadViewData();
	}
	
	/**
	 * Called on every failed or rejected reply. It shows the retry text and undoes the increment
	 * from loadmoreAction.
	 */
	public void loadFaid() {
		loadbtn.setVisibility(View.VISIBLE);
		loadbtn.setText("加载失败！请点击重试");
		progressBar.setVisibility(View.INVISIBLE);
		page--;
	}

	/**
	 * Called when a reply is shorter than perpage. It disables the button so no further pages are
	 * requested.
	 */
	public void loadComplete() {
		loadbtn.setVisibility(View.VISIBLE);
		loadbtn.setText("已经到底了！");
		loadbtn.setTextColor(Color.parseColor("#D0D0D0"));
		loadbtn.setEnabled(false);
		loadbtn.setClickable(false);
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Resets paging for a refresh; page 1 makes the next success callback clear the old rows
	 * before appending.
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
	 * A full page arrived, so more may exist and the button is re-enabled.
	 */
	public void currentPageComplete() {
		loadbtn.setText("点击加载更多");
		loadbtn.setEnabled(true);
		loadbtn.setClickable(true);
		loadbtn.setTextColor(Color.parseColor("#656565"));
		loadbtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		initLoadingView();
		loadbtn.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		loadViewData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 4) {// 帐号有误，请重新登录
			Intent mIntent = new Intent();
			mIntent.putExtra("type", "1");
			mIntent.putExtra("msg", "帐号有误，请重新登录");
			setResult(4, mIntent);
			finish();
		} else {
			if (resultCode == 3) {
				Intent mIntent = new Intent();
				setResult(3, mIntent);
				finish();
			}
		
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Retry from the no-data view; the page number is left as it is.
	 */
	public void onRefreshAction(View v) {
		nodataview.setVisibility(View.INVISIBLE);
		loadingview.setVisibility(View.VISIBLE);
		loadViewData();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			this.finish();
			break;
		default:
			break;
		}

	}

	public void loadViewData() {
		
	    AbRequestParams params = new AbRequestParams();
		params.put("perpage", String.valueOf(perpage));
		params.put("page", String.valueOf(page));
		params.put("id", preferences.getString("id", null));
		params.put("mobile", preferences.getString("mobile", null));
		
		String url = "https://www.news-app.example/app2/appCommon.php/getMessageList";

		mAbHttpUtil.post(url, params,
				new AbStringHttpResponseListener() {
					@Override
					public void onStart() {
						// The loading overlay appears only while the list is empty, so paging or
						// refreshing never covers rows already shown.
						if (list!=null&&list.size() > 0) {
							nodataview.setVisibility(View.INVISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						} else {
							nodataview.setVisibility(View.INVISIBLE);
							loadingview.setVisibility(View.VISIBLE);
						}
					}
					@Override
					public void onSuccess(int statusCode, String content) {
						// A page-1 reply replaces the list. For example, refreshing with 45 rows
						// shown clears them, then appends up to 30 new ones.
						if (page == 1 && list.size() != 0) {
							list.clear();
							adp.notifyDataSetChanged();
						}
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(content);
							int status = Integer
									.parseInt(jsonObject.getString("status"));
							try {
								if (status == 1) {
									JSONArray bannerData = jsonObject.getJSONArray("data");

									// For example, 30 rows calls currentPageComplete, while 12 or
									// 0 rows calls loadComplete.
									if (bannerData.length() < perpage) {
										loadComplete();
									} else {
										currentPageComplete();
									}

									if (!(bannerData.length() == 0)
											&& (bannerData != null)) {

										for (int i = 0; i < bannerData.length(); i++) {
											// Each item must be an object carrying all seven keys;
											// a missing key throws into the catch below, which
											// calls loadFaid, and any rows appended before the
											// failing item stay in the list.
											JSONObject item = (JSONObject) bannerData
													.opt(i);
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("id",
													item.getString("id"));
											map.put("title",
													item.getString("title"));
											map.put("type",
													item.getString("type"));
											map.put("uid",
													item.getString("uid"));
											map.put("mobile",
													item.getString("mobile"));
											map.put("image",
													item.getString("image"));
											map.put("add_time",
													item.getString("add_time"));
											list.add(map);
										}
									}

									if (list != null && list.size() > 0) {
										adp.notifyDataSetChanged();
									}
								} else {
									// A non-1 status is treated as a failed load.
									loadFaid();
								}
							} catch (Exception e) {
								loadFaid();
								e.printStackTrace();
							}
						} catch (JSONException e) {
							loadFaid();
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(int statusCode, String errorMsg, Throwable error) {
						// loadFaid runs only when rows already exist. A first-load failure
						// therefore keeps page at 1 and shows the no-data view instead.
						if (list!=null&&list.size() > 0) {
							nodataview.setVisibility(View.INVISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						} else {
							nodataview.setVisibility(View.VISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						}
						if (list.size() != 0) {
							loadFaid();
						}
					}
					@Override
					public void onFinish() {
						// Stops the pull-down indicator and settles the overlays by whether any
						// rows exist; the refresh container becomes visible only once there is
						// data.
						mAbPullToRefreshView.onHeaderRefreshFinish();
						if (list!=null&&list.size() > 0) {
							mAbPullToRefreshView.setVisibility(View.VISIBLE);
							nodataview.setVisibility(View.INVISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						} else {
							nodataview.setVisibility(View.VISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
						}
					}
				});
	}

	/**
	 * The row count equals the list size. The footer is added by the ListView itself, which is why
	 * clicks past the list's end are ignored.
	 */
	private class tableViewDelegate extends BaseAdapter {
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
		public View getView(int rawnum, View view, ViewGroup parent) {

			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(newsListView.this).inflate(R.layout.spnewscell, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) view
						.findViewById(R.id.title);
				holder.type = (TextView) view
						.findViewById(R.id.type);
				holder.date = (TextView) view.findViewById(R.id.date);
				holder.image = (ImageView) view.findViewById(R.id.image);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Map<String, Object> dataSet = list.get(rawnum);

			// A null map yields a null row view.
			if (dataSet == null) {
				return null;
			}

			if (dataSet != null) {

				// The thumbnail is shown only for a non-empty image path and otherwise set to
				// GONE. This matters on recycled rows, which would otherwise keep the previous
				// row's image, and GONE frees its space.
				if (!((String) dataSet.get("image")).equals("")
						&& !((String) dataSet.get("image")).isEmpty()) {
					holder.image.setVisibility(View.VISIBLE);
					String url = "http://www.news-app.example/"
							+ (String) dataSet.get("image");
					mAbImageDownloader.display(holder.image, url);
				} else {
					holder.image.setVisibility(View.GONE);
				}

				String typeName = "";
				// The type must be numeric or parseInt throws; 0, 1 and 2 each map to a label, and
				// any other value leaves the label empty.
				int type = Integer.parseInt((String) dataSet.get("type"));
				if (type == 0) {
					typeName = "系统消息";
				} else if (type == 1) {
					typeName = "到账通知";
				} else if (type == 2) {
					typeName = "红包奖励通知";
				}
				holder.type.setText(typeName);
				
				holder.title.setText((String) dataSet.get("title"));
				// add_time must be a numeric string; it is parsed to a Long and formatted by
				// Tools.convertTime2.
				holder.date.setText(Tools.convertTime2(Long.valueOf((String) dataSet.get("add_time"))));
			}

			return view;
		}
	}

	/**
	 * Caches a row's four child views on its tag so recycled rows skip the view lookups.
	 */
	static class ViewHolder {
		TextView title;
		TextView type;
		TextView date;
		ImageView image;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to JPush and makes this activity the app-wide context held by
		// MainApp.
		JPushInterface.onResume(this);
		MainApp.getInstance().context=this;
	}
}
