/*
 * Creates a new contact or edits an existing one. onCreate treats any intent extras as edit mode,
 * reads the group and contact ids, and loads all contact groups on a background thread. The
 * handler stores the groups and then, in edit mode, finds the contact's group and fills in name
 * and phone from the in-memory contact; for a new contact it preselects the first group. The group
 * field opens a popup list backed by the same groups list. The ok button checks name, phone and
 * group, saves on another thread, and the handler broadcasts "contact_changed" and closes the
 * screen on success.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 编辑或新建联系人
 *
 */
public class NewContactActivity extends BaseActivity {
	private static final String TAG = "NewContactActivity";
	public static final String GROUP_ID = "group_id";
	public static final String CONTACT_ID = "contact_id";

	private static final int TASK_LOAD_CONTACT = 100;
	private static final int TASK_SUBMIT = 200;
	private List<ContactGroupEntity> groups = null;
	private ContactGroupEntity group = null;
	private ContactEntity edit_contact = null;
	/**
	 * edit_flag is set whenever the intent carries extras. It decides between the lookup and the
	 * preselect on load, and between update and create on save.
	 */
	private boolean edit_flag = false;
	private String group_id;
	private String contact_id;
	public static final boolean EDIT_FLAG = false;

	private ProgressDialog dialog = null;
	private PopupWindow popupWindow = null;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ResultData rd = (ResultData) msg.obj;
			switch (msg.what) {
				case TASK_LOAD_CONTACT: {
					if (ResultManager.isOk(rd)) {
						groups = (List<ContactGroupEntity>) rd.getData();
						// group stays null if no loaded group has this id, and the ok button then
						// asks the user to pick one.
						if (edit_flag) {
							for (ContactGroupEntity entity : groups) {
								if (group_id.equals(entity.id)) {
									group = entity;
									break;
								}
							}
							if (group != null) {
								((TextView) findViewById(R.id.group))
										.setText(group.title);
							}

							edit_contact = ContactManager
									.getInstance(getApplicationContext())
									.getChildByIdFromMem(contact_id);
							if (edit_contact != null) {
								EditText name = (EditText) findViewById(R.id.name);
								EditText phone = (EditText) findViewById(R.id.phone);
								name.setText(edit_contact.title);
								phone.setText(edit_contact.phone);
							}
						} else {
							group = groups.get(0);
						}
					} else {
						ToastUtils.showShort(getApplicationContext(),
								rd.getMessage());
					}
					break;
				}

				case TASK_SUBMIT: {
					if (ResultManager.isOk(rd)) {
						// Broadcasts "contact_changed" so any receiver registered for that action
						// can refresh its contact data.
						sendBroadcast(new Intent("contact_changed"));
						ToastUtils.showShort(getApplicationContext(), "操作成功");
						onBackPressed();
					} else {
						ToastUtils.showShort(getApplicationContext(), rd.getMessage());
					}
					break;
				}
			}

			// Both tasks end here. The load task never shows the dialog, which is why the
			// isShowing check is needed.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * 匹配手机号
	 * 
	 * @param phoneNum
	 */
	private boolean isPhoneNumber(String phoneNum) {
		// Matches a three-digit prefix starting with 13, 15 or 18, followed by exactly eight
		// digits. matches() requires the whole string to match, so "13812345678" passes, but
		// "+8613812345678" fails because of its extra leading characters.
		String PHONE_REGEX = "((13[0-9]|15[0-3|5-9]|18[0|1|2|3|5-9])\\d{8})";
		Pattern p = Pattern.compile(PHONE_REGEX);
		Matcher m = p.matcher(phoneNum);
		return m.matches();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.test.R.layout.activity_shareselect);
		dialog = new ProgressDialog(this);

		// Any extras at all switch the screen into edit mode, whether or not both ids are present.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			group_id = bd.getString(GROUP_ID);
			contact_id = bd.getString(CONTACT_ID);
			edit_flag = true;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				ResultData rd = ContactManager.getInstance(
						getApplicationContext()).getAll();
				Message msg = new Message();
				msg.what = TASK_LOAD_CONTACT;
				msg.obj = rd;
				handler.sendMessage(msg);
			}
		}).start();

		findViewById(R.id.group).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is rebuilt on each tap with edit_group hidden. It is as wide as the
				// anchor view and 150dp tall, converted to pixels.
				ViewGroup contentView = (ViewGroup) getLayoutInflater()
						.inflate(com.test.R.layout.view_common_comment, null);
				contentView.findViewById(R.id.edit_group).setVisibility(View.GONE);
				popupWindow = new PopupWindow(contentView);
				ListView lv = (ListView) contentView.findViewById(R.id.lv);
				lv.setAdapter(new MyGroupAdapter());
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						// Positions map one to one onto groups through MyGroupAdapter, so the same
						// index picks the chosen group.
						group = groups.get(position);
						((TextView) findViewById(R.id.group))
								.setText(groups.get(position).title);
					}
				});
				popupWindow.setWidth(v.getWidth());
				popupWindow.setHeight(CommonUtil.dip2px(
						getApplicationContext(), 150.0F));
				popupWindow.setBackgroundDrawable(getResources().getDrawable(
						android.R.color.transparent));
				popupWindow.setFocusable(true);
				// Being focusable and outside-touchable lets a tap outside the popup dismiss it.
				popupWindow.setOutsideTouchable(true);
				popupWindow.showAsDropDown(v);
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText name = (EditText) findViewById(R.id.name);
				EditText phone = (EditText) findViewById(R.id.phone);
				// The trimmed values are used both for the checks and for the saved data.
				final String s_name = name.getText().toString().trim();
				final String s_phone = phone.getText().toString().trim();
				if (CommonUtil.isBlank(s_name) || CommonUtil.isBlank(s_phone)) {
					ToastUtils.showShort(getApplicationContext(),
							"联系人或手机号不能为空");
				} else if (isPhoneNumber(s_phone)) {
					// group is still null if loading failed, has not finished yet, or found no
					// group matching the id.
					if (group == null) {
						ToastUtils.showShort(getApplicationContext(), "请选择分组");
						return;
					}
					// 保存联系人（新建或更新）
					dialog.setMessage("正在保存...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							HashMap<String, String> data = new HashMap<>();
							data.put("title", s_name);
							data.put("phone", s_phone);
							// The form data carries the chosen group's id. An update targets
							// contact_id from the extras, and a create lets the manager assign an
							// id.
							data.put("group", group.id);
							ResultData rd = null;
							if (edit_flag) {
								rd = ContactManager
										.getInstance(getApplicationContext())
										.updateChild(contact_id, data);
							} else {
								rd = ContactManager
										.getInstance(getApplicationContext())
										.createChild(data);
							}
							Message msg = new Message();
							msg.what = TASK_SUBMIT;
							msg.obj = rd;
							handler.sendMessage(msg);
						}
					}).start();

				} else {
					ToastUtils.showShort(getApplicationContext(), "手机号格式有误");
				}
			}
		});
	}

	/**
	 * Shows one row per loaded group and reports zero rows while groups is still null, so a popup
	 * opened before loading ends is empty.
	 */
	private class MyGroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View group = getLayoutInflater().inflate(com.test.R.layout.view_topbar, null);
			((TextView) group.findViewById(R.id.name))
					.setText(groups.get(position).title);
			return group;
		}

	}

}
