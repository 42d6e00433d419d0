package com.melvalor.appbuild.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class ViewUtils
{
	public static void setAlpha(View view, float alpha)
	{
		view.setAlpha(alpha);
	}

	/** A blurred copy of the bitmap: a box blur of the given radius, across then down. */
	public static Bitmap blur(Context context, Bitmap source, int radius)
	{
		int w = source.getWidth();
		int h = source.getHeight();
		// The whole bitmap is held twice as ARGB ints, w * h each.
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] across = new int[w * h];
		// First pass along rows (step 1, stride w), then down columns (step w, stride 1); the
		// arrays swap, so the result ends in pixels.
		boxBlur(pixels, across, w, h, radius, 1, w);
		boxBlur(across, pixels, h, w, radius, w, 1);
		Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		return blurred;
	}

	/** Averages each pixel with its neighbours along lines of the given length, step and stride. */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int stride)
	{
		for (int line = 0; line < lines; line++)
		{
			int start = line * stride;
			for (int i = 0; i < length; i++)
			{
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is cut at the edges, so edge pixels average fewer: radius 2 at i = 0
				// averages 3 pixels. n is at least 1 for radius 0 or more.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++)
				{
					int p = in[start + k * step];
					// Unsigned shift, so alpha is not sign-extended.
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
