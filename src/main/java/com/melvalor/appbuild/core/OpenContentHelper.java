/*
 * Starts the app's screens from content entities, IDs and web-app IDs, always launching through
 * the one Activity passed in. The content overloads reduce each entity to an ID, a type code, a
 * ctype systitle and a JSON string. doOpenContent packs these into a Bundle under the public key
 * constants and picks the destination from the systitle. Web-app opens must first pass
 * canOpenWebApp, which checks the web-app, app-data and user managers and shows a dialog when it
 * refuses. Every launcher except doOpenContent follows startActivity with the same transition
 * animation.
 */
package com.melvalor.appbuild.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.CustomPageManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.ui.CustomPageContainerActivity;
import com.melvalor.appbuild.ui.GalleryActivity;
import com.melvalor.appbuild.ui.IMActivity;
import com.melvalor.appbuild.ui.MediaPlayerActivity;
import com.melvalor.appbuild.ui.ShopListContainerActivity;
import com.melvalor.appbuild.ui.SignInActivity;
import com.melvalor.appbuild.ui.WebDisplayActivity;
import com.melvalor.xuanwen.ArticleViewActivity;
import com.melvalor.xuanwen.IrregularListContainerFragmentActivity;
import com.melvalor.xuanwen.WebAppActivity;
import com.melvalor.xuanwen.WebAppActivityWithContent;
import com.melvalor.xuanwen.WebRecommendActivity;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.util.List;

public class OpenContentHelper {
	private static final String TAG = "OpenContentHelper";
	/**
	 * 混排文章
	 */
	public static final int ARTICLE = 100;
	/**
	 * 分享文章
	 */
	public static final int SHARE = 200;
	/**
	 * 运营文章
	 */
	public static final int PUB = 300;

	public static final String WEBAPP_MAP = "form";
	public static final String WEBAPP_FORM = "map";

	/**
	 * 普通混排内容类型，对应内容获取接口的ctype的systitle字符串
	 */
	public static final String CTYPE_NORMAL_CONTENT = "hunpai";
	/**
	 * 图集类型
	 */
	public static final String CTYPE_IMG_SET = "tuji";

	/**
	 * 视频类型
	 */
	public static final String CTYPE_VIDEO = "shipin";

	/**
	 * 链接类型
	 */
	public static final String CTYPE_LINK = "lianjie";

	/**
	 * 电商类型
	 */
	public static final String CTYPE_DIANSHANG = "dianshang";

	/**
	 * 专题类型
	 */
	public static final String CTYPE_ZHUANTI = "zhuanti";

	/**
	 * 打开的web应用为表单
	 */
	public static final String CTYPE_WEBAPP_BIAODAN = "biaodan";

	/**
	 * 打开的web应用为抽奖
	 */
	public static final String CTYPE_WEBAPP_CHOUJIANG = "choujiang";

	/**
	 * 优惠券领用
	 */
	public static final String CTYPE_WEBAPP_YOUHUIQUAN = "youhuiquan";
	/**
	 * 文章内容id
	 */
	public static final String CONTENT_ID = "content_id";
	/**
	 * 文章的内容type
	 */
	public static final String CONTENT_TYPE = "content_type";
	/**
	 * 文章内容的json数据
	 */
	public static final String SOURCE_JSON = "source_json";
	/**
	 * 传入对象中与对应id等一同传入的数据
	 */
	public static final String EXTRA_DATA = "extra_data";
	/**
	 * Every intent starts from this activity, and its context is also passed to the manager
	 * singletons.
	 */
	private Activity activity = null;

