/*
 * Describes one article group parsed from JSON, where the default group's title is replaced with
 * the fixed collection name.
 */
package com.melvalor.xuanwen.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 功能：文章组的实体
 * 
 */

public class ArticleGroupEntity
{
	public String id;
	public String title;
	public boolean isDefault = false;
	public boolean isSystem = false;
	/**
	 * Starts empty and has no setter here; callers fill it through the list getArticles returns,
	 * and getArticleNum reports its size.
	 */
	private List<ArticleEntity> articles = null;

	public ArticleGroupEntity()
	{
		articles = new ArrayList<ArticleEntity>();
	}

	public static ArticleGroupEntity getInstanceFromJson(JSONObject json)
	{
		ArticleGroupEntity vo = null;

		if (json != null)
		{
			vo = new ArticleGroupEntity();
			vo.id = json.optString("id");
			vo.title = json.optString("title");
			vo.isDefault = json.optBoolean("is_default");
			vo.isSystem = json.optBoolean("systype");

			if (vo.isDefault)
			{
				vo.title = "我的收藏";
			}
		}

		return vo;
	}

	public int getArticleNum()
	{
		return articles.size();
	}

	public List<ArticleEntity> getArticles()
	{
		return articles;
	}

}
