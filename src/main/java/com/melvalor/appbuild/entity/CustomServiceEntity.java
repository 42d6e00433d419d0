/*
 * Maps one customer-service agent from JSON. groupId, unreadCount and chatMessage are not read
 * from JSON; CustomServiceGroupEntity fills in groupId.
 */
package com.melvalor.appbuild.entity;

import com.melvalor.xuanwen.entity.ChatMessage;

import org.json.JSONObject;

/**
 * 客服人员信息
 */
public class CustomServiceEntity {
	
	public String id = "";
	public String groupId = "";
	public String groupName = "";
	public String nickname = "";
	public String descr = "";
	public String username = "";
	public int unreadCount = 0;
	public ChatMessage chatMessage = null;

	public static CustomServiceEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		CustomServiceEntity entity = new CustomServiceEntity();
		entity.id = json.optString("id");
		// The display name comes from "cs_name", and the group name comes from "cs_group".
		entity.nickname = json.optString("cs_name");
		entity.groupName = json.optString("cs_group"); 
		entity.descr = json.optString("descr");
		entity.username = json.optString("user");
		
		return entity;
	}

}
