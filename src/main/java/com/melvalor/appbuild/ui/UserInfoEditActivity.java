/*
 * Lets the user edit one field of a contact, either its name or its phone number, chosen by the
 * "task" extra, and submits the change to ContactManager. onCreate looks up the contact in memory
 * by the "contact_id" extra and fills the single edit field for the chosen task; it closes at once
 * when the extras or the contact are missing. Tapping ok_btn starts SubmitContactDataTask, which
 * reads the field on the UI thread, sends the update in the background, then broadcasts
 * "contact_changed" and closes on success.
 */
package com.melvalor.appbuild.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = "UserInfoEditActivity";
	private TextView title;
	private EditText content;
	private TextView tip;
	
	private String contactId;
	/**
	 * Which field this screen edits; onCreate overwrites it from the extras, and both onCreate and
	 * the submit task switch on it.
	 */
	private int task = -1;
	private ContactEntity contact;
	
	/**
	 * Values of the "task" extra; UserInfoPreviewActivity sends them when opening this screen.
	 */
	public static final int TASK_UPDATE_NAME = 0;
	public static final int TASK_UPDATE_PHONE = 1;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so this zoom-exit/push-up pair replaces the default closing
		// transition.
		this.overridePendingTransition(R.anim.zoom_exit,  R.anim.push_up_in);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case com.melvalor.kaoke.a287.R.id.back : 
			onBackPressed();
			break;
		case com.melvalor.kaoke.a287.R.id.ok_btn : {
			// Each tap creates a new task because an AsyncTask instance can be executed only once.
			new SubmitContactDataTask().execute();
			break;
		}
		default : break;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_videoplayer);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			contactId = bundle.getString("contact_id");
			// Bundle.getInt returns 0 when the key is absent, so a missing "task" extra selects
			// TASK_UPDATE_NAME.
			task = bundle.getInt("task");
			// Can return null for an unknown id; the screen then closes without editing.
			contact = ContactManager.getInstance(getApplicationContext()).getChildByIdFromMem(contactId);
			if (contact == null) {
				LogUtil.e(TAG, "no contact for id " + contactId);
				onBackPressed();
				return;
			}
			title = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.title);
			content = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.edit);
			tip = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.tips);
			
			title.setVisibility(View.VISIBLE);
			
			switch(task) {
			case TASK_UPDATE_NAME : 
				title.setText("修改联系人");
				// setMaxEms limits the field's width in ems, not how many characters may be typed.
				content.setMaxEms(15);
				content.setSingleLine();
				content.setText(contact.title);
				break;
			case TASK_UPDATE_PHONE:
				title.setText("修改手机号");
				content.setMaxEms(11);
				content.setInputType(InputType.TYPE_CLASS_NUMBER);
				content.setText(contact.phone);
				break;
			}
			
			findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
			findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);
			
		} else {
			LogUtil.e(TAG, "no extra data!");
			onBackPressed();
		}
	}
	
	
	class SubmitContactDataTask extends AsyncTask<Object, Void, ResultData> {
		
		private ProgressDialog progressDialog = null;
		private String contentValue = "";
		
		@Override
		protected ResultData doInBackground(Object... params) {
			HashMap<String, String> params1 = new HashMap<String, String>();
			// Every request sends the group id plus both title and phone: the edited field takes
			// the typed text and the other keeps the stored value, e.g. for TASK_UPDATE_PHONE the
			// title stays contact.title and phone becomes the input.
			params1.put("group", contact.group.id);
			switch(task) {
			case TASK_UPDATE_NAME : 
				params1.put("title", contentValue);
				params1.put("phone", contact.phone);
				break;
			case TASK_UPDATE_PHONE:
				params1.put("title", contact.title);
				params1.put("phone", contentValue);
				break;
			}
			return ContactManager.getInstance(getApplicationContext())
						.updateChild(contactId, params1);
		}
		
		@Override
		protected void onPostExecute(ResultData result) {
			// The dialog is dismissed before the finishing check so it is not left showing over a
			// closing activity.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (isFinishing()) {
				return;
			}
			if (ResultManager.isOk(result)) {
				// Lets other components that listen for the "contact_changed" action know the
				// contact list changed.
				sendBroadcast(new Intent("contact_changed"));
				ToastUtils.showShort(getApplicationContext(), "修改成功");
				onBackPressed();
			} else {
				ToastUtils.showShort(getApplicationContext(), result.getMessage());
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The text is read here on the UI thread because doInBackground must not touch views.
			// A blank value cancels the task before its background step starts, so no update is
			// sent and onPostExecute is not called.
			contentValue = content.getText().toString();
			if (CommonUtil.isBlank(contentValue)) {
				cancel(true);
			} else if (progressDialog == null){
				progressDialog = new ProgressDialog(UserInfoEditActivity.this);
				progressDialog.setMessage("正在修改...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}
		
	}
}
