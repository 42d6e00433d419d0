/*
 * Reads a permission record from JSON: a title and a description, plus read, create, update and
 * delete flags taken from a nested "permissionfunc" object.
 */
package com.melvalor.appbuild.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 权限实体
 */
public class PermissionEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public boolean read = false;
	public boolean create = false;
	public boolean update = false;
	public boolean delete = false;
	public String systitle = "";
	public String descr = "";

	public static PermissionEntity getInstanceFromJson(JSONObject json) {
		if (json == null) return null;
		PermissionEntity entity = new PermissionEntity();
		entity.systitle = json.optString("systitle");
		entity.descr = json.optString("descr");
		
		JSONObject jsonPermFunc = json.optJSONObject("permissionfunc");
		// Without the nested object, all four flags stay false. optBoolean also gives false for a
		// missing key and accepts the strings "true" and "false".
		if(jsonPermFunc != null){
			entity.read = jsonPermFunc.optBoolean("pread");
			entity.create = jsonPermFunc.optBoolean("pcreate");; 
			entity.update = jsonPermFunc.optBoolean("pupdate");; 
			entity.delete = jsonPermFunc.optBoolean("pdelete");; 
		}

		return entity;
	}

}
