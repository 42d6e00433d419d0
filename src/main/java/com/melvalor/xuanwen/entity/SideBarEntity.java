/*
 * Parses side bar settings from JSON and fills in defaults for a blank kind and a blank selected
 * background color.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import org.json.JSONObject;

public class SideBarEntity {
	/**
	 * These are the possible kind values; LEFT is the one used when the JSON gives none.
	 */
	public static final String BOTTOM = "bottom";
	public static final String BARE = "bare";
	public static final String LEFT = "left";
	public String id = "";
	public String kind = "";
	public boolean sub;
	public boolean isHideLimb;
	public int subCount = 0;
	public String itemBgColor = "";
	
	public static SideBarEntity getInstanceFromJson(JSONObject json) {
		SideBarEntity entity = null;

		if (json != null) {
			entity = new SideBarEntity();

			entity.id = json.optString("id");

			entity.kind = json.optString("kind");
			// A missing or blank "kind" becomes LEFT.
			if(CommonUtil.isBlank(entity.kind)){
				entity.kind = LEFT;
			}
			entity.sub = json.optBoolean("sub");
			entity.isHideLimb = json.optBoolean("hide_limb");
			entity.itemBgColor = json.optString("selected_bgcolor");
			entity.subCount = json.optInt("sub_count");
			
			// A missing or blank "selected_bgcolor" falls back to #B5B5B5.
			if(CommonUtil.isBlank(entity.itemBgColor)){
				entity.itemBgColor = "#B5B5B5";
			}	
		}

		return entity;
	}

	
}
