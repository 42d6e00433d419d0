package com.wgf.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose optString also gives the fallback for a JSON null or the text "null". */
public class MyJsonObj extends JSONObject
{
	public MyJsonObj(String json) throws JSONException
	{
		super(json);
	}

	@Override
	public String optString(String name, String fallback)
	{
		// isNull is true both for a missing key and for a JSON null.
		if (isNull(name))
		{
			return fallback;
		}
		String value = super.optString(name, fallback);
		return "null".equals(value) ? fallback : value;
	}
}
