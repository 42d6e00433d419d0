/*
 * Stand-in for the QQ sign-in SDK (not served by any registry; see com.tencent.tauth.Tencent): the
 * user info call. It answers on the main thread with the signed-in identity's user info JSON when
 * the token is that identity's, else with an error.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final Context context;
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.context = context;
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final String json = Tencent.userInfo(context, token);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (json == null) {
					listener.onError(new UiError());
					return;
				}
				try {
					listener.onComplete(new JSONObject(json));
				} catch (JSONException e) {
					listener.onError(new UiError());
				}
			}
		});
	}
}
