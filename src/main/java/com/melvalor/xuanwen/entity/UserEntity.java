/*
 * Parses a user's names and username from JSON and nests a profile read from the "get_profile"
 * object.
 */
package com.melvalor.xuanwen.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class UserEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String firstname;
	public String lastname;
	public String username;
	public UserProfileEntity profile;
	
	/**
	 * profile is never null after construction; the parser replaces it only when "get_profile" is
	 * present.
	 */
	public UserEntity(){
		profile = new UserProfileEntity();
	}
	
	public static UserEntity getInstanceFromJson(JSONObject json) {
		UserEntity entity = null;
		
		if(json != null){
			entity = new UserEntity();
			
			entity.firstname = json.optString("first_name");
			entity.lastname = json.optString("last_name");
			entity.username = json.optString("username");
			
			JSONObject profileJson = json.optJSONObject("get_profile");
			if(profileJson != null){
				entity.profile = UserProfileEntity
						.getInstanceFromJson(profileJson);
			}
		}
		
		return entity;
	}
	
}
