/*
 * Shows one content item (article, share or publication) passed in the launching intent's extras.
 * doInitData parses the passed JSON by content type, fetches the item with FetchContentDataTask
 * when no article body is present, and then calls onPostInitData. onPostInitData checks
 * permissions. For publications it may also post a browse point and start GetRelPubThread, which
 * fetches related publications off the UI thread and hands them to RelPubHandler to store in
 * relPubs. contentType, contentId and pub are shared state that the background tasks read.
 */
package com.melvalor.appbuild.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melvalor.appbuild.entity.PermissionEntity;
import com.melvalor.appbuild.entity.UserPointEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.PermissionHelper;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.UserPointHelper;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseContentActivity extends BaseActivity {

	private final static String TAG = "BaseContentActivity";
	protected String contentId;
	/**
	 * Picks the parse and fetch branch: 100 article, 200 share, 300 publication; any other value
	 * leaves the entities null.
	 */
	protected int contentType;
	protected String json;
	protected String extra;
	protected ArticleEntity article;
	protected ShareEntity share;
	protected PubEntity pub;
	protected boolean isPush = false;
	
	//相关推荐
	protected boolean isRelPubLoading = false;
	/**
	 * Replaced as a whole by RelPubHandler on each successful related-publication load.
	 */
	protected List<PubEntity> relPubs = new ArrayList<PubEntity>();
	/**
	 * Raw response body of the last related-publication request, kept before parsing.
	 */
	protected String relJsonData = "";
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper, normally
	 * the main one.
	 */
	private RelPubHandler relPubHandler = new RelPubHandler();
	
	
	/**
	 * Runs on its looper's thread; on a failed result relPubs keeps its previous contents.
	 */
	private class RelPubHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			ResultData result = (ResultData) msg.obj;
			if (ResultManager.isOk(result)) {
				@SuppressWarnings("unchecked")
				List<PubEntity> relPubs_ = (List<PubEntity>) result.getData();
				// Clears and refills rather than reassigning, so callers holding the list see the
				// new items; the incoming list is then emptied.
				relPubs.clear();
				relPubs.addAll(relPubs_);
				relPubs_.clear();
				for (PubEntity relPub : relPubs) {
					LogUtil.i("relPub", relPub.pubId + " "	+ relPub.article.title);
				}
			}
		}
		
	}
	
	/**
	 * Does network work on its own thread; the second constructor lets a caller receive the result
	 * on another handler.
	 */
	protected class GetRelPubThread extends Thread {

		private Handler handler = null;
		
		public GetRelPubThread() {
			this(relPubHandler);
		}
		
		public GetRelPubThread(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// Stays true from here until the message has been sent.
			isRelPubLoading = true;
			ResultData result = null;
			// With no pub, result stays null and is still sent to the handler.
			if (pub != null) {
				result = APIHttp.get(String.format("http://api.service.example/iapi/app/publication/%s/rel/",
						pub.pubId), getApplicationContext());
				if (ResultManager.isOk(result)) {
					List<PubEntity> pubs = new ArrayList<PubEntity>();
					try {
						String json = (String) result.getData();
						relJsonData = json;
						JSONObject jo = new JSONObject(json);
						if (jo != null) {
							// Expects an object with a "pubrels" array of objects that each hold
							// "pub"; for example, three entries where one is not an object yield
							// two pubs.
							JSONArray ja = jo.optJSONArray("pubrels");
							if (ja != null && ja.length() > 0) {
								for(int i = 0; i < ja.length(); i++) {
									JSONObject relJo = ja.optJSONObject(i);
									if (relJo != null) {
										PubEntity relPub = PubEntity.getInstanceFromJson(relJo.optJSONObject("pub"));
										if (relPub != null) {
											pubs.add(relPub);
										}
									}
								}
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Swaps the JSON string for the parsed list, which RelPubHandler casts; if
					// parsing threw, the list holds the entries parsed so far.
					result.setData(pubs);
				}
			}
			// A message is always sent, on success or failure.
			Message msg = new Message();
			msg.obj = result;
			handler.sendMessage(msg);
			isRelPubLoading = false;
		}
		
	}
	
	/**
	 * Extras are parsed first, because the following check reads the parsed article.
	 */
	protected void doInitData() {
		LogUtil.i(TAG, "doInitData");
		onPreInitData();
		Bundle bunble = getIntent().getExtras();
		if (bunble != null) {
			contentId = bunble.getString("content_id");
			contentType = bunble.getInt("content_type");
			json = bunble.getString("source_json");
			extra = bunble.getString("extra_data");
			isPush = bunble.getBoolean("", false);
			makeContentInstanceFromJson(json);
			// Skips the network when there is no id to fetch by or the passed JSON already had
			// article content; for example, id "42" with an empty body triggers a fetch.
			if (CommonUtil.isBlank(contentId)
					|| (article != null && !CommonUtil.isBlank(article.content))) {
				onPostInitData(true);
			} else {
				FetchContentDataTask fetchDataTask = new FetchContentDataTask();
				fetchDataTask.execute();
			}
		} else {
			// No extras at all counts as a failed init.
			onPostInitData(false);
		}
	}
	
	/**
	 * Any exception, such as malformed JSON or a null share or pub, is printed and leaves the
	 * fields as set so far.
	 */
	private void makeContentInstanceFromJson(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			//解析article
			switch (contentType) {
				case 100:
					article = ArticleEntity.getInstanceFromJson(jo);
					break;
				case 200:
					share = ShareEntity.getInstanceFromJson(jo);
					// For shares and publications, article points at the nested article of the
					// parsed entity.
					article = share.article;
					break;
				case 300:
					pub = PubEntity.getInstanceFromJson(jo);
					article = pub.article;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Hook that runs before the extras are read; it only logs here.
	 */
	protected void onPreInitData() {
		LogUtil.i(TAG, "onPreInitData");	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * A missing "pub_base" entry (null) counts as readable. After defaultFinish the method does
	 * not return, so the limit check below still runs.
	 */
	protected void onPostInitData(boolean succ) {
		LogUtil.i(TAG, "onPostInitData, state: " + String.valueOf(succ));
		PermissionEntity p = PermissionHelper.getPermissionByName(getApplicationContext(), "pub_base");
		if ((contentType == 300) && (p != null && !p.read)) {
			ToastUtils.showLong(getApplicationContext(), "对不起，您尚无权限查看此内容，请联系管理员");
			defaultFinish();
		}
		if (contentType == 300 && pub != null && PermissionManager.getInstance(getApplicationContext()).isLimit(pub.leafId)) {
			ToastUtils.showShort(getApplicationContext(), "您当前无权限访问该内容");
			finish();
		} else {
			// The browse point and related publications apply only to publications that loaded
			// successfully.
			if (succ && contentType == 300) {
				// A point is posted only for non-temporary users, with the "pointmanage" webapp
				// present and a "browse" rule whose status and openStatus are both true.
				if (!UserManager.getInstance(getApplicationContext()).isTempUser() 
						&& WebAppManager.getInstance(getApplicationContext()).hasWebapp("pointmanage")) {
					UserPointEntity up = UserPointHelper.getPointByName(getApplicationContext(), "browse");
					if (up != null && up.status && up.openStatus) {			
						new Thread(new Runnable() {
							@Override
							public void run() {
								UserPointHelper.postUserPoint(getApplicationContext(), "browse");						
							}
						}).start();
					}
				}
				//获取相关文章
				new GetRelPubThread().start();
			}
		}
	}
	
	/**
	 * Fetches the item by contentId on a background thread; for unknown types it returns null,
	 * which counts as failure.
	 */
	private class FetchContentDataTask extends AsyncTask<Object, Void, ResultData> {
		
		@Override
		protected ResultData doInBackground(Object... params) {
			ResultData result = null;
			switch (contentType) {
				case 100:
					result = ArticleManager.getInstance(getApplicationContext()).getChildById(contentId);
					break;
				case 200:
					result = ShareManager.getInstance(getApplicationContext()).getChildById(contentId);
					break;
				case 300:
					result = AppChannelManager.getInstance(getApplicationContext()).getPub(contentId);
					break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			// Cancellation, a finishing activity or a failed result all report failure, then toast
			// and finish.
			if (isCancelled() || isFinishing() || !ResultManager.isOk(result)) {
				onPostInitData(false);
				ToastUtils.showShort(getApplicationContext(), "加载数据失败");
				defaultFinish();
			} else {
				// The fetched data is a JSON string that goes through the same parser as the
				// extras.
				makeContentInstanceFromJson((String) result.getData());
				onPostInitData(true);
			}
		}
		
	}

}
