/*
 * Parses one article image from JSON, taking its id, description and the media file found under
 * the key "obj".
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

/**
 * 
 * 功能：动态图片实体
 * 
 */

public class ArticleImageEntity
{

	public String id;
	public String descr = "";
	public MediaFileEntity mediaFile = new MediaFileEntity();

	public static ArticleImageEntity getInstanceFromJson(JSONObject json)
	{
		ArticleImageEntity ai = null;

		if (json != null)
		{
			ai = new ArticleImageEntity();
			ai.id = json.optString("id");
			ai.descr = json.optString("descr");
			JSONObject mediaFile = json.optJSONObject("obj");
			// Without "obj" the image keeps its empty default media file.
			if (mediaFile != null)
			{
				ai.mediaFile = MediaFileEntity.getInstanceFromJson(mediaFile);
			}
		}

		return ai;
	}
}
