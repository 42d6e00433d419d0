/*
 * Lets the user rename, create and delete contact groups, then submits the changes. onCreate loads
 * all groups on a background thread; the main-thread handler wraps each group in a
 * ContactGroupEntityR, which holds the edited name and a pending-action flag, stores the wrappers
 * in selected and builds rows. Text watchers update the flags, and delete clicks move wrappers
 * from selected to delete. The OK button runs submit on another thread, and on success the handler
 * broadcasts "contact_changed" and closes the screen. Rows live both in the ListView adapter and
 * in the content LinearLayout, so every change to selected must update both.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 管理联系人分组
 * 
 */
public class EditContactGroupActivity extends BaseActivity {
	private static final String TAG = "EditContactGroupActivity";
	private ListView lv = null;
	ProgressDialog dialog = null;
	View progress = null;
	ScrollView sv = null;
	LinearLayout content = null;

	/**
	 * Message codes the handler uses to tell a load result from a submit result.
	 */
	private final static int TASK_LOAD_CONTACT = 100;
	private final static int TASK_SUBMIT_CHANGE = 200;

	private List<ContactGroupEntity> groups = null;

	/**
	 * delete holds removed wrappers whose server deletion waits for submit; selected holds visible
	 * wrappers in the same order as the rows in content.
	 */
	List<ContactGroupEntityR> delete = new ArrayList<ContactGroupEntityR>();
	List<ContactGroupEntityR> selected = new ArrayList<ContactGroupEntityR>();

