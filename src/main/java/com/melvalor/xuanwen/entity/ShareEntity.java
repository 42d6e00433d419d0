/*
 * Parses a share record from JSON with nested operator, master and article objects. It formats the
 * creation and read times through CommonUtil.getFormatTime and logs the parsed fields at info
 * level. The whole input is kept as a string in json.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import org.json.JSONObject;

public class ShareEntity {
	private static final String TAG = "ShareEntity";
	public ArticleEntity article;
	public UserEntity master;
	private String ctime;
	public String id;
	private String readTime;
	public String json = "";
	public UserEntity opMaster;
	
	/**
	 * opMaster starts as an empty user, so the unconditional opMaster log lines below have an
	 * object to read even when "op_master" is absent. master and article have no such default.
	 */
	public ShareEntity(){
		opMaster = new UserEntity();
	}
	
	public static ShareEntity getInstanceFromJson(JSONObject json) {
		ShareEntity entity = null;
		
		if(json != null){
			entity = new ShareEntity();
			
			entity.id = json.optString("id");
			// Both times go through the setters, so they are stored already formatted.
			entity.setCtime(json.optString("ctime"));
			entity.setReadTime(json.optString("readtime"));
			entity.json = json.toString();
			
			JSONObject jsonObj = json.optJSONObject("op_master");
			if(jsonObj != null){
				entity.opMaster = UserEntity
						.getInstanceFromJson(jsonObj);
			}	
			
			jsonObj = json.optJSONObject("master");
			if(jsonObj != null){
				entity.master = UserEntity
						.getInstanceFromJson(jsonObj);
			}	
			
			jsonObj = json.optJSONObject("article");
			if(jsonObj != null){
				entity.article = ArticleEntity
						.getInstanceFromJson(jsonObj);
			}		
			
			// The log lines read the getters, so they show the formatted times rather than the raw
			// JSON values.
			LogUtil.i(TAG, "share id:" + entity.id);
			LogUtil.i(TAG, "share ctime:" + entity.getCtime());
			LogUtil.i(TAG, "share readtime:" + entity.getReadTime());
			// master is only logged when the JSON carried a "master" object.
			if(entity.master != null){
				LogUtil.i(TAG, "share master firstname:" + entity.master.firstname);
				LogUtil.i(TAG, "share master lastname:" + entity.master.lastname);
				LogUtil.i(TAG, "share master username:" + entity.master.username);
			}
			LogUtil.i(TAG, "share opMaster firstname:" + entity.opMaster.firstname);
			LogUtil.i(TAG, "share opMaster lastname:" + entity.opMaster.lastname);
			LogUtil.i(TAG, "share opMaster username:" + entity.opMaster.username);
			LogUtil.i(TAG, "-----------------------------------------");
		}
		
		return entity;
	}

	public String getCtime() {
		return ctime;
	}

	public String getReadTime() {
		return readTime;
	}

	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}

	public void setReadTime(String readTime) {
		this.readTime = CommonUtil.getFormatTime(readTime);
	}
}
