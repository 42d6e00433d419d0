/*
 * Stand-in for the Sina Weibo sign-in and share service (its SDK is served by no registry), for
 * the app's Sina Weibo classes to call: a sign-in stand-in. Its STATE (stubs.SignInState) holds
 * the identity that a test's own call may sign in (uid, token and the users/show JSON) and the
 * statuses posted with update, for a test to read.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import stubs.SignInState;

public final class WeiboService {

	/** A status posted through update. */
	public static final class Post {
		public final String uid;
		public final String text;
		public final String picPath;

		Post(String uid, String text, String picPath) {
			this.uid = uid;
			this.text = text;
			this.picPath = picPath;
		}
	}

	public static final SignInState<Post> STATE = new SignInState<Post>();

	private WeiboService() {
	}

	/** Posts a status (text and an optional picture file) as the token's user; false if the token is not valid. */
	public static boolean update(Context context, String accessToken, String text, String picPath) {
		String[] identity = STATE.identity(context);
		if (identity == null || !identity[1].equals(accessToken)) {
			return false;
		}
		STATE.record(context, new Post(identity[0], text, picPath));
		return true;
	}
}
