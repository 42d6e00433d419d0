/*
 * Wraps WechatService for sharing and for signing in with WeChat. The sign-in helpers are static
 * and keep the openid, token and expiry in the private preferences file third_wechat_info.
 * startAuth writes these values and announces success by local broadcast, fetchUserInfo reads the
 * token and openid to request the user's info, and reset clears them. Sharing goes through the
 * singleton, which holds the application context.
 */
package com.melvalor.xuanwen.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.tencent.mm.sdk.WechatService;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import stubs.SignInState;

/**
 * The WeChat sign-in and share of the app. The sign-in keeps the openid and token in one
 * preferences file and tells the screens by the local broadcast "third_wechat_get_token_success".
 */
public class WechatManager
{
	private static final String SP_WECHAT_INFO = "third_wechat_info";
	private static final String SP_WECHAT_OPENID = "third_wechat_openid";
	private static final String SP_WECHAT_TOKEN = "third_wechat_token";
	private static final String SP_WECHAT_EXPIRES = "third_wechat_expires";

	private static WechatManager instance;

	/**
	 * The application context, so the singleton does not keep an activity alive.
	 */
	private final Context context;

	private WechatManager(Context context)
	{
		this.context = context.getApplicationContext();
	}

	/**
	 * synchronized, so threads racing on the first call still create a single instance; later
	 * calls ignore their context argument.
	 */
	public static synchronized WechatManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new WechatManager(context);
		}
		return instance;
	}

	/** Shares the article as a web page: scene 0 to a chat, 1 to the moments. */
	public void send(Activity activity, ArticleEntity article, int scene)
	{
		String domain = ApplicationManager.getInstance(context).getMiscDomain();
		// Trailing slashes are stripped before "/article/" is added, so a domain ending in "//"
		// and one with no slash give the same URL; article 42 ends in /article/42/.
		String url = domain.replaceAll("/+$", "") + "/article/" + article.id + "/";
		WechatService.share(context, scene, article.title, article.desc, url);
		ToastUtils.showShort(activity, "分享成功");
	}

	public static void startAuth(final Context context)
	{
		WechatService.STATE.authorize(context, new SignInState.AuthListener()
		{
			@Override
			public void onComplete(String openid, String accessToken, String expiresIn)
			{
				// commit writes synchronously, so the values are stored before the broadcast below
				// reaches any receiver.
				prefs(context).edit().putString(SP_WECHAT_OPENID, openid).putString(SP_WECHAT_TOKEN, accessToken)
						.putString(SP_WECHAT_EXPIRES, expiresIn).commit();
				LocalBroadcastManager.getInstance(context.getApplicationContext())
						.sendBroadcast(new Intent("third_wechat_get_token_success"));
			}

			@Override
			public void onCancel()
			{
				ToastUtils.showShort(context, "授权失败");
			}
		});
	}

	public static String getOpenid(Context context)
	{
		// Returns an empty string when no sign-in has been stored, or after reset.
		return prefs(context).getString(SP_WECHAT_OPENID, "");
	}

	/** The sns/userinfo JSON of the signed-in user as data, or a failure. */
	public static ResultData fetchUserInfo(Context context)
	{
		String info = WechatService.STATE.userInfo(context, prefs(context).getString(SP_WECHAT_TOKEN, ""), getOpenid(context));
		// A blank reply becomes a failure ResultData with 授权失败; otherwise the JSON string becomes
		// the data.
		return CommonUtil.isBlank(info) ? ResultManager.createFailData("授权失败") : ResultManager.createSuccessData(info);
	}

	public static void reset(Context context)
	{
		// Clears the whole file, so the openid, token and expiry are removed together.
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context)
	{
		// Always uses the application context's preferences, so any Context passed in reads the
		// same file.
		return context.getApplicationContext().getSharedPreferences(SP_WECHAT_INFO, Context.MODE_PRIVATE);
	}
}
