/*
 * Parses a web link's id, description and url from JSON. It returns null for null input and "" for
 * any missing key.
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

public class WebLinkEntity {
	public String id;
	public String descr;
	public String url;

	public static WebLinkEntity getInstanceFromJson(JSONObject json) {
		WebLinkEntity entity = null;

		if (null != json) {

			entity = new WebLinkEntity();
			entity.id = json.optString("id");
			entity.descr = json.optString("descr");
			entity.url = json.optString("url");
		}

		return entity;
	}

}
