/*
 * Holds the posting-points rule for one content type, read from JSON: two on/off flags, a point
 * type and a point amount. Missing flags read as false, and a missing amount reads as 0.
 */
package com.melvalor.appbuild.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 发帖积分实体
 */
public class UserPointEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String contentType = "";
	public boolean status = false;
	public boolean openStatus = false;
	public String pointType = "";
	public int point = 0;

	public static UserPointEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		UserPointEntity entity = new UserPointEntity();
		entity.contentType = json.optString("content_type");
		entity.status = json.optBoolean("status");
		entity.openStatus = json.optBoolean("openstatus");
		entity.pointType = json.optString("point_type");
		entity.point = json.optInt("point"); 

		return entity;
	}

}
