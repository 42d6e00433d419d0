/*
 * Client for article and article-group endpoints that also keeps an in-memory list of groups and
 * the group the server flags as default. init fills the list by parsing the JSON array cached in
 * MsgCache under "article_groups", fetching and caching it from the server when the cache has
 * nothing, and then sets the initialised flag. While that flag is set, createGroup, deleteGroup
 * and updateGroup mirror successful server changes into the list. clear drops the list and the
 * flag so the next getAll reloads. The remaining methods build a URL from ids, send it through
 * APIHttp and return its ResultData unchanged.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.WrapUploadFileEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章操作
 */
public class ArticleManager extends MsgAbsManager implements IGroupManager, IChildManager {

	private static final String TAG = "ArticleManager";
	
	/**
	 * Groups as last parsed from the server or cache: replaced in clear, emptied and refilled by
	 * init and getAllGroup, and edited in place by the group mutators.
	 */
	private List<ArticleGroupEntity> groups; 

	/**
	 * Last group seen with isDefault set during a parse; it stays null until one appears, and
	 * clear does not reset it.
	 */
	private ArticleGroupEntity default_group = null;

	private static ArticleManager m_instance = null;

	protected ArticleManager(Context context) {
		super(context);
		groups = new ArrayList<ArticleGroupEntity>();
	}

