/*
 * Parses a contact-group JSON object into id, title, formatted creation time and two flags,
 * logging each through LogUtil. The contacts list starts empty and is not filled here.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactGroupEntity {
	public String id;
	public String title;
	private String ctime;
	private boolean is_default;
	private boolean systype;
	
	public List<ContactEntity> contacts = new ArrayList<ContactEntity>();
	
	private static final String TAG = "ContactGroupEntity";
	
	public static ContactGroupEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		ContactGroupEntity group = new ContactGroupEntity();
		group.id = json.optString("id");
		group.title = json.optString("title");
		group.setCtime(json.optString("ctime"));	//(string): 分组创建时间
		// optBoolean yields false when the key is missing or cannot be read as a boolean.
		group.is_default = json.optBoolean("is_default");		//(boolean): true-代表该分组为默认分组，false-该分组可删除
		group.systype = json.optBoolean("systype");
		
		LogUtil.i(TAG,"ContactGroup id:" + group.id);	//(string): 分组ID
		LogUtil.i(TAG,"ContactGroup title:" + group.title);	//(string): 分组名
		// Logged after setCtime, so the formatted time is shown rather than the raw value.
		LogUtil.i(TAG,"ContactGroup ctime:" + group.ctime);	//(string): 分组创建时间
		LogUtil.i(TAG,"ContactGroup is_default:" + group.is_default);		//(boolean): true-代表该分组为默认分组，false-该分组可删除
		LogUtil.i(TAG,"ContactGroup systype:" + group.systype);
		LogUtil.i(TAG,"-----------------------------------------");

		return group;
	}
	
	public String getCtime() {
		return ctime;
	}
	
	public boolean isDefault() {
		return is_default;
	}
	
	public boolean isSystype() {
		return systype;
	}

	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}
}
