/*
 * Loads images from content URIs as Bitmaps shrunk by a power-of-two sample size, optionally
 * rotated in quarter turns. loadRotatedBitmap builds on loadBitmapFromUri. When loadBitmapFromUri
 * is given a sample size of 1, it first sizes the image against the screen through calcSampleSize,
 * which opens its own stream, and then decodes from its first stream. getWindowMetrics stands
 * apart and just reads an activity's display metrics.
 */
package com.cylelix.earlybirdalarm.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * パスで指定された画像のインサンプルサイズを計算します。インサンプルサイズは画像サイズがOOMを回避できるように縮小するためのパラメータです。
	 * BitmapFactoryを参照
	 */
	public static int calcSampleSize(Context ctx, Uri imageUri, int maxWidth, int maxHeight) {
		int sampleSize = 1;
		InputStream istream = null;
		try {
			istream = ctx.getContentResolver().openInputStream(imageUri);
			if (istream == null) {
				return sampleSize;
			}
		} catch (FileNotFoundException e) {
			Log.w("EarlyBirdAlarm", e.toString());
			return sampleSize;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// 画像サイズの読み取り だけ
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(istream, null, options);
		close(istream);

		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;

		int divideCount = 0;
		// Halves both sides until at least one fits its limit. For example, 4000x3000 against
		// 1080x1920 stops after one halving at 2000x1500, giving 2. If BitmapFactory could not
		// read the bounds, the sizes are -1 and the result stays 1.
		while (imageWidth > maxWidth && imageHeight > maxHeight) {
			imageWidth = imageWidth / 2;
			imageHeight = imageHeight / 2;
			divideCount++;
		}
		sampleSize = (int) Math.pow(2, divideCount);
		return sampleSize;
	}

	/**
	 * URIから無駄にデコードをしなくて済むようにBitmapをロードします。
	 * 
	 * @param sampleSize
	 *            インサンプルサイズ。1の場合は画面サイズから計算します
	 */
	public static Bitmap loadBitmapFromUri(Context ctx, Uri imageUri, int sampleSize) {
		if (imageUri == null) {
			return null;
		}
		Bitmap b = null;
		InputStream istream;
		try {
			istream = ctx.getContentResolver().openInputStream(imageUri);
		} catch (FileNotFoundException e) {
			Log.w("EarlyBirdAlarm", e.toString());
			return null;
		}
		if (istream != null) {
			// A sample size of 1 is treated as a request to compute one from the screen size, so a
			// caller cannot force a full-size decode of a large image through this path.
			if (sampleSize == 1) {
				int maxWidth = ctx.getResources().getDisplayMetrics().widthPixels;
				int maxHeight = ctx.getResources().getDisplayMetrics().heightPixels;
				if (maxWidth == 0 || maxHeight == 0) {
					maxWidth = 480;
					maxHeight = 800;
				}
				sampleSize = calcSampleSize(ctx, imageUri, maxWidth, maxHeight);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			b = BitmapFactory.decodeStream(istream, null, options);
			close(istream);
		}
		return b;
	}

	private static void close(InputStream istream) {
		try {
			istream.close();
		} catch (IOException e) {
			Log.w("EarlyBirdAlarm", e.toString());
		}
	}

	/**
	 * 回転されたBitmapを作成します。 引数には回転回数を指定します。
	 * 
	 * @param rotateCount
	 *            回転回数
	 */
	public static Bitmap loadRotatedBitmap(Context ctx, Uri imageUri, int sampleSize, int rotateCount) {
		Matrix matrix = new Matrix();
		// 引数には回転回数をわたす
		int rotateDeg = 90 * rotateCount;
		matrix.postRotate(rotateDeg);
		Bitmap b = BitmapUtils.loadBitmapFromUri(ctx, imageUri, sampleSize);
		if (b != null) {
			// 回転したBitmap作成
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
					matrix, false);
		}
		return b;
	}

	/**
	 * Get screen metrics of the activity.
	 * 
	 * @return DisplayMetrics
	 */
	public static DisplayMetrics getWindowMetrics(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
