/*
 * Confirmation screen shown after an activation email is sent, reading the address and a
 * go-to-main flag from the intent extras. Tapping the tip text resends activation for that address
 * on a plain thread, whose result goes through a main-thread Handler that toasts only on success.
 * The confirm button and back both leave either to the previous screen or, when the flag is set,
 * to MainActivity; in that case swipe-back is turned off so this is the only exit path.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.melvalor.appbuild.manager.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

/**
 * 修改绑定邮箱
 * 
 * 
 */
public class BindEmailResultActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView reSendTip = null;
	private boolean goMain = false;
	private String mail;

	/**
	 * Built on the main thread when the activity is constructed, so handleMessage runs on the UI
	 * thread; a failed resend shows nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ResultData resultData = (ResultData) msg.obj;
			if (ResultManager.isOk(resultData)) {
				ToastUtils.showShort(getApplicationContext(), "激活信息发送成功");
			}
		}
	};

	@Override
	public void onBackPressed() {
		// With go_to_main set, MainActivity is opened and this screen finished instead of popping
		// back to the caller.
		if (goMain) {
			openActivity(MainActivity.class);
			overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			finish();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case com.melvalor.kaoke.a287.R.id.resend_tip:
			// The network call runs off the main thread, and its result is handed to the handler
			// as msg.obj.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ResultData resultData = UserManager.getInstance(
							getApplicationContext()).activeEmail(mail);
					Message msg = new Message();
					msg.obj = resultData;
					handler.sendMessage(msg);
				}
			}).start();
			break;
		case com.melvalor.kaoke.a287.R.id.ok_btn:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_changepwd);

		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.separation_line1).setVisibility(View.GONE);

		reSendTip = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.resend_tip);
		reSendTip
				.setText(Html
						.fromHtml("激活信息已发送，请查看邮箱<br/>若暂未收到信息请点击<font color='#9c7d5d'>重新发送</font>"));
		reSendTip.setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);

		// Without extras, goMain stays false and mail stays null; getBoolean also gives false when
		// the key is missing.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			goMain = bundle.getBoolean("go_to_main");
			mail = bundle.getString("email");
		}
		// Disabling swipe-back stops the swipe gesture from bypassing the redirect to MainActivity
		// in onBackPressed.
		if (goMain) {
			this.setSwipeBackEnable(false);
		}
	}
}
