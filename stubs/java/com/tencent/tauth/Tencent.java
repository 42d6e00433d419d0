/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth, not served by any registry): a sign-in
 * stand-in. No one is signed in to QQ unless a test's own call to setIdentity names someone; that
 * identity holds for the application it was set in. login answers on the main thread: cancelled
 * with no identity, else complete with the identity's openid, access_token and expires_in.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.SignInState;

public class Tencent {

	private static final SignInState<Void> state = new SignInState<Void>();

	private String openId;
	private String accessToken;

	/** Signs someone in to QQ for this application: a test's own call. */
	public static void setIdentity(Context context, String openId, String accessToken, String expiresIn,
			String userInfoJson) {
		state.setIdentity(context, openId, accessToken, expiresIn, userInfoJson);
	}

	/** The user info JSON of the signed-in identity if the token is its own, else null. */
	public static String userInfo(Context context, QQToken token) {
		return state.userInfo(context, token.getAccessToken(), token.getOpenId());
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String[] id = state.identity(activity);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (id == null) {
					listener.onCancel();
					return;
				}
				try {
					JSONObject answer = new JSONObject();
					answer.put("ret", 0);
					answer.put("openid", id[0]);
					answer.put("access_token", id[1]);
					answer.put("expires_in", id[2]);
					listener.onComplete(answer);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
		return 0;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public QQToken getQQToken() {
		return new QQToken(openId, accessToken);
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
	}
}
