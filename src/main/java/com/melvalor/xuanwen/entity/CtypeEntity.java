/*
 * Serializable holder for id, title and systitle read by getInstanceFromJson, which returns null
 * for null input and leaves "" for any missing key.
 */
package com.melvalor.xuanwen.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class CtypeEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	public String id = "";
	public String title = "";
	public String systitle = "";
	
	public static CtypeEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		CtypeEntity entity = new CtypeEntity();
		entity.id = json.optString("id");
		entity.title = json.optString("title");
		entity.systitle = json.optString("systitle");

		return entity;
	}
}
