/*
 * Stand-in for the Sina Weibo sign-in and share service (its SDK is served by no registry), for
 * the app's Sina Weibo classes to call: a sign-in stand-in. No one is signed in unless a test's
 * own call to setIdentity names someone (uid, token and the users/show JSON); that identity holds
 * for the application it was set in. authorize answers on the main thread: cancelled with no
 * identity, else with the identity's uid and token. A status posted with update is recorded for a
 * test to read.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import java.util.List;

import stubs.SignInState;

public final class WeiboService {

	public interface AuthListener extends SignInState.AuthListener {
	}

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

	private static final SignInState<Post> state = new SignInState<Post>();

	private WeiboService() {
	}

	/** Signs someone in to Weibo for this application: a test's own call. */
	public static void setIdentity(Context context, String uid, String accessToken, String expiresIn,
			String userInfoJson) {
		state.setIdentity(context, uid, accessToken, expiresIn, userInfoJson);
	}

	public static void authorize(Context context, AuthListener listener) {
		state.authorize(context, listener);
	}

	/** The users/show JSON of uid if the token is that user's, else null. */
	public static String userInfo(Context context, String accessToken, String uid) {
		return state.userInfo(context, accessToken, uid);
	}

	/** Posts a status (text and an optional picture file) as the token's user; false if the token is not valid. */
	public static boolean update(Context context, String accessToken, String text, String picPath) {
		String[] identity = state.identity(context);
		if (identity == null || !identity[1].equals(accessToken)) {
			return false;
		}
		state.record(context, new Post(identity[0], text, picPath));
		return true;
	}

	public static List<Post> getPosts(Context context) {
		return state.records(context);
	}
}
