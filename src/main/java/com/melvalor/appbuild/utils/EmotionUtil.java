package com.melvalor.appbuild.utils;

import android.content.Context;

import com.wgf.util.BitmapUtil;

import java.io.File;
import java.io.IOException;

public class EmotionUtil
{
	private static final String DB_NAME = "emotion.db";

	/** Copies the emoticon database from the assets to the app's database folder, once. */
	public static void copyDatabaseFile(Context context)
	{
		File db = context.getDatabasePath(DB_NAME);
		// An existing file is never replaced, also when the asset has changed.
		if (db.exists())
		{
			return;
		}
		db.getParentFile().mkdirs();
		try
		{
			BitmapUtil.copy(context.getAssets().open(DB_NAME), db);
		}
		catch (IOException e)
		{
			// A partly copied file is removed, so the next call copies again.
			db.delete();
		}
	}
}
