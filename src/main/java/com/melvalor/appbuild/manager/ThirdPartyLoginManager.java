/*
 * Loads per-app settings for third-party login providers from the server, caches the JSON in
 * shared preferences and exposes one parsed entry per provider. refresh() fetches the document for
 * the current app id, stores it and re-parses it through init(), which the constructor also runs
 * on the cached copy. Only the "weibo" and "qq" sections are read, each into a
 * ThirdPartyLoginInfo, and getThirdInfoByName() returns them by name.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvalor.appbuild.http.APIUrls;
import com.melvalor.appbuild.http.WAPIHttp;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import org.json.JSONObject;

public class ThirdPartyLoginManager {
	private static final String TAG = "ThirdPartyLoginManager";
	private static final String SP_THIRD_PARTY_LOGIN_DATA = "third_party_login_data";
	private static final String SP_THIRD_PARTY_LOGIN_JSON_KEY = "third_party_login_json_key";

	/**
	 * Built by the first getInstance call; the Context from that call is used for every later
	 * request.
	 */
	private static ThirdPartyLoginManager mInstance = null;
	private Context cxt = null;
	private SharedPreferences sp = null;

	private ThirdPartyLoginInfo weibo = null;
	private ThirdPartyLoginInfo qq = null;

	public static ThirdPartyLoginManager getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new ThirdPartyLoginManager(ctx);
		}
		return mInstance;
	}

	private ThirdPartyLoginManager(Context ctx) {
		this.cxt = ctx;
		sp = ctx.getSharedPreferences(SP_THIRD_PARTY_LOGIN_DATA,
				Context.MODE_PRIVATE);
		init();
	}

	/**
	 * optString turns missing keys into "", so a parsed entry never holds null fields.
	 */
	private ThirdPartyLoginInfo getThirdPartyInstanceFromJson(
			JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		ThirdPartyLoginInfo thirdPartyLoginInfo = new ThirdPartyLoginInfo();
		thirdPartyLoginInfo.appId = jsonObject.optString("app_id");
		thirdPartyLoginInfo.appSecret = jsonObject.optString("app_secret");
		thirdPartyLoginInfo.appRedirectUrl = jsonObject
				.optString("app_redirect_url");
		thirdPartyLoginInfo.appKey = jsonObject.optString("app_key");
		return thirdPartyLoginInfo;
	}

	private void init() {
		String jsonStr = sp.getString(SP_THIRD_PARTY_LOGIN_JSON_KEY, "");
		// A blank cache clears both providers.
		if (!CommonUtil.isBlank(jsonStr)) {
			try {
				JSONObject mainjObject = new JSONObject(jsonStr);
				JSONObject weiboJsonObject = mainjObject.optJSONObject("weibo");
				// A section is parsed only when it contains an "id" key; the id value itself is
				// not copied. Otherwise the provider is set to null.
				if (weiboJsonObject != null && weiboJsonObject.has("id")) {
					weibo = getThirdPartyInstanceFromJson(weiboJsonObject);
				} else {
					weibo = null;
				}
				JSONObject qqJsonObject = mainjObject.optJSONObject("qq");
				if (qqJsonObject != null && qqJsonObject.has("id")) {
					qq = getThirdPartyInstanceFromJson(qqJsonObject);
				} else {
					qq = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			weibo = null;
			qq = null;
		}
	}

	/**
	 * 通过第三方名称获取数据
	 */
	public ThirdPartyLoginInfo getThirdInfoByName(String name) {
		// A null name throws NullPointerException. Names other than "weibo" and "qq" return null,
		// as does a provider absent from the data.
		if (name.equals("weibo")) {
			return weibo;
		} else if (name.equals("qq")) {
			return qq;
		} else {
			return null;
		}
	}

	/**
	 * 获取第三方数据
	 */
	public synchronized ResultData refresh() {
		// Synchronized so the write and re-parse of one refresh finish before another starts. On
		// failure nothing is written, so the cached values stay in use, and the result is returned
		// unchanged either way.
		String appId = AppDataManager.getInstance(cxt).getAppEntity().id;
		String url = String.format(APIUrls.URL_GET_THIRD_PARTY_LOGIN_DATA,
				appId);
		ResultData resultData = WAPIHttp.getInstance(cxt).get(url);
		if (ResultManager.isOk(resultData)) {
			String jsonStr = (String) resultData.getData();
			sp.edit()
					.putString(SP_THIRD_PARTY_LOGIN_JSON_KEY, jsonStr)
					.commit();
			init();
		}
		return resultData;
	}

	/**
	 * An inner class, so each instance is tied to a manager; every field defaults to "".
	 */
	public class ThirdPartyLoginInfo {
		public String appKey = "";
		public String appSecret = "";
		public String appRedirectUrl = "";
		public String appId = "";
	}
}