	public OpenContentHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 判断能否打开一个web应用，主要判断用户是否已经登录并且获取权限（是否要登录验证，登录方式是否符合验证活动要求等等）
	 * 
	 * @param webAppId
	 * @return
	 */
	private boolean canOpenWebApp(String webAppId) {
		// Starts false, so an unknown ID, a temporary user or a failed login-type check all return
		// false. Only the branches that set it to true allow the open.
		boolean ret = false;
		WebAppEntity webApp = WebAppManager.getInstance(activity).getWebAppById(webAppId);
		if (webApp == null) {// 这个活动不存在
			LogUtil.i(TAG, "webapp is null");
		} else {// 如果此活动要登录
			if (webApp.isRequireLogin) {
				List<String> requiredType = AppDataManager.getInstance(activity).getLoginType();
				boolean isTemp = UserManager.getInstance(activity).isTempUser();
				UserEntity user = UserManager.getInstance(activity).getUser();
				// Temporary users are refused before any login-type rule is checked, and a dialog
				// is shown instead.
				if (isTemp) {// 只有临时用户
					DialogManager.createTempUserDialog(activity);
				} else {
					// The allowed login types come from app data. "normal" accepts any
					// non-temporary user, whatever other entries are present.
					if (requiredType.contains("normal")) {// 如果normal表示任何类型都许可登录
						ret = true;
					} else {// 按要求的登录方式检查
						if (requiredType.contains("email") && requiredType.contains("phone")) {// 必须同时包含email和phone
							// Either proof passes here. A non-blank lastname counts as phone
							// verification. An email counts only when it is non-blank and differs
							// from the fixed address compared here. For example, a blank lastname
							// together with exactly that address is refused.
							if (CommonUtil.isBlank(user.lastname) && (CommonUtil.isBlank(user.profile.email) || user.profile.email.equals("m@m.mm"))) {// 如果手机验证都没有再检测email
								DialogManager.createLoginTypeLimitDialog(activity, "验证手机或激活邮箱才能使用此功能，请到个人中心完成绑定或激活");
							} else {
								ret = true;
							}
						} else if (requiredType.contains("email")) {// 只能为email
							if (CommonUtil.isBlank(user.profile.email) || user.profile.email.equals("m@m.mm")) {
								DialogManager.createLoginTypeLimitDialog(activity, "激活邮箱才能使用此功能，请到个人中心完成激活");
							} else {
								ret = true;
							}
						} else if (requiredType.contains("phone")) {// 必须为手机验证的用户
							if (CommonUtil.isBlank(user.lastname)) {
								DialogManager.createLoginTypeLimitDialog(activity, "验证手机才能使用此功能，请到个人中心完成绑定");
							} else {
								ret = true;
							}
						} else {
							// A list with none of the recognised entries lets any non-temporary
							// user in.
							ret = true;
						}
					}
				}
			} else {// 什么都不用验证，直接进入（不登录也能打开活动）
				ret = true;
			}
		}
		return ret;
	}

	private void doOpenContent(String contentId, int contentType, String ctype, String json, String extraData) {
		LogUtil.i(TAG, "id: " + contentId + " type: " + contentType + " systitle: " + ctype);
		// Extras are set before the destination is chosen, so every destination receives the same
		// four keys.
		Bundle bundle = makeBundle(contentId, contentType, json, extraData);
		Intent intent = new Intent();
		intent.putExtras(bundle);

		// ctype must be non-null because equals is called on it. For example, "tuji" goes to
		// GalleryActivity, while "dianshang" and "zhuanti" have no branch and fall through to
		// ArticleViewActivity.
		if (ctype.equals(CTYPE_NORMAL_CONTENT)) {// 混排类型，在ArticleViewActivity中统一展示
			intent.setClass(activity, ArticleViewActivity.class);
		} else if (ctype.equals(CTYPE_IMG_SET)) {// 图集，在gallery页面中统一展示
			intent.setClass(activity, GalleryActivity.class);
		} else if (ctype.equals(CTYPE_VIDEO)) {// 视频，在video页面统一展示
			intent.setClass(activity, MediaPlayerActivity.class);
		} else if (ctype.equals(CTYPE_LINK)) {// 打开网页
			intent.setClass(activity, WebDisplayActivity.class);
		} else if (ctype.equals(CTYPE_WEBAPP_BIAODAN) || ctype.equals(CTYPE_WEBAPP_YOUHUIQUAN) || ctype.equals(CTYPE_WEBAPP_CHOUJIANG)) {// 打开web应用，统一在WebAppActivityWithContent中展示
			intent.setClass(activity, WebAppActivityWithContent.class);
		} else {// 其他类型默认用混排文章的activity来展示
			intent.setClass(activity, ArticleViewActivity.class);
		}
		// No transition is overridden here, unlike in the other launchers.
		activity.startActivity(intent);
	}

