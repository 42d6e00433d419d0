/*
 * Describes a web app entry parsed from JSON, with an icon from "logo" and a list of CtypeEntity
 * items from "ctypes". The url is private. Callers read it raw through getOriUrl, or through
 * getUrl with a channel parameter appended from the "channel" meta-data that ApplicationManager
 * supplies.
 */
package com.melvalor.xuanwen.entity;

import android.content.Context;

import com.melvalor.xuanwen.test.ApplicationManager;
import com.wgf.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAppEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String adv;
	public String descr;
	public boolean iscommend;
	public int ordercount;
	private String url;
	public String title;
	public String systitle;
	public boolean iscustom;
	public boolean issystype;
	public String id;
	public int optype;
	public List<CtypeEntity> ctypes = null;
	public IconEntity icon;
	public boolean isRequireLogin;

	/**
	 * ctypes and icon are preset, so they are non-null even when the JSON lacks "ctypes" or
	 * "logo".
	 */
	public WebAppEntity() {
		ctypes = new ArrayList<CtypeEntity>();
		icon = new IconEntity();
	}

	public static WebAppEntity getInstanceFromJson(JSONObject json) {
		WebAppEntity entity = null;

		if (json != null) {

			entity = new WebAppEntity();
			entity.adv = json.optString("adv");
			entity.descr = json.optString("descr");
			entity.iscommend = json.optBoolean("iscommend");
			entity.ordercount = json.optInt("ordercount");
			entity.url = json.optString("url");
			entity.title = json.optString("title");
			entity.systitle = json.optString("systitle");
			entity.iscustom = json.optBoolean("iscustom");
			entity.issystype = json.optBoolean("issystype");
			entity.isRequireLogin = json.optBoolean("requirelogin");
			entity.id = json.optString("id");
			entity.optype = json.optInt("optype");

			JSONObject jsonObj = json.optJSONObject("logo");
			if(null != jsonObj){
				entity.icon = IconEntity.getInstanceFromJson(jsonObj);
			}
			
			JSONArray typesJson = json.optJSONArray("ctypes");
			if (typesJson != null) {
				// Each array element is passed through optJSONObject, which yields null for
				// elements that are not objects. Whatever CtypeEntity.getInstanceFromJson returns
				// is added to ctypes as is.
				for (int i = 0; i < typesJson.length(); i++) {
					CtypeEntity type = CtypeEntity.getInstanceFromJson(typesJson
							.optJSONObject(i));
					entity.ctypes.add(type);
				}
			}

			LogUtil.i("WebAppEntity", "systitle: " + entity.systitle + " id: "
					+ entity.id + " " + entity.isRequireLogin);
		}

		return entity;
	}

	public String getOriUrl(){
		return url;
	}
	/**
	 * Appends "channel_id=" and the "channel" meta-data value as a query parameter.
	 */
	public String getUrl(Context context) {
		// url must be non-null here. Entities from getInstanceFromJson hold at least "", because
		// optString returns "" for a missing key.
		String str = url;
		String channelId = ApplicationManager.getInstance(context).getMetaData("channel");

		// The separator depends on whether a query already exists. "app" becomes "app?channel_id="
		// and "app?a=1" becomes "app?a=1&channel_id=", followed by the channel value.
		str += (str.contains("?") ? "&" : "?") + "channel_id=";
		str += channelId;

		return str;
	}

	/**
	 * Holds three logo string fields and is serializable along with the outer class.
	 */
	public class Logo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String logo60;
		public String logo100;
		public String logo320;
	}

}
