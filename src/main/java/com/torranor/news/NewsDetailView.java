/*
 * Shows one message's detail: it posts the message id and content type, plus the stored user id,
 * user type and mobile, to a message-detail endpoint, then builds a full HTML page from the JSON
 * reply and loads it into a WebView. onCreate wires the views, picks the title bar text from the
 * "contentType" extra and starts the first load. onRefreshAction repeats the load from the no-data
 * view. The response callbacks switch between the loading and no-data overlays. onActivityResult
 * hands result codes 3 and 4 from child screens back to the caller and closes this screen.
 */
package com.torranor.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;
import com.torranor.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailView extends BaseActivity implements
		View.OnClickListener {

	int contentType;
	TextView title_bar_name;
	WebView webview;
	private Intent intent;
	private LinearLayout loadingview;
	private LinearLayout nodataview;
	private LayoutInflater inflater;

	/**
	 * The "app_share" store; loadDataView reads the user's id, utype and mobile from it.
	 */
	private SharedPreferences preferences=null;

	private AbHttpUtil mAbHttpUtil = null;

	/**
	 * Meta tags that fix the viewport to the device width and disable zoom; they go at the start
	 * of the head of every rendered page.
	 */
	private String kDefaultDocumentMeta = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0; user-scalable=0; minimum-scale=1.0; maximum-scale=1.0\"/><meta name=\"apple-mobile-web-app-capable\" content=\"yes\"/>";

	private String kDefaultDocumentHtmlStyle = "html {-webkit-tap-highlight-color:rgba(0,0,0,0); -webkit-text-size-adjust:none; word-wrap:break-word;}";

	/**
	 * Element styles for the rendered message, covering paragraph indent and spacing, image width,
	 * and the content and date classes used in the page built in onSuccess. They are concatenated
	 * as-is after the html style.
	 */
	private String kDefaultDocumentBodyStyle = "body {margin:0dx; padding:0dx; padding-top:0;font-family:'Arial'; font-size:%.0f; line-height:%.1f;margin-top:-5dx;background:#} a:link {color: #3A75C4; text-decoration: underline;} img,video,iframe {display:block; padding:0 0 5dx; margin:0 auto;} table {font-size:10dx;} * {overflow-x:hidden;}p{margin:0;padding:0;margin-bottom:10dx;text-indent:25dx;line-height:20dx;}img{width:100%;}img{width:100%;}p{text-indent:28dx;font-size:14dx;margin-bottom:10dx;}h1{font-size:17dx;margin-bottom:10dx;}.content{padding:10dx;}.date{font-size:12dx;color:#999999;margin-bottom:10dx;}img{width:100%;}h1,h2,h3,h4,h5,p{margin:0;padding:0;color:#000000;}p{margin-bottom:10dx;font-size:15px;color:#787878;}p.geren1{text-indent:0dx;font-weight:bolder;color:#000000;margin-bottom:10px;}";

	/**
	 * Orientation media queries that cap the width of media and div elements; appended last inside
	 * the style block.
	 */
	private String kDefaultDocumentRotateStyle = "@media (orientation:portrait) { img,video,iframe,div {max-width:%.0fdx; height:auto;}} @media (orientation:landscape) { img,video,iframe,div {max-width:%.0fdx; height:auto;}}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsdetailview);

		title_bar_name = (TextView) findViewById(R.id.title_bar_name);
		title_bar_name.setText("内容详情");

		mAbHttpUtil = AbHttpUtil.getInstance(this);
		inflater = LayoutInflater.from(this);
		preferences = getSharedPreferences("app_share", Context.MODE_PRIVATE);
		intent = getIntent();

		ImageView menuImg = (ImageView) findViewById(R.id.backbtn);
		menuImg.setOnClickListener(this);

		webview = (WebView) findViewById(R.id.webview);
		// JavaScript is enabled so scripts inside the delivered content can run.
		webview.getSettings().setJavaScriptEnabled(true);
		loadingview = (LinearLayout) findViewById(R.id.loadingview);
		nodataview = (LinearLayout) findViewById(R.id.nodataview);
		// Only the response callbacks in loadDataView make the no-data view visible again.
		nodataview.setVisibility(View.INVISIBLE);

		// The "contentType" extra must be a numeric string, or parseInt throws. Type 0 and type 1
		// each get a fixed title, type 2 uses "viewTitle" when present, and any other value keeps
		// the title set above.
		if (Integer.parseInt(intent.getStringExtra("contentType")) == 0) {
			title_bar_name.setText("消息详情");
		} else if (Integer.parseInt(intent.getStringExtra("contentType")) == 1) {
			title_bar_name.setText("每日红包说明");
		} else if (Integer.parseInt(intent.getStringExtra("contentType")) == 2) {
			if (intent.hasExtra("viewTitle")) {
				title_bar_name.setText(intent.getStringExtra("viewTitle"));
			}
		}

		// Runs last because loadDataView reads the intent and preferences assigned above.
		loadDataView();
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
			// Code 3 is passed up with an empty intent; in this branch super.onActivityResult
			// still runs after finish().
			if (resultCode == 3) {
				Intent mIntent = new Intent();
				setResult(3, mIntent);
				finish();
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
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

	/**
	 * Retry handler: swaps the no-data view for the loading view and reissues the request; the
	 * callbacks then decide which overlay stays.
	 */
	public void onRefreshAction(View v) {
		nodataview.setVisibility(View.INVISIBLE);
		loadingview.setVisibility(View.VISIBLE);
		loadDataView();
	}

	private void loadDataView() {
		String url = "https://www.news-app.example/app2/appCommon.php/getMessageDetail";
		AbRequestParams params = new AbRequestParams();
		// The same contentType string parsed in onCreate is sent as "type".
		params.put("id", intent.getStringExtra("id"));
		params.put("type", intent.getStringExtra("contentType"));
		// If the user's values were never stored, these preference reads return null and are put
		// into the request as null.
		params.put("uid", preferences.getString("id", null));
		params.put("utype", preferences.getString("utype", null));
		params.put("mobile", preferences.getString("mobile", null));
		
		mAbHttpUtil.post(url, params,
				new AbStringHttpResponseListener() {
					@Override
					public void onStart() {
						
					}
					@Override
					public void onSuccess(int statusCode, String content) {
						
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(content);
							int status = Integer
									.parseInt(jsonObject.getString("status"));
							// The status must parse as an integer; only 1 renders the page, and
							// any other value shows the no-data view.
							if (status == 1) {
								try {
									String title = jsonObject
											.getString("title");
									// add_time arrives as a numeric string, is parsed to long and
									// formatted by Tools.convertTime2; a non-numeric value throws
									// and is caught below, which shows the no-data view.
									String addtime = Tools.convertTime2(Long
											.parseLong(jsonObject
													.getString("add_time")));
									String desc = jsonObject
											.getString("content");
									// An image element is added only when "image" is non-empty;
									// its value is a relative path appended to the site root.
									String image = "";
									if (!jsonObject.getString("image").equals(
											"")
											&& !jsonObject.getString("image")
													.isEmpty()) {
										image = "<img style='' src='http://www.news-app.example/"
												+ jsonObject.getString("image")
												+ "'/>";
									}
									
									// Unescapes the server's content: strips newlines and
									// tab-space pairs, turns &lt; and &gt; back into brackets so
									// the markup renders, and maps the double-escaped quote, dash
									// and space entities to characters. For example,
									// "&lt;p&gt;Hi&amp;nbsp;you&lt;/p&gt;" becomes "<p>Hi
									// you</p>".
									desc = desc.replaceAll("\n", "");
									desc = desc.replaceAll("\t ", "");
									desc = desc.replaceAll("&lt;", "<");
									desc = desc.replaceAll("&gt;", ">");
									desc = desc
											.replaceAll("&amp;ldquo;", "“");
									desc = desc
											.replaceAll("&amp;rdquo;", "”");
									desc = desc
											.replaceAll("&amp;mdash;", "－");
									desc = desc
											.replaceAll("&amp;nbsp;", " ");
									desc = desc.replaceAll("&quot;", "'");
									desc = desc.replaceAll("<br/>", "<br>");

									// Page layout: the head holds the meta tags and the three
									// style strings. The body has a content div holding the title
									// heading, the date div, the image div and the content div.
									desc = "<html><head>"
											+ kDefaultDocumentMeta
											+ "<style>"
											+ kDefaultDocumentHtmlStyle
											+ kDefaultDocumentBodyStyle
											+ kDefaultDocumentRotateStyle
											+ "</style></head><body>"
											+ "<div class='content'><h1 style='font-size:17px;'>"
											+ title
											+ "</h1>"
											+ "<div class='date' style='font-size:14px;margin-bottom:10px;'>"
											+ addtime + "</div>" + "<div>"
											+ image + "</div>" + "<div>" + desc
											+ "</div>" + "</div>"
											+ "</body></html>";
									// Loaded as UTF-8 text/html, so the Chinese text and the
									// characters substituted above are decoded correctly.
									webview.loadDataWithBaseURL("", desc,
											"text/html", "UTF-8", "");
									nodataview.setVisibility(View.INVISIBLE);
									loadingview.setVisibility(View.INVISIBLE);
								} catch (Exception e) {
									nodataview.setVisibility(View.VISIBLE);
									loadingview.setVisibility(View.INVISIBLE);
									e.printStackTrace();
								}
							} else {
								nodataview.setVisibility(View.VISIBLE);
								loadingview.setVisibility(View.INVISIBLE);
							}
						} catch (JSONException e) {
							nodataview.setVisibility(View.VISIBLE);
							loadingview.setVisibility(View.INVISIBLE);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, String errorMsg,
							Throwable error) {
						// A network or HTTP failure leaves nothing to show, so the no-data view
						// with its retry action replaces the loading view.
						nodataview.setVisibility(View.VISIBLE);
						loadingview.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onFinish() {
					}
				});
	}
}
