/*
 * Holds one article read either from a database cursor or from a server JSON object. The JSON path
 * strips HTML from title and description, normalizes the comment flag, splits the coordinate
 * string, collects images and web links, and keeps the raw JSON text. The cursor path fills only
 * id, title, content, group id, times and author names. Both times pass through a shared formatter
 * when set.
 */
package com.melvalor.xuanwen.entity;

import android.database.Cursor;
import android.text.Html;

import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 功能：文章实体
 * 
 */

public class ArticleEntity
{
	private static final String TAG = "ArticleEntity";
	public String id;
	public String title;
	public String desc;
	public String content;
	public int thumbnailId;
	public String thumbnailUrl;
	public String bigThumbnailUrl;
	private String ctime;
	private String utime;
	public String groupId;
	public ArticleGroupEntity group = null;
	/**
	 * master, coord and ctype start as empty objects, so both parsers can write into them without
	 * a null check.
	 */
	public UserEntity master = new UserEntity();
	public CoordEntity coord = new CoordEntity();
	public CtypeEntity ctype = new CtypeEntity();
	public WebLinkEntity webLink;
	public ArticleImageSetEntity imageset;
	public List<ArticleImageEntity> images;
	public List<WebLinkEntity> weblinks;
	/**
	 * Holds the whole source JSON as text, set at the end of JSON parsing; it stays null for
	 * articles built from a cursor.
	 */
	public String json;// 解析出来的json文本
	public String groupName;// 添加分组的名称
	public String source;// 文章来源
	public String like;
	public int commentCount;
	public boolean enableComment = true;

	public ArticleEntity()
	{
		this.group = new ArticleGroupEntity();

		this.webLink = new WebLinkEntity();
		this.imageset = new ArticleImageSetEntity();
		this.images = new ArrayList<ArticleImageEntity>();// 动态图片集
		this.weblinks = new ArrayList<WebLinkEntity>();
	}

	/**
	 * Reads only the cursor's first row; an empty cursor returns an article with these fields
	 * unset, not null.
	 */
	public static ArticleEntity getInstanceFromDB(Cursor cursor)
	{
		ArticleEntity article = new ArticleEntity();

		if (cursor.moveToFirst())
		{
			article.id = cursor.getString(cursor.getColumnIndex("id"));
			article.title = cursor.getString(cursor.getColumnIndex("title"));
			article.content = cursor.getString(cursor.getColumnIndex("content"));
			article.groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			article.setCtime(cursor.getString(cursor.getColumnIndex("ctime")));
			article.setUtime(cursor.getString(cursor.getColumnIndex("utime")));
			article.master.firstname = cursor.getString(cursor.getColumnIndex("master_firstname"));
			article.master.lastname = cursor.getString(cursor.getColumnIndex("master_lastname"));
			article.master.username = cursor.getString(cursor.getColumnIndex("master_username"));
		}

		return article;
	}

	public static ArticleEntity getInstanceFromJson(JSONObject json)
	{
		ArticleEntity article = null;

		if (json != null)
		{
			article = new ArticleEntity();

			article.id = json.optString("id");
			article.title = Html.fromHtml(json.optString("title")).toString();
			article.content = json.optString("content");
			article.commentCount = json.optInt("comment_count");
			// A value longer than one character, such as "true" or "false", is read as a boolean;
			// otherwise it is read as a number, where 0 turns comments off. A missing key gives ""
			// and then optInt 0, so comments end up disabled.
			if (json.optString("enable_comment").length() > 1)
			{
				article.enableComment = json.optBoolean("enable_comment");
			}
			else
			{
				if (json.optInt("enable_comment") == 0)
				{
					article.enableComment = false;
				}
			}
			article.desc = Html.fromHtml(json.optString("descr")).toString();
			article.like = json.optString("like");
			article.source = json.optString("source");// 文章来源（字符串）
			// Blank text left after stripping HTML is stored as an empty string.
			if (CommonUtil.isBlank(article.desc))
			{
				article.desc = "";
			}
			article.setCtime(json.optString("ctime", null));
			article.setUtime(json.optString("utime", null));

			// The string is split on the comma, the first part going to longa and the second to
			// lat: "116.4,39.9" gives longa 116.4 and lat 39.9. It must contain a comma.
			String coord = json.optString("coord");
			if (!CommonUtil.isBlank(coord))
			{
				article.coord.lat = coord.split(",")[1];
				article.coord.longa = coord.split(",")[0];
			}

			JSONObject groupJson = json.optJSONObject("group");
			if (groupJson != null)
			{
				article.groupId = groupJson.optString("id");
				article.groupName = groupJson.optString("title");// 添加分组的名称
				// The default group is shown under the fixed collection name instead of its own
				// title.
				if (groupJson.optBoolean("is_default"))
				{
					article.groupName = "我的收藏";
				}
			}

			JSONObject thumbnailJson = json.optJSONObject("thumbnail");
			if (thumbnailJson != null)
			{
				article.thumbnailId = thumbnailJson.optInt("id");
				article.thumbnailUrl = thumbnailJson.optString("url");
			}

			JSONObject masterJson = json.optJSONObject("master");
			if (masterJson != null)
			{
				article.master.firstname = masterJson.optString("first_name");
				article.master.lastname = masterJson.optString("last_name");
				article.master.username = masterJson.optString("username");
			}

			JSONObject imageset = json.optJSONObject("imageset");
			if (imageset != null)
			{
				article.imageset = ArticleImageSetEntity.getInstanceFromJson(imageset);
			}

			JSONArray imagesArray = json.optJSONArray("images");
			if (imagesArray != null && imagesArray.length() > 0)
			{
				for (int index = 0; index < imagesArray.length(); index++)
				{
					JSONObject obj = imagesArray.optJSONObject(index);
					ArticleImageEntity articleImage = ArticleImageEntity.getInstanceFromJson(obj);
					article.images.add(articleImage);
				}
				// 取第1张动态图片作为大缩略图
				article.bigThumbnailUrl = article.images.get(0).mediaFile.url;
			}

			JSONArray weblinksArray = json.optJSONArray("weblinks");
			if (weblinksArray != null && weblinksArray.length() > 0)
			{
				for (int index = 0; index < weblinksArray.length(); index++)
				{
					JSONObject obj = weblinksArray.optJSONObject(index);
					WebLinkEntity weblinkEntity = WebLinkEntity.getInstanceFromJson(obj);
					article.weblinks.add(weblinkEntity);
				}
				// The first web link also becomes webLink; with no links webLink stays the empty
				// default.
				article.webLink = article.weblinks.get(0);
			}

			JSONObject ctype = json.optJSONObject("ctype");
			if (ctype != null)
			{
				article.ctype = CtypeEntity.getInstanceFromJson(ctype);
			}
			article.json = json.toString();
		}
		return article;
	}

	public String getCtime()
	{
		return ctime;
	}

	/**
	 * Prefers the thumbnail URL and falls back to the first image's URL when it is blank; both may
	 * be null.
	 */
	public String getThumbnail()
	{
		return CommonUtil.isBlank(thumbnailUrl) ? bigThumbnailUrl : thumbnailUrl;
	}

	public String getUtime()
	{
		return utime;
	}

	/**
	 * Stores the date after CommonUtil.getFormatTime, so getCtime returns the formatted form, not
	 * the raw input.
	 */
	public void setCtime(String date)
	{
		this.ctime = CommonUtil.getFormatTime(date);
	}

	public void setUtime(String date)
	{
		this.utime = CommonUtil.getFormatTime(date);
	}

}
