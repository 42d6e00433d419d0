package com.melvalor.xuanwen.sinaweibo;

import android.os.Bundle;

import com.melvalor.xuanwen.BaseActivity;
import com.sina.weibo.sdk.WeiboService;
import com.wgf.sina.weibo.SinaWeiBoManager;

import stubs.SignInState;

/**
 * The Sina Weibo sign-in, started for a result: RESULT_OK once the uid, token and user info are in
 * SinaWeiBoManager, RESULT_FIRST_USER when Weibo does not authorize.
 */
public class SinaWeiBoAuthActivity extends BaseActivity
{
	public static final String CLIENT_ID = "YOUR_WEIBO_APP_KEY";
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With swipe-back off, only the listener or Back can end this screen.
		setSwipeBackEnable(false);
		WeiboService.STATE.authorize(this, new SignInState.AuthListener()
		{
			@Override
			public void onComplete(String uid, String accessToken, String expiresIn)
			{
				String userInfo = WeiboService.STATE.userInfo(getApplicationContext(), accessToken, uid);
				// A null user info is stored as "", so save always gets a string.
				SinaWeiBoManager.getInstance(getApplicationContext()).save(uid, accessToken, expiresIn,
						userInfo == null ? "" : userInfo);
				// The result is set before finish so the caller receives it.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onCancel()
			{
				// not authorized (Back on this screen is RESULT_CANCELED, the user's own cancel)
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
	}
}
