/*
 * Stand-in for the WeChat sign-in and share service (its SDK is served by no registry), for the
 * app's WechatManager to call: a sign-in stand-in. Its STATE (stubs.SignInState) holds the
 * identity that a test's own call may sign in (openid, token and the sns/userinfo JSON) and the
 * shares, for a test to read.
 */
package com.tencent.mm.sdk;

import android.content.Context;

import stubs.SignInState;

public final class WechatService {

	/** Share scenes: a chat, or the moments timeline. */
	public static final int SCENE_SESSION = 0;
	public static final int SCENE_TIMELINE = 1;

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

	public static final SignInState<Share> STATE = new SignInState<Share>();

	private WechatService() {
	}

	/** Shares a web page to a chat or the timeline (SCENE_SESSION or SCENE_TIMELINE). */
	public static void share(Context context, int scene, String title, String description, String url) {
		STATE.record(context, new Share(scene, title, description, url));
	}
}
