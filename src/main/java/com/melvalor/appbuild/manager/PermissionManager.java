/*
 * Holds per-user leaf permissions for the current app. They are parsed from a JSON document that
 * refresh() downloads and caches in shared preferences. The singleton parses the cached copy when
 * it is created and again after each successful refresh(), filling two leaf id lists and a login
 * flag. Callers then query canLogin(), isLimit() or limitLeaf() against that parsed state. The
 * lists are handed out directly, so callers see them change in place when a later refresh
 * re-parses.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;

import com.melvalor.appbuild.http.APIUrls;
import com.melvalor.appbuild.http.WAPIHttp;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionManager {
	private static final String TAG="PermissionManager";
	/**
	 * Created by the first getInstance call and kept in this static field; the Context from that
	 * first call is used for every later preference read and network call.
	 */
	private static PermissionManager instance=null;
	private Context ctx = null;

	private static final String SP_PERMISSION_DATA = "permission_data";
	private static final String SP_PERMISSION_JSON_KEY = "permission_json_key";

	/**
	 * Set by init but read only through the deprecated needLeafPermission().
	 */
	private boolean isNeedLeafPermission = false;
	private boolean isNeedLoginPermission = false;

	/**
	 * Leaf ids whose status is "apply"; limitLeaf marks the matching leafs as requiring an
	 * application.
	 */
	private List<String> appliedLeafId = new ArrayList<>();
	/**
	 * Leaf ids whose status is "hide"; limitLeaf removes the matching leafs unless they were also
	 * marked as requiring an application.
	 */
	private List<String> hideLeafId = new ArrayList<>();

	private PermissionManager(Context ctx) {
		this.ctx = ctx;
		init();
	}

	public static PermissionManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new PermissionManager(ctx);
		}
		return instance;
	}

	private void init() {
		// With no cached JSON the whole parse is skipped, so a fresh instance keeps both flags
		// false and both lists empty.
		String jsonStr = ctx.getSharedPreferences(SP_PERMISSION_DATA, Context.MODE_PRIVATE).getString(SP_PERMISSION_JSON_KEY, "");

		if (!CommonUtil.isBlank(jsonStr)) {
			isNeedLeafPermission = false;
			isNeedLoginPermission = false;
			appliedLeafId.clear();
			hideLeafId.clear();
			// Permissions apply only when the app list has an entry whose systitle is
			// "auth_client"; otherwise both flags are cleared and the method returns before
			// logging, with the lists already emptied.
			List<WebAppEntity> webAppList = WebAppManager.getInstance(ctx).getWebAppList();
			boolean hasAuthAppId = false;
			for (WebAppEntity app : webAppList) {
				if (app.systitle.equals("auth_client")) {
					hasAuthAppId = true;
					break;
				}
			}
			if (hasAuthAppId == false) {
				isNeedLeafPermission = false;
				isNeedLoginPermission = false;
				return;
			} else {
				// Both flags start true here; the login flag is then recomputed from the JSON
				// below.
				isNeedLeafPermission = true;
				isNeedLoginPermission = true;
			}

			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				// Login is restricted only when the "login" field is exactly the string "false"; a
				// missing field gives "" and so leaves login allowed.
				isNeedLoginPermission = jsonObject.optString("login").equals("false");
				// A missing "leafs" array throws into the catch below, so the login flag already
				// set is kept and both lists stay empty.
				JSONArray array = jsonObject.getJSONArray("leafs");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.optJSONObject(i);
						String leafid = obj.optString("leaf_id", "");
						String status = obj.optString("status", "");

						// Statuses other than "apply" and "hide" are ignored, and a repeated id is
						// added once per occurrence.
						if (status.equals("apply")) {
							appliedLeafId.add(leafid);
						} else if (status.equals("hide")) {
							hideLeafId.add(leafid);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LogUtil.i(TAG, "-------Permission state-------");
		LogUtil.i(TAG, "isNeedLoginPermission: " + isNeedLoginPermission);
		LogUtil.i(TAG, "appliedLeafId: " + appliedLeafId.toString());
		LogUtil.i(TAG, "hideLeafId: " + hideLeafId.toString());


	}

	/**
	 * commit() writes before returning, so the init() that refresh calls next reads the new value.
	 */
	private void saveData(String jsonStr) {
		ctx.getSharedPreferences(SP_PERMISSION_DATA, Context.MODE_PRIVATE).edit().putString(SP_PERMISSION_JSON_KEY, jsonStr).commit();
	}

	public boolean canLogin() {
		return !isNeedLoginPermission;
	}

	/**
	 * Returns the live list, which init clears and refills on each successful refresh.
	 */
	public List<String> getHideLeafsId() {
		return hideLeafId;
	}

	public List<String> getPermissiomLeafsId() {
		return appliedLeafId;
	}

	/**
	 * True when the id appears in either list; a blank id is never limited.
	 */
	public boolean isLimit(String leafId) {
		if (CommonUtil.isBlank(leafId)) {
			return false;
		}

		for (String s : appliedLeafId) {
			if (s.equals(leafId)) return true;
		}

		for (String s : hideLeafId) {
			if (s.equals(leafId)) return true;
		}

		return false;
	}

	/**
	 * Edits limbEntity.leafs in place through its iterator, which allows removal during the walk.
	 * For an id in both lists the apply check runs first and sets isRequiredApply, so the hide
	 * check keeps that leaf. A null limb is ignored.
	 */
	public void limitLeaf(LimbEntity limbEntity) {
		if (limbEntity != null) {
			for (Iterator<LeafEntity> iterator = limbEntity.leafs.iterator(); iterator.hasNext(); ) {
				LeafEntity leafEntity = iterator.next();
				if (appliedLeafId.contains(leafEntity.id)) {
					leafEntity.isRequiredApply = true;
				}

				if (hideLeafId.contains(leafEntity.id) && leafEntity.isRequiredApply == false) {
					iterator.remove();
				}
			}
		}
	}

	@Deprecated
	public boolean needLeafPermission() {
		return isNeedLeafPermission;
	}

	/**
	 * Synchronized so two refreshes cannot interleave their save and re-parse. The URL is built
	 * from the stored user's username and the app id. On success the raw JSON is cached, re-parsed
	 * by init() and then passed on to PermissionHelper.refresh, in that order.
	 */
	public synchronized ResultData refresh() {
		String localUserName = UserManager.getInstance(ctx).getUser().username;
		String url = String.format(APIUrls.URL_GET_PERMISSION_DATA, localUserName, AppDataManager.getInstance(ctx).getAppEntity().id);
		LogUtil.i(TAG, url);
		ResultData resultData = WAPIHttp.getInstance(ctx).get(url);
		if (ResultManager.isOk(resultData)) {
			String jsonData = (String) resultData.getData();
			saveData(jsonData);
			init();
			PermissionHelper.refresh(ctx);
		}
		// When the request fails but an earlier response is cached, the code is set to success so
		// callers go on with the permissions already loaded; with no cache the failure is returned
		// as it came.
		if (!ResultManager.isOk(resultData)) {
			if (!CommonUtil.isBlank(ctx.getSharedPreferences(SP_PERMISSION_DATA, Context.MODE_PRIVATE).getString(SP_PERMISSION_JSON_KEY, ""))) {
				resultData.setCode(ResultManager.CODE_SUCCESS);
			}
		}
		return resultData;
	}
}
