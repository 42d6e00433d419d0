/*
 * Parses a market shop listing: an id, a title and its publications. Each element of the
 * "publications" array is converted by PubEntity.getInstanceFromJson and added in array order.
 */
package com.melvalor.appbuild.entity;

import com.melvalor.xuanwen.entity.PubEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 集市的商店商品信息
 */
public class ShopItemEntity {

	public String id = "";
	public String title = "";
	public List<PubEntity> pubs = new ArrayList<PubEntity>();

	public static ShopItemEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		ShopItemEntity entity = new ShopItemEntity();
		entity.id = json.optString("id");
		entity.title = json.optString("title");

		JSONArray jasonPubs = json.optJSONArray("publications");
		if (jasonPubs != null && jasonPubs.length() > 0) {
			// The length is read once into n. A null element is passed to PubEntity, and whatever
			// it returns is added.
			for (int i = 0, n = jasonPubs.length(); i < n; i++) {
				JSONObject pubsJson = jasonPubs.optJSONObject(i);
				PubEntity pubEntity = PubEntity.getInstanceFromJson(pubsJson);
				entity.pubs.add(pubEntity);
			}
		}
		
		return entity;
	}
}
