/*
 * Binds a phone number in two steps: request an SMS code, then submit the number with that code.
 * The get-code button runs submit, which in re-bind mode (any intent extras present) first
 * requires the current number to match the stored user lastname before doRequestCode posts the
 * number. The ok button runs bindPhone, which puts the number and code to the server. Every
 * background thread reports to one main-thread handler keyed by msg.what, and that handler also
 * closes the shared progress dialog. After a code is sent a 60-second countdown runs; its start
 * time is saved in this activity's preferences so reopening within the minute resumes the
 * remaining count.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BindPhoneActivity extends BaseActivity {

	public static final String BIND_FLAG = "bind_flag";

	private final static String TAG = "BindPhoneActivity";
	/**
	 * Values of msg.what that tell the handler which background job a message came from.
	 */
	private final static int TASK_REQUEST_CODE = 100;
	private final static int TASK_BIND_PHONE = 200;
	private final static int TASK_UPDATE_TIME = 300;

	/**
	 * Set in onCreate when the intent has extras; it turns on the old-number row and the
	 * old-number check in submit.
	 */
	private boolean is_bind = false;
	private ProgressDialog progressDialog = null;

	private Button get_code_btn = null;
	private Button bind_phone = null;

	// 绑定手机
	private void bindPhone() {
		final String cur_phone = ((EditText) findViewById(R.id.bind_phone))
				.getText().toString().trim();
		if (!CommonUtil.isBlank(cur_phone)) {
			if (CommonUtil.isPhoneNumber(cur_phone)) {
				final String sms_code = ((EditText) findViewById(R.id.code))
						.getText().toString().trim();
				if (!CommonUtil.isBlank(sms_code)) {
					progressDialog.setMessage("正在绑定手机...");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();

					(new Thread(new Runnable() {
						@Override
						public void run() {
							HashMap<String, String> paramMap = new HashMap<String, String>();
							// The number goes under "last_name", the same user field submit later
							// compares against through lastname.
							paramMap.put("last_name", cur_phone);
							paramMap.put("smscode", sms_code);
							ResultData resultData = APIHttp.put(
									"https://iapi.app.example/iapi/user/bindphone/", paramMap,
									BindPhoneActivity.this
											.getApplicationContext());

							Message msg = new Message();
							msg.what = TASK_BIND_PHONE;
							msg.obj = resultData;
							handler.sendMessage(msg);
						}
					})).start();
				} else {
					ToastUtils.showShort(this, "验证码不能为空");
				}
			} else {
				ToastUtils.showShort(this, "手机号码格式不正确");
			}
		} else {
			ToastUtils.showShort(this, "新手机号不能为空");
		}
	}

	// 发送认证码
	private void doRequestCode() {
		final String cur_phone = ((EditText) findViewById(R.id.bind_phone))
				.getText().toString().trim();
		if (!CommonUtil.isBlank(cur_phone)) {
			if (CommonUtil.isPhoneNumber(cur_phone)) {
				progressDialog.setMessage("正在获取验证码...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				(new Thread(new Runnable() {

					@Override
					public void run() {
						java.util.HashMap<String, String> paramMap = new java.util.HashMap<String, String>();
						paramMap.put("mobile", cur_phone);
						ResultData resultData = APIHttp.post(
								"https://iapi.app.example/iapi/misc/smscode/", paramMap,
								getApplicationContext());
						Message msg = new Message();
						msg.what = TASK_REQUEST_CODE;
						msg.obj = resultData;
						handler.sendMessage(msg);
					}
				})).start();
			} else {
				ToastUtils.showShort(this, "手机号码格式不正确");
			}
		} else {
			ToastUtils.showShort(this, "新手机号不能为空");
		}

	}

	private void submit() {
		if (is_bind) {
			String source_phone = ((EditText) findViewById(R.id.source_phone))
					.getText().toString().trim();
			if (!CommonUtil.isBlank(source_phone)) {
				// The trimmed input must equal the stored value exactly, or no code is requested.
				String userPhone = UserManager.getInstance(this).getUser().lastname;

				if (source_phone.equals(userPhone)) {
					doRequestCode();
				} else {
					ToastUtils.showShort(this, "原手机号不匹配");
				}
			} else {
				ToastUtils.showShort(this, "原手机号不能为空");
			}
		} else {
			doRequestCode();
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ResultData resultData = (ResultData) msg.obj;

			switch (msg.what) {
			case TASK_REQUEST_CODE:
				if (ResultManager.isOk(resultData)) {
					ToastUtils.showLong(getApplicationContext(),
							"获取成功，验证码5分钟内有效");
					// The button stays disabled until the countdown sends 0, so a second request
					// cannot start during the 60 seconds.
					get_code_btn.setEnabled(false);
					time(true);
				} else {
					ToastUtils.showShort(getApplicationContext(),
							resultData.getMessage());
				}
				break;
			case TASK_BIND_PHONE:

				if (ResultManager.isOk(resultData)) {
					ToastUtils.showLong(getApplicationContext(), "绑定成功");
					// A successful bind leaves the screen through the same path as the back key.
					onBackPressed();
				} else {
					ToastUtils.showLong(getApplicationContext(),
							resultData.getMessage());
				}
				break;
			case TASK_UPDATE_TIME:
				// Countdown messages carry the remaining seconds as the data of a success
				// ResultData; only "0" restores the label and enables the button.
				String time = String.valueOf(resultData.getData());
				if (time.equals("0")) {
					get_code_btn.setText("获取验证码");
					get_code_btn.setEnabled(true);
				} else {
					get_code_btn.setText("(" + time + ")重新获取");
				}
				break;
			}
			// Runs after every message, countdown ticks included; it only has an effect while the
			// dialog is showing.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * time(true) stamps the current time and counts down 60 seconds; time(false) reads the saved
	 * stamp and continues whatever is left of that minute.
	 */
	private void time(boolean is_set) {
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		// The stamp is kept to the second, so elapsed time is measured in whole seconds.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (is_set) {
			String time = df.format(new Date());
			// commit writes synchronously, so the stamp is stored before the countdown thread
			// starts.
			preferences.edit().putString("time", time).commit();
			Runnable runnable = new Runnable() {
				public void run() {
					// Each pass sleeps one second and then sends i - 1, so the label shows 59
					// after one second and 0 after sixty.
					for (int i = 60; i > 0; i--) {
						Message msg = new Message();
						msg.what = TASK_UPDATE_TIME;
						msg.obj = ResultManager.createSuccessData(i - 1);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendMessage(msg);
					}
				}
			};
			new Thread(runnable).start();
		} else {
			// 启动倒计时
			String old_time = preferences.getString("time", "0");
			if (!old_time.equals("0")) {
				try {
					Date odt = df.parse(old_time);
					Date now = new Date();
					long difference = now.getTime() - odt.getTime();
					// A stamp in the future, e.g. after the clock was set back, gives a
					// non-positive difference and no countdown.
					if (difference > 0) {// 过去
						long seconds = difference / 1000;
						if (seconds < 60) {// 60秒
							get_code_btn.setEnabled(false);

							// Example: a stamp 45 seconds old gives remaining 15, and the loop
							// then sends 14 down to 0.
							final int remaining = (int) (60 - seconds);
							Runnable runnable = new Runnable() {
								public void run() {
									for (int i = remaining; i > 0; i--) {
										Message msg = new Message();
										msg.what = TASK_UPDATE_TIME;
										msg.obj = ResultManager
												.createSuccessData(i - 1);
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										handler.sendMessage(msg);
									}
								}
							};
							new Thread(runnable).start();
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.test.R.layout.activity_citylist);
		// No extras means a first-time bind: the old-number row r1 is hidden and is_bind stays
		// false.
		if (getIntent().getExtras() == null) {
			findViewById(R.id.r1).setVisibility(View.GONE);
		} else {
			is_bind = true;
		}

		progressDialog = new ProgressDialog(this);

		get_code_btn = ((Button) findViewById(R.id.get_code));
		get_code_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		bind_phone = ((Button) findViewById(R.id.ok));
		bind_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindPhone();
			}
		});

		findViewById(R.id.ok_btn).setVisibility(View.GONE);
		findViewById(R.id.separation_line).setVisibility(View.GONE);

		((TextView) findViewById(R.id.title)).setText("手机绑定");
		findViewById(R.id.title).setVisibility(View.VISIBLE);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Runs last because it may disable get_code_btn, which must already be assigned.
		time(false);
	}

}