	public static ArticleManager getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new ArticleManager(context);
		}
		return m_instance;
	}
	
	/**
	 * Sends multipart fields: the uploaded file's id as "obj", an empty "descr", and the thumbnail
	 * as "imgFile" only when that file exists on disk. The entity's type picks the path, so a type
	 * of "image" posts to .../article/image/. On success the response's "id" is written back into
	 * the entity; optString gives "" if it is absent, and an unparsable body turns the result into
	 * a failure.
	 */
	public ResultData addArticleResouce(WrapUploadFileEntity wrapUploadFileEntity){
		MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("obj", new StringBody(wrapUploadFileEntity.upload_file.id));
			reqEntity.addPart("descr", new StringBody(""));//如果有，可以插入其他内容
			if(wrapUploadFileEntity.thumbnail_file != null && wrapUploadFileEntity.thumbnail_file.exists()){
				reqEntity.addPart("imgFile", new FileBody(wrapUploadFileEntity.thumbnail_file));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			// Building a part failed, so no request is sent and a failure result is returned
			// instead.
			return ResultManager.createFailData(TAG + " addArticleResouce() MultipartEntity entity 错误 " + e.getMessage());
		}
		String url = "http://api.server.example/iapi/article/%s/";
		url = String.format(url, wrapUploadFileEntity.type);
		ResultData _tmp = APIHttp.postFile(url, reqEntity, context);
		if(ResultManager.isOk(_tmp)){
			try {
				JSONObject json = new JSONObject((String) _tmp.getData());
				String obj_id = json.optString("id");
				wrapUploadFileEntity.id = obj_id;
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
				_tmp = ResultManager.createFailData(TAG + " addArticleResouce()错误 " + e.getMessage());
			}
		} 
		return _tmp;
	}

	public ResultData addComment(String obj_id, String content) {
		String url = "http://api.server.example/iapi/article/%s/comment/";
		url = String.format(url, obj_id);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("content", content);
		return APIHttp.post(url, map, context);
	}
	
	/**
	 * Same flow as addArticleResouce, but the type travels as a form part to a fixed
	 * comment-resource path, and no "descr" is sent.
	 */
	public ResultData addCommentResource(WrapUploadFileEntity wrapUploadFileEntity){
		MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("obj", new StringBody(wrapUploadFileEntity.upload_file.id));
			reqEntity.addPart("type", new StringBody(wrapUploadFileEntity.type));
			if(wrapUploadFileEntity.thumbnail_file != null && wrapUploadFileEntity.thumbnail_file.exists()){
				reqEntity.addPart("imgFile", new FileBody(wrapUploadFileEntity.thumbnail_file));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			return ResultManager.createFailData(TAG + " addCommentResource() MultipartEntity entity 错误 " + e.getMessage());
		}
		String url = "http://api.server.example/iapi/article/comment/resource/";
		ResultData _tmp = APIHttp.postFile(url, reqEntity, context);
		if(ResultManager.isOk(_tmp)){
			try {
				JSONObject json = new JSONObject((String) _tmp.getData());
				String obj_id = json.optString("id");
				wrapUploadFileEntity.id = obj_id;
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
				_tmp = ResultManager.createFailData(TAG + " addCommentResource()错误 " + e.getMessage());
			}
		}
		return _tmp;
	}
	
	public synchronized void clear(){
		groups = new ArrayList<ArticleGroupEntity>();
		// With the flag cleared, the next getAll goes through init again.
		setInit(false);
	}
	
	@Override
	public synchronized ResultData createChild(HashMap<String, String> map) {
		String url = "http://api.server.example/iapi/article/";
		ResultData _tmp = APIHttp.post(url, map, context);
		if(isInit() && ResultManager.isOk(_tmp)){
			
		}
		return _tmp;
	}

	@Override
	public synchronized ResultData createGroup(HashMap<String, String> map) {
		String url = "http://api.server.example/iapi/article/group/";
		ResultData _tmp = APIHttp.post(url, map, context);
		// Appends only when the list is already loaded, since an unloaded list picks the group up
		// on the next load. A parse failure reports failure even though the server accepted the
		// request.
		if (isInit() && ResultManager.isOk(_tmp)) {
			ArticleGroupEntity _group ;
			try {
				_group = ArticleGroupEntity.getInstanceFromJson(new JSONObject(
						(String) _tmp.getData()));
				groups.add(_group);
			} catch (JSONException e) {
				_tmp = ResultManager.createFailData(TAG + " createGroup()错误 " + e.getMessage());
			}
		}
		return _tmp;
	}

	@Override
	public synchronized ResultData deleteChild(String id) {
		String url = "http://api.server.example/iapi/article/" + id + "/";
		ResultData _tmp = APIHttp.delete(url, context);
		return _tmp;
	}

	@Override
	public synchronized ResultData deleteGroup(String id) {
		String url = "http://api.server.example/iapi/article/group/" + id + "/";
		ResultData _tmp = APIHttp.delete(url, context);
		// Removes the matching cached group; if that id is not in memory, nothing changes locally.
		if (isInit() && ResultManager.isOk(_tmp)) {
			ArticleGroupEntity articleGroupEntity = getGroupByIdFromMem(id);
			if(articleGroupEntity != null){
				groups.remove(articleGroupEntity);
			}
		}
		return _tmp;
	}

	@Override
	public ResultData getAll() {
		ResultData _tmp = ResultManager.createSuccessData(groups);
		if (!isInit()) {
			_tmp = this.init();
		}
		return _tmp;
	}
	
	@Override
	public ResultData getAllForceRefresh() {
		String url = "http://api.server.example/iapi/article/group/";
		ResultData _tmp = APIHttp.get(url, context);
		if (!ResultManager.isOk(_tmp)) {
			return _tmp;
		}
		MsgCache.get(context).put("article_groups",
				(String) _tmp.getData(), 300);
		return this.init();
	}

	/**
	 * Unlike init, this goes straight to the server without touching MsgCache, keeps the server's
	 * default-group title and never sets the initialised flag. While uninitialised, every call
	 * therefore refetches. Once initialised, it only wraps the loaded list.
	 */
	public synchronized ResultData getAllGroup() {
		ResultData _tmp = ResultManager.createSuccessData(groups);
		if (!isInit()) {
			String url = "http://api.server.example/iapi/article/group/";
			_tmp = APIHttp.get(url, context);
			if (ResultManager.isOk(_tmp)) {
				groups.clear();
				try {
					JSONArray json = new JSONArray((String) _tmp.getData());
					for (int i = 0; i < json.length(); i++) {
						ArticleGroupEntity _tmpGroup = ArticleGroupEntity
								.getInstanceFromJson(json.getJSONObject(i));
						groups.add(_tmpGroup);
						if (_tmpGroup.isDefault) {
							default_group = _tmpGroup;
						}
					}
					// Swaps the raw JSON string payload for the parsed list.
					_tmp.setData(groups);
				} catch (JSONException e) {
					_tmp = ResultManager.createFailData(TAG + " getAllGroup()错误 " + e.getMessage());
				}
			}
		}
		return _tmp;
	}

	@Override
	public ResultData getChildById(String id) {
		String url = "http://api.server.example/iapi/article/%s/";
		url = String.format(url , id);
		ResultData _tmp = APIHttp.get(url, context);
		return _tmp;
	}
	
	/**
	 * Linear search through every loaded group's articles, returning the first id match or null;
	 * only articles already held in memory are seen.
	 */
	public ArticleEntity getChildByIdFromMem(String id){
		if(groups.size() > 0){
			for(ArticleGroupEntity tmp : groups){
				for(ArticleEntity e : tmp.getArticles()){
					if(e.id.equals(id)){
						return e;
					}
				}
			}
		}
		return null;
	}
	
	public ResultData getCommentById(String obj_id){
		String url = "http://api.server.example/iapi/article/%s/comment/";
		url = String.format(url, obj_id);
		return APIHttp.get(url, context);
	}

	public ResultData getCommentOneById(String obj_id) {
		String url = "http://api.server.example/iapi/article/comment/%s/";
		url = String.format(url, obj_id);
		return APIHttp.get(url, context);
	}
	
	/**
	 * When no default group is known, groups are loaded through getAllGroup and the payload is
	 * replaced by default_group, which can still be null if no group was flagged.
	 */
	public ResultData getDefaultGroup(){
		ResultData _tmp = ResultManager.createSuccessData(default_group);
		if(default_group == null){
			_tmp = getAllGroup();
			if(ResultManager.isOk(_tmp)){
				_tmp.setData(default_group);
			}
		}
		return _tmp;
	}

	@Override
	public ResultData getGroupById(String id) {
		String url = "http://api.server.example/iapi/article/group/" + id + "/";
		ResultData _tmp = APIHttp.get(url, context);
		return _tmp;
	}
	
	/**
	 * Linear lookup in the loaded list; null when the id is absent or nothing is loaded.
	 */
	public ArticleGroupEntity getGroupByIdFromMem(String id){
		if(groups.size() > 0){
			for(ArticleGroupEntity tmp : groups){
				if(tmp.id.equals(id)){
					return tmp;
				}
			}
		}
		return null;
	}

	@Override
	protected synchronized ResultData init() {
		ResultData _tmp = null;
		JSONArray json = MsgCache.get(context).getAsJSONArray(
				"article_groups");
		if (json == null) {
			String url = "http://api.server.example/iapi/article/group/";
			_tmp = APIHttp.get(url, context);
			if (ResultManager.isOk(_tmp)) {
				MsgCache.get(context).put("article_groups",
						(String) _tmp.getData(), 300);
			}
		}
		// Reads the cache again so a cache hit and a freshly stored server body are parsed the
		// same way. If it is still null, the server result is returned as is and the flag stays
		// false.
		json = MsgCache.get(context).getAsJSONArray("article_groups");
		if (json != null) {
			groups.clear();
			try {
				for (int i = 0; i < json.length(); i++) {
					ArticleGroupEntity _tmpGroup = ArticleGroupEntity
							.getInstanceFromJson(json.getJSONObject(i));
					groups.add(_tmpGroup);
					if (_tmpGroup.isDefault) {
						// Only this path replaces the default group's title with a fixed local
						// label; getAllGroup keeps the server title.
						_tmpGroup.title = "我的收藏";
						default_group = _tmpGroup;
					}
				}
				_tmp = ResultManager.createSuccessData(groups);
				// Set only after every element has parsed. A failure partway leaves a partly
				// filled list with the flag false, so the next getAll retries.
				setInit(true);
			} catch (Exception e) {
				e.printStackTrace();
				_tmp = ResultManager.createFailData(TAG + " init()错误 " + e.getMessage());
			}
		}
		return _tmp;
	}
	
	public ResultData like(String obj_id){
		String url = "http://api.server.example/iapi/article/%s/like/";
		url = String.format(url, obj_id);
		// Sends a PUT with an empty form body; the article id alone identifies the target.
		return APIHttp.put(url, new HashMap<String, String>(), context);
	}

	@Override
	public synchronized ResultData moveChild(String id, HashMap<String, String> map) {
		String url = "http://api.server.example/iapi/article/";
		url = url + id + "/move/";
		ResultData _tmp = APIHttp.put(url, map, context);
		if(isInit() && ResultManager.isOk(_tmp)){
			
		}
		return _tmp;
	}
	
	public synchronized ResultData savePubToArticle(String obj_id, String title){
		String url = "http://api.server.example/iapi/share/%s/article/by_publication/";
		url = String.format(url, obj_id);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		return APIHttp.post(url, map, context);
	}
	
	public synchronized ResultData saveShareToArticle(String obj_id, String title){
		String url = "http://api.server.example/iapi/share/%s/article/";
		url = String.format(url, obj_id);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		return APIHttp.post(url, map, context);
	}
	
	public ResultData updateArticleResource(String obj_id, String content_id, String type){
		String url = "http://api.server.example/iapi/article/%s/%s/";
		// The path is the article id followed by the resource type, and the content id goes in
		// "obj".
		url = String.format(url, obj_id, type);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("obj", content_id);
		return APIHttp.put(url, map, context);
	}
	
	public ResultData updateCommentResource(String obj_id, String content_id){
		String url = "http://api.server.example/iapi/article/comment/%s/resource/";
		url = String.format(url, obj_id);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("obj", content_id);
		return APIHttp.put(url, map, context);
	}

	@Override
	public synchronized ResultData updateGroup(String id, HashMap<String, String> map) {
		String url = "http://api.server.example/iapi/article/group/" + id + "/";
		ResultData _tmp = APIHttp.put(url, map, context);
		if (isInit() && ResultManager.isOk(_tmp)) {
			ArticleGroupEntity articleGroupEntity = getGroupByIdFromMem(id);
			if(articleGroupEntity != null){
				// Only the title is mirrored into memory; a map without "title" sets the cached
				// title to null.
				articleGroupEntity.title = map.get("title");
			}
		}
		return _tmp;
	}
}
