/*
 * Maps a contact JSON object to public fields, copying the tag list and parsing an optional nested
 * group through ContactGroupEntity, then logs each text field through LogUtil before returning.
 * Missing string keys become "" through optString; head keeps its default because nothing here
 * reads it from JSON.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactEntity {
	public String id;
	public String title;
	public String gender;
	public String birthday;
	public String city;
	public String phone;
	public String prov;
	public String username = "";
	/**
	 * Stays null when the JSON has no group object, unlike tag_list and head, which start
	 * non-null.
	 */
	public ContactGroupEntity group;
	public List<String> tag_list = new ArrayList<String>();
	public HeadEntity head = new HeadEntity();
	
	private static final String TAG = "ContactEntity";
	

	public static ContactEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		ContactEntity contactEntity = new ContactEntity();
		
		contactEntity.id = json.optString("id");
		contactEntity.title = json.optString("title");
		contactEntity.phone = json.optString("phone");
		contactEntity.gender = json.optString("gender");
		contactEntity.prov = json.optString("prov","");
		contactEntity.city = json.optString("city","");
		contactEntity.birthday = json.optString("birthday","");
		// optString gives "" only for a missing key, so this also turns any value
		// CommonUtil.isBlank treats as blank into "".
		if( CommonUtil.isBlank( contactEntity.birthday ) )
		{
			contactEntity.birthday = "";
		}
		
		JSONArray tags = json.optJSONArray("tag_list");
		if(tags != null)
		{
			for( int i=0; i < tags.length(); i++ )
			{
				// optString converts each element to text, so a numeric tag 7 is stored as "7".
				contactEntity.tag_list.add( tags.optString( i ) );
			}
		}
		
		JSONObject group = json.optJSONObject("group");
		if(group != null)
		{
			contactEntity.group = ContactGroupEntity.getInstanceFromJson(group);
		}
		
		// Logs every parsed contact at info level, one line per field and then a separator.
		LogUtil.i(TAG,"contact id:" + contactEntity.id);	//(string): 通讯录ID
		LogUtil.i(TAG,"contact title:" + contactEntity.title);	//(string): 通讯录 名称
		LogUtil.i(TAG,"contact phone:" + contactEntity.phone);	//(string): 通讯录 号码
		LogUtil.i(TAG,"contact gender:" + contactEntity.gender);	//(string): 通讯录 性别
		LogUtil.i(TAG,"contact prov:" + contactEntity.prov);	//(string): 省份 （可无）
		LogUtil.i(TAG,"contact city:" + contactEntity.city);		//(string): 城市 （可无）
		LogUtil.i(TAG,"contact birthday:" + contactEntity.birthday);	//(string): 通讯录出生日期
		LogUtil.i(TAG,"-----------------------------------------");

		return contactEntity;
	}
}
