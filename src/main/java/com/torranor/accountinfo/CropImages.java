/*
 * Opens the gallery picker or the camera through the host Activity, then turns the image that
 * comes back into a centered square of SIZE by SIZE pixels. The host starts with openAlbums or
 * openCamera and passes its onActivityResult arguments to onResult. The request codes ALBUMS and
 * CAMERA tell the two sources apart. Gallery images go through decode, which samples them down
 * before the full decode.
 */
package com.torranor.accountinfo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * 从相册或相机取图，裁成正方形
 */
public class CropImages {

	/**
	 * Request codes given to startActivityForResult. onResult returns null for any other code, so
	 * the host's own codes must differ from these.
	 */
	private static final int ALBUMS = 10;
	private static final int CAMERA = 11;
	private static final int SIZE = 300;
	private Activity activity;

	public CropImages(Activity activity) {
		this.activity = activity;
	}

	public void openAlbums() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, ALBUMS);
	}

	public void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startActivityForResult(intent, CAMERA);
	}

	/**
	 * @return 裁好的正方形图片，没有图片时为 null
	 */
	public Bitmap onResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return null;
		}
		Bitmap bitmap = null;
		if (requestCode == CAMERA) {
			// 相机返回的图片在 data 中
			bitmap = (Bitmap) data.getParcelableExtra("data");
		} else if (requestCode == ALBUMS && data.getData() != null) {
			bitmap = decode(data.getData());
		}
		if (bitmap == null) {
			return null;
		}
		// The crop keeps the middle square. For 640x480, side is 480, the x offset is (640-480)/2
		// = 80 and the y offset is 0.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
	}

	/**
	 * 读取图片，按 SIZE 缩小
	 */
	private Bitmap decode(Uri uri) {
		try {
			ContentResolver resolver = activity.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inJustDecodeBounds = false;
			// The first pass reads only the bounds, so the stream is opened again for the real
			// decode. Sample size is the shorter edge divided by SIZE, at least 1. A 1200x600
			// image gives 600/300 = 2, so the decode is about 600x300.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / SIZE);
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
