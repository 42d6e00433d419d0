/*
 * Lets the user rename, add and delete groups of saved articles. onCreate loads every group on a
 * background thread and posts the result to the handler. The handler wraps each group in an
 * ArticleGroupEntityR that tracks its edited name and pending flag, then builds one row per group
 * in the scroll view's content layout, followed by an add panel. Text watchers and the delete
 * dialog change these wrappers in place. The ok button runs submit() off the UI thread, which
 * sends renames and creations from selected and then deletions from delete; the handler closes the
 * screen on success.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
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

import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 内容收藏分组编辑
 *
 */
public class MsgGroupEditActivity extends BaseActivity {
	private static final String TAG = "MsgGroupEditActivity";

	/**
	 * These are the msg.what codes that the worker threads post and handleMessage switches on.
	 */
	private static final int TASK_LOAD_GROUP = 100;
	private static final int TASK_SUBMIT_CHANGE = 200;
	ListView lv = null;
	ProgressDialog dialog = null;
	ScrollView sv = null;
	LinearLayout content = null;
	List<ArticleGroupEntity> groups = null;

	/**
	 * selected holds the wrappers shown as rows, in the same order as the row views in content;
	 * delete holds the wrappers the user removed. EditClickListener relies on that shared order to
	 * find which view to remove.
	 */
	List<ArticleGroupEntityR> delete = new ArrayList<ArticleGroupEntityR>();
	List<ArticleGroupEntityR> selected = new ArrayList<ArticleGroupEntityR>();
	int pos = -1;
	GroupAdapter adapter = null;
	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ResultData rd = (ResultData) msg.obj;
			switch (msg.what) {
				case TASK_LOAD_GROUP: {
					if (ResultManager.isOk(rd)) {
						// Each loaded group starts with flag NOTHING and new_name set to its
						// current title, so submit skips rows the user never changed.
						groups = (List<ArticleGroupEntity>) rd.getData();
						for (int i = 0; i < groups.size(); i++) {
							ArticleGroupEntityR entity = new ArticleGroupEntityR();
							entity.group = groups.get(i);
							entity.new_name = entity.group.title;
							selected.add(entity);
						}

						// The adapter is set before initView because the add panel and delete
						// callbacks call adapter.notifyDataSetChanged.
						adapter = new GroupAdapter();
						lv.setAdapter(adapter);
						initView();
					} else {
						ToastUtils.showShort(getApplicationContext(),
								rd.getMessage());
					}
					break;
				}

				case TASK_SUBMIT_CHANGE: {
					if (ResultManager.isOk(rd)) {
						onBackPressed();
					} else {
						ToastUtils.showShort(getApplicationContext(), rd.getMessage());
					}
					break;
				}
			}

