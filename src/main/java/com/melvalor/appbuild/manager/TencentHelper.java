/*
 * Wraps the Tencent SDK login, keeping one shared Tencent instance and mirroring the token,
 * openid, expiry and fetched user info in a private preferences file. auth() runs the SDK login,
 * stores the returned credentials and applies them to the instance before passing the raw result
 * on. refreshUserInfo() then uses that instance's token to fetch and cache the user info. reset()
 * clears the stored values, logs out and drops the instance, so the next getTencent() creates a
 * fresh one.
 */
package com.melvalor.appbuild.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import org.json.JSONObject;

public class TencentHelper {
	public static final String TENCENT_APPID = "null";

	/**
	 * Shared by every static method; created lazily in getTencent and set back to null by reset.
	 */
	private static Tencent tencent = null;

	private static final String SP_TENCENT_INFO = "third_tencent_info";
	private static final String SP_TENCENT_OPENID = "third_tencent_openid";
	private static final String SP_TENCENT_TOKEN = "third_tencent_token";
	private static final String SP_TENCENT_EXPIRES = "third_tencent_expires";
	private static final String SP_TENCENT_USERINFO = "third_tencent_userinfo";

	/**
	 * Synchronized so that concurrent first calls create only one instance. Returns null when the
	 * app id is blank, a case auth checks for before logging in.
	 */
	public synchronized static Tencent getTencent(Context ctx) {
		if (CommonUtil.isBlank(TENCENT_APPID)) {
			return null;
		}
		getToken(ctx);
		if (tencent == null) {
			tencent = Tencent.createInstance(TENCENT_APPID, ctx);
		}
		return tencent;
	}


	public static void auth(final Activity activity,final IUiListener listener){
		final Tencent tencent=TencentHelper.getTencent(activity.getApplicationContext());
		if(tencent==null){
			LogUtil.i(TencentHelper.class.getSimpleName(), "tencent is null");
		}
		else{
			// Logs in with the "all" scope. onCancel and onError do nothing, so the caller's
			// listener hears only of a completed login.
			tencent.login(activity,"all",new IUiListener(){
				@Override
				public void onCancel() {

				}

				@Override
				public void onComplete(Object arg0) {
					try {

					JSONObject jsonObject = (JSONObject)arg0;
					// getString throws when any of the three keys is missing; the catch then
					// prints the error and the caller's listener is not called.
					String accessToken=jsonObject.getString("access_token");
					String expiresIn=jsonObject.getString("expires_in");
					String openId=jsonObject.getString("openid");
					// Credentials are stored and applied only when all three are non-empty, but
					// the listener is called either way.
					if(!TextUtils.isEmpty(accessToken)&&!TextUtils.isEmpty(expiresIn)&&!TextUtils.isEmpty(openId)){
						SharedPreferences sharedPreferences=activity.getSharedPreferences(SP_TENCENT_INFO, Context.MODE_PRIVATE);
						sharedPreferences.edit().putString(SP_TENCENT_OPENID, openId).commit();
						sharedPreferences.edit().putString(SP_TENCENT_TOKEN, accessToken).commit();
						sharedPreferences.edit().putString(SP_TENCENT_EXPIRES, expiresIn).commit();

						// The expiry goes to setAccessToken as the same string the SDK returned,
						// which is also what was stored.
						tencent.setAccessToken(accessToken, expiresIn);
						tencent.setOpenId(openId);
					}
					if(listener!=null){
						listener.onComplete(arg0);
					}
				}catch (Exception e){
					e.printStackTrace();
				}

				}

				@Override
				public void onError(UiError arg0) {

				}
			});
		}
	}



	public static String getToken(Context ctx) {
		return ctx.getSharedPreferences(SP_TENCENT_INFO, Context.MODE_PRIVATE).getString(SP_TENCENT_TOKEN, "");
	}

	/**
	 * Preferences are cleared before logging out. The getTencent calls here may create an instance
	 * only to log it out, and nulling the field makes the next call build a new one.
	 */
	public static void reset(Context ctx) {
		ctx.getSharedPreferences(SP_TENCENT_INFO, Context.MODE_PRIVATE).edit().clear().commit();
		if (getTencent(ctx) != null) {
			getTencent(ctx).logout(ctx);
			tencent = null;
		}
	}

	/**
	 * Logs the whole preference file, then returns the stored openid, or "" before any login.
	 */
	public static String getOpenId(Context ctx) {
		SharedPreferences sp=ctx.getSharedPreferences(SP_TENCENT_INFO, Context.MODE_PRIVATE);
		LogUtil.i("getOpenId", sp.getAll().toString());
		return sp.getString(SP_TENCENT_OPENID, "");
	}

	public static String getExpires(Context ctx) {
		return ctx.getSharedPreferences(SP_TENCENT_INFO, Context.MODE_PRIVATE).getString(SP_TENCENT_EXPIRES, "");
	}

	/**
	 * Returns the user-info text saved by refreshUserInfo, or "" if none was saved.
	 */
	public static String getUserInfoToken(Context ctx) {
		return ctx.getSharedPreferences(SP_TENCENT_INFO, Context.MODE_PRIVATE).getString(SP_TENCENT_USERINFO, "");
	}


	/**
	 * Needs the shared instance to exist already, from getTencent or auth, since its QQ token is
	 * read straight from the field. A progress dialog that outside touches cannot dismiss stays up
	 * until one of the three callbacks arrives. Only onComplete caches the result and notifies the
	 * listener.
	 */
	public static void refreshUserInfo(final Activity act, final IUiListener listener) {
		final ProgressDialog pd = new ProgressDialog(act);
		pd.setMessage("请稍后...");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		UserInfo userInfo = new UserInfo(act.getApplicationContext(),tencent.getQQToken());
		userInfo.getUserInfo(new IUiListener(){
			@Override
			public void onCancel() {
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
			}

			@Override
			public void onComplete(Object arg0) {
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				// Stores arg0.toString(), the SDK result as text, which getUserInfoToken later
				// returns.
				act.getSharedPreferences(SP_TENCENT_INFO, Context.MODE_PRIVATE).edit().putString(SP_TENCENT_USERINFO, arg0.toString()).commit();
				if(listener!=null){
					listener.onComplete(arg0);
				}

			}

			@Override
			public void onError(UiError arg0) {
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}

			}

		});
	}
}
