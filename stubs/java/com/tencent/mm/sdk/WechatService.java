/*
 * Stand-in for the WeChat sign-in and share service (its SDK is served by no registry), for the
 * app's WechatManager to call: a sign-in stand-in. No one is signed in unless a test's own call to
 * setIdentity names someone (openid, token and the sns/userinfo JSON); that identity holds for the
 * application it was set in. authorize answers on the main thread: cancelled with no identity,
 * else with the identity's openid and token. A share is recorded for a test to read.
 */
package com.tencent.mm.sdk;

import android.content.Context;

import java.util.List;

import stubs.SignInState;

public final class WechatService {

	/** Share scenes: a chat, or the moments timeline. */
	public static final int SCENE_SESSION = 0;
	public static final int SCENE_TIMELINE = 1;

	public interface AuthListener extends SignInState.AuthListener {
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

	private static final SignInState<Share> state = new SignInState<Share>();

	private WechatService() {
	}

	/** Signs someone in to WeChat for this application: a test's own call. */
	public static void setIdentity(Context context, String openid, String accessToken, String expiresIn,
			String userInfoJson) {
		state.setIdentity(context, openid, accessToken, expiresIn, userInfoJson);
	}

	public static void authorize(Context context, AuthListener listener) {
		state.authorize(context, listener);
	}

	/** The sns/userinfo JSON of openid if the token is that user's, else null. */
	public static String userInfo(Context context, String accessToken, String openid) {
		return state.userInfo(context, accessToken, openid);
	}

	/** Shares a web page to a chat or the timeline (SCENE_SESSION or SCENE_TIMELINE). */
	public static void share(Context context, int scene, String title, String description, String url) {
		state.record(context, new Share(scene, title, description, url));
	}

	public static List<Share> getShares(Context context) {
		return state.records(context);
	}
}
