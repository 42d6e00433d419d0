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
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class WeiboService {

	public interface AuthListener {
		void onComplete(String uid, String accessToken, String expiresIn);

		void onCancel();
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

	private static Context app;
	private static String[] identity;
	private static final List<Post> posts = new ArrayList<Post>();

	private WeiboService() {
	}

	/** The state belongs to one application: another one starts with none. */
	private static void bind(Context context) {
		if (app != context.getApplicationContext()) {
			app = context.getApplicationContext();
			identity = null;
			posts.clear();
		}
	}

	/** Signs someone in to Weibo for this application: a test's own call. */
	public static synchronized void setIdentity(Context context, String uid, String accessToken, String expiresIn,
			String userInfoJson) {
		bind(context);
		identity = new String[] {uid, accessToken, expiresIn, userInfoJson};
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

	/** The users/show JSON of uid if the token is that user's, else null. */
	public static synchronized String userInfo(Context context, String accessToken, String uid) {
		bind(context);
		boolean own = identity != null && identity[1].equals(accessToken) && identity[0].equals(uid);
		return own ? identity[3] : null;
	}

	/** Posts a status (text and an optional picture file) as the token's user; false if the token is not valid. */
	public static synchronized boolean update(Context context, String accessToken, String text, String picPath) {
		bind(context);
		if (identity == null || !identity[1].equals(accessToken)) {
			return false;
		}
		posts.add(new Post(identity[0], text, picPath));
		return true;
	}

	public static synchronized List<Post> getPosts(Context context) {
		bind(context);
		return new ArrayList<Post>(posts);
	}
}