	/**
	 * 打开板块
	 * 
	 * @param limbId
	 * @param leafId
	 */
	private void doOpenLimb(String limbId, String leafId) {
		Bundle bundle = new Bundle();
		bundle.putString("limb_id", limbId);
		bundle.putString("leaf_id", leafId);
		Intent intent = new Intent(activity, IrregularListContainerFragmentActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		// overridePendingTransition has to be called right after startActivity to apply to this
		// launch.
		activity.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
	}

	/**
	 * A null json or extraData is stored as it is. The open(String, ...) overloads pass an empty
	 * json instead.
	 */
	private Bundle makeBundle(String contentId, int contentType, String json, String extraData) {
		Bundle bundle = new Bundle();
		bundle.putString(CONTENT_ID, contentId);
		bundle.putInt(CONTENT_TYPE, contentType);
		bundle.putString(SOURCE_JSON, json);
		bundle.putString(EXTRA_DATA, extraData);
		return bundle;
	}

	/**
	 * 打开一篇文章
	 * 
	 * @param entity
	 */
	public void open(ArticleEntity entity) {
		open(entity, null);
	}

	/**
	 * 打开一篇文章
	 * 
	 * @param entity
	 * @param extraData
	 */
	public void open(ArticleEntity entity, String extraData) {
		// An article opens under its own ID with ARTICLE. Pub and share opens pass pubId or id
		// with PUB or SHARE, and take the ctype from their nested article, which must then be
		// non-null.
		doOpenContent(entity.id, ARTICLE, entity.ctype.systitle, entity.json, extraData);
	}

	/**
	 * 打开一篇运营文章
	 * 
	 * @param entity
	 */
	public void open(PubEntity entity) {
		open(entity, null);
	}

	/**
	 * 打开一篇运营文章
	 * 
	 * @param entity
	 * @param extraData
	 */
	public void open(PubEntity entity, String extraData) {
		doOpenContent(entity.pubId, PUB, entity.article.ctype.systitle, entity.json, extraData);
	}

	/**
	 * 打开一篇分享的文章
	 * 
	 * @param entity
	 */
	public void open(ShareEntity entity) {
		open(entity, null);
	}

	/**
	 * 打开一篇分享的文章
	 * 
	 * @param entity
	 * @param extraData
	 */
	public void open(ShareEntity entity, String extraData) {
		doOpenContent(entity.id, SHARE, entity.article.ctype.systitle, entity.json, extraData);
	}

	/**
	 * 打开文章
	 * 
	 * @param contentId
	 * @param contentType
	 */
	public void open(String contentId, int contentType) {
		open(contentId, contentType, null);
	}

	/**
	 * 打开文章
	 * 
	 * @param contentId
	 * @param contentType
	 * @param extraData
	 */
	public void open(String contentId, int contentType, String extraData) {
		// 按混排类型打开（在ArticleViewActivity中展示），不传json
		doOpenContent(contentId, contentType, CTYPE_NORMAL_CONTENT, "", extraData);
	}

	/**
	 * 打开基础页面
	 * 
	 * @param flag
	 */
	public void openBase(String flag) {
		Class targetClass = null;
		// Only "recommend" maps to a screen. Any other flag leaves targetClass null, so nothing is
		// launched.
		if (flag.equals("recommend")) {// 打开推荐页
			targetClass = WebRecommendActivity.class;
		}

		if (targetClass != null) {
			Intent intent = new Intent(activity, targetClass);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
		}
	}

	/**
	 * 打开自定义页面
	 * 
	 * @param pageId
	 */
	public void openCustomPage(int pageId) {
		// Unknown page IDs are ignored without feedback. The manager is obtained with the
		// application context rather than the activity.
		if (CustomPageManager.getInstance(activity.getApplicationContext()).getPageById(pageId) != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("page_id", pageId);
			Intent intent = new Intent(activity, CustomPageContainerActivity.class);
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
		}
	}

	/**
	 * 打开一个全局的Tag板块
	 * 
	 * @param leafId
	 */
	public void openLeaf(String leafId) {
		// An empty string, not null, marks the missing limb ID. openLimb does the same for the
		// leaf ID.
		openLimbLeaf("", leafId);
	}

	/**
	 * 打开一个板块
	 * 
	 * @param limbId
	 */
	public void openLimb(String limbId) {
		openLimbLeaf(limbId, "");
	}

	/**
	 * 打开一个Tag板块
	 * 
	 * @param limbId
	 * @param leafId
	 */
	public void openLimbLeaf(String limbId, String leafId) {
		doOpenLimb(limbId, leafId);
	}

	/**
	 * 直接打开某个视频地址
	 * 
	 * @param url
	 */
	public void openMedia(String url) {
		ArticleEntity article = new ArticleEntity();
		article.content = "media";
		article.ctype.systitle = CTYPE_VIDEO;
		// The video URL travels as EXTRA_DATA, and CTYPE_VIDEO sends it to MediaPlayerActivity.
		open(article, url);
	}

	/**
	 * 根据活动id打开一个web功能
	 * 
	 * @param webAppId
	 */
	public void openWebApp(String webAppId) {
		openWebApp(webAppId, null);
	}

	/**
	 * 根据活动id打开一个web功能
	 * 
	 * @param webAppId
	 * @param data
	 */
	public void openWebApp(String webAppId, String data) {
		// A refusal returns without further feedback, because canOpenWebApp has already shown any
		// dialog.
		if (canOpenWebApp(webAppId)) {
			Class targetClass = null;
			Intent intent = new Intent();
			// Non-null here, because canOpenWebApp returns false when this same lookup finds
			// nothing.
			WebAppEntity webApp = WebAppManager.getInstance(activity).getWebAppById(webAppId);
			// Five known systitles open native screens. "chatroom" opens IMActivity without a
			// which_fragment extra, unlike customer service and group chat. systitle must be
			// non-null.
			if (webApp.systitle.equals("customerservice")) {// 在线客服
				Bundle bundle = new Bundle();
				bundle.putString("which_fragment", "custom_service");
				intent.putExtras(bundle);
				targetClass = IMActivity.class;
			} else if (webApp.systitle.equals("chatroom")) {// 聊天室
				targetClass = IMActivity.class;
			} else if (webApp.systitle.equals("groupchat")) {// 群聊
				Bundle bundle = new Bundle();
				bundle.putString("which_fragment", "group");
				intent.putExtras(bundle);
				targetClass = IMActivity.class;
			} else if (webApp.systitle.equals("signin")) {// 签到
				targetClass = SignInActivity.class;
			} else if (webApp.systitle.equals("shopstore")) {// 商家商铺
				targetClass = ShopListContainerActivity.class;
			} else {
				// Any other web app gets its ID and a JSON data string. Null or blank data is
				// replaced by "{}".
				String sendData = data;
				if (CommonUtil.isBlank(sendData)) {
					sendData = "{}";
				}
				intent.putExtra("id", webAppId);
				intent.putExtra("data", sendData);
				targetClass = WebAppActivity.class;
			}
			intent.setClass(activity, targetClass);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
		}
	}

	/**
	 * 
	 * @param webAppId
	 * @param requestCode
	 */
	public void openWebAppForRest(String webAppId, int requestCode) {
		// Unlike openWebApp, this always opens WebAppActivity, whatever the systitle. The result
		// returns to the activity's onActivityResult with requestCode.
		openWebAppForRest(webAppId, null, requestCode);
	}

	/**
	 * 
	 * @param webAppId
	 * @param data
	 * @param requestCode
	 */
	public void openWebAppForRest(String webAppId, String data, int requestCode) {
		if (canOpenWebApp(webAppId)) {
			String sendData = data;
			if (CommonUtil.isBlank(sendData)) {
				sendData = "{}";
			}
			Intent intent = new Intent(activity, WebAppActivity.class);
			intent.putExtra("id", webAppId);
			intent.putExtra("data", sendData);
			activity.startActivityForResult(intent, requestCode);
			activity.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
		}
	}

	/**
	 * 打开一个网页
	 * 
	 * @param url
	 */
	public void openWebLink(String url) {
		ArticleEntity article = new ArticleEntity();
		article.content = "web";
		// The JSON is built by hand to match the fields set here: content "web" and a ctype
		// systitle of "lianjie". Destinations that read SOURCE_JSON therefore see a link type.
		article.json = "{" + "\"content\":\"web\"," + "\"ctype\":{" + "\"systitle\":\"lianjie\"" + "}" + "}";

		article.ctype.systitle = CTYPE_LINK;
		// The URL travels as EXTRA_DATA, and CTYPE_LINK sends it to WebDisplayActivity.
		open(article, url);
	}

	/**
	 * Carries one item's ID, JSON and type code through an AsyncTask. It is an inner class so its
	 * progress dialog can use the helper's activity.
	 */
	class OpenContentTask extends AsyncTask<Object, Void, ResultData> {
		private String id;
		private String json;
		private String sysTitle;
		private String extra;
		private int contentType = -1;
		/**
		 * True when the entity already has non-blank content. In that case onPreExecute shows no
		 * progress dialog.
		 */
		private boolean canOpenDirectly = false;
		private ProgressDialog progress = null;

		public OpenContentTask(ArticleEntity article, String extra) {
			if (article != null) {
				this.id = article.id;
				this.json = article.json;
				this.sysTitle = article.ctype.systitle;
				contentType = ARTICLE;
				this.extra = extra;
				if (!CommonUtil.isBlank(article.content)) {
					this.canOpenDirectly = true;
				}
			} else {
				// Cancelling before execute marks the task as cancelled, so isCancelled() returns
				// true and onPostExecute does not run. The PUB and SHARE constructors do the same
				// when the nested article is null.
				cancel(true);
			}
		}

		public OpenContentTask(PubEntity pub, String extra) {
			if (pub.article != null) {
				this.id = pub.pubId;
				this.json = pub.json;
				this.sysTitle = pub.article.ctype.systitle;
				contentType = PUB;
				this.extra = extra;
				if (!CommonUtil.isBlank(pub.article.content)) {
					this.canOpenDirectly = true;
				}
			} else {
				cancel(true);
			}
		}

		public OpenContentTask(ShareEntity share, String extra) {
			if (share.article != null) {
				this.id = share.id;
				this.json = share.json;
				this.sysTitle = share.article.ctype.systitle;
				contentType = SHARE;
				this.extra = extra;
				if (!CommonUtil.isBlank(share.article.content)) {
					this.canOpenDirectly = true;
				}
			} else {
				cancel(true);
			}
		}

		/**
		 * This ID-only form never opens directly, so execute always shows the progress dialog.
		 * json and sysTitle stay null.
		 */
		public OpenContentTask(String contentId, int contentType, String extra) {
			this.id = contentId;
			this.contentType = contentType;
			this.canOpenDirectly = false;
			this.extra = extra;
		}

		@Override
		protected ResultData doInBackground(Object... params) {
			// The stored JSON is wrapped in a success result; this step makes no request.
			ResultData ret = ResultManager.createSuccessData(json);
			if (!canOpenDirectly) {
				// 未知的内容类型无法打开
				if (contentType != ARTICLE && contentType != SHARE && contentType != PUB) {
					cancel(true);
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			// The dialog is dismissed before the result check, so a failed result still closes it.
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			if (isCancelled() || !ResultManager.isOk(result)) {
				return;
			}
		}

		@Override
		protected void onPreExecute() {
			// Only content that must be loaded gets a non-cancelable-by-touch dialog.
			if (!canOpenDirectly) {
				progress = new ProgressDialog(activity);
				progress.setMessage("正在加载...");
				progress.setCanceledOnTouchOutside(false);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Backing out of the dialog cancels the task, so its result is dropped.
						OpenContentTask.this.cancel(true);
					}
				});
				progress.show();
			}
		}

	}
}
