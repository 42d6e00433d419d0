/*
 * Maps a publication record from JSON and flattens the nested "leaf" object into its title and id.
 * ctime and utime are formatted through CommonUtil.getFormatTime.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class PubRecordEntity implements Serializable{
	public String pub_id;
	public String limb;
	public String leaf;
	public String ctime;
	public String utime;
	public String leaf_id;
	
	public static PubRecordEntity getInstanceFromJson(JSONObject json){
		PubRecordEntity entity = null;
		
		if(null != json){
			entity = new PubRecordEntity();
			entity.limb = json.optString("limb");
			entity.ctime = CommonUtil.getFormatTime(json.optString("ctime"));
			entity.pub_id = json.optString("id");
			entity.utime = CommonUtil.getFormatTime(json.optString("utime"));
			
			// Without a "leaf" object, leaf and leaf_id remain null.
			JSONObject leafJson = json.optJSONObject("leaf");
			if(null != leafJson){
				entity.leaf = leafJson.optString("title");
				entity.leaf_id = leafJson.optString("id");
			}
			
		}
		
		return entity;
	}

}
