package com.alverio.memotalk.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Static helpers shared by the screens and adapters: times, file names and copies, and bitmap
 * transforms.
 */
public class CommonUtillity {

	public static String getCurrentTime(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * Returns null when the text does not fit the format.
	 */
	public static Date DateStringToDate(String date, String format) {
		try {
			return new SimpleDateFormat(format).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Timestamp plus a suffix from 0 to 999999, e.g. "20260101120000_4711.jpg".
	 */
	public static String randomFileName(String extension) {
		int r = new Random().nextInt();
		return String.format("%s_%d.%s", getCurrentTime("yyyyMMddHHmmss"), Math.abs(r % 1000000), extension);
	}

	/**
	 * The text after the last dot, or "" when the name has none.
	 */
	public static String getExtension(String path) {
		int idx = path.lastIndexOf(".");
		return (idx < 0) ? "" : path.substring(idx + 1);
	}

	/**
	 * Copies the file's bytes to destPath. A failed copy is only logged.
	 */
	public static void copyFile(File file, String destPath) {
		try {
			InputStream in = new FileInputStream(file);
			OutputStream out = new FileOutputStream(destPath);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	public static Bitmap setBitmapRotate(Bitmap bitmap, int degrees) {
		if (degrees == 0 || bitmap == null) return bitmap;

		Matrix matrix = new Matrix();
		matrix.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Scales to the given width and keeps the aspect ratio, e.g. 1000x750 to width 500 gives
	 * 500x375.
	 */
	public static Bitmap setImageResizeBitmap(Bitmap bitmap, int width) {
		int height = (int) ((long) bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(height, 1), true);
	}

	/**
	 * Cuts width x height out of the middle, e.g. 500x375 from a 1000x750 bitmap.
	 */
	public static Bitmap setImageCropCenterBitmap(Bitmap bitmap, int width, int height) {
		int x = (bitmap.getWidth() - width) / 2;
		int y = (bitmap.getHeight() - height) / 2;
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}

	public static Bitmap setImageRoundCorner(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Draws the second bitmap centred on a copy of the first, e.g. the play icon on a movie frame.
	 */
	public static Bitmap setImageMergerBitmap(Bitmap background, Bitmap foreground) {
		Bitmap output = background.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(foreground, (output.getWidth() - foreground.getWidth()) / 2f, (output.getHeight() - foreground.getHeight()) / 2f, null);
		return output;
	}

	public static int DpToPixel(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
