/*
 * Parses a tree of filter titles from JSON, recursing through "children" so each node holds its
 * sub-entries at any depth.
 */
package com.melvalor.appbuild.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 过滤器的标题实体，
 */
public class FilterEntity {
	
	public String groupTitle = "";	//仅供一级标题的标识
	public String title = "";
	/**
	 * -1 marks "not set" only on instances built directly. The factory overwrites it with optInt,
	 * which gives 0 when "id" is absent.
	 */
	public int id = -1;	//未设置ID
	public List<FilterEntity> children = new ArrayList<FilterEntity>();

	public static FilterEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		FilterEntity entity = new FilterEntity();
		entity.title = json.optString("title");
		entity.id = json.optInt("id");

		// Recursion stops at any node whose "children" is missing or empty.
		JSONArray jsonChildren = json.optJSONArray("children");
		if (jsonChildren != null && jsonChildren.length() > 0) {
			for (int i = 0; i < jsonChildren.length(); i++) {
				JSONObject childJson = jsonChildren.optJSONObject(i);
				FilterEntity childEntity = getInstanceFromJson(childJson);
				entity.children.add(childEntity);
			}
		}

		return entity;
	}

}
