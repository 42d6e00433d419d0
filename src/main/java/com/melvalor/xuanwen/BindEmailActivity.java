/*
 * Lets the user bind a new email address. When the stored profile already has an email, the user
 * must first retype it, and it must match exactly. The new address is then checked for blank and
 * format before a background task calls UserManager.activeEmail. On success the address is passed
 * under "email" to BindEmailResultActivity and this screen finishes; on failure a toast is shown
 * and the user stays here.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.entity.UserEntity;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

/**
 * 修改绑定邮箱
 * 
 */
public class BindEmailActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText preEmail = null;
	private EditText toBindEmail = null;
	private Button submit = null;
	private UserEntity user = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	public void onClick(View view) {
		// The title-bar ok_btn and the in-form submit button both run the same validation.
		switch (view.getId()) {
		case com.melvalor.kaoke.a287.R.id.back:
			onBackPressed();
			break;
		case com.melvalor.kaoke.a287.R.id.ok_btn:
			submit();
			break;
		case com.melvalor.kaoke.a287.R.id.submit:
			submit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_boot);

		((TextView) findViewById(com.melvalor.kaoke.a287.R.id.title)).setText("绑定邮箱");

		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);

		preEmail = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.pre_email);
		toBindEmail = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.email);
		submit = (Button) findViewById(com.melvalor.kaoke.a287.R.id.submit);
		submit.setOnClickListener(this);

		user = UserManager.getInstance(getApplicationContext()).getUser();

		// Hiding preEmail also serves as the flag submit reads to skip the old-address check, so a
		// user with no email goes straight to the new address.
		if (CommonUtil.isBlank(user.profile.email)) {
			preEmail.setVisibility(View.GONE);
		}
	}

	private void submit() {
		if (preEmail.getVisibility() == View.VISIBLE) {
			if (CommonUtil.isBlank(preEmail.getText().toString())) {
				ToastUtils.showShort(this, "邮箱地址不可以为空");
				return;
			}
			if (!user.profile.email.equals(preEmail.getText().toString())) {
				ToastUtils.showShort(this, "原邮箱地址不匹配");
				return;
			}
		}
		// Reached when the old-address field is hidden or its check passed; only the new address's
		// content decides what happens next.
		if (CommonUtil.isBlank(toBindEmail.getText().toString())) {
			ToastUtils.showShort(this, "邮箱地址不能为空");
		} else if (!CommonUtil.isMail(toBindEmail.getText().toString())) {
			ToastUtils.showShort(this, "邮箱地址格式不正确");
		} else {
			(new BindMailTask()).execute();
		}
	}

	/**
	 * Shows a progress dialog, runs the bind request off the main thread, then handles the result
	 * back on it.
	 */
	private class BindMailTask extends AsyncTask<Void, Void, ResultData> {

		private ProgressDialog dialog = null;

		@Override
		protected ResultData doInBackground(Void... params) {
			return UserManager.getInstance(getApplicationContext()).activeEmail(
					toBindEmail.getText().toString());
		}

		@Override
		protected void onPostExecute(ResultData resultData) {
			// If the activity is already finishing, the dismiss, navigation and toast are all
			// skipped.
			if (!isFinishing()) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (ResultManager.isOk(resultData)) {
					Bundle bundle = new Bundle();
					bundle.putString("email", BindEmailActivity.this.toBindEmail
							.getText().toString());
					BindEmailActivity.this.openActivity(
							BindEmailResultActivity.class, bundle);
					// Finishing here keeps this form off the back stack, so back from the result
					// screen does not return to it.
					BindEmailActivity.this.defaultFinish();
				} else {
					ToastUtils.showShort(getApplicationContext(), "绑定邮箱失败");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(BindEmailActivity.this);
			dialog.setMessage("正在绑定邮箱...");
			// Only touches outside the dialog are blocked; the dialog stays up until onPostExecute
			// dismisses it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

	}
}
