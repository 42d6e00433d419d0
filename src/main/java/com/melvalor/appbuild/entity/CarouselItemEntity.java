/*
 * Holds one carousel slide read from JSON: a title, an image, and a click type with its value,
 * where TYPE_PUB and TYPE_WEBLINK name the click types. Missing keys become empty strings through
 * optString.
 */
package com.melvalor.appbuild.entity;

import org.json.JSONObject;

public class CarouselItemEntity {
	public static final String TYPE_PUB = "pub";	//弹出详情
	public static final String TYPE_WEBLINK = "weblink";	//Web链接
	
	public String type = "";
	public String title = "";
	public String img = "";
	public String value = "";

	public static CarouselItemEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		CarouselItemEntity entity = new CarouselItemEntity();
		entity.type = json.optString("click_type");
		entity.title = json.optString("title");
		entity.img = json.optString("image");
		entity.value = json.optString("click_value");
		return entity;
	}
}
