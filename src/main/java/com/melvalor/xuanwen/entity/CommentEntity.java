/*
 * Builds a comment record from a server JSON object: text fields, a nested master user and
 * article, and four resource lists (videos, audios, images, attachs), each filled element by
 * element through ResourceEntity. Times pass through CommonUtil.getFormatTime on the way in, and
 * the whole input is kept as text in json.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentEntity {
	public String content;
	public String id;
	public String json;
	
	/**
	 * Nested objects and lists start non-null, so they stay usable when the JSON omits those keys;
	 * a present key replaces the default with the parsed object.
	 */
	public UserEntity master = new UserEntity();
	public ArticleEntity article = new ArticleEntity();
	public List<ResourceEntity> videos = new ArrayList<ResourceEntity>();
	public List<ResourceEntity> audios = new ArrayList<ResourceEntity>();
	public List<ResourceEntity> images = new ArrayList<ResourceEntity>();
	public List<ResourceEntity> attachs = new ArrayList<ResourceEntity>();
	
	private String ctime;
	private String readtime;

	public static CommentEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		CommentEntity commentEntity = new CommentEntity();
		// Goes through the setter, so the stored value is the formatted time rather than the raw
		// string.
		commentEntity.setCtime(json.optString("ctime"));	//(string): 附言创建时间
		
		commentEntity.content = json.optString("content");	//(string): 附言内容
		
		JSONObject master = json.optJSONObject("master");
		if(master != null)
			commentEntity.master = UserEntity.getInstanceFromJson(master);
		
		JSONObject article = json.optJSONObject("article");
		if(article != null)
			commentEntity.article = ArticleEntity.getInstanceFromJson(article);
		
		JSONArray videos = json.optJSONArray("videos");
		if(videos != null)
		{
			ResourceEntity entity;
			// Slots are parsed in array order; a slot that is not an object reaches ResourceEntity
			// as null from optJSONObject.
			for(int i=0; i < videos.length(); i++)
			{
				entity = ResourceEntity.getInstanceFromJson(videos.optJSONObject(i));
				commentEntity.videos.add(entity);
			}
		}
		
		JSONArray audios = json.optJSONArray("audios");
		if(audios != null)
		{
			ResourceEntity entity;
			for(int i=0; i < audios.length(); i++)
			{
				entity = ResourceEntity.getInstanceFromJson(audios.optJSONObject(i));
				commentEntity.audios.add(entity);
			}
		}
		
		JSONArray images = json.optJSONArray("images");
		if(images != null)
		{
			ResourceEntity entity;
			for(int i=0; i < images.length(); i++)
			{
				entity = ResourceEntity.getInstanceFromJson(images.optJSONObject(i));
				commentEntity.images.add(entity);
			}
		}
		
		JSONArray attachs = json.optJSONArray("attachs");
		if(attachs != null)
		{
			ResourceEntity entity;
			for(int i=0; i < attachs.length(); i++)
			{
				entity = ResourceEntity.getInstanceFromJson(attachs.optJSONObject(i));
				commentEntity.attachs.add(entity);
			}
		}
		
		commentEntity.id = json.optString("id");
		commentEntity.setReadtime(json.optString("readtime"));	//(string): 附言阅读时间
		// Keeps the full input serialized, including keys not mapped to any field.
		commentEntity.json = json.toString();
		
		return commentEntity;
	}
	
	public String getCtime() {
		return ctime;
	}
	
	public String getReadtime() {
		return readtime;
	}
	
	/**
	 * Both time setters store CommonUtil.getFormatTime's output instead of the argument itself.
	 */
	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}
	
	public void setReadtime(String readtime) {
		this.readtime = CommonUtil.getFormatTime(readtime);
	}
}
