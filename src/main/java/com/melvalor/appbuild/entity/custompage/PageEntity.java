/*
 * Builds a page widget holding its per-row count, title text and home-page flag; missing keys give
 * 0, an empty string and false.
 */
package com.melvalor.appbuild.entity.custompage;

import org.json.JSONObject;

public class PageEntity extends AbsBaseCustomEntity {
	/**一排几个*/
	public int column;
	/**文字*/
	public String text = "";
	/**是否首页*/
	public boolean isHome;
	
	
	public static PageEntity getInstanceFromJson(JSONObject json){
		if(json==null){
			return null;
		}
		
		PageEntity instance = new PageEntity();
		
		AbsBaseCustomEntity.setInstanceFromJson(json, (AbsBaseCustomEntity) instance);
		
		instance.column = json.optInt("column");
		instance.text = json.optString("text");
		instance.isHome = json.optBoolean("is_home");
		
		return instance;
	}
}
