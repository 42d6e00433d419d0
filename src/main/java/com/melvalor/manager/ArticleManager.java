/*
 * Loads article groups and their articles from the HTTP API and keeps them in a cached list. init
 * fetches the groups first, then fetches the articles and attaches each one to every group whose
 * id matches its groupId, and it sets isInit only when both requests succeed. getArticleGroupList
 * runs init lazily until it has succeeded once. Create, update and delete send their request first
 * and change the cache only when the request succeeds.
 */
package com.melvalor.manager;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleManager {
	private static final String TAG = "ArticleManager";
	private static ArticleManager mInstance = null;
	private List<ArticleGroupEntity> groups = new ArrayList<ArticleGroupEntity>();
	private Context context = null;
	private boolean isInit = false;

	private ArticleManager(Context context) {
		this.context = context;
	}

	public static ArticleManager getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new ArticleManager(c);
		}
		return mInstance;
	}

	/**
	 * Articles are appended to each group's list without clearing it, which relies on init having
	 * just rebuilt groups through initGroup. For example, an article with groupId "3" and cached
	 * groups "1" and "3" goes only into group "3"; an article matching no group is dropped.
	 */
	private ResultData initArticle() {
		ResultData result = APIHttp.get("http://api.service.example/iapi/article/",
				context);
		if (ResultManager.isOk(result)) {

			try {
				JSONArray array = new JSONArray((String) result.getData());
				ArticleEntity entity = null;
				for (int i = 0; i < array.length(); ++i) {
					entity = ArticleEntity.getInstanceFromJson(array
							.getJSONObject(i));
					for (int j = 0; j < groups.size(); ++j) {
						if (entity.groupId.equals(groups.get(j).id)) {
							groups.get(j).getArticles().add(entity);
						}
					}
				}
			} catch (JSONException ex) {
				result.setCode(ResultManager.CODE_FAIL);
				result.setMessage("数据错误");
				result.setData(null);
			}
		}
		return result;
	}

	/**
	 * Groups are cleared only after a successful response, so a failed request leaves the old
	 * cache in place.
	 */
	private ResultData initGroup() {
		ResultData result = APIHttp.get(
				"http://api.service.example/iapi/article/group/", context);
		if (ResultManager.isOk(result)) {
			groups.clear();
			try {
				JSONArray array = new JSONArray((String) result.getData());
				ArticleGroupEntity entity = null;
				for (int i = 0; i < array.length(); ++i) {
					entity = ArticleGroupEntity.getInstanceFromJson(array
							.getJSONObject(i));
					groups.add(entity);
				}
			} catch (JSONException ex) {
				result.setCode(ResultManager.CODE_FAIL);
				result.setMessage("数据错误");
				result.setData(null);
			}
		}
		return result;
	}

	/**
	 * A blank name fails locally and sends no request; on success the group parsed from the
	 * server's response body is appended to the cache.
	 */
	public synchronized ResultData createArticleGroup(String name) {
		ResultData result = null;
		if (CommonUtil.isBlank(name)) {
			result = new ResultData(ResultManager.CODE_FAIL, "组名不能为空", null);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("title", name);
			result = APIHttp.post("http://api.service.example/iapi/article/group/",
					params, context);
			if (ResultManager.isOk(result)) {
				try {
					ArticleGroupEntity group = ArticleGroupEntity
							.getInstanceFromJson(new JSONObject(
									(String) result.getData()));
					groups.add(group);
				} catch (JSONException ex) {
					result.setCode(ResultManager.CODE_FAIL);
					result.setMessage("数据错误");
					result.setData(null);
				}
			}
		}
		return result;
	}

	public synchronized ResultData deleteArticleGroup(
			ArticleGroupEntity articleGroupEntity) {
		ResultData result = null;
		if (CommonUtil.isBlank(articleGroupEntity.id)) {
			result = new ResultData(ResultManager.CODE_FAIL, "组id不能为空", null);
		} else {
			result = APIHttp.delete("http://api.service.example/iapi/article/group/"
					+ articleGroupEntity.id + "/", context);
			if (ResultManager.isOk(result)) {
				// Removes the given object from the cache; if that object is not in the list, the
				// cache is left as it was even though the server delete succeeded.
				groups.remove(articleGroupEntity);
			}
		}
		return result;
	}

	public synchronized ResultData getArticleGroupList() {
		ResultData result = new ResultData(ResultManager.CODE_SUCCESS, "", null);
		if (!isInit) {
			result = this.init();
		}
		result.setData(groups);
		return result;
	}

	/**
	 * Always returns a success code; when no group has the id, the data is null.
	 */
	public synchronized ResultData getGroupById(String id) {
		for (Iterator<ArticleGroupEntity> it = groups.iterator(); it.hasNext();) {
			ArticleGroupEntity entity = it.next();
			if (entity.id.equals(id)) {
				return new ResultData(ResultManager.CODE_SUCCESS, "", entity);
			}
		}
		return new ResultData(ResultManager.CODE_SUCCESS, "", null);
	}

	public synchronized ResultData init() {
		ResultData result = this.initGroup();
		if (ResultManager.isOk(result)) {
			result = this.initArticle();
			if (ResultManager.isOk(result)) {
				isInit = true;
			}
		}
		return result;
	}

	/**
	 * The title is changed on the object passed in, so the cache shows the new name only when that
	 * object is the cached entity.
	 */
	public synchronized ResultData updateArticlGroup(
			ArticleGroupEntity articleGroupEntity, String name) {
		ResultData result = null;
		if (CommonUtil.isBlank(name) || articleGroupEntity == null) {
			result = new ResultData(ResultManager.CODE_FAIL, "组或者组名不能为空", null);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("title", name);
			result = APIHttp.put("http://api.service.example/iapi/article/group/"
					+ articleGroupEntity.id + "/", params, context);
			if (ResultManager.isOk(result)) {
				articleGroupEntity.title = name;
			}
		}
		return result;
	}
}
