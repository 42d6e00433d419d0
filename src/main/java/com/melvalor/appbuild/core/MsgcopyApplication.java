/*
 * Sets up process-wide state. onCreate installs a crash handler, creates one persistent cookie
 * store shared with the synchronous HTTP client, and starts the image loader with default
 * settings. getCookie and getCookieStore read that store, so both give a usable result only after
 * onCreate has run.
 */
package com.melvalor.appbuild.core;

import android.app.Application;

import com.loopj.android.http.PersistentCookieStore;
import com.melvalor.appbuild.http.Http;
import com.melvalor.xuanwen.test.CrashHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wgf.util.LogUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class MsgcopyApplication extends Application {
	private static final String TAG = "MsgcopyApplication";
	private PersistentCookieStore cookieStore = null;

	/**
	 * Builds a Set-Cookie style string from the first cookie that applies to the fixed host; returns an
	 * empty string if none matches. Must not be called before onCreate has set cookieStore.
	 */
	public String getCookie() {
		List<Cookie> cookies = cookieStore.getCookies();
		if (cookies != null && cookies.size() > 0) {
			for (Cookie cookie : cookies) {
				// Matches when the fixed host name ends with the cookie's domain, so a cookie set
				// for a parent domain also counts. Only the first match is used.
				if ("iapi.sample.example".endsWith(cookie.getDomain())) {
					String cookieStr = "";
					cookieStr += cookie.getName() + "=" + cookie.getValue() + "; ";
					// A cookie with no expiry date gives an empty expires value.
					cookieStr += "expires=" + (cookie.getExpiryDate() == null ? "" : cookie.getExpiryDate().toGMTString()) + "; ";
					cookieStr += "path=" + cookie.getPath() + "; ";
					cookieStr += "domain=";
					LogUtil.i(TAG, "cookie: " + cookie.getName());
					return cookieStr;
				}
			}
		}
		return "";
	}

	public PersistentCookieStore getCookieStore() {
		return cookieStore;
	}

	@Override
	public void onCreate() {
		// This log line runs before super.onCreate and before any of the setup below.
		LogUtil.d(TAG, this.getClass().getSimpleName() + " onCreate");
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(this));
		// Giving this store to the sync client lets cookies from its responses persist, so
		// getCookie can read them back.
		cookieStore = new PersistentCookieStore(this);
		Http.getSyncHttpClient().setCookieStore(cookieStore);
		
		ImageLoaderConfiguration imagLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		ImageLoader.getInstance().init(imagLoaderConfiguration);
	}

}
