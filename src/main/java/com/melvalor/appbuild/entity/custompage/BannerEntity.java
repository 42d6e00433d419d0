/*
 * Builds a carousel widget with its slide interval and an ordered list of slide entities read from
 * the items array.
 */
package com.melvalor.appbuild.entity.custompage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerEntity extends AbsBaseCustomEntity {
	public static int DEFAULT_INTERVAL = 3000;
	/**轮播间隔，单位毫秒*/
	public int interval = DEFAULT_INTERVAL;
	
	//子View List
	public List<BannerItemEntity> banners = new ArrayList<BannerItemEntity>();
	
	public static BannerEntity getInstanceFromJson(JSONObject json){
		if(json==null){
			return null;
		}
		
		BannerEntity instance = new BannerEntity();
		
		AbsBaseCustomEntity.setInstanceFromJson(json, (AbsBaseCustomEntity) instance);
		
		// A missing interval gives 3000. An explicit 0 is stored as it is, but getInterval still
		// reports 3000.
		instance.interval = json.optInt("interval",DEFAULT_INTERVAL);
		
		//子View List
		final JSONArray subArr = json.optJSONArray("items");
		if(subArr!=null && subArr.length()>0){
			for(int i=0;i<subArr.length();i++){
				final JSONObject item = subArr.optJSONObject(i);
				// A non-object entry gives null, which is still added, so banners keeps one slot
				// per array entry and may hold nulls.
				final BannerItemEntity bannerItem = BannerItemEntity.getInstanceFromJson(item);
				instance.banners.add(bannerItem);
			}
		}
		
		return instance;
	}
	
	public int getInterval() {
		if(interval == 0)
			return DEFAULT_INTERVAL;
		return interval;
	}
}
