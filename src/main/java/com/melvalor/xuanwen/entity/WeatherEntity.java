/*
 * Parses a weather report from a JSON wrapper whose data sits under a "weatherinfo" object. It
 * copies the city identity, the week, and four numbered temperature and weather strings. Null
 * input also yields null.
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

public class WeatherEntity {
	public String city;
	public String city_en;
	public String cityid;
	public String temp1;
	public String temp2;
	public String temp3; 
	public String temp4; 
	public String weather1;
	public String weather2;
	public String weather3;
	public String weather4;
	public String week;
	public String fx1;
	public String index_co;
	
	public static WeatherEntity getInstanceFromJson(JSONObject json) {
		WeatherEntity entity = null;
		if(json!=null){
			// A JSON object without "weatherinfo" makes weatherJson null, and no entity is
			// returned then.
			JSONObject weatherJson = json.optJSONObject("weatherinfo");
			if(weatherJson==null){
				return null;
			}
			entity = new WeatherEntity();
			entity.city = weatherJson.optString("city");
			entity.city_en = weatherJson.optString("city_en");
			entity.cityid = weatherJson.optString("cityid");
			entity.week = weatherJson.optString("week");
			// The numbered fields are read in parallel, temp1 through temp4 and weather1 through
			// weather4, each "" when its key is missing.
			entity.temp1 = weatherJson.optString("temp1");
			entity.temp2 = weatherJson.optString("temp2");
			entity.temp3 = weatherJson.optString("temp3");
			entity.temp4 = weatherJson.optString("temp4");
			entity.weather1 = weatherJson.optString("weather1"); 
			entity.weather2 = weatherJson.optString("weather2");
			entity.weather3 = weatherJson.optString("weather3");
			entity.weather4 = weatherJson.optString("weather4");
			entity.fx1 = weatherJson.optString("fx1");
			entity.index_co = weatherJson.optString("index_co");
		}
		
		
		return entity;
	}
	
	
}
