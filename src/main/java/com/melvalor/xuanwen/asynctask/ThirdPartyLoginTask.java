/*
 * Runs one bind or unbind action for a Weibo, QQ or WeChat account in the background, chosen by a
 * task code passed to execute. Binding goes either through the user manager's bind calls or by
 * posting the platform's own id straight to the bind URL. Unbinding reads the id stored on the
 * current user's profile and sends a DELETE to the bind URL with that id appended. A progress
 * dialog blocks the screen meanwhile, and the result goes to the complete listener, which must be
 * set before the task finishes to be called.
 */
package com.melvalor.xuanwen.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.TencentHelper;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.wgf.entity.ResultData;
import com.wgf.sina.weibo.SinaWeiBoManager;

import java.util.HashMap;
import java.util.Map;

public class ThirdPartyLoginTask extends AsyncTask<Integer, Void, ResultData>
{
	/**
	 * Each bind URL is also the base for unbinding, with the account id and a slash added.
	 */
	private static final String URL_BIND_WEIBO = "http://iapi.appserver.example/iapi/user/bindsina/";
	private static final String URL_BIND_TENCENT = "http://iapi.appserver.example/iapi/user/bindqq/";
	private static final String URL_BIND_WECHAT = "http://iapi.appserver.example/iapi/user/bindweixin/";

	private ProgressDialog progressDialog = null;
	private Activity activity = null;
	private CompleteListener completeListener = null;
	/**
	 * Holds the task code given to execute; it stays -1 until doInBackground runs.
	 */
	private int task = -1;

	/**
	 * Task codes passed as the first execute argument; each platform has a bind, an unbind and a
	 * bind-only code.
	 */
	public static final int TASK_BIND_WEIBO = 100;
	public static final int TASK_DEBIND_WEIBO = 200;
	public static final int TASK_ONLY_BIND_WEIBO = 300;

	public static final int TASK_BIND_TENCENT = 500;
	public static final int TASK_DEBIND_TENCENT = 600;
	public static final int TASK_ONLY_BIND_TENCENT = 400;

	public static final int TASK_BIND_WECHAT = 800;
	public static final int TASK_DEBIND_WECHAT = 900;
	public static final int TASK_ONLY_BIND_WECHAT = 700;

	public ThirdPartyLoginTask(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * 此方法可以通过其他地方的绑定接口进行绑定
	 */
	private ResultData onlyBindTencent()
	{
		// Posts the QQ openid kept by the Tencent helper under the key "openid"; the server's
		// reply is returned as is.
		Map<String, String> data = new HashMap<String, String>();
		data.put("openid", TencentHelper.getOpenId(activity.getApplicationContext()));

		ResultData result = APIHttp.post(URL_BIND_TENCENT, data, activity.getApplicationContext());

		return result;
	}

	/**
	 * 此方法可以通过其他地方的绑定接口进行绑定
	 */
	private ResultData onlyBindWechat()
	{
		// Same as the QQ path, but the WeChat openid goes under the key "wx_openid".
		Map<String, String> data = new HashMap<String, String>();
		data.put("wx_openid", WechatManager.getOpenid(activity.getApplicationContext()));

		ResultData result = APIHttp.post(URL_BIND_WECHAT, data, activity.getApplicationContext());

		return result;
	}

	@Override
	protected ResultData doInBackground(Integer... arg0)
	{
		ResultData result = null;

		// Only the first argument is read; a code that matches no case leaves the result null, and
		// that null reaches the listener.
		task = arg0[0];

		switch (task)
		{
			case TASK_BIND_WEIBO:
				result = UserManager.getInstance(activity.getApplicationContext()).bindSina(true);
				break;

			case TASK_ONLY_BIND_WEIBO:
				Map<String, String> bindData = new HashMap<String, String>();
				bindData.put("uid", SinaWeiBoManager.getInstance(activity.getApplicationContext())
						.getUid());

				result = APIHttp.post(URL_BIND_WEIBO, bindData, activity.getApplicationContext());
				break;

			case TASK_DEBIND_WEIBO:
				String sinaId = UserManager.getInstance(activity)
						.getUser().profile.sinaId;

				// For example a sinaId of 123 gives the bindsina URL followed by "123/" as the
				// DELETE target.
				String url = String.format("%s%s/", URL_BIND_WEIBO, sinaId);

				result = APIHttp.delete(url, activity.getApplicationContext());
				break;

			case TASK_BIND_TENCENT:
				result = UserManager.getInstance(activity.getApplicationContext())
						.bindTencent(true);
				break;

			case TASK_ONLY_BIND_TENCENT:
				result = onlyBindTencent();
				break;

			case TASK_DEBIND_TENCENT:
				String qid = UserManager.getInstance(activity.getApplicationContext())
						.getUser().profile.qqId;

				String debindTencentUrl = String.format("%s%s/", URL_BIND_TENCENT, qid);

				result = APIHttp.delete(debindTencentUrl, activity.getApplicationContext());
				break;

			case TASK_BIND_WECHAT:
				result = UserManager.getInstance(activity.getApplicationContext())
						.bindWechat(true);
				break;

			case TASK_ONLY_BIND_WECHAT:
				result = onlyBindWechat();
				break;

			case TASK_DEBIND_WECHAT:
				String openId = UserManager.getInstance(activity.getApplicationContext())
						.getUser().profile.wxOpenid;

				String debindWechatUrl = String.format("%s%s/", URL_BIND_WECHAT, openId);

				result = APIHttp.delete(debindWechatUrl, activity.getApplicationContext());
				break;

			default:
				break;
		}

		return result;
	}

	@Override
	protected void onPostExecute(ResultData result)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		// Without a listener the result is dropped once the dialog closes.
		if (completeListener != null)
		{
			completeListener.onComplete(result);
		}
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("请稍后...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public void setCompleteListener(CompleteListener listener)
	{
		// A null listener is ignored, so an earlier listener cannot be cleared this way.
		if (listener != null)
		{
			this.completeListener = listener;
		}
	}

	public interface CompleteListener
	{
		public abstract void onComplete(ResultData result);
	}
}
