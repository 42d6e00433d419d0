package com.melvalor.appbuild.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmotionUtil
{
	private static final String DB_NAME = "emotion.db";

	/** Copies the emoticon database from the assets to the app's database folder, once. */
	public static void copyDatabaseFile(Context context)
	{
		File db = context.getDatabasePath(DB_NAME);
		if (db.exists())
		{
			return;
		}
		db.getParentFile().mkdirs();
		try
		{
			InputStream in = context.getAssets().open(DB_NAME);
			OutputStream out = new FileOutputStream(db);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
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
		catch (IOException e)
		{
			db.delete();
		}
	}
}
