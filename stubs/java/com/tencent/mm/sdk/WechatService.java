/*
 * Stand-in for the WeChat sign-in and share service (its SDK is served by no registry), for the
 * app's WechatManager to call: a sign-in stand-in. No one is signed in unless a test's own call to
 * setIdentity names someone (openid, token and the sns/userinfo JSON); that identity holds for the
 * application it was set in. authorize answers on the main thread: cancelled with no identity,
 * else with the identity's openid and token. A share is recorded for a test to read.
 */
package com.tencent.mm.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class WechatService {

	/** Share scenes: a chat, or the moments timeline. */
	public static final int SCENE_SESSION = 0;
	public static final int SCENE_TIMELINE = 1;

	public interface AuthListener {
		void onComplete(String openid, String accessToken, String expiresIn);

		void onCancel();
	}

	/** A web page shared through share. */
	public static final class Share {
		public final int scene;
		public final String title;
		public final String description;
		public final String url;

		Share(int scene, String title, String description, String url) {
			this.scene = scene;
			this.title = title;
			this.description = description;
			this.url = url;
		}
	}

	private static Context app;
	private static String[] identity;
	private static final List<Share> shares = new ArrayList<Share>();

	private WechatService() {
	}

	/** The state belongs to one application: another one starts with none. */
	private static void bind(Context context) {
		if (app != context.getApplicationContext()) {
			app = context.getApplicationContext();
			identity = null;
			shares.clear();
		}
	}

	/** Signs someone in to WeChat for this application: a test's own call. */
	public static synchronized void setIdentity(Context context, String openid, String accessToken, String expiresIn,
			String userInfoJson) {
		bind(context);
		identity = new String[] {openid, accessToken, expiresIn, userInfoJson};
	}

	public static synchronized void authorize(Context context, final AuthListener listener) {
		bind(context);
		final String[] id = identity;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (id == null) {
					listener.onCancel();
				} else {
					listener.onComplete(id[0], id[1], id[2]);
				}
			}
		});
	}

	/** The sns/userinfo JSON of openid if the token is that user's, else null. */
	public static synchronized String userInfo(Context context, String accessToken, String openid) {
		bind(context);
		boolean own = identity != null && identity[1].equals(accessToken) && identity[0].equals(openid);
		return own ? identity[3] : null;
	}

	/** Shares a web page to a chat or the timeline (SCENE_SESSION or SCENE_TIMELINE). */
	public static synchronized void share(Context context, int scene, String title, String description, String url) {
		bind(context);
		shares.add(new Share(scene, title, description, url));
	}

	public static synchronized List<Share> getShares(Context context) {
		bind(context);
		return new ArrayList<Share>(shares);
	}
}
