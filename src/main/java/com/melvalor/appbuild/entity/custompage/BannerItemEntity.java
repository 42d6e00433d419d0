/*
 * Builds one carousel slide: the shared widget fields plus a description, which is an empty string
 * when descr is absent.
 */
package com.melvalor.appbuild.entity.custompage;

import org.json.JSONObject;

public class BannerItemEntity extends AbsBaseCustomEntity {
	/**描述*/
	public String descr = "";
	
	
	public static BannerItemEntity getInstanceFromJson(JSONObject json){
		if(json==null){
			return null;
		}
		
		BannerItemEntity instance = new BannerItemEntity();
		
		AbsBaseCustomEntity.setInstanceFromJson(json, (AbsBaseCustomEntity) instance);
		
		instance.descr = json.optString("descr");
		
		return instance;
	}
}
