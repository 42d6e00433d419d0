/*
 * Builds a widget that carries kind, description, text, price and thumbnail strings on top of the
 * shared fields, each read as a plain string.
 */
package com.melvalor.appbuild.entity.custompage;

import org.json.JSONObject;

public class Module2Entity extends AbsBaseCustomEntity {
	public static final String BUSINESS_KIND_DS = "ds";
	public static final String BUSINESS_KIND_ZX = "zx";
		
	public String kind = "";
	public String descr = "";
	public String text = "";
	public String price = "";
	public String thumbnail = "";
	
	
	public Module2Entity(){}
	
	
	public static Module2Entity getInstanceFromJson(JSONObject json){
		if(json==null){
			return null;
		}
		
		Module2Entity instance = new Module2Entity();
		
		AbsBaseCustomEntity.setInstanceFromJson(json, (AbsBaseCustomEntity) instance);
		
		instance.kind = json.optString("kind");
		// descr and price are trimmed of surrounding whitespace, while text and thumbnail are kept
		// exactly as given.
		instance.descr = json.optString("descr").trim();
		instance.text = json.optString("text");
		instance.price = json.optString("price").trim();
		instance.thumbnail = json.optString("thumbnail");
		
		return instance;
	}
}
