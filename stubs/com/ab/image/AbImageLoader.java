// Stand-in for the AndBase library's image loader, which no registry serves: downloads an image
// with HttpURLConnection on a worker thread, decodes it (scaled down when a size is given) and
// sets it on the ImageView on the main thread.
package com.ab.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torranor.global.constant;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class AbImageLoader {

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The last URL asked for each view, so that a reused list cell keeps its own image. */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public AbImageLoader(Context context) {
	}

	public void display(ImageView imageView, String url) {
		display(imageView, url, 0, 0);
	}

	public void display(final ImageView imageView, final String url, final int width, final int height) {
		wanted.put(imageView, url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = decode(download(url), width, height);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null && url.equals(wanted.get(imageView))) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(constant.connectOut);
		conn.setReadTimeout(constant.getOut);
		InputStream in = conn.getInputStream();
		byte[] bytes = in.readAllBytes();
		in.close();
		conn.disconnect();
		return bytes;
	}

	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
