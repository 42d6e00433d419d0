/*
 * Parses an image set from JSON: its id, title, description and each entry of its "images" array
 * as an ArticleImageEntity.
 */
package com.melvalor.xuanwen.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 功能：动态图片集实体
 * 
 */

public class ArticleImageSetEntity
{
	public String id;
	public String title = "";
	public String descr = "";
	public List<ArticleImageEntity> images;

	public ArticleImageSetEntity()
	{
		this.images = new ArrayList<ArticleImageEntity>();
	}

	public static ArticleImageSetEntity getInstanceFromJson(JSONObject json)
	{
		// Returns null for null input; a missing or empty "images" array leaves an empty list.
		ArticleImageSetEntity vo = null;

		if (json != null)
		{
			vo = new ArticleImageSetEntity();
			vo.id = json.optString("id");
			vo.title = json.optString("title");
			vo.descr = json.optString("descr");
			JSONArray images = json.optJSONArray("images");
			if (images != null && images.length() > 0)
			{
				for (int i = 0; i < images.length(); i++)
				{
					// A non-object entry yields null from the image parser, and that null is still
					// added to the list.
					JSONObject obj = images.optJSONObject(i);
					ArticleImageEntity articleImage = ArticleImageEntity.getInstanceFromJson(obj);
					vo.images.add(articleImage);
				}
			}
		}

		return vo;
	}
}
