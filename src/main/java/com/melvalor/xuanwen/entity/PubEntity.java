/*
 * Parses a published item from JSON and nests an ArticleEntity. Its time-like fields are run
 * through CommonUtil.getFormatTime in the setters. Items are ordered by distance, which
 * getInstanceFromJson leaves at 0.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import org.json.JSONObject;

public class PubEntity implements Comparable<PubEntity> {
	private static final String TAG = "PubEntity";

	public String pubId;
	public int approve;
	public String descr;
	public String approveDescr;
	public String limbId;
	public String leafId;
	public ArticleEntity article;
	private String ctime;
	private String utime;
	public String idx;
	public String json;
	public float distance;
	public boolean isPush;
	 
	
	public static PubEntity getInstanceFromJson(JSONObject json) {
		PubEntity entity = null;
		
		if(json != null){
			entity = new PubEntity();
			entity.pubId = json.optString("id");
			// idx goes through setIdx, so it is formatted the same way as ctime and utime.
			entity.setIdx(json.optString("idx"));
			// descr and approveDescr are null rather than "" when their keys are absent, unlike
			// the other string fields.
			entity.descr = json.optString("descr", null);
			entity.approveDescr = json.optString("approve_desc", null);
			entity.isPush = json.optBoolean("push");
			entity.approve = json.optInt("approve");
			entity.limbId = json.optString("limb_id");
			entity.leafId = json.optString("leaf_id");
			entity.setCtime(json.optString("ctime"));
			entity.setUtime(json.optString("utime"));
			entity.json = json.toString();
			
			// article stays null when the JSON has no "article" object.
			JSONObject jsonObj = json.optJSONObject("article");
			if(jsonObj!=null){ 
				entity.article = ArticleEntity.getInstanceFromJson(jsonObj);  
			} 
		}
		
		return entity;
	}

	/**
	 * Sorting a list of these with Collections.sort puts the smallest distance first.
	 */
	@Override
	public int compareTo(PubEntity another) {
		// Distances are compared as floats, so even close values such as 2.7 and 2.1 keep their order.
		return Float.compare(distance, another.distance);
	}

	public String getCtime() {
		return ctime;
	}

	public String getUtime() {
		return utime;
	}

	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}

	public void setUtime(String utime) {
		this.utime = CommonUtil.getFormatTime(utime);
	}

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = CommonUtil.getFormatTime(idx);
	}
}
