/*
 * Parses a top entry: plain string fields, a URL-decoded descr, the nested leaf and the raw JSON
 * text.
 */
package com.melvalor.xuanwen.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class LeafTopEntity {
	public String idx;
	public String descr;
	public String pid;
	public String link;
	public String img_url;
	public String id;
	/**
	 * Starts as an empty leaf and is replaced only when a leaf object is present.
	 */
	public LeafEntity leaf = new LeafEntity();
	public String json;
	
	/*
	 * { "idx":1--(int): 0
    "descr": 叶子的标题--(string): 1
    "pid": "id003333"--(string): 2
    "link": ""--(string): 3
    "img_url": "资源的URL"--(string): 4
    "leaf":{{详细的车页对象}}--(Object): 5
}
	 * 
	 * 
	 * */
	public static LeafTopEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		LeafTopEntity entity = new LeafTopEntity();
		// Read as text even when the JSON holds a number, so 1 becomes "1".
		entity.idx = json.optString("idx");
		try {
			// descr arrives URL-encoded, so "a%20b" or "a+b" becomes "a b"; the encoding exception
			// path leaves descr null.
			entity.descr = URLDecoder.decode( json.optString("descr") , "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		entity.pid = json.optString("pid");
		entity.link = json.optString("link");
		entity.img_url = json.optString("img_url");
		entity.id = json.optString("id");
		entity.json = json.toString();
		
		JSONObject leafJson = json.optJSONObject("leaf");
		if(leafJson != null)
		{
			entity.leaf = LeafEntity.getInstanceFromJson(leafJson);
		}

		return entity;
	}
}
