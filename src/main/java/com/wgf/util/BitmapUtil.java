package com.wgf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil
{
	public enum ScalingLogic
	{
		/** The whole image fits inside the asked size, keeping its shape. */
		FIT
	}

	/** The largest power of two that keeps the decoded image at least the asked size. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;
		// Example: a 4000x3000 image asked for 1000x700 gives 4 (1000x750), because 8 would give
		// 500x375, which is below the asked size.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight)
		{
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap createScaledBitmapFromFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the size into options and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);
		options.inJustDecodeBounds = false;
		// The second pass decodes at the reduced size, and createScaledBitmap then makes it fit
		// exactly.
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// Null when the file can't be decoded as an image.
		return bitmap == null ? null : createScaledBitmap(bitmap, dstWidth, dstHeight, scalingLogic);
	}

	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic scalingLogic)
	{
		// The smaller ratio makes both sides fit. Example: 1000x750 into 500x500 scales by 0.5 to
		// 500x375.
		float scale = Math.min((float) dstWidth / src.getWidth(), (float) dstHeight / src.getHeight());
		// At least one pixel, since Bitmap.createScaledBitmap rejects a zero size.
		int width = Math.max(1, Math.round(src.getWidth() * scale));
		int height = Math.max(1, Math.round(src.getHeight() * scale));
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * Writes src upright into dst (which may be src itself), turning it as its EXIF orientation
	 * says, and gives dst; gives src when it can't be read or dst written.
	 */
	public static File rotateBitmapFile(File src, File dst)
	{
		try
		{
			return rotate(src, dst);
		}
		catch (IOException e)
		{
			LogUtil.e("BitmapUtil", e.getMessage());
			return src;
		}
	}

	private static File rotate(File src, File dst) throws IOException
	{
		int degrees = 0;
		// A missing tag reads as normal, and mirrored orientations fall through to 0, so neither
		// is turned.
		switch (new ExifInterface(src.getPath()).getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
		}
		if (degrees == 0)
		{
			// When dst is src the file is already upright, so nothing is written.
			if (!src.equals(dst))
			{
				// copy closes the input stream.
				copy(new FileInputStream(src), dst);
			}
			return dst;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(src.getPath());
		if (bitmap == null)
		{
			throw new IOException("Not an image: " + src);
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Turning by 90 or 270 swaps width and height.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		OutputStream out = new FileOutputStream(dst);
		try
		{
			// The written JPEG carries no EXIF orientation, so reading it again turns nothing.
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		finally
		{
			out.close();
		}
		return dst;
	}

	/** Copies the stream into the file and closes the stream. */
	public static void copy(InputStream in, File dst) throws IOException
	{
		OutputStream out = new FileOutputStream(dst);
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			// Stops at the end of the stream, where read gives -1.
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
