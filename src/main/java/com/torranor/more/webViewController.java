/*
 * Shows a single web page with a back button and a title taken from the "viewTitle" extra. The
 * page address comes from the "urlpath" extra when a "type" extra is present, and from "link"
 * otherwise. A progress dialog stays up until a page finishes loading, and tapped links open
 * inside the same WebView.
 */
package com.torranor.more;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;

public class webViewController extends BaseActivity implements View.OnClickListener{

	private Intent intent;
	private TextView titleView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.webview);
		intent = getIntent();
		ImageView menuImg = (ImageView) findViewById(R.id.backbtn); 
        menuImg.setOnClickListener(this);
        titleView = (TextView)findViewById(R.id.title_bar_name);
       if(intent.hasExtra("type")){
    	   titleView.setText(intent.getStringExtra("viewTitle"));
       }else{
    	   titleView.setText(intent.getStringExtra("viewTitle"));
       }
		// This dialog is non-cancelable and is dismissed on the first page finish. The isShowing
		// check makes later page finishes do nothing.
		final ProgressDialog pBar = ProgressDialog.show(this, null, "载入中...", true, false);
		WebView webView = (WebView)findViewById(R.id.webView);
	       if(intent.hasExtra("type")){
	    	   webView.loadUrl(intent.getStringExtra("urlpath"));
	       }else{
	    	   webView.loadUrl(intent.getStringExtra("link"));
	       }
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (pBar.isShowing()) {
					pBar.dismiss();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.backbtn:
            finish();
            break;
        default:
            break;
		}
	}
}
