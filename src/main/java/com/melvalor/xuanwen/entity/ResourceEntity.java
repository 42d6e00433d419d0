/*
 * Parses a resource from JSON. id, type, descr and thumbnail come from the top level, and url and
 * title come from a nested "obj" object.
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

public class ResourceEntity {
	public String id;
	public String title;
	public String descr;
	public String type;
	public String url;
	public String thumbnail;
	
	public static ResourceEntity getInstanceFromJson(JSONObject json){
		ResourceEntity entity = null;
		
		if(null != json){
			entity = new ResourceEntity();
			entity.id = json.optString("id");
			entity.type = json.optString("type");
			entity.descr = json.optString("descr");
			entity.thumbnail = json.optString("thumbnail");
			
			// url and title stay null when "obj" is missing.
			JSONObject jsonObj = json.optJSONObject("obj");
			if(null != jsonObj){
				entity.url = jsonObj.optString("url");
				entity.title = jsonObj.optString("title");
			}
		}
		
		return entity;
	}
}
