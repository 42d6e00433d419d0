/*
 * Reads the device's phone contacts, keeps those whose number normalises to an 11-digit mobile
 * form, and lets the user tick some and import them into the default contact group. A worker
 * thread fills local_contacts and fetches the default group, then posts to the main-thread
 * handler, which builds the adapter and click handler. On submit a second thread creates one child
 * per selected contact and posts the outcome to the same handler. contacts is the list the adapter
 * shows; the search box swaps it between local_contacts and a filtered copy, while
 * selected_contacts keeps ticks across filters.
 */
package com.melvalor.xuanwen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportLocalContactActivity extends BaseActivity {
	private static final String TAG = "ImportLocalContactActivity";
	/**
	 * 手机联系人字段
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER };
	/**
	 * 加载本地联系人
	 */
	private static final int TASK_LOAD_LOCAL_CONTACT = 100;
	/**
	 * 提交
	 */
	private static final int TASK_SUBMIT = 200;

	/**
	 * 列表
	 */
	private ListView lv = null;
	/**
	 * 进度框
	 */
	private ProgressDialog dialog = null;
	/**
	 * 通讯录
	 */
	private List<ContactEntity> contacts = null;
	/**
	 * 选择的内容
	 */
	private List<ContactEntity> selected_contacts = new ArrayList<ContactEntity>();
	/**
	 * 通讯录
	 */
	private List<ContactEntity> local_contacts = new ArrayList<ContactEntity>();
	/**
	 * 群组
	 */
	private ContactGroupEntity group = null;
	/**
	 * 适配器
	 */
	private ContactAdapter adapter = null;

	/**
	 * Created as a field, so it binds to the main thread's looper; both worker threads post their
	 * ResultData here, with what telling load from submit.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ResultData result = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_LOCAL_CONTACT:
				if (ResultManager.isOk(result)) {
					// The default group is kept because submit reads its id for every imported
					// contact; the adapter and click handler are only set up on success, so on
					// failure the list stays empty and search typing stays ignored.
					group = (ContactGroupEntity) result.getData();
					contacts = local_contacts;
					adapter = new ContactAdapter();
					lv.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(
								AdapterView<?> parent, View view,
								int position, long id) {
							// Click toggles membership in selected_contacts; position indexes the
							// list currently shown, so under a filter it picks from the filtered
							// copy.
							if (selected_contacts
									.contains(contacts
											.get(position))) {
								selected_contacts
										.remove(contacts
												.get(position));
							} else {
								selected_contacts
										.add(contacts
												.get(position));
							}
							adapter.notifyDataSetChanged();
						}
					});
					lv.setAdapter(adapter);
				} else {
					ToastUtils.showShort(getApplicationContext(),
							result.getMessage());
				}
				break;
			case TASK_SUBMIT:
				if (ResultManager.isOk(result)) {
					// Broadcast only after every selected contact was created without a failure.
					sendBroadcast(new Intent("contact_changed"));
					ToastUtils.showShort(getApplicationContext(),
							"导入成功");
				} else {
					ToastUtils.showShort(getApplicationContext(),
							result.getMessage());
				}
				break;
			}

			// Runs for both tasks; the dialog is only shown for submit, so after loading this
			// check is false.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	};

	/**
	 * 格式化电话号码
	 */
	private String getFormatPhone(String phone) {
		// Removes every hyphen and space first, e.g. "+86 139-1234-5678" becomes "+8613912345678".
		Pattern first = Pattern.compile("-");
		Pattern last = Pattern.compile(" ");
		Matcher m1 = first.matcher(phone);
		Matcher m2 = last.matcher(m1.replaceAll(""));
		phone = m2.replaceAll("");

		// The whole string must be an optional 86 or +86 followed by 1 and ten digits; only then
		// is the prefix stripped, giving "13912345678" for the example above. Anything else, such
		// as "0101234567", leaves sb empty and returns "".
		final String REGEX = "^((\\+{0,1}86){0,1})1[0-9]{10}";
		first = Pattern.compile(REGEX);
		last = Pattern.compile("^((\\+{0,1}86){0,1})");
		m1 = first.matcher(phone);
		StringBuffer sb = new StringBuffer();
		if (m1.matches()) {
			m1 = last.matcher(phone);
			while (m1.find()) {
				m1.appendReplacement(sb, "");
			}
			m1.appendTail(sb);
		}
		return sb.toString();
	}

	/**
	 * Accepts only an exact 11-character match: a 13, 15 or 18 start, a third character from that
	 * prefix's class, then eight digits; the empty string from getFormatPhone always fails.
	 */
	private boolean isPhoneNumber(String phone) {
		final String REGEX = "((13[0-9]|15[0-3|5-9]|18[0|1|2|3|5-9])\\d{8})";
		Pattern pattern = Pattern.compile(REGEX);
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so the custom animation applies to the finish started there.
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_personalcenter);

		lv = (ListView) findViewById(com.melvalor.kaoke.a287.R.id.lv);

		// Created before the loader thread starts so the handler can always call isShowing on it.
		dialog = new ProgressDialog(this);

		// local_contacts is filled here before the message is posted, and nothing reads it until
		// the handler has built the adapter.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ContentResolver resolver = getContentResolver();
				// 获取手机联系人
				Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
						PHONES_PROJECTION, null, null, null);
				while (phoneCursor.moveToNext()) {
					// 得到手机号码
					String phoneNumber = phoneCursor
							.getString(phoneCursor
									.getColumnIndex(Phone.NUMBER));
					// 得到联系人名称
					String contactName = phoneCursor
							.getString(phoneCursor
									.getColumnIndex(Phone.DISPLAY_NAME));
					// Each cursor row is one number, so a contact with several qualifying numbers
					// yields one entry per number; numbers that normalise to "" are dropped by the
					// check below.
					phoneNumber = getFormatPhone(phoneNumber);
					if (isPhoneNumber(phoneNumber)) {
						ContactEntity entity = new ContactEntity();
						entity.title = contactName;
						entity.phone = phoneNumber;
						local_contacts.add(entity);
					}
				}
				phoneCursor.close();

				ResultData result = ContactManager
						.getInstance(
								getApplicationContext())
						.getDefaultGroup();
				Message msg = new Message();
				msg.what = TASK_LOAD_LOCAL_CONTACT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// With nothing selected the button does nothing, so the initial fail
						// result is never posted.
						if (selected_contacts.size() > 0) {
							dialog.setMessage("正在导入...");
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
							new Thread(
									new Runnable() {

										@Override
										public void run() {
											ResultData result = ResultManager
													.createFailData("");
											// Stops at the first failure; the posted result is
											// that of the last call, so a success means every call
											// succeeded.
											for (ContactEntity entity : selected_contacts) {
												HashMap<String, String> contact = new HashMap<String, String>();
												contact.put(
														"title",
														entity.title);
												contact.put(
														"phone",
														entity.phone);
												contact.put(
														"group",
														group.id);
												result = ContactManager
														.getInstance(
																getApplicationContext())
														.createChild(
																contact);
												if (!ResultManager
														.isOk(result)) {
													break;
												}
											}
											Message msg = new Message();
											msg.what = TASK_SUBMIT;
											msg.obj = result;
											handler.sendMessage(msg);
										}
									}).start();
						}
					}
				});

		((EditText) findViewById(com.melvalor.kaoke.a287.R.id.search_box)).addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(
							Editable s) {
					}

					@Override
					public void beforeTextChanged(
							CharSequence s,
							int start, int count,
							int after) {
					}

					@Override
					public void onTextChanged(
							CharSequence text,
							int start,
							int before,
							int count) {
						if (adapter == null) {
							return;
						}
						if (text.length() != 0) {
							String search = text
									.toString()
									.toLowerCase();
							List<ContactEntity> target = new ArrayList<ContactEntity>();
							for (ContactEntity entity : local_contacts) {
								// The query is matched as a substring of phone followed by title,
								// e.g. "139" finds numbers containing those digits and a name
								// fragment finds titles containing it.
								String content = (entity.phone + entity.title).toLowerCase();
								if (content.contains(search)) {
									target.add(entity);
								}
							}
							contacts = target;
							// adapter is created only after loading succeeds, so typing before
							// then is ignored above.
							adapter.notifyDataSetChanged();
						} else {
							// Clearing the box restores the full list; selected_contacts is
							// untouched, so ticks survive filtering.
							contacts = local_contacts;
							adapter.notifyDataSetChanged();
						}
					}

				});
	}

	class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts whichever list contacts points to at the moment, full or filtered.
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the row's views once; recycled rows reuse the holder stored in
			// the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.view_news_list_one_content_part,
						null);
				holder = new ViewHolder();
				holder.head = (ImageView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.head);
				holder.name = (TextView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.name);
				holder.phone = (TextView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.phone);
				holder.flag = (ImageView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.flag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContactEntity entity = contacts.get(position);
			holder.name.setText(entity.title);
			holder.phone.setText(entity.phone);
			holder.flag
					.setVisibility(View.VISIBLE);
			// Reset to unselected on every bind because recycled rows keep the previous row's
			// icon; the loop below switches it when entity equals a selected contact.
			holder.flag
					.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_unselected);

			for (ContactEntity etty : selected_contacts) {
				if (etty.equals(entity)) {
					holder.flag
							.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_selected);
					break;
				}
			}
			return convertView;
		}

	}

	/**
	 * Row view references kept in each row's tag.
	 */
	static class ViewHolder {
		ImageView head;
		TextView name;
		TextView phone;
		ImageView flag;
	}
}
