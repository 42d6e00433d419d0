/*
 * Parses a user profile from a MyJsonObj copy of the input JSON. Most strings default to "", and a
 * HeadEntity is nested for the "head" object.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.MyJsonObj;

import java.io.Serializable;

import org.json.JSONObject;

public class UserProfileEntity implements Serializable {
	private static final long serialVersionUID = -7270335288660403614L;
	public String first_name;
	public String last_name;
	public String city;
	public String username;
	public String mood = "";
	public String gender;
	public String prov;
	public String company;
	public String birthday;
	public HeadEntity head;
	public String email;
	public String sinaId;
	public String qqId;
	public String wxOpenid;
	
	/**
	 * head starts as an empty HeadEntity and is replaced only when "head" is present.
	 */
	public UserProfileEntity(){
		head = new HeadEntity();
	}

	public static UserProfileEntity getInstanceFromJson(JSONObject json) {

		UserProfileEntity entity = null;
		
		if(json != null){
			entity = new UserProfileEntity();
			
			// Any exception from building or reading MyJsonObj is printed and swallowed. The
			// entity is then returned with whatever fields were set before the failure.
			try {
				MyJsonObj myJson = new MyJsonObj(json.toString());
				
				entity.city = myJson.optString("city", "");
				entity.username = myJson.optString("username", "");
				entity.first_name = myJson.optString("first_name", "");
				entity.last_name = myJson.optString("last_name", "");
				entity.mood = myJson.optString("mood", "");
				// gender is the one field that defaults to "true" rather than "".
				entity.gender = myJson.optString("gender", "true");
				entity.company = myJson.optString("company", "");
				entity.birthday = myJson.optString("birthday", "");
				entity.prov = myJson.optString("prov", "");
				entity.email = myJson.optString("email", "");
				// The third-party id fields come from the keys "uid", "openid" and "wx_openid".
				entity.sinaId = myJson.optString("uid", "");
				entity.qqId = myJson.optString("openid", "");
				entity.wxOpenid = myJson.optString("wx_openid", "");
				
				JSONObject jsonObj = myJson.optJSONObject("head");
				if(jsonObj !=null){
					entity.head = HeadEntity.getInstanceFromJson(jsonObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		return entity;
	}

}
