/*
 * Reads app identity from the Android package manager (label, package name, version name and the
 * "channel" manifest meta-data). It also calls two server endpoints: one for update info about the
 * current version, and one for a domain value that is stored in private shared preferences. One
 * instance is kept in a static field and is built from the Context passed to the first getInstance
 * call. initMiscDomain writes the stored value that getMiscDomain reads back, and also checks it
 * to decide whether a failed fetch is reported as success.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melvalor.appbuild.http.APIHttp;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import org.json.JSONObject;

public class ApplicationManager {

	private static final String TAG = "ApplicationManager";

	/**
	 * Every package-manager, preferences and HTTP call goes through this context.
	 */
	private Context context = null;

	private static ApplicationManager mInstance = null;

	private static final String SP_APPLICATION_DATA = "application_data";

	private static final String SP_APPLICATION_THIRD_SHARE_KEY = "application_third_share_key";

	private ApplicationManager(Context context) {
		this.context = context;
	}

	/**
	 * Lazily creates the shared instance; once mInstance is set, later calls ignore their context
	 * argument.
	 */
	public static ApplicationManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ApplicationManager(context);
		}
		return mInstance;
	}

	public String getAppLabel() {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		String name = pm.getApplicationLabel(applicationInfo).toString();
		return name;
	}

	public String getAppPackageName() {
		return context.getPackageName();
	}

	public String getChannelId() {
		return getMetaData("channel");
	}

	/**
	 * Only "version" and "channel" are handled, and any other key returns the empty string.
	 * "version" reads versionName from the package info, while "channel" reads the manifest
	 * meta-data entry of that same name. A NameNotFoundException is printed and swallowed, which
	 * also leaves "".
	 */
	public String getMetaData(String KEY) {
		String value = "";
		if(KEY.equals("version")){
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				value = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if(KEY.equals("channel")){
			try {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				value = (String) appInfo.metaData.get(KEY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Returns the value committed by initMiscDomain, or "" when nothing has been stored yet.
	 */
	public String getMiscDomain() {
		return context.getSharedPreferences(SP_APPLICATION_DATA,
				Context.MODE_PRIVATE).getString(SP_APPLICATION_THIRD_SHARE_KEY,
				"");
	}

	public synchronized ResultData getUpdateInfo() {
		String url = "http://api.server.example/iapi/client/update/channel/?platform=android&version=%s";
		// The version name fills the %s query parameter; when it cannot be read, the parameter is
		// sent empty.
		url = String.format(url, getMetaData("version"));
		return APIHttp.get(url, context);
	}

	public synchronized ResultData initMiscDomain() {
		String url = "http://api.server.example/iapi/misc/domain/";
		ResultData data = APIHttp.get(url, context);
		// On success the body is parsed as a JSON object, and a non-blank "third_share" is
		// committed synchronously; a blank value keeps the previously stored one. Parse errors are
		// printed and leave the response code untouched.
		if (ResultManager.isOk(data)) {
			try {
				JSONObject json = new JSONObject((String) data.getData());
				String value = json.optString("third_share");
				if (!CommonUtil.isBlank(value)) {
					context.getSharedPreferences(SP_APPLICATION_DATA,
							Context.MODE_PRIVATE).edit().putString(
							SP_APPLICATION_THIRD_SHARE_KEY, value).commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Example: the request fails but a previous run stored a domain, so the code becomes
		// CODE_SUCCESS while the data stays whatever the failed response carried.
		if (!ResultManager.isOk(data)
				&& !CommonUtil.isBlank(getMiscDomain())) {
			// 当再次获取的时候，之前获取到了，服务器现在不管，那就还让他过关
			data.setCode(ResultManager.CODE_SUCCESS);
		}
		return data;
	}
}
