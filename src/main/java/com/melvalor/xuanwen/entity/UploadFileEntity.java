/*
 * Describes an upload: the local file to send plus server fields parsed from JSON, including a
 * nested media url and size. The creation time passes through CommonUtil.getFormatTime in
 * setCtime.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import java.io.File;

import org.json.JSONObject;

public class UploadFileEntity {
	public static final String FTYPE_IMAGE = "image";
	public static final String FTYPE_FILE = "file";
	public static final String FTYPE_MEDIA = "media";

	public String id;
	private String ctime;
	public File upload_file;
	/**
	 * Defaults to "android" and is not read from JSON.
	 */
	public String source = "android";
	public MediaDetail mediaDetail;
	public String mediaHtml;
	public String title;
	public String ftype;

	/**
	 * The title defaults to the current time in milliseconds. getInstanceFromJson overwrites it
	 * with "title", which is "" when the key is absent.
	 */
	public UploadFileEntity() {
		mediaDetail = new MediaDetail();
		title = System.currentTimeMillis() + "";
	}

	/**
	 * This is an inner, non-static class, so it must be created through an outer instance, as the
	 * constructor does. The parser writes into that preset instance.
	 */
	public class MediaDetail {
		public String url = "";
		public String size = "";
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}

	public static UploadFileEntity getInstanceFromJson(JSONObject json) {
		UploadFileEntity entity = null;

		if (null != json) {
			entity = new UploadFileEntity();
			entity.id = json.optString("id");
			entity.setCtime(json.optString("ctime"));
			entity.title = json.optString("title");
			entity.mediaHtml = json.optString("mediaHtml");
			entity.ftype = json.optString("ftype");
			JSONObject jsonObj = json.optJSONObject("mediaDetail");
			if (null != jsonObj) {
				entity.mediaDetail.url = jsonObj.optString("url");
				entity.mediaDetail.size = jsonObj.optString("size");		
			}
		}

		return entity;
	}
}
