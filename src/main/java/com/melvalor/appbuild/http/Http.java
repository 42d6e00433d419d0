/*
 * Wraps one shared SyncHttpClient, given a 30-second timeout when the class loads, in static GET,
 * POST, PUT and DELETE helpers. Each helper makes a fresh ResultData, passes it to an
 * HttpResponseHandler and returns it after the blocking call ends.
 */
package com.melvalor.appbuild.http;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.wgf.entity.ResultData;

import java.util.Map;

public class Http {
	/**
	 * A single static client shared by every caller and thread.
	 */
	private static SyncHttpClient httpClient;

	static {
		httpClient = new SyncHttpClient();
		httpClient.setTimeout(30 * 1000);
	}

	public static SyncHttpClient getSyncHttpClient() {
		return httpClient;
	}

	public static ResultData delete(String url) {
		ResultData resultData = new ResultData();
		// SyncHttpClient blocks until the request completes, so the handler is done with
		// resultData before it is returned.
		httpClient.delete(url, new HttpResponseHandler(resultData));
		return resultData;
	}

	public static ResultData get(String url) {
		ResultData resultData = new ResultData();
		httpClient.get(url, new HttpResponseHandler(resultData));
		return resultData;
	}

	public static ResultData post(String url, RequestParams params) {
		ResultData resultData = new ResultData();
		httpClient.post(url, params, new HttpResponseHandler(resultData));
		return resultData;
	}

	public static ResultData put(String url, Map<String, String> params) {
		ResultData resultData = new ResultData();
		// PUT takes a Map and wraps it in RequestParams here, while post expects RequestParams
		// from the caller.
		RequestParams reqParams = new RequestParams(params);
		httpClient.put(url, reqParams, new HttpResponseHandler(resultData));
		return resultData;
	}
}
