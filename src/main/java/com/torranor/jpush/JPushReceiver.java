/*
 * Handles broadcasts from the JPush SDK, and ignores every one of them unless the "app_share"
 * preferences hold a non-empty id and mobile. When a notification arrives, it builds an in-app
 * alert and shows it on the main thread. When a notification is opened, it jumps straight to a
 * screen. Both paths read "type" and "id" from the JSON extras and pass them to startApp, which
 * sends homeViewController.MESSAGE_RECEIVED_ACTION and then starts the activity for that numeric
 * type. MainApp flags report which list screens are already visible, and the static dialog field
 * lets a newer alert replace one still on screen.
 */
package com.torranor.jpush;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.torranor.accountinfo.tixianRecord;
import com.torranor.global.MainApp;
import com.torranor.more.contactListView;
import com.torranor.news.NewsDetailView;
import com.torranor.pay.payHistoryView;
import com.torranor.scanpay.homeViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";
    /**
     * Saved on each onReceive so that startApp, which may run later from a dialog button, still
     * has a context for sending broadcasts and starting activities.
     */
    private Context context;
    /**
     * Static because Android creates a fresh receiver object for each broadcast; sharing the field
     * lets the next notification find and close the dialog left by the previous one.
     */
    private static AlertDialog ad;
    
    public SharedPreferences preferences=null;
    
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences("app_share", Context.MODE_PRIVATE);
        Bundle bundle = intent.getExtras();
        // printBundle walks bundle.keySet(), so this logging expects the intent to carry an extras
        // bundle.
        Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
        
        // Only handle pushes while a user is logged in
        if(this.preferences.getString("id", "").equals("") || this.preferences.getString("mobile", "").equals("")){
        	// The check runs before any action is examined, so with no logged-in user even
        	// registration ids and connection changes go unlogged.
        	return;
        }

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
               
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            processCustomMessage(context, bundle);
            
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        	
        	// A malformed extra, or one lacking a "type" or "id" key, throws JSONException, which
        	// is caught below, so no dialog appears.
        	try {
				// These values are final because the anonymous click listeners and the Runnable
				// capture them.
				final String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
				final String content = bundle.getString(JPushInterface.EXTRA_ALERT);
				String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
				JSONObject dataobj = new JSONObject(extra);
				final String type = dataobj.getString("type");
				final String messageid = dataobj.getString("id");

				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
				
				alertBuilder.setTitle(title);
				
				alertBuilder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
		      	    public void onClick(DialogInterface dialog, int whichButton) {
		      	    	dialog.dismiss();
		      	    }
				});
				
				// For types 0, 1 and 3, a MainApp flag says whether the matching list screen is
				// already showing. If it is, the dialog gets no open button and tells the user to
				// refresh the current page. For example, type "1" with showFAQListView true shows
				// the content plus that hint, with only the back button.
				if(type.equals("0")){
					if(!MainApp.getInstance().showIncomeListView){
						alertBuilder.setMessage(content);
						alertBuilder.setPositiveButton("立即查看", new DialogInterface.OnClickListener() {
				      	    public void onClick(DialogInterface dialog, int whichButton) {
				      	    	try {
				      	    		startApp(new String[]{type,messageid});
				                } catch (Exception e) {
				                    e.printStackTrace();
				                }
				      	    }
						});
					}else{
						alertBuilder.setMessage(content+"。\n\n查看详情请刷新当前页面");
					}
					
				}else if(type.equals("1")){
					if(!MainApp.getInstance().showFAQListView){
						alertBuilder.setMessage(content);
						alertBuilder.setPositiveButton("立即查看", new DialogInterface.OnClickListener() {
				      	    public void onClick(DialogInterface dialog, int whichButton) {
				      	    	try {
				      	    		startApp(new String[]{type,messageid});
				                } catch (Exception e) {
				                    e.printStackTrace();
				                }
				      	    }
						});
					}else{
						alertBuilder.setMessage(content+"。\n\n查看详情请刷新当前页面");
					}
				}else if(type.equals("3")){
					if(!MainApp.getInstance().showTixianListView){
						alertBuilder.setMessage(content);
						alertBuilder.setPositiveButton("立即查看", new DialogInterface.OnClickListener() {
				      	    public void onClick(DialogInterface dialog, int whichButton) {
				      	    	try {
				      	    		startApp(new String[]{type,messageid});
				                } catch (Exception e) {
				                    e.printStackTrace();
				                }
				      	    }
						});
					}else{
						alertBuilder.setMessage(content+"。\n\n查看详情请刷新当前页面");
					}
				}else{
					// Types 2 and 4 get an open button. Any other type shows the content with only
					// the back button.
					alertBuilder.setMessage(content);
					if(type.equals("2") || type.equals("4")){
						alertBuilder.setPositiveButton("立即查看", new DialogInterface.OnClickListener() {
				      	    public void onClick(DialogInterface dialog, int whichButton) {
				      	    	try {
				      	    		startApp(new String[]{type,messageid});
				                } catch (Exception e) {
				                    e.printStackTrace();
				                }
				      	    }
						});
					}
				}
				
				// Show the dialog on the main thread, replacing any previous one
				new Handler(context.getMainLooper()).post(new Runnable() {
		            @Override
		            public void run() {
				
						// Closes the dialog left by an earlier notification so that only one push
						// alert is on screen.
						if(ad!=null){
			 				ad.cancel();
			 				ad.dismiss();
			 			}
			 			
			 			// After the dismiss above, the old dialog is no longer showing, so this
			 			// branch builds a new dialog from the current builder.
			 			if(ad==null || !ad.isShowing()){
			 				ad = alertBuilder.create();
			 				// The system-alert window type lets the dialog appear from a receiver
			 				// context that has no activity window. Android allows this window type
			 				// only for apps holding the system-alert-window permission.
			 				ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			 				ad.show();  
			 			}
				
		            }
				});
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	
            try {
				// An opened notification skips the dialog and routes immediately, using the same
				// "type" and "id" extras.
				String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
				
				JSONObject dataobj = new JSONObject(extra);
				String type = dataobj.getString("type");
				String messageid = dataobj.getString("id");
				
				startApp(new String[]{type,messageid});
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
           
        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.e(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }


    /**
     * The notification id is read as an int and the connection flag as a boolean because those
     * extras are not strings. Bundle.getString returns null for a value of any other non-string
     * type.
     */
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
           	 sb.append("\nkey:" + key + ", value:" + bundle.getString(key));            	
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
	}
    
    /**
     * mess[0] is the numeric type as a string and mess[1] is the pushed message id.
     */
    private void startApp(String[] mess){//type,messageid
    	
    	// The broadcast goes out before the type is parsed, so the home screen is notified even
    	// for a type that opens nothing.
    	Intent actionintent = new Intent(homeViewController.MESSAGE_RECEIVED_ACTION);
    	context.sendBroadcast(actionintent);
    	
    	// A non-numeric type throws NumberFormatException here. Types outside 0 to 4 start no
    	// activity after the broadcast.
    	int showType = Integer.parseInt(mess[0]);
    	if(showType==0){//收益
    		// Set before the visibility check, so the flag is raised whether or not a new screen
    		// is opened.
    		MainApp.getInstance().needToRefresh = true;
    		if(!MainApp.getInstance().showIncomeListView){
	    		Intent mainAppIntent = new Intent();
				// Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
				// that is not an activity, as in a receiver.
				mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainAppIntent.setClass(context,payHistoryView.class);
				context.startActivity(mainAppIntent);
    		}
    	}else if(showType==1){//留言详情
    		if(!MainApp.getInstance().showFAQListView){
	    		Intent mainAppIntent = new Intent();
				mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainAppIntent.setClass(context,contactListView.class);
				context.startActivity(mainAppIntent);
    		}
    	}else if(showType==2){//系统公告
    		Intent mainAppIntent = new Intent();
			mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainAppIntent.setClass(context,NewsDetailView.class);
			// The announcement screen receives the pushed message id with contentType "0". Type 4
			// below ignores the message id and always asks for id "1" with contentType "1".
			mainAppIntent.putExtra("id", mess[1]);
			mainAppIntent.putExtra("contentType", "0");
			context.startActivity(mainAppIntent);
    	}else if(showType==3){//提现记录
    		Intent mainAppIntent = new Intent();
			mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainAppIntent.setClass(context,tixianRecord.class);
			context.startActivity(mainAppIntent);
    	}else if(showType==4){//帮助中心
    		Intent mainAppIntent = new Intent();
			mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainAppIntent.setClass(context,NewsDetailView.class);
			mainAppIntent.putExtra("id", "1");
			mainAppIntent.putExtra("contentType", "1");
			context.startActivity(mainAppIntent);
    	}
    }
    
}
