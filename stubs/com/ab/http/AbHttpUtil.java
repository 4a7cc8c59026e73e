// Stand-in for the AndBase library's HTTP helper, which no registry serves: a POST on a worker
// thread with HttpURLConnection, its answer handed to the listener on the main thread.
// With the JVM's http.proxyHost/http.proxyPort setting, an https URL is sent in plain text, in
// absolute form, to that host (the backend stand-in); http URLs follow the setting by themselves.
package com.ab.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torranor.global.constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class AbHttpUtil {

	public static AbHttpUtil getInstance(Context context) {
		return new AbHttpUtil();
	}

	/** params may be null. onStart runs on the caller's thread, the others on the main thread. */
	public void post(final String url, final AbRequestParams params, final AbStringHttpResponseListener listener) {
		listener.onStart();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				String body = null;
				Throwable error = null;
				try {
					HttpURLConnection conn = open(url);
					conn.setConnectTimeout(constant.connectOut);
					conn.setReadTimeout(constant.getOut);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					AbRequestParams p = params != null ? params : new AbRequestParams();
					conn.setRequestProperty("Content-Type", p.getContentType());
					OutputStream out = conn.getOutputStream();
					p.writeTo(out);
					out.close();
					status = conn.getResponseCode();
					body = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
					conn.disconnect();
					if (status / 100 != 2) {
						error = new IOException("HTTP " + status);
					}
				} catch (IOException e) {
					error = e;
				}
				final int statusCode = status;
				final String content = body;
				final Throwable failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							listener.onSuccess(statusCode, content);
						} else {
							listener.onFailure(statusCode, content, failure);
						}
						listener.onFinish();
					}
				});
			}
		}, "AbHttpUtil").start(); // named, so that the tests can wait for the answers on their way
	}

	private static HttpURLConnection open(String url) throws IOException {
		URL u = new URL(url);
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && proxyHost.length() > 0 && "https".equals(u.getProtocol())) {
			int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
			return (HttpURLConnection) new URL("http", proxyHost, proxyPort, url).openConnection(Proxy.NO_PROXY);
		}
		return (HttpURLConnection) u.openConnection();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		byte[] bytes = in.readAllBytes();
		in.close();
		return new String(bytes, "UTF-8");
	}
}
