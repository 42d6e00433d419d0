/*
 * Boot screen that chains three AsyncTasks, each started from the previous one's onPostExecute.
 * CheckUpdateTask compares the server version with the app's "version" meta-data and may show an
 * update dialog. BootLoginTask logs in, auto-registering when needed. InitDataTask refreshes
 * domain, app data, template and permission data and then opens WelcomePageActivity. A failure in
 * the login or init steps shows a network toast and finishes the activity.
 */
package com.melvalor.appbuild.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.CustomeDataManager;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UnicomManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BootActivity extends BaseActivity {

	private static final String TAG = "BootActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentview);
		setSwipeBackEnable(false);
		// Sets the fee-remind state to false on every boot.
		UnicomManager.getInstance(getApplicationContext())
			.setFeeRemindState(false);
		new CheckUpdateTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so it cannot interrupt the boot chain.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class CheckUpdateTask extends AsyncTask<Void, Void, ResultData> {
		@Override
		protected ResultData doInBackground(Void... params) {
			return ApplicationManager
				.getInstance(getApplicationContext())
				.getUpdateInfo();
		}
		@Override
		protected void onPostExecute(ResultData result) {
			// A failed update check does not block boot; login proceeds.
			if (ResultManager.isOk(result)) {
				try {
					JSONObject jo = new JSONObject((String) result
							.getData());
					// A missing "forced" reads as false (an optional update), and a missing "url"
					// or "version" as an empty string.
					final boolean forced = jo.optBoolean("forced");
					final String url = jo.optString("url");
					final String version = jo.optString("version");
					boolean shouldUpdate = 
						CommonUtil.isHigherVersion(
							version, ApplicationManager
							.getInstance(getApplicationContext())
							.getMetaData("version"));
					if (shouldUpdate) {
						// In the forced branch every button and cancel finish the activity, so
						// boot continues only through the optional branch; the positive button
						// also opens the url in a viewer.
						if (forced) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									BootActivity.this);
							builder.setMessage("检测到新版本 v" + version
									+ " 请升级");
							builder.setTitle("提示");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, 
												int which) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											startActivity(intent);
											defaultFinish();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, 
												int which) {
											defaultFinish();
										}
									});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									defaultFinish();
								}
							});
							builder.show();
						} else {
							// Declining or cancelling an optional update continues to login.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									BootActivity.this);
							builder.setMessage("检测到新版本 v" + version
									+ " 是否升级?");
							builder.setTitle("提示");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, 
												int which) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											startActivity(intent);
											defaultFinish();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, 
												int which) {
											new BootLoginTask().execute();
										}
									});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									new BootLoginTask().execute();
								}
							});
							builder.show();
						}
					} else {
						new BootLoginTask().execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				new BootLoginTask().execute();
			}
		}
	}

	/**
	 * userManager is assigned in onPreExecute on the UI thread, before doInBackground reads it.
	 */
	private class BootLoginTask extends AsyncTask<Void, Void, ResultData> {
		private UserManager userManager = null;
		@Override
		protected ResultData doInBackground(Void... params) {
			//登录
			ResultData result = APIHttp.get(
					"http://api.service.example/iapi/user/login/", getApplicationContext());
			if (!ResultManager.isOk(result)) {
				// A 401 from login marks the user logged out, so the auto-registration branch
				// below applies.
				if (result.getHttpCode() == 401) {
					userManager.setLogState(false);
				}
			}
			//自动注册
			if (UnicomManager.getInstance(getApplicationContext())
					.checkPhoneNumber()) {
				result = UnicomManager.getInstance(
						getApplicationContext()).reg();
			} else if (!userManager.isLogged()) {
				result = userManager.autoReg();
			} else {
				result = null;
			}
			// After a successful registration, login uses the username from the response with a
			// fixed password literal.
			if (ResultManager.isOk(result)) {
				try {
					UserEntity user = UserEntity
							.getInstanceFromJson(new JSONObject(
									(String) result.getData()));
					result = userManager.login(user.username, "1234");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(ResultData result) {
			// Success is judged by the login state, not the returned result, so an already
			// logged-in user with a null result still proceeds.
			if (userManager.isLogged() && !isFinishing()) {
				new InitDataTask().execute();
			} else {
				ToastUtils.showShort(
						getApplicationContext(), "网络不给力");
				defaultFinish();
			}
		}
		@Override
		protected void onPreExecute() {
			userManager = UserManager
				.getInstance(getApplicationContext());
		}
	}

	/**
	 * Each refresh runs only if the previous one succeeded; the returned result is the first
	 * failure or the last success.
	 */
	private class InitDataTask extends AsyncTask<Void, Void, ResultData> {
		@Override
		protected ResultData doInBackground(Void... params) {
			ResultData result = ApplicationManager
					.getInstance(getApplicationContext()).initMiscDomain();
			if (ResultManager.isOk(result)) {
				result = AppDataManager
					.getInstance(getApplicationContext())
					.refresh();
				if (ResultManager.isOk(result)) {
					result = new CustomeDataManager(
							getApplicationContext()).refreshTemplate();
					if (ResultManager.isOk(result)) {
						result = PermissionManager
							.getInstance(getApplicationContext())
							.refresh();
					}
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(ResultData result) {
			if (ResultManager.isOk(result) && !isFinishing()) {
				openWelcomePage();
			} else {
				ToastUtils.showShort(
						getApplicationContext(), "网络不给力");
				defaultFinish();
			}
		}
	}

	/**
	 * The transition is applied after the start and before this activity finishes.
	 */
	private void openWelcomePage() {
		openActivity(WelcomePageActivity.class);
		overridePendingTransition(
				R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
		defaultFinish();
	}

}