	GroupAdapter adapter = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leafselect);

		lv = (ListView) findViewById(com.melvalor.kaoke.a287.R.id.lv);
		progress = findViewById(com.melvalor.kaoke.a287.R.id.progress);
		dialog = new ProgressDialog(this);

		// The load runs off the main thread, and its ResultData reaches the handler as msg.obj.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData data = ContactManager.getInstance(
						getApplicationContext()).getAll();
				Message msg = new Message();
				msg.what = TASK_LOAD_CONTACT;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}).start();

		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Once any group has loaded, selected is non-empty, so the button submits even
				// when no row has changed.
				if (selected.size() > 0 || delete.size() > 0) {
					dialog.setMessage("正在更改分组...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							ResultData data = submit();
							Message msg = new Message();
							msg.what = TASK_SUBMIT_CHANGE;
							msg.obj = data;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Created with no Looper argument during activity construction, so it is bound to the main
	 * thread and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ResultData data = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CONTACT:
				if (ResultManager.isOk(data)) {

					groups = (List<ContactGroupEntity>) data.getData();
					for (int i = 0; i < groups.size(); i++) {
						ContactGroupEntityR r = new ContactGroupEntityR();
						r.group = groups.get(i);
						// new_name starts as the current title, so the flag stays NOTHING until
						// the text differs.
						r.new_name = r.group.title;
						selected.add(r);
					}

					adapter = new GroupAdapter();
					lv.setAdapter(adapter);
					// initView runs after adapter is assigned because its create handler calls
					// adapter.notifyDataSetChanged.
					initView();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							data.getMessage());
				}
				break;
			case TASK_SUBMIT_CHANGE:
				if (ResultManager.isOk(data)) {
					sendBroadcast(new Intent("contact_changed"));
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							data.getMessage());
				}
				break;
			}
			// This runs for both message kinds; after a load the dialog is not showing, so nothing
			// happens.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		};
	};

	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra position holds the create panel: with 3 groups there are 4 rows, positions
			// 0 to 2 are groups and 3 is the panel.
			return selected.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Rows read their data from selected directly, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == selected.size()) {
				view = getLayoutInflater().inflate(
						R.layout.view_share_to_panel, null);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ContactGroupEntity group = new ContactGroupEntity();
						ContactGroupEntityR group_r = new ContactGroupEntityR();
						group_r.group = group;
						group_r.flag = ContactGroupEntityR.CREATE;
						selected.add(group_r);
						// Inserting at childCount minus 1 puts the new row just above the create
						// panel, which stays last.
						content.addView(initRowView(group_r), content.getChildCount() - 1);
						notifyDataSetChanged();
					}
				});
			} else {
				view = getLayoutInflater().inflate(R.layout.view_searchbar,
						null);
				final ContactGroupEntityR r = selected.get(position);
				TextView count = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.count);
				count.setText("已有" + r.group.contacts.size() + "条联系人");

				EditText et = (EditText) view.findViewById(com.melvalor.kaoke.a287.R.id.name);
				et.setText(r.new_name);
				if (r.group.isDefault()) {
					et.setEnabled(false);
				}
				et.addTextChangedListener(new MyTextWatcher(r));

				// The "edit" view acts as the delete button for this row.
				View del = view.findViewById(com.melvalor.kaoke.a287.R.id.edit);
				del.setOnClickListener(new EditClickListener(r));
			}
			return view;
		}
	}

	class MyTextWatcher implements TextWatcher {

		private ContactGroupEntityR r = null;

		public MyTextWatcher(ContactGroupEntityR r) {
			this.r = r;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// CREATE rows keep their flag; any other row becomes RENAME when the text differs from
			// the original title and NOTHING when it matches again. Example: title "Work" typed as
			// "Works" gives RENAME, and typing back to "Work" gives NOTHING.
			r.new_name = s.toString();
			if (r.flag != ContactGroupEntityR.CREATE) {
				if (!r.group.title.equals(s.toString())) {
					r.flag = ContactGroupEntityR.RENAME;
				} else {
					r.flag = ContactGroupEntityR.NOTHING;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	class EditClickListener implements View.OnClickListener {

		private ContactGroupEntityR r = null;

		public EditClickListener(ContactGroupEntityR r) {
			this.r = r;
		}

		@Override
		public void onClick(View v) {
			// Default groups can be neither renamed nor removed.
			if (r.group.isDefault()) {
				ToastUtils.showShort(getApplicationContext(), "无法更改默认分组");
			} else {
				// The view index equals the wrapper's index in selected because rows were added in
				// the same order; the view must be removed before r leaves selected, or indexOf
				// would return -1.
				content.removeViewAt(selected.indexOf(r));
				r.flag = ContactGroupEntityR.DELETE;
				delete.add(r);
				selected.remove(r);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Wraps a group with its edited name and one pending action; flag values are compared by value
	 * in submit's switch.
	 */
	class ContactGroupEntityR {
		public static final int RENAME = 100;
		public static final int DELETE = 200;
		public static final int NOTHING = 300;
		public static final int CREATE = 400;
		public ContactGroupEntity group = null;
		public String new_name = "";
		public int flag = NOTHING;
	}

	/**
	 * Builds one editable row; used by initView for loaded groups and by both create handlers for
	 * new ones.
	 */
	private View initRowView(final ContactGroupEntityR r) {
		final View view = getLayoutInflater().inflate(R.layout.view_searchbar,
				null);

		TextView name_s = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.name_show);
		name_s.setText(r.new_name);

		TextView count = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.count);
		count.setText("已有" + r.group.contacts.size() + "条联系人");

		final EditText et = (EditText) view.findViewById(com.melvalor.kaoke.a287.R.id.name);
		et.setText(r.new_name);
		if (r.group.isDefault()) {
			et.setEnabled(false);
		}
		et.addTextChangedListener(new MyTextWatcher(r));

		// Clearing sets new_name to "" through the watcher, so for an existing group the flag
		// becomes RENAME but submit skips it because the name is blank.
		View del = view.findViewById(com.melvalor.kaoke.a287.R.id.clear);
		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et.setText(null);
			}
		});

		View edit = view.findViewById(com.melvalor.kaoke.a287.R.id.edit);
		edit.setOnClickListener(new EditClickListener(r));
		return view;
	}

	private void initView() {
		sv = (ScrollView) findViewById(com.melvalor.kaoke.a287.R.id.scrollView);
		content = (LinearLayout) sv.findViewById(com.melvalor.kaoke.a287.R.id.content);

		for (final ContactGroupEntityR r : selected) {
			View view = initRowView(r);
			content.addView(view);
		}

		View create = getLayoutInflater().inflate(R.layout.view_share_to_panel,
				null);
		create.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactGroupEntity group = new ContactGroupEntity();
				ContactGroupEntityR r = new ContactGroupEntityR();
				r.group = group;
				r.flag = ContactGroupEntityR.CREATE;
				selected.add(r);
				adapter.notifyDataSetChanged();
				View view = initRowView(r);
				// Added just above the create panel so the panel stays the last child.
				content.addView(view, content.getChildCount() - 1);
			}
		});
		content.addView(create);
	}

	private ResultData submit() {
		// If no request is sent, for example every row is NOTHING or has a blank name, this
		// failure is what the handler receives.
		ResultData result = ResultManager.createFailData("");
		// Each request overwrites result, so only the outcome of the last request sent reaches the
		// handler.
		for (ContactGroupEntityR r : selected) {
			switch (r.flag) {
			case ContactGroupEntityR.RENAME:
				if (!CommonUtil.isBlank(r.new_name.trim())) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("title", r.new_name);
					result = ContactManager.getInstance(EditContactGroupActivity.this)
							.updateGroup(r.group.id, params);
				}
				break;
			case ContactGroupEntityR.CREATE:
				if (!CommonUtil.isBlank(r.new_name.trim())) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("title", r.new_name);
					result = ContactManager.getInstance(EditContactGroupActivity.this)
							.createGroup(params);
				}
				break;
			default:
				break;
			}
		}
		// Deletions run after all renames and creations, and only for groups whose id is not
		// blank.
		for (ContactGroupEntityR r : delete) {
			if (!CommonUtil.isBlank(r.group.id)) {
				result = ContactManager.getInstance(EditContactGroupActivity.this)
						.deleteGroup(r.group.id);
			}
		}
		return result;
	}
}
