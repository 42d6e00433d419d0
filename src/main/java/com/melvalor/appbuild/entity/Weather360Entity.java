/*
 * Turns a weather-forecast JSON reply into display strings: the city, a PM2.5 line, and a weekday
 * name, temperature range and weather description for each of five days. Each day's values come
 * from its "info" object, whose "day" and "night" arrays getTemp and getWeather read by position.
 * getWeekOfDate maps the "date" text to a Chinese weekday name.
 */
package com.melvalor.appbuild.entity;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 360天气预报实体
 */
public class Weather360Entity {
	/**
	 * These are defaults for a directly built instance; the factory replaces city and cityid with
	 * values from "area".
	 */
	public String city = "南京";
	public String cityid = "101190101";
	public String pm25 = "PM2.5 暂无数据";
	
	// Weather 时间 温度 天气
	public String week1, temp1, weather1;
	public String week2, temp2, weather2;
	public String week3, temp3, weather3;
	public String week4, temp4, weather4;
	public String week5, temp5, weather5;
	
	public String fx1;

	public static Weather360Entity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		Weather360Entity entity = new Weather360Entity();
		
		// Both values come from the third entry of "area", which is itself an array: its first
		// item is the city name and its second is the id.
		entity.city = json.optJSONArray("area").optJSONArray(2).optString(0);
		entity.cityid = json.optJSONArray("area").optJSONArray(2).optString(1);
		
		// PM2.5
		JSONObject jsonPm25 = json.optJSONObject("pm25");
		if(jsonPm25 != null){
			// Only the first item of the nested "pm25" array is shown, after the prefix "PM2.5 ".
			entity.pm25 = "PM2.5 "+jsonPm25.optJSONArray("pm25").optString(0);
		}
		
		JSONArray jsonWeather = json.optJSONArray("weather");
		if (jsonWeather != null) {
			// The five days are read by index 0 to 4, so the "weather" array needs at least five
			// day objects.
			entity.week1 = getWeekOfDate(jsonWeather.optJSONObject(0).optString("date"));
			entity.week2 = getWeekOfDate(jsonWeather.optJSONObject(1).optString("date"));
			entity.week3 = getWeekOfDate(jsonWeather.optJSONObject(2).optString("date"));
			entity.week4 = getWeekOfDate(jsonWeather.optJSONObject(3).optString("date"));
			entity.week5 = getWeekOfDate(jsonWeather.optJSONObject(4).optString("date"));
			
			entity.temp1 = getTemp(jsonWeather.optJSONObject(0).optJSONObject("info"));
			entity.temp2 = getTemp(jsonWeather.optJSONObject(1).optJSONObject("info"));
			entity.temp3 = getTemp(jsonWeather.optJSONObject(2).optJSONObject("info"));
			entity.temp4 = getTemp(jsonWeather.optJSONObject(3).optJSONObject("info"));
			entity.temp5 = getTemp(jsonWeather.optJSONObject(4).optJSONObject("info"));
			
			entity.weather1 = getWeather(jsonWeather.optJSONObject(0).optJSONObject("info"));
			entity.weather2 = getWeather(jsonWeather.optJSONObject(1).optJSONObject("info"));
			entity.weather3 = getWeather(jsonWeather.optJSONObject(2).optJSONObject("info"));
			entity.weather4 = getWeather(jsonWeather.optJSONObject(3).optJSONObject("info"));
			entity.weather5 = getWeather(jsonWeather.optJSONObject(4).optJSONObject("info"));
			
			// fx1 is built from fields 3 and 4 of the first day's day array, joined by a newline.
			entity.fx1 = jsonWeather.optJSONObject(0).optJSONObject("info").optJSONArray("day").optString(3)
			+"\n"+jsonWeather.optJSONObject(0).optJSONObject("info").optJSONArray("day").optString(4);
		}
			
		return entity;
	}
	
	public static String getTemp(JSONObject json){
		// Index 2 of the day and night arrays holds the temperatures, so "30" and "22" give
		// "30℃~22℃".
		return json.optJSONArray("day").optString(2)+"℃~"+json.optJSONArray("night").optString(2)+"℃";
	}
	
	public static String getWeather(JSONObject json){
		String day = json.optJSONArray("day").optString(1);
		String night = json.optJSONArray("night").optString(1);
		// Equal day and night conditions are printed once; otherwise they are joined with 转, so
		// "晴" and "多云" give "晴转多云".
		return day.equals(night)?day:(day+"转"+night);
	}
	
	/** 获得某日期是星期几 */
	@SuppressLint("SimpleDateFormat")
	public static String getWeekOfDate(String strDate) {  
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
		Date dt = null;
		try {
			dt = format.parse(strDate);
		} catch (Exception e) { e.printStackTrace(); }  

		String[] weekDaysName = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };  
	    String[] weekDaysCode = { "0", "1", "2", "3", "4", "5", "6" } ;
	      
	    Calendar calendar = Calendar.getInstance();  
	    calendar.setTime(dt);  
	    //一周的第几天  
	    int intWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;  
		return weekDaysName[intWeek];
	}

}
