/*
 * Sends GET, POST and PUT requests to full URLs on one shared SyncHttpClient. Each call returns a
 * ResultData that HttpResponseHandler has already filled by the time the call returns. Before each
 * request the application's session cookie is set on the client, or the Cookie header is removed
 * when there is none. The methods are synchronized because the client and its headers are shared
 * state of the single instance.
 */
package com.melvalor.appbuild.http;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.melvalor.appbuild.core.MsgcopyApplication;
import com.wgf.entity.ResultData;
import com.wgf.util.CommonUtil;

/**
 * Synchronous client of the WAPI host. Its URLs come whole from APIUrls (no channel_id); it
 * sends the IAPI session cookie, through which the WAPI host knows the user.
 */
public class WAPIHttp
{
	private static WAPIHttp instance;

	private final SyncHttpClient httpClient = new SyncHttpClient();
	private final MsgcopyApplication application;

	private WAPIHttp(Context context)
	{
		application = (MsgcopyApplication) context.getApplicationContext();
		// A request that stalls past 30 seconds ends in the handler's onFailure.
		httpClient.setTimeout(30 * 1000);
	}

	/**
	 * The instance is created on first use. Only the first caller's context is kept, and only for
	 * its application object.
	 */
	public static synchronized WAPIHttp getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new WAPIHttp(context);
		}
		return instance;
	}

	public synchronized ResultData get(String url)
	{
		ResultData resultData = new ResultData();
		// The cookie is re-read on every call, so a login or logout in between applies to the next
		// request.
		sendCookie();
		httpClient.get(url, new HttpResponseHandler(resultData));
		return resultData;
	}

	public synchronized ResultData post(String url, RequestParams params)
	{
		ResultData resultData = new ResultData();
		sendCookie();
		httpClient.post(url, params, new HttpResponseHandler(resultData));
		return resultData;
	}

	public synchronized ResultData put(String url, RequestParams params)
	{
		ResultData resultData = new ResultData();
		sendCookie();
		httpClient.put(url, params, new HttpResponseHandler(resultData));
		return resultData;
	}

	private void sendCookie()
	{
		String cookie = application.getCookie();
		if (CommonUtil.isBlank(cookie))
		{
			httpClient.removeHeader("Cookie");
		}
		else
		{
			httpClient.addHeader("Cookie", cookie);
		}
	}
}
