/*
 * Stand-in for the QQ sign-in SDK (not served by any registry; see com.tencent.tauth.Tencent): the
 * session a Tencent instance holds.
 */
package com.tencent.connect.auth;

public class QQToken {

	private final String openId;
	private final String accessToken;

	public QQToken(String openId, String accessToken) {
		this.openId = openId;
		this.accessToken = accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
