/*
 * Builds message records from server JSON, including nested sender and receiver users and a
 * content field that may itself hold JSON text. It then formats the stored creation time for
 * display as hour-minute or month-day strings. getInstanceFromJson fills the fields, and
 * getHourTime and getMonthTime only read ctime afterward.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MessageEntity {
	public String id;
	public UserEntity sender;
	public UserEntity receiver;
	public String title = "";
	public String content = "";
	public String ctime = "";
	public String link;
	public boolean isRead = false;
	public boolean isClient;
	public boolean isAdmin;
	public boolean isAll;
	public String json;
	
	/**
	 * Sender and receiver start as empty users, so they stay non-null even when the JSON lacks
	 * those objects.
	 */
	public MessageEntity(){
		sender = new UserEntity();
		receiver = new UserEntity();
	}
	
	public static MessageEntity getInstanceFromJson(JSONObject json) {
		MessageEntity entity = null;
		
		if(json != null){
			entity = new MessageEntity();
			
			entity.id = json.optString("id");
			entity.title = json.optString("title");
			entity.link = json.optString("link");
			entity.ctime = CommonUtil.getFormatTime(json.optString("ctime"));
			entity.isClient = json.optBoolean("isclient");
			entity.isAdmin = json.optBoolean("isadmin");
			entity.isAll = json.optBoolean("isall");
			
			JSONObject jsonObj = json.optJSONObject("sender");
			if(jsonObj != null){
				entity.sender = UserEntity
						.getInstanceFromJson(jsonObj);
			}
			
			jsonObj = json.optJSONObject("receiver");
			if(jsonObj != null){
				entity.receiver = UserEntity
						.getInstanceFromJson(jsonObj);
			}
			
			// The "content" value is parsed as a nested JSON object. If it is missing or not valid
			// JSON, the constructor throws and the catch keeps the raw string instead, which is ""
			// when the key is absent.
			try {
				jsonObj = new JSONObject(json.optString("content"));
				if(jsonObj != null){
					entity.content = jsonObj.optString("content");
					String pubId = jsonObj.optString("pub_id");
					
					// When pub_id is present, a link is appended whose href is the id and whose
					// text is pub_title.
					if(!CommonUtil.isBlank(pubId)){
						String pubTitle = jsonObj.optString("pub_title");
						entity.content += "点击 " +  "<a href='" + pubId + "'>" + pubTitle +  "</a>" + " 查看详情。";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				entity.content = json.optString("content");
			}
			
			entity.json = json.toString();
		}
		
		return entity;
	}

	/**
	 * Returns "" when ctime is blank or not in yyyy-MM-dd HH:mm:ss form. Only the minutes are
	 * zero-padded, so "2021-03-04 09:05:00" gives "9:05".
	 */
	public String getHourTime() {
		String hourTime = "";
		
		if(!CommonUtil.isBlank(ctime)){
			DateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			try {
				Date date = format.parse(ctime);
				hourTime = date.getHours() + ":" + (date.getMinutes() < 10 ? "0" + date.getMinutes() : date.getMinutes() + "");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return hourTime;
	}
	
	public String getMonthTime() {
		String monthTime = "";
		
		if(!CommonUtil.isBlank(ctime)){
			DateFormat format = new SimpleDateFormat( "yyyy-MM-dd " );
			try {
				Date date = format.parse(ctime);
				// Calendar.MONTH counts from zero, hence the +1. So "2021-03-04 ..." yields 3 and
				// 4, each followed by its month or day suffix.
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				monthTime =  (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日";
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return monthTime;
	}
}