			// This runs for both tasks, whether or not they succeed. The load task never shows the
			// dialog, so the isShowing check lets both tasks share this exit.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Builds the rows once from selected, so it must run only after the handler has filled
	 * selected.
	 */
	private void initView() {
		sv = (ScrollView) findViewById(com.melvalor.kaoke.a287.R.id.scrollView);
		content = (LinearLayout) sv.findViewById(com.melvalor.kaoke.a287.R.id.content);
		for (final ArticleGroupEntityR entity : selected) {
			View row = initRowView(entity);
			content.addView(row);
		}

		// 添加新的
		ViewGroup share_btn_panel = (ViewGroup) getLayoutInflater().inflate(R.layout.view_share_to_panel, null);
		share_btn_panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ArticleGroupEntity agg = new ArticleGroupEntity();
				ArticleGroupEntityR entity = new ArticleGroupEntityR();
				entity.group = agg;
				// A CREATE wrapper keeps that flag whatever the user types (see MyTextWatcher), so
				// submit creates it unless its name is blank.
				entity.flag = ArticleGroupEntityR.CREATE;
				selected.add(entity);
				adapter.notifyDataSetChanged();
				View row = initRowView(entity);
				content.addView(row, content.getChildCount() - 1);
			}
		});
		content.addView(share_btn_panel);
	}

	/**
	 * Inflates one row: a read-only name, the count text "已有N条收藏", an editable name wired to
	 * MyTextWatcher, a clear button and a delete button. The editor is disabled for the default
	 * group.
	 */
	private View initRowView(final ArticleGroupEntityR entity) {
		ViewGroup name_panel = (ViewGroup) getLayoutInflater().inflate(R.layout.view_searchbar, null);
		TextView noedit_input = (TextView) name_panel.findViewById(com.melvalor.kaoke.a287.R.id.name_show);
		noedit_input.setText(entity.new_name);

		TextView description_tv = (TextView) name_panel.findViewById(com.melvalor.kaoke.a287.R.id.count);
		description_tv.setText("已有" + entity.group.getArticleNum() + "条收藏");

		final EditText search_input = (EditText) name_panel.findViewById(com.melvalor.kaoke.a287.R.id.name);
		search_input.setText(entity.new_name);
		if (entity.group.isDefault) {
			search_input.setEnabled(false);
		}
		search_input.addTextChangedListener(new MyTextWatcher(entity));
		name_panel.findViewById(com.melvalor.kaoke.a287.R.id.clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Setting empty text fires MyTextWatcher. new_name becomes "", and an existing
				// group turns to RENAME, but submit skips that rename because the name is blank.
				search_input.setText(null);
			}
		});

		name_panel.findViewById(com.melvalor.kaoke.a287.R.id.edit).setOnClickListener(new EditClickListener(entity));
		return name_panel;
	}

	/**
	 * The ListView shows one row per selected entry, plus a trailing add panel at position
	 * selected.size(), which is why getCount adds 1.
	 */
	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return selected.size() + 1;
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
		public View getView(int position, View convertView, final ViewGroup parent) {
			View row = null;
			if (position == selected.size()) {
				row = getLayoutInflater().inflate(R.layout.view_share_to_panel, null);
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ArticleGroupEntity agg = new ArticleGroupEntity();
						ArticleGroupEntityR entity = new ArticleGroupEntityR();
						entity.group = agg;
						entity.flag = ArticleGroupEntityR.CREATE;
						selected.add(entity);
						// The new wrapper is also mirrored into the content layout, just above its
						// add panel, so both views show it.
						content.addView(initRowView(entity), content.getChildCount() - 1);
						notifyDataSetChanged();
					}
				});
			} else {
				row = getLayoutInflater().inflate(R.layout.view_searchbar, null);
				final ArticleGroupEntityR entity = selected.get(position);
				final TextView noedit_input = (TextView) row.findViewById(com.melvalor.kaoke.a287.R.id.name_show);
				noedit_input.setText(entity.new_name);

				TextView description_tv = (TextView) row.findViewById(com.melvalor.kaoke.a287.R.id.count);
				description_tv.setText("已有" + entity.group.getArticleNum() + "条收藏");

				final EditText edit_input = (EditText) row.findViewById(com.melvalor.kaoke.a287.R.id.name);
				edit_input.setText(entity.new_name);
				if (entity.group.isDefault) {
					edit_input.setEnabled(false);
				}
				edit_input.addTextChangedListener(new MyTextWatcher(entity));
				final ViewGroup edit_name = (ViewGroup) row.findViewById(com.melvalor.kaoke.a287.R.id.edit_name);

				row.findViewById(com.melvalor.kaoke.a287.R.id.edit).setOnClickListener(new EditClickListener(entity));
				// Tapping this view hides the read-only name and shows the edit_name container in
				// its place.
				row.findViewById(R.dimen.default_circle_indicator_radius).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						noedit_input.setVisibility(View.INVISIBLE);
						edit_name.setVisibility(View.VISIBLE);
					}
				});
			}
			return row;
		}

	}

	/**
	 * Pairs a loaded or new group with the user's pending change. flag holds one of the four
	 * constants, and DELETE is set only when the wrapper moves into delete.
	 */
	class ArticleGroupEntityR {
		public static final int NOTHING = 300;
		public static final int RENAME = 100;
		public static final int DELETE = 200;
		public static final int CREATE = 400;
		public ArticleGroupEntity group;
		public String new_name = "";
		public int flag = NOTHING;
	}

	class EditClickListener implements View.OnClickListener {
		private ArticleGroupEntityR ar = null;

		public EditClickListener(ArticleGroupEntityR entity) {
			ar = entity;
		}

		@Override
		public void onClick(View arg0) {
			if (ar.group.isDefault) {
				ToastUtils.showShort(getApplicationContext(), "无法更改默认分组");
			} else {
				DialogManager.createDialog(MsgGroupEditActivity.this,
						new DialogManager.DialogClickListener() {

							@Override
							public void onClick() {
								// The view index comes from selected.indexOf before the wrapper is
								// removed, so this line must come before selected.remove.
								// Otherwise indexOf returns -1.
								content.removeViewAt(selected.indexOf(ar));
								ar.flag = ArticleGroupEntityR.DELETE;
								delete.add(ar);
								selected.remove(ar);
								adapter.notifyDataSetChanged();
							}
						}, "确定要删除吗？");
			}
		}
	}

	class MyTextWatcher implements TextWatcher {
		private ArticleGroupEntityR ar = null;

		public MyTextWatcher(ArticleGroupEntityR entity) {
			ar = entity;
		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		/**
		 * new_name always follows the text. For wrappers that are not CREATE, the flag switches
		 * between RENAME and NOTHING by comparing the text to the original title. For example, a
		 * title "Work" edited to "Works" becomes RENAME, and removing the "s" sets it back to
		 * NOTHING.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			ar.new_name = s.toString();
			if (ar.flag != ArticleGroupEntityR.CREATE) {
				if (!ar.group.title.equals(s.toString())) {
					ar.flag = ArticleGroupEntityR.RENAME;
				} else {
					ar.flag = ArticleGroupEntityR.NOTHING;
				}
			}
		}

	}

	/**
	 * Runs on a worker thread and makes its requests one after another. rd is overwritten by each
	 * request, so the returned result is from the last request made, or the initial success value
	 * if none was made.
	 */
	private ResultData submit() {
		ResultData rd = ResultManager.createSuccessData(null);
		for (ArticleGroupEntityR entity : selected) {
			switch (entity.flag) {
				// 更改分组名
				case ArticleGroupEntityR.RENAME: {
					// Names that are blank after trimming are skipped, but the name sent is
					// new_name without trimming.
					if (!CommonUtil.isBlank(entity.new_name.trim())) {
						HashMap<String, String> data = new HashMap<>();
						data.put("title", entity.new_name);
						rd = ArticleManager
								.getInstance(MsgGroupEditActivity.this)
								.updateGroup(entity.group.id, data);
					}
					break;
				}

				// 创建新分组
				case ArticleGroupEntityR.CREATE: {
					if (!CommonUtil.isBlank(entity.new_name.trim())) {
						HashMap<String, String> data = new HashMap<>();
						data.put("title", entity.new_name);
						rd = ArticleManager
								.getInstance(MsgGroupEditActivity.this)
								.createGroup(data);
					}
					break;
				}
				case ArticleGroupEntityR.NOTHING:
					break;
			}
		}

		// Deletions are sent after all renames and creations, and only for groups with a non-blank
		// id.
		for (ArticleGroupEntityR entity : delete) {
			if (!CommonUtil.isBlank(entity.group.id)) {
				rd = ArticleManager.getInstance(MsgGroupEditActivity.this)
						.deleteGroup(entity.group.id);
			}
		}
		return rd;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Swaps in the zoom_exit and push_up_in animations for the closing transition.
		this.overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_importlocalcontact);

		lv = (ListView) findViewById(com.melvalor.kaoke.a287.R.id.lv);
		dialog = new ProgressDialog(this);

		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// selected also holds unchanged groups, so a single loaded group is enough to
				// start a submit; submit itself skips entries flagged NOTHING.
				if (selected.size() > 0 || delete.size() > 0) {
					// 更改分组名
					dialog.setMessage("正在更改分组...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

					// The requests run off the UI thread, and the result goes back through the
					// handler as TASK_SUBMIT_CHANGE.
					new Thread(new Runnable() {

						@Override
						public void run() {
							ResultData rd = submit();
							Message msg = new Message();
							msg.what = TASK_SUBMIT_CHANGE;
							msg.obj = rd;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});

		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// The initial load runs in the background, and the handler then builds the rows from its
		// result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ResultData rd = ArticleManager.getInstance(
						getApplicationContext()).getAll();
				Message msg = new Message();
				msg.what = TASK_LOAD_GROUP;
				msg.obj = rd;
				handler.sendMessage(msg);
			}
		}).start();
	}

}
