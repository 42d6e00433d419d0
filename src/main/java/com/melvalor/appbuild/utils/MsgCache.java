/*
 * Stores each entry in its own file, named by the URL-encoded key. The file holds a serialized
 * long deadline followed by the value. put writes the file; getAsObject reads it back, and deletes
 * it once its deadline has passed. A deadline of 0 means the entry never expires. JSON objects and
 * arrays are stored as strings and parsed on read. Any read failure gives null.
 */
package com.melvalor.appbuild.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;

/**
 * A file cache of strings and serializable objects under the app's cache folder, one file a key,
 * each with an optional lifetime in seconds; an expired or missing entry reads as null.
 */
public class MsgCache
{
	private static MsgCache instance;

	private final File dir;

	private MsgCache(File dir)
	{
		this.dir = dir;
		dir.mkdirs();
	}

	public static synchronized MsgCache get(Context context)
	{
		if (instance == null)
		{
			instance = new MsgCache(new File(context.getCacheDir(), "MsgCache"));
		}
		return instance;
	}

	public void put(String key, String value)
	{
		write(key, value, 0);
	}

	public void put(String key, String value, int saveTime)
	{
		write(key, value, saveTime);
	}

	public void put(String key, Serializable value)
	{
		write(key, value, 0);
	}

	public String getAsString(String key)
	{
		Object value = getAsObject(key);
		// A stored object that is not a String reads as null here rather than failing.
		return value instanceof String ? (String) value : null;
	}

	public JSONObject getAsJSONObject(String key)
	{
		try
		{
			String json = getAsString(key);
			return json == null ? null : new JSONObject(json);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public JSONArray getAsJSONArray(String key)
	{
		try
		{
			String json = getAsString(key);
			return json == null ? null : new JSONArray(json);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Object getAsObject(String key)
	{
		File file = fileOf(key);
		if (!file.exists())
		{
			return null;
		}
		try
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try
			{
				// The deadline is always written first, so it is read before the value. For
				// example, saveTime 60 written at time t stores t + 60000 ms, and a read after
				// that deletes the file.
				long deadline = in.readLong();
				if (deadline != 0 && System.currentTimeMillis() > deadline)
				{
					file.delete();
					return null;
				}
				return in.readObject();
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Deletes every entry. */
	public void clear()
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				file.delete();
			}
		}
	}

	private void write(String key, Serializable value, int saveTime)
	{
		try
		{
			dir.mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(key)));
			try
			{
				// saveTime is in seconds and is multiplied as a long so large values cannot
				// overflow int. A saveTime of 0 or less stores 0, meaning no expiry.
				out.writeLong(saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0);
				out.writeObject(value);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			// A failed write removes the file, so no partly written entry is left behind.
			fileOf(key).delete();
		}
	}

	private File fileOf(String key)
	{
		try
		{
			// URL-encoding keeps any key a single file name inside dir; for example, "a/b" becomes
			// "a%2Fb". If encoding fails, the key's hash code names the file instead.
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		}
		catch (Exception e)
		{
			return new File(dir, String.valueOf(key.hashCode()));
		}
	}
}
