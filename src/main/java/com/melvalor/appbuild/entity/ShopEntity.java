/*
 * Maps a shop record from JSON, including a thumbnail and an owner that are parsed by their own
 * factories, a postal address and GPS coordinates. The address and the position arrive as JSON
 * text inside string fields and are parsed a second time. getShowAddr joins the address parts for
 * display.
 */
package com.melvalor.appbuild.entity;

import com.melvalor.xuanwen.entity.CoordEntity;
import com.melvalor.xuanwen.entity.UserEntity;

import org.json.JSONObject;

/**
 * 店铺信息
 */
public class ShopEntity {

	public String id = "";
	public String title = "";
	public String descr = "";
	public String ctime = "";
	// 地址
	public String prov = "";	//省
	public String city = "";
	public String dist = "";
	public String street = "";
	public CoordEntity coordEntity= null;	//GPS坐标
	
	public ThumbnaiEntity thumbnaiEntity = null;
	public UserEntity master = null;

	
	/**
	 * Nested objects start non-null, so a shop whose JSON lacks a thumbnail, master or position
	 * still exposes empty objects.
	 */
	public ShopEntity(){
		thumbnaiEntity = new ThumbnaiEntity();
		master = new UserEntity();
		coordEntity = new CoordEntity();
	}
	
	public static ShopEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		ShopEntity entity = new ShopEntity();
		entity.id = json.optString("id");
		entity.title = json.optString("title");
		entity.descr = json.optString("descr");
		entity.ctime = json.optString("ctime");
		
		JSONObject jsonThumb = json.optJSONObject("thumbnail");
		if(jsonThumb != null){
			entity.thumbnaiEntity = ThumbnaiEntity.getInstanceFromJson(jsonThumb);
		}
		
		JSONObject jsonMaster = json.optJSONObject("master");
		if(jsonMaster != null){
			entity.master = UserEntity.getInstanceFromJson(jsonMaster);
		}
		
		try {
			// "streetaddr" is a string holding JSON text. If it does not parse, the exception also
			// skips the position block, so the address and coordinates both keep their defaults.
			JSONObject addrJson = new JSONObject(json.optString("streetaddr"));
			if (addrJson != null){
				entity.prov = addrJson.optString("prov");
				entity.city = addrJson.optString("city"); 
				entity.dist = addrJson.optString("dist"); 
				entity.street = addrJson.optString("street");
			}
			
			// Only "lat" and "lng" are copied into the coordinate object created by the
			// constructor.
			JSONObject positionsJson = new JSONObject(json.optString("position"));
			if (positionsJson != null){
				entity.coordEntity.lat = positionsJson.optString("lat");
				entity.coordEntity.longa = positionsJson.optString("lng"); 
			}
		} catch (Exception e) { e.printStackTrace(); }

		return entity;
	}
	
	/**
	 * 获取显示的店铺地址
	 */
	public String getShowAddr(){
		// The parts are joined with no separator, so empty parts simply drop out.
		return prov + city + dist  + street;
	}

}
