/*
 * Builds a customer-service group from JSON. Each element of its "user" array is parsed through
 * CustomServiceEntity.getInstanceFromJson, and every agent is stamped with the group's id so it
 * can be traced back to its group.
 */
package com.melvalor.appbuild.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客服组信息
 */
public class CustomServiceGroupEntity {
	
	public String id = "";
	public String title = "";
	public List<CustomServiceEntity> users= new ArrayList<CustomServiceEntity>();

	/**
	 * data[i].user:[xxx,xxx,xxx] 客服组内有s名客服，以list形式给出
	 */
	public static CustomServiceGroupEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		CustomServiceGroupEntity entity = new CustomServiceGroupEntity();
		entity.id = json.optString("id");
		entity.title = json.optString("title");
		
		JSONArray userArray = json.optJSONArray("user");
		if (userArray != null && userArray.length() > 0) {
			for (int j = 0; j < userArray.length(); j++) {
				CustomServiceEntity user = CustomServiceEntity.getInstanceFromJson(userArray.optJSONObject(j));
				// groupId is set only here, after the agent is parsed, because the agent parser
				// does not read a group id.
				user.groupId = entity.id;
				entity.users.add(user);
			}
		}
		
		return entity;
	}

}
