package com.melvalor.appbuild.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils
{
	/** A new empty file on external storage, named from the current time, never one in use. */
	public static synchronized File getTimeStampFile(Context context)
	{
		// A folder named after the package on external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		dir.mkdirs();
		// Millisecond time; two calls in one millisecond are told apart by the _1, _2 suffixes
		// below.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(dir, name + ".jpg");
		// Together with synchronized and createNewFile, this gives each caller in the process its
		// own name.
		for (int i = 1; file.exists(); i++)
		{
			file = new File(dir, name + "_" + i + ".jpg");
		}
		try
		{
			file.createNewFile();
		}
		catch (IOException e)
		{
			// the caller's writer reports it
		}
		return file;
	}

	/** The image type read from the file's first bytes ("jpg", "png", "gif", "bmp", "webp"), or "". */
	public static String getFileTypeByFile(File file)
	{
		// Twelve bytes cover the longest check: "RIFF", four size bytes, then "WEBP".
		byte[] head = new byte[12];
		int n = 0;
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				n = in.read(head);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return "";
		}
		String ascii = n > 0 ? new String(head, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1) : "";
		// JPEG starts FF D8 FF; checked on the bytes.
		if (n >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff)
		{
			return "jpg";
		}
		if (ascii.startsWith("\u0089PNG"))
		{
			return "png";
		}
		if (ascii.startsWith("GIF8"))
		{
			return "gif";
		}
		if (ascii.startsWith("BM"))
		{
			return "bmp";
		}
		if (ascii.startsWith("RIFF") && ascii.length() >= 12 && ascii.substring(8, 12).equals("WEBP"))
		{
			return "webp";
		}
		return "";
	}
}
