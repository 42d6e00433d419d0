/*
 * Builds a grid container holding row and column counts, which default to 0 when their keys are
 * missing; its children come through the shared controls array.
 */
package com.melvalor.appbuild.entity.custompage;

import org.json.JSONObject;

public class GridEntity extends AbsBaseCustomEntity {
	public int rows;
	public int columns;
	
	public static GridEntity getInstanceFromJson(JSONObject json){
		if(json==null){
			return null;
		}
		
		GridEntity instance = new GridEntity();
		
		AbsBaseCustomEntity.setInstanceFromJson(json, (AbsBaseCustomEntity) instance);
		
		instance.rows = json.optInt("rows");
		instance.columns = json.optInt("columns");
		
		return instance;
	}
}
