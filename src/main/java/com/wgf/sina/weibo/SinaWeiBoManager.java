package com.wgf.sina.weibo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Sina Weibo session of the app: the uid, token and users/show JSON that the Weibo sign-in
 * leaves, kept in one preferences file.
 */
public class SinaWeiBoManager
{
	private static final String SP_SINA_INFO = "third_sina_info";
	private static final String SP_SINA_UID = "third_sina_uid";
	private static final String SP_SINA_TOKEN = "third_sina_token";
	private static final String SP_SINA_EXPIRES = "third_sina_expires";
	private static final String SP_SINA_USERINFO = "third_sina_userinfo";

	private static SinaWeiBoManager instance;

	private final SharedPreferences sp;

	private SinaWeiBoManager(Context context)
	{
		// The application context keeps the singleton from holding an activity alive.
		sp = context.getApplicationContext().getSharedPreferences(SP_SINA_INFO, Context.MODE_PRIVATE);
	}

	public static synchronized SinaWeiBoManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SinaWeiBoManager(context);
		}
		return instance;
	}

	public void save(String uid, String token, String expiresIn, String userInfoJson)
	{
		// commit() writes before returning, so a read right after sees the new session.
		sp.edit().putString(SP_SINA_UID, uid).putString(SP_SINA_TOKEN, token)
				.putString(SP_SINA_EXPIRES, expiresIn).putString(SP_SINA_USERINFO, userInfoJson).commit();
	}

	public String getUid()
	{
		// An empty string, not null, means there is no session.
		return sp.getString(SP_SINA_UID, "");
	}

	public String getToken()
	{
		return sp.getString(SP_SINA_TOKEN, "");
	}

	public String getSinaUserInfoJsonStr()
	{
		return sp.getString(SP_SINA_USERINFO, "");
	}

	/** Forgets the Weibo session (log out, unbind). */
	public void reset()
	{
		// Clears every key in this preferences file, not only the four that save writes.
		sp.edit().clear().commit();
	}
}
