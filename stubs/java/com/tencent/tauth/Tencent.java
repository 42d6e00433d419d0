/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth, not served by any registry): a sign-in
 * stand-in on stubs.SignInState. No one is signed in to QQ (the app's own settings hide its QQ
 * entries, so no test signs anyone in). login answers on the main thread: cancelled with no
 * identity, else complete with the identity's openid, access_token and expires_in.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.SignInState;

public class Tencent {

	private static final SignInState<Void> state = new SignInState<Void>();

	private String openId;
	private String accessToken;

	/** The user info JSON of the signed-in identity if the token is its own, else null. */
	public static String userInfo(Context context, QQToken token) {
		return state.userInfo(context, token.getAccessToken(), token.getOpenId());
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		state.authorize(activity, new SignInState.AuthListener() {
			@Override
			public void onComplete(String openId, String accessToken, String expiresIn) {
				try {
					JSONObject answer = new JSONObject();
					answer.put("ret", 0);
					answer.put("openid", openId);
					answer.put("access_token", accessToken);
					answer.put("expires_in", expiresIn);
					listener.onComplete(answer);
				} catch (JSONException e) {
					listener.onError(new UiError());
				}
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
		return 0;
	}

	/**
	 * expiresIn is ignored here; the SDK's token keeps the expiry.
	 */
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
