/*
 * Parses a banner carousel description from JSON into a type, a list of slides and sizing data,
 * and keeps interval and height as raw text. getInterval and getHeight later turn that text into
 * milliseconds and pixels, with defaults as fallbacks. Each element of "images" is handed to
 * CarouselItemEntity.getInstanceFromJson.
 */
package com.melvalor.appbuild.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarouselEntity {
	public static final String TYPE_SPLASH = "splash";	// 启动Splash
	public static final String TYPE_DESKTOP = "desktop";	//底部Diktop FragPager
	public static final String TYPE_WEB = "web";	//默认Web
	
	/**
	 * Fallback in milliseconds, returned by getInterval when the stored text is not an integer or
	 * gives a negative value.
	 */
	public static final int DEFAULT_INTERVAL = 3000;
	public static final int DEFAULT_HEIGHT = 350;
	
	public String type = "";
	/**
	 * Raw "interval" text in seconds, left unparsed until getInterval.
	 */
	private String interval = "";
	/**
	 * Raw "height" text, which the factory also tries to read as a JSON object holding a width and
	 * a height.
	 */
	private String height = "";
	public int dstW;
	public int dstH;
	public List<CarouselItemEntity> items = new ArrayList<CarouselItemEntity>();

	public static CarouselEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		CarouselEntity entity = new CarouselEntity();
		entity.type = json.optString("banner_type");
		entity.interval = json.optString("interval");
		entity.height = json.optString("height");
		try {
			// A plain number such as "350" is not JSON object text, so parsing throws and dstW and
			// dstH stay 0; getHeight reads the same text as an integer instead.
			JSONObject jsonHeight = new JSONObject(entity.height);
			if(jsonHeight != null){
				entity.dstW = jsonHeight.optInt("width"); 
				entity.dstH = jsonHeight.optInt("height");;
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		JSONArray images = json.optJSONArray("images");
		if (images != null && images.length() > 0) {
			for (int i = 0; i < images.length(); i++) {
				JSONObject image = images.optJSONObject(i);
				// A null or non-object element gives a null item, and that item is still added, so
				// the list keeps the array's positions.
				CarouselItemEntity item = CarouselItemEntity.getInstanceFromJson(image);
				entity.items.add(item);
			}
		}
		return entity;
	}
	
	@Deprecated
	public int getHeight(){
		try {
			int mHeight = Integer.valueOf(height);
			if (mHeight > 0) return mHeight;
		} catch (Exception e) { e.printStackTrace(); }
		return DEFAULT_HEIGHT;
	}
	
	public int getInterval(){
		try {
			// Seconds become milliseconds, so "5" gives 5000. "0" gives 0 and is returned, while
			// "abc" or "-2" fall back to 3000.
			int mInterval = Integer.valueOf(interval).intValue()*1000;
			if (mInterval >= 0) return mInterval;
		} catch (Exception e) { e.printStackTrace(); }
		return DEFAULT_INTERVAL;
	}

}
