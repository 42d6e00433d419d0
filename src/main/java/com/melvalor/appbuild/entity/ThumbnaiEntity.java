/*
 * Reads a thumbnail's id and URL from JSON, storing the numeric id as text, so a missing id
 * becomes "0".
 */
package com.melvalor.appbuild.entity;

import org.json.JSONObject;

/**
 * thumbnail
 */
public class ThumbnaiEntity {
	public String id = "";
	public String url = "";

	public static ThumbnaiEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		ThumbnaiEntity entity = new ThumbnaiEntity();
		entity.id = json.optInt("id") + "";
		entity.url = json.optString("url");

		return entity;
	}

}
