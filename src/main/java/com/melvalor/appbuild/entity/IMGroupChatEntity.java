/*
 * Maps one chat group from JSON, renaming the server keys "roomname", "groupstatus" and
 * "headphoto" to fields. status holds the raw value, which the three constants name: the group can
 * be applied to, its application is under review, or it has been joined.
 */
package com.melvalor.appbuild.entity;

import org.json.JSONObject;

/**
 * 群组聊天室信息
 */
public class IMGroupChatEntity {
	public static final String GROUP_STATUS_APPLY = "apply";	//可申请的群组
	public static final String GROUP_STATUS_APPLYING = "applying";	//申请中（审核中）群组
	public static final String GROUP_STATUS_APPLIED = "applied";	//已通过（加入）群组
	
	public String id = "";
	public String title = "";
	public String roomName = "";
	public String status = "";
	public String icon = "";

	public static IMGroupChatEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		IMGroupChatEntity entity = new IMGroupChatEntity();
		entity.id = json.optString("id");
		entity.title = json.optString("title");
		entity.roomName = json.optString("roomname");
		entity.status = json.optString("groupstatus");
		entity.icon = json.optString("headphoto");

		return entity;
	}

}
