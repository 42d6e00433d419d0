/*
 * Holds a title and url read from a JSON object, both "" when their keys are absent; null input
 * returns null.
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

public class MediaFileEntity {
	public String title = "";
	public String url = "";
	
	public static MediaFileEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		MediaFileEntity entity = new MediaFileEntity();
		entity.title = json.optString("title");
		entity.url = json.optString("url");
		
		return entity;
	}
}
