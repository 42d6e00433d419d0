/*
 * Fetches the list of shared articles once, caches it, and posts new shares of an article to
 * chosen contacts. getShareList runs init on its first call, and repeats it until a load succeeds.
 * createShare sends its request directly and does not change the cached list.
 */
package com.melvalor.manager;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareManager {

	private static final String TAG = "ShareManager";
	private static ShareManager m_instance = null;
	private List<ShareEntity> shares = new ArrayList<ShareEntity>();
	private Context context = null;
	private boolean isInit = false;

	private ShareManager(Context context) {
		this.context = context;
	}

	/**
	 * Creates the single instance lazily. The Context from the first call is kept.
	 */
	public static ShareManager getInstance(Context c) {
		if (m_instance == null) {
			m_instance = new ShareManager(c);
		}
		return m_instance;
	}

	private ResultData initShare() {
		ResultData result = APIHttp.get(
				"http://api.service.example/iapi/article/share/", context);
		if (ResultManager.isOk(result)) {
			// Clearing first means a reload replaces the old entries instead of adding to them.
			shares.clear();
			try {
				JSONArray array = new JSONArray((String) result.getData());
				ShareEntity entity = null;
				for (int i = 0; i < array.length(); ++i) {
					entity = ShareEntity.getInstanceFromJson(array
							.getJSONObject(i));
					shares.add(entity);
				}
			} catch (JSONException ex) {
				// A malformed response becomes a failure with null data, so isInit stays false.
				result.setCode(ResultManager.CODE_FAIL);
				result.setMessage("数据错误");
				result.setData(null);
			}
		}
		return result;
	}

	/**
	 * The article id goes into the URL path. For two friends and isAllow false, the params are
	 * enable_sms "False" and ckfriends holding the two phone numbers in list order.
	 */
	public synchronized ResultData createShare(String articleId,
			List<ContactEntity> friends, boolean isAllow) {
		String url = String.format(
				"https://api.service.example/iapi/article/%s/share/", articleId);
		Map<String, Object> params = new HashMap<String, Object>();
		List<String> phones = new ArrayList<String>();
		for (Iterator<ContactEntity> it = friends.iterator(); it.hasNext();) {
			ContactEntity entity = it.next();
			phones.add(entity.phone);
		}
		params.put("enable_sms", isAllow ? "True" : "False");
		params.put("ckfriends", phones);
		ResultData result = APIHttp.post(url, params, context);
		return result;
	}

	public synchronized ResultData getShareList() {
		ResultData result = new ResultData(ResultManager.CODE_SUCCESS, "", null);
		// After one successful load, this returns the cached list without a request.
		if (!isInit) {
			result = init();
		}
		result.setData(shares);
		return result;
	}

	/**
	 * Also callable directly. A successful call reloads the list and marks the cache as loaded.
	 */
	public ResultData init() {
		ResultData result = this.initShare();
		if (ResultManager.isOk(result)) {
			isInit = true;
		}
		return result;
	}
}
