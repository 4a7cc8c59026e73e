/*
 * Downloads the file named by the intent's "url" extra on the IntentService worker thread. It
 * saves the file in external storage under the URL's last path segment, stores its file Uri in
 * MainApp.apk, and posts showInstallTip to the main thread.
 */
package com.torranor.global;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版本 apk，完成后提示安装
 */
public class UpdataService extends IntentService {

	public UpdataService() {
		super("UpdataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		File file = new File(Environment.getExternalStorageDirectory(), Uri.parse(url).getLastPathSegment());
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the method returns before touching MainApp, so no install tip is
			// posted.
			return;
		}
		final MainApp app = MainApp.getInstance();
		app.apk = Uri.fromFile(file);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				app.showInstallTip();
			}
		});
	}

}
