/*
 * Builds a widget that wraps one content item, parsed by LeafEntity from the nested leaf object.
 */
package com.melvalor.appbuild.entity.custompage;

import com.melvalor.xuanwen.entity.LeafEntity;

import org.json.JSONObject;

public class LeafContentEntity extends AbsBaseCustomEntity {
	/**实际资讯数据*/
	public LeafEntity leaf = null;
	
	public static LeafContentEntity getInstanceFromJson(JSONObject json){
		if(json==null){
			return null;
		}
		
		LeafContentEntity instance = new LeafContentEntity();
		
		AbsBaseCustomEntity.setInstanceFromJson(json, (AbsBaseCustomEntity) instance);
		
		JSONObject jLeaf = json.optJSONObject("leaf");
		// leaf stays null when the key is missing or is not an object, so readers must check it
		// before use.
		if(jLeaf!=null){
			instance.leaf = LeafEntity.getInstanceFromJson(jLeaf);
		}
		
		return instance;
	}
}
