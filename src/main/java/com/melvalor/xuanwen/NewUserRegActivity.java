/*
 * Collects a username (the phone number), a password and its confirmation, and checks them. It
 * then passes the username and password in a Bundle to BindPhoneAfterRegActivity. This screen
 * stays open underneath. A reg_exit broadcast, registered in onCreate and unregistered in
 * onDestroy, closes it once registration finishes.
 */
package com.melvalor.xuanwen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

/**
 * 用户注册：填写用户名（手机号）和密码后进入 BindPhoneAfterRegActivity，
 * 由它验证手机、注册并登录；注册完成时它发出 reg_exit，本界面随之关闭。
 */
public class NewUserRegActivity extends BaseActivity implements View.OnClickListener {

	private EditText user;
	private EditText pwd;
	private EditText confirmPwd;

	/**
	 * Any reg_exit broadcast closes this screen; the intent's contents are not read.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			defaultFinish();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.melvalor.kaoke.a287.R.id.back:
			onBackPressed();
			break;
		case com.melvalor.kaoke.a287.R.id.ok_btn:
			// The username is trimmed but the password is not. Leading or trailing spaces
			// therefore count toward the password's length and must match in the confirmation.
			String username = user.getText().toString().trim();
			String password = pwd.getText().toString();
			// The checks run in order and only the first failure is shown: blank name, name under
			// 5 characters, password under 4 characters, then a mismatch. For example, the name
			// "1234" fails the second check before the password is looked at.
			if (CommonUtil.isBlank(username)) {
				ToastUtils.showShort(this, "用户名不能为空");
			} else if (username.length() < 5) {
				ToastUtils.showShort(this, "用户名长度不能小于5位");
			} else if (password.length() < 4) {
				ToastUtils.showShort(this, "密码长度不能小于4位");
			} else if (!password.equals(confirmPwd.getText().toString())) {
				ToastUtils.showShort(this, "两次输入的密码不一致，请重新输入");
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("username", username);
				bundle.putString("password", password);
				openActivity(BindPhoneAfterRegActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_header_horizontal);
		user = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.username);
		pwd = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.password);
		confirmPwd = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.confirm_password);
		// 用户名即下一步要验证的手机号
		user.setHint("手机号");

		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
		// The receiver is registered on the activity's context, so it gets reg_exit only as a
		// normal broadcast, not one sent through LocalBroadcastManager.
		registerReceiver(receiver, new IntentFilter("reg_exit"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}
}
