/*
 * Serializable set of head fields read from JSON: an id plus the strings under head50, head100 and
 * head320, each "" when its key is absent.
 */
package com.melvalor.xuanwen.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class HeadEntity implements Serializable{
	public String id;
	public String head50;
	public String head100;
	public String head320;

	public static HeadEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		HeadEntity head = new HeadEntity();
		head.id = json.optString("id");
		head.head50 = json.optString("head50");
		head.head100 = json.optString("head100");
		head.head320 = json.optString("head320");
		
		return head;
	}
}
