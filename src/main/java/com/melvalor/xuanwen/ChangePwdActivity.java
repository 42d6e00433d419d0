/*
 * Changes the logged-in user's password on the server and mirrors it in the local user table.
 * onCreate reads the stored password for the current username into old_pwd. submit checks the form
 * against it and then calls doSubmit. doSubmit sends the change request on a worker thread and
 * hands the result to a Handler. On success the handler writes the new password to the local table
 * and leaves the screen.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.DBHelper;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

public class ChangePwdActivity extends BaseActivity {
	private static final String TAG = "ChangePwdActivity";
	private static final int TASK_SUBMIT = 100;
	private ProgressDialog progressDialog = null;
	/**
	 * Set in doSubmit and cleared in the handler, so a second tap while a request is running does
	 * nothing.
	 */
	private boolean is_submiting = false;
	
	/**
	 * Stays null when no row matches, and then the equals check in submit fails for every typed
	 * value.
	 */
	private String old_pwd = null;
	
	private DBHelper dbHelper = null;
	private SQLiteDatabase sql = null;
	
	
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and can
	 * show toasts and touch the dialog.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			ResultData resultData = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_SUBMIT:
				// The local password is updated before leaving the screen, so the next old_pwd
				// lookup reads the new value.
				if(ResultManager.isOk(resultData)) {
					ToastUtils.showShort(getApplicationContext(), "密码修改成功");
					
					//更改本地密码
					savePwd();
					
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(), resultData.getMessage());
				}
				is_submiting = false;
				break;
			}	
			
			// Runs for every message, not just successes, so the dialog never stays up after a
			// reply.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	
	private void doSubmit() {
		if (!is_submiting) {
			is_submiting = true;
			
			progressDialog.setMessage("正在更改密码...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			
			// The request runs off the main thread, and its result only comes back through the
			// Message, never by direct UI calls.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String oldPwd = ((EditText)findViewById(R.id.old_pwd)).getText().toString();
					String newPwd = ((EditText)findViewById(R.id.new_pwd)).getText().toString();
					String newPwd2 = ((EditText)findViewById(R.id.new_pwd2)).getText().toString();
					
					ResultData resultData = null;
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("old_password", oldPwd);
					params.put("new_password1", newPwd);
					params.put("new_password2", newPwd2);
					resultData = APIHttp.put("https://iapi.service.example/iapi/user/password/change/", params, getApplicationContext());
					
					Message msg = new Message();
					msg.what = TASK_SUBMIT;
					msg.obj = resultData;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}
	
	//更改本地密码
	private void savePwd() {
		String newPwd = ((EditText)findViewById(R.id.new_pwd)).getText().toString();
		UserEntity user = UserManager.getInstance(this).getUser();
		
		// Uses the handle opened in onCreate if it is still open. Otherwise it opens a writable
		// one and closes the helper afterwards.
		boolean reopened = !sql.isOpen();
		if (reopened) {
			sql = dbHelper.getWritableDatabase();
		}
		sql.execSQL("update user set userpwd=? where username=?", new Object[] { newPwd, user.username });
		if (reopened) {
			dbHelper.close();
		}
	}
	
	private void submit() {
		String oldPwd = ((EditText)findViewById(R.id.old_pwd)).getText().toString();
		String newPwd = ((EditText)findViewById(R.id.new_pwd)).getText().toString();
		String newPwd2 = ((EditText)findViewById(R.id.new_pwd2)).getText().toString();
		
		// Checks run in order: old password present, matches old_pwd, new password present, at
		// least 4 characters, confirmation equal. For example, a new password "abc" passes the
		// first three checks and fails on length.
		if (!CommonUtil.isBlank(oldPwd)) {
			if (oldPwd.equals(old_pwd)) {
				if (!CommonUtil.isBlank(newPwd)) {
					if (newPwd.length()>=4) {
						if (newPwd.equals(newPwd2)) {
							doSubmit();
						} else {
							ToastUtils.showShort(ChangePwdActivity.this, "两次输入的新密码不一致，请重新输入");
						}
					} else {
						ToastUtils.showShort(ChangePwdActivity.this, "新密码不能小于4位");
					}
				} else {
					ToastUtils.showShort(ChangePwdActivity.this, "新密码不能为空");
				}
			} else {
				ToastUtils.showShort(ChangePwdActivity.this, "旧密码填写错误");
			}
		} else {
			ToastUtils.showShort(ChangePwdActivity.this, "旧密码不能为空");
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
		setContentView(com.test.R.layout.activity_contactlist);
		
		progressDialog = new ProgressDialog(ChangePwdActivity.this);
		dbHelper = new DBHelper(this);
		// This handle is kept in sql for savePwd to reuse, and the helper is closed in onDestroy.
		sql = dbHelper.getReadableDatabase();
		
		//获取旧密码
		UserEntity user = UserManager.getInstance(this).getUser();
		Cursor cursor = sql.rawQuery("select userpwd from user where username=?", new String[] { String.valueOf(user.username) });
		if (cursor.moveToFirst()) {
			old_pwd = cursor.getString(0);
		}
		cursor.close();
		
		//返回键
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//提交按钮
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
}
