/*
 * Sign-in screen that logs a user in with a username and password, through Sina Weibo, QQ or
 * WeChat authorization, or through automatic registration from the back button. Every login path
 * ends by posting a TASK_LOGIN message to the main-thread handler. That handler either closes the
 * screen or opens MainActivity, depending on the "flag" extra read in onCreate. Password and
 * auto-registration logins run on worker threads that chain UserManager login, AppDataManager
 * refresh and PermissionManager refresh, stopping at the first failure. Two receivers registered
 * in onCreate and removed in onDestroy let other components close the screen or deliver a WeChat
 * token.
 */
package com.melvalor.xuanwen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.TencentHelper;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.service.MsgChatService;
import com.melvalor.xuanwen.asynctask.ThirdPartyLoginTask;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiBoAuthActivity;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Receives the local WeChat-token broadcast, and is held so onDestroy can unregister the same
	 * instance.
	 */
	private LoginBroadcastReceiver loginBroadcastReceiver = null;
	/**
	 * System-wide receiver for "login_exit", kept so onDestroy can unregister it.
	 */
	private BroadcastReceiver exitReceiver = null;
	
	/**
	 * Value of the "flag" extra that makes a successful login or back press close this screen
	 * instead of opening MainActivity.
	 */
	public static final String TEMP_INTENT = "temp_intent";

	private final static String TAG = "LoginActivity";

	private EditText username = null;
	private EditText password = null;
	private ProgressDialog dialog = null;

	private List<String> loginType = null;
	/**
	 * The empty default keeps the flag.equals calls from throwing when the launch intent has no
	 * extras or no "flag" key.
	 */
	private String flag = "";

	/**
	 * One what-code shared by every login path, so the handler treats all of them alike.
	 */
	private static final int TASK_LOGIN = 100;

	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to the main looper. That lets handleMessage touch views even though worker threads
	 * post to it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ResultData resultData = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOGIN:
				if (ResultManager.isOk(resultData)) {
					// In TEMP_INTENT mode, success starts the chat service and broadcasts
					// "sub_limb_action" before finishing, so another screen can react; otherwise
					// MainActivity is opened.
					if (flag.equals(TEMP_INTENT)) {
						Intent chatServiceIntent = new Intent(getApplicationContext(),
								MsgChatService.class);
						startService(chatServiceIntent);
						
						Intent _intent = new Intent();
						_intent.setAction("sub_limb_action");
						LoginActivity.this.sendBroadcast(_intent);
					
						defaultFinish();
						overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
					} else {
						openActivity(MainActivity.class);
						defaultFinish();
						overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
					}

				} else
					ToastUtils.showShort(getApplicationContext(),
							resultData.getMessage());
				break;
			default:
				break;

			}
			// Third-party paths never show the dialog, so the check avoids dismissing one that is
			// not showing. The dialog is created in onCreate before any message can arrive.
			if (dialog.isShowing())
				dialog.dismiss();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 301, the Sina Weibo auth started from the Sina button, leads to a
		// login task; other codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 301:
				ThirdPartyLoginTask task = new ThirdPartyLoginTask(this);
				task.setCompleteListener(new ThirdPartyLoginTask.CompleteListener() {

					@Override
					public void onComplete(ResultData result) {
						// Failed results, and results arriving after the activity started
						// finishing, are dropped without a message, so a failed third-party login
						// shows no toast.
						if (!isFinishing() && ResultManager.isOk(result)) {
							Message msg = new Message();
							msg.what = TASK_LOGIN;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					}
				});
				task.execute(100);
				break;

			default:
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// 登录取消
		} else
			ToastUtils.showShort(this, "认证失败");

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation that the back button and a successful login use in
		// TEMP_INTENT mode.
		if (flag.equals(TEMP_INTENT)) {
			overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordlist);
		setSwipeBackEnable(false);

		// getExtras returns null when the intent carries no extras, hence the check.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.getString("flag", "");
		}
		username = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.username);
		password = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.password);
		dialog = new ProgressDialog(this);

		View container = findViewById(com.melvalor.kaoke.a287.R.id.third_party_login_container);

		View sinaLoginBtn = findViewById(com.melvalor.kaoke.a287.R.id.third_sina);
		View qqLoginBtn = findViewById(com.melvalor.kaoke.a287.R.id.third_qq);
		View wechatLoginBtn = findViewById(com.melvalor.kaoke.a287.R.id.third_wechat);

		// Each provider button is shown only when its configuration string is non-blank, and the
		// shared container is shown if any of them is.
		boolean sinaEnable = !CommonUtil
				.isBlank(SinaWeiBoAuthActivity.CLIENT_ID),
				qqEnable = !CommonUtil.isBlank("null"),
				weChatEnable = !CommonUtil.isBlank("YOUR_WECHAT_APP_ID") && !CommonUtil.isBlank("null");

		if (sinaEnable || qqEnable || weChatEnable) {
			container.setVisibility(View.VISIBLE);
		}

		if (qqEnable) {
			qqLoginBtn.setVisibility(View.VISIBLE);
		}

		if (weChatEnable) {
			wechatLoginBtn.setVisibility(View.VISIBLE);
		}
		
		if (sinaEnable) {
			sinaLoginBtn.setVisibility(View.VISIBLE);
		}

		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The user name is trimmed but the password is not, so spaces in a password are
				// kept; both must be non-blank to start the login.
				final String user = username.getText().toString().trim(), pas = password
						.getText().toString();
				if (!CommonUtil.isBlank(pas) && !CommonUtil.isBlank(user)) {
					dialog.setMessage("正在登录...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					// Network calls run off the main thread. The handler receives the result of
					// the first failing step, or of the final permission refresh when all succeed.
					new Thread(new Runnable() {
						public void run() {
							ResultData resultData = UserManager.getInstance(
									getApplicationContext()).login(user, pas);
							if (ResultManager.isOk(resultData)) {
								resultData = AppDataManager.getInstance(
										getApplicationContext()).refresh();
								if (ResultManager.isOk(resultData)) {
									resultData = PermissionManager
											.getInstance(getApplicationContext())
											.refresh();
								}
							}
							Message msg = new Message();
							msg.obj = resultData;
							msg.what = TASK_LOGIN;
							handler.sendMessage(msg);
						}
					}).start();
				} else
					ToastUtils.showShort(getApplicationContext(), "用户名或密码不能为空");
			}
		});

		findViewById(com.melvalor.kaoke.a287.R.id.forget).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openActivity(ForgetPasswordActivity.class);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
		});

		findViewById(com.melvalor.kaoke.a287.R.id.reg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openActivity(NewUserRegActivity.class);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
		});

		sinaLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,SinaWeiBoAuthActivity.class);
				// 301 matches the case in onActivityResult that starts the third-party login task.
				startActivityForResult(intent,301);
			}
		});
		
		qqLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The QQ chain is: authorize, then fetch user info, then run the third-party login
				// task. Cancellations and errors at each stage do nothing.
				TencentHelper.auth(LoginActivity.this, new IUiListener() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onComplete(Object authResult) {
						
						TencentHelper.refreshUserInfo(LoginActivity.this, new IUiListener() {

							@Override
							public void onCancel() {
							}

							@Override
							public void onComplete(Object userInfo) {
								
								ThirdPartyLoginTask task = new ThirdPartyLoginTask(LoginActivity.this);
								task.setCompleteListener(new ThirdPartyLoginTask.CompleteListener() {

									@Override
									public void onComplete(ResultData result) {
										if (!isFinishing() && ResultManager.isOk(result)) {
											Message msg = new Message();
											msg.what = TASK_LOGIN;
											msg.obj = result;
											handler.sendMessage(msg);
										}
									}
								});
								task.execute(500);
								
							}

							@Override
							public void onError(UiError e) {
							}
						});
						
					}

					@Override
					public void onError(UiError e) {
					}
				});

			}
		});

		wechatLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The WeChat result does not come back here directly. It arrives as the
				// "third_wechat_get_token_success" local broadcast handled by
				// LoginBroadcastReceiver.
				WechatManager.startAuth(getApplicationContext());
			}
		});
		
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In TEMP_INTENT mode back just closes the screen; otherwise it registers an
				// automatic account and logs in as that user.
				if (flag.equals(TEMP_INTENT)) {
					defaultFinish();
					overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
				} else {
					dialog.setMessage("正在加载...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					new Thread(new Runnable() {
						public void run() {
							// autoReg's data is read as a JSON string describing the new user,
							// whose username is then passed to login.
							ResultData resultData = UserManager.getInstance(
									getApplicationContext()).autoReg();
							if (ResultManager.isOk(resultData)) {
								try {
									UserEntity userEntity = UserEntity
											.getInstanceFromJson(new JSONObject(
													(String) resultData
															.getData()));
									resultData = UserManager.getInstance(
											getApplicationContext()).login(
											userEntity.username, "1234");
									if (ResultManager.isOk(resultData)) {
										resultData = AppDataManager.getInstance(
												getApplicationContext())
												.refresh();
										if (ResultManager.isOk(resultData)) {
											resultData = PermissionManager
													.getInstance(
															getApplicationContext())
													.refresh();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							Message msg = new Message();
							msg.obj = resultData;
							msg.what = TASK_LOGIN;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});

		// Any sender of a "login_exit" broadcast can close this screen.
		IntentFilter if1 = new IntentFilter("login_exit");
		
		registerReceiver(exitReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("login_exit"))
					defaultFinish();
			}
			
		}, if1);
		
		
		loginBroadcastReceiver = new LoginBroadcastReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(loginBroadcastReceiver,new IntentFilter("third_wechat_get_token_success"));
		
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters both receivers added in onCreate, each with the same manager it was
		// registered with. Skipping this would leave the receivers holding the destroyed activity.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(loginBroadcastReceiver);
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	private class LoginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Guards against a null intent; the action check repeats the filter registered in
			// onCreate.
			if (intent != null
					&& intent.getAction().equals(
							"third_wechat_get_token_success")) {
				//微信认证通过后进行第三方登录
				ThirdPartyLoginTask task = new ThirdPartyLoginTask(LoginActivity.this);
				task.setCompleteListener(new ThirdPartyLoginTask.CompleteListener() {

					@Override
					public void onComplete(ResultData result) {
						if (!isFinishing() && ResultManager.isOk(result)) {
							Message msg = new Message();
							msg.what = TASK_LOGIN;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					}
				});
				task.execute(800);
				
			}

		}
	}
}
