package com.melvalor.appbuild.http;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Fills the given ResultData from the response. With the SyncHttpClient of Http it is complete
 * when the request returns: on success the body as data; on failure code 100, the HTTP status
 * and the server's text (or "网络不给力") as message.
 */
public class HttpResponseHandler extends AsyncHttpResponseHandler
{
	public static final String NETWORK_FAIL = "网络不给力";

	private final ResultData resultData;

	public HttpResponseHandler(ResultData resultData)
	{
		this.resultData = resultData;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
	{
		// Bodies are decoded as UTF-8.
		String body = toText(responseBody);
		resultData.setCode(ResultManager.CODE_SUCCESS);
		resultData.setHttpCode(statusCode);
		// On success data is never null: an empty or absent body gives "".
		resultData.setData(body == null ? "" : body);
		resultData.setMessage("");
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
	{
		String body = toText(responseBody);
		resultData.setCode(ResultManager.CODE_FAIL);
		resultData.setHttpCode(statusCode);
		// On failure data is the raw body text, or null when there is none.
		resultData.setData(body);
		// Status 0 means no HTTP response arrived at all, so there is no body to take a message
		// from.
		resultData.setMessage(statusCode == 0 ? NETWORK_FAIL : messageOf(body));
	}

	/** The text of an error body: a JSON object's message, detail, msg or error, else the body. */
	private static String messageOf(String body)
	{
		if (CommonUtil.isBlank(body))
		{
			return NETWORK_FAIL;
		}
		String text = body.trim();
		if (text.startsWith("{"))
		{
			try
			{
				JSONObject json = new JSONObject(text);
				// The first non-blank key in this order wins, e.g. {"msg":"a","error":"b"} gives
				// "a".
				for (String key : new String[] { "message", "detail", "msg", "error" })
				{
					if (!CommonUtil.isBlank(json.optString(key, null)))
					{
						return json.optString(key);
					}
				}
			}
			catch (Exception e)
			{
				// not JSON: the plain text is the message
			}
		}
		// The trimmed body, also for a JSON object with none of those keys.
		return text;
	}

	private static String toText(byte[] body)
	{
		if (body == null)
		{
			return null;
		}
		try
		{
			return new String(body, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform default charset.
			return new String(body);
		}
	}
}
