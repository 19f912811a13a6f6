package cbc.ali.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cbc.ali.entity.UploadFile;

import java.io.File;
import java.io.FileOutputStream;

public class PictureUtil {
	/** Longest side of a thumbnail in pixels. */
	public static final int THUMB_MAX_SIDE = 1080;

	/**
	 * A JPEG copy of the picture, scaled down by powers of two until its longest side is at most
	 * THUMB_MAX_SIDE, saved in the picture cache. Null when the file can't be decoded.
	 */
	public static UploadFile getThumImgPath(String path) {
		Bitmap bitmap = decodeSampled(path, THUMB_MAX_SIDE);
		if (bitmap == null) {
			return null;
		}
		UploadFile file = saveMyBitmap(bitmap, 80, Constant.DIR_PIC_CACHE);
		bitmap.recycle();
		return file;
	}

	/**
	 * The picture decoded at the largest power-of-two reduction whose longest side is at most
	 * maxSide; null when the file can't be decoded.
	 */
	public static Bitmap decodeSampled(String path, int maxSide) {
		if (StringUtil.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Saves the bitmap as a JPEG in the named cache folder; null when it can't be written.
	 */
	public static UploadFile saveMyBitmap(Bitmap bitmap, int quality, String dir) {
		File folder = new File(UtilTools.getCacheDir(dir));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String name = "img" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
		File file = new File(folder, name + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		UploadFile uploadFile = new UploadFile(file.getAbsolutePath());
		uploadFile.setFileId(name);
		uploadFile.setWidth(bitmap.getWidth());
		uploadFile.setHeight(bitmap.getHeight());
		return uploadFile;
	}
}
