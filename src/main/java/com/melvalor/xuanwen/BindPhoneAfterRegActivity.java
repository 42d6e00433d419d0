/*
 * Lets a newly registered user confirm the phone number that was used as the username, then
 * finishes registration and logs in. The username and password arrive as intent extras, and the
 * phone field is filled from the username. One button requests an SMS code and the OK button
 * verifies it, each by running a BindPhoneTask keyed by a task code. That task shows a progress
 * dialog, does the network work off the UI thread, then reports the outcome. On a successful bind
 * it opens MainActivity and finishes this screen.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

public class BindPhoneAfterRegActivity extends BaseActivity implements android.view.View.OnClickListener {
	/**
	 * These codes (100 and 200) pick both the progress message and the request chain in
	 * BindPhoneTask, so they must stay distinct.
	 */
	private static final int GET_CODE_TASK = 100;
	private static final int BIND_PHONE_TASK = GET_CODE_TASK + 100;
	/**
	 * Filled only from the launching intent's extras; used as the shown phone number and again for
	 * registration and login.
	 */
	private String username;
	private String password;
	private EditText phone;
	private EditText code;
	private Button getCode;
	private TextView skip;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.melvalor.kaoke.a287.R.id.back:
		// Back and skip fall through to the same call, so both get the exit animation added in
		// onBackPressed.
		case com.melvalor.kaoke.a287.R.id.skip:
			//直接返回
			onBackPressed();
			break;
		case com.melvalor.kaoke.a287.R.id.get_code:
			String strPhone = phone.getText().toString().trim();
			// The blank check runs before the format check, so an empty field gets the "cannot be
			// empty" toast rather than the format one.
			if (!CommonUtil.isBlank(strPhone)) {
				if(CommonUtil.isPhoneNumber(strPhone)) {
					new BindPhoneTask(GET_CODE_TASK).execute(strPhone);
				} else {
					ToastUtils.showShort(this, "手机号码格式不正确");
				}
			} else {
				ToastUtils.showShort(this, "新手机号不能为空");
			}
			break;
		case com.melvalor.kaoke.a287.R.id.ok_btn:
			String phoneNum = phone.getText().toString().trim();
			if (!CommonUtil.isBlank(phoneNum)) {
				if(CommonUtil.isPhoneNumber(phoneNum)) {
					String codeNum = code.getText().toString().trim();
					if (!CommonUtil.isBlank(codeNum)) {
						// The task reads the phone as arg0[0] and the code as arg0[1], so this
						// argument order must be kept.
						new BindPhoneTask(BIND_PHONE_TASK).execute(phoneNum, codeNum);
					} else {
						ToastUtils.showShort(this, "验证码不能为空");
					}
				} else {
					ToastUtils.showShort(this, "手机号码格式不正确");
				}
			} else {
				ToastUtils.showShort(this, "新手机号不能为空");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//接收数据
		Bundle bundle = getIntent().getExtras();
		// Without extras there is no account to register, so the activity finishes before any
		// layout is set.
		if (bundle != null) {
			username = bundle.getString("username");
			password = bundle.getString("password");
			
			setContentView(R.layout.activity_commentlist);
			//控件
			phone = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.bindphone);
			code = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.code);
			getCode = (Button) findViewById(com.melvalor.kaoke.a287.R.id.get_code);
			skip = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.skip);
			//设置用户名
			phone.setText(username);
			// Because the field is locked, the number that is checked and sent is always the
			// username passed in.
			phone.setEnabled(false);
			
			//事件
			getCode.setOnClickListener(this);
			skip.setOnClickListener(this);
			findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
			findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);
		} else {
			//没有参数则退出
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
	}

	/**
	 * 手机绑定任务
	 */
	private class BindPhoneTask extends AsyncTask<Object, Void, ResultData> {
		private int task = -1;
		private ProgressDialog progressDialog = null;
		
		/**
		 * Called on the UI thread from onClick, so the dialog is already visible before execute
		 * starts the background work.
		 */
		public BindPhoneTask(int task) {
			this.task = task;

			progressDialog = new ProgressDialog(BindPhoneAfterRegActivity.this);
			progressDialog.setCanceledOnTouchOutside(false);
			switch (task) {
			case GET_CODE_TASK:
				progressDialog.setMessage("正在获取验证码...");
				break;
			case BIND_PHONE_TASK:
				progressDialog.setMessage("正在绑定手机...");
				break;
			default:
				break;
			}
			progressDialog.show();
		}
		
		@Override
		protected ResultData doInBackground(Object... arg0) {
			ResultData result = null;
			HashMap<String, String> params = new HashMap<String, String>();
			String url = null;
			
			switch (task) {
			case GET_CODE_TASK:
				params.put("mobile", (String) arg0[0]);
				result = APIHttp.post("http://iapi.service.example/iapi/misc/smscode/", params, getApplicationContext());
				break;
			// Verifying the code, registering and logging in run in that order, and each step runs
			// only if ResultManager.isOk accepts the result before it. The returned result is from
			// the last step attempted.
			case BIND_PHONE_TASK:
				url = String.format("http://iapi.service.example/iapi/misc/smscode/validation/%s/%s/", arg0[0], arg0[1]);
				result = APIHttp.get(url, getApplicationContext());
				//如果验证成功
				if (ResultManager.isOk(result)) {
					//发起注册请求
					params.clear();
					params.put("username", BindPhoneAfterRegActivity.this.username);
					params.put("password1", BindPhoneAfterRegActivity.this.password);
					params.put("password2", BindPhoneAfterRegActivity.this.password);
					// The password fills both password fields, and the agreement is always sent as
					// accepted.
					params.put("agreement", "true");
					result = APIHttp.post("https://iapi.service.example/iapi/user/register/", 
											 params, getApplicationContext());
					//调用注册结果
					if (ResultManager.isOk(result)) {
						//成功则以获取用户信息的方式进行登录
						result = UserManager.getInstance(getApplicationContext())
											.login(BindPhoneAfterRegActivity.this.username, 
													BindPhoneAfterRegActivity.this.password);
					}
				} else {
					result.setMessage("验证码错误");
				}
				break;
			default:
				break;
			}

			return result;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			// The dialog is dismissed before the isFinishing check, so it closes even if the
			// activity is already leaving.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (!isFinishing()) {
				if (ResultManager.isOk(result)) {
					//数据结果
					switch (task) {
					case GET_CODE_TASK:
						ToastUtils.showLong(getApplicationContext(), "获取成功，验证码5分钟内有效");
						break;
					case BIND_PHONE_TASK:
						ToastUtils.showLong(getApplicationContext(), "绑定成功");
						//退出到主界面
						sendBroadcast(new Intent("login_exit"));
						sendBroadcast(new Intent("reg_exit"));
						
						openActivity(MainActivity.class);
						overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
						defaultFinish();
						
						break;
					default:
						break;
					}
				} else {
					//失败提示
					ToastUtils.showShort(getApplicationContext(), result.getMessage());	
				}
			}
		}
	}
}
