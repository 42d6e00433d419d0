/*
 * Shows the share records of one article and lets the current user delete the records they
 * created. onCreate fetches a JSON array on a worker thread, fills the shared list `shares`, and
 * sends a TASK_LOAD_SHARE_RECORD message. The handler then attaches a RecordAdapter on the UI
 * thread. A row's delete button asks for confirmation and then calls deleteShare, which makes the
 * request on another thread. Its TASK_DELETE_SHARE message refreshes the list and clears the
 * `is_submitting` flag that blocks overlapping deletes.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareRecordListActivity extends BaseActivity {
	/**
	 * Article id used in the request path. It comes from the "id" extra, or from the fixed literal
	 * below when the intent has no extras.
	 */
	private String id = null;
	private ListView lv = null;
	private View progress = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Filled by the load thread before any adapter exists. The adapter reads it directly, so rows
	 * follow the order of the JSON array.
	 */
	private List<ShareEntity> shares = new ArrayList<ShareEntity>();
	private RecordAdapter adapter = null;

	/**
	 * Cached in each row's tag so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView head;
		TextView name;
		TextView state;// 阅读状态
		TextView delete;
		TextView time;
	}

	private static final String TAG = "ShareRecordListActivity";
	private static final int TASK_DELETE_SHARE = 200;
	private static final int TASK_LOAD_SHARE_RECORD = 100;

	private void deleteShare(final ShareEntity share) {
		// A second confirmation while a delete is pending returns here. The flag is cleared only
		// by the TASK_DELETE_SHARE branch of the handler.
		if (is_submitting) {
			return;
		}
		is_submitting = true;
		progressDialog.setMessage("正在删除...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData rData = ShareManager.getInstance(getApplicationContext()).deleteChild(share.id);
				if (ResultManager.isOk(rData)) {
					// The list is changed on the UI thread, just before the TASK_DELETE_SHARE
					// message tells the adapter of the change.
					handler.post(new Runnable() {
						@Override
						public void run() {
							shares.remove(share);
						}
					});
				}

				// Sent on success and on failure alike, so the dialog is always dismissed and
				// `is_submitting` always reset.
				Message message = new Message();
				message.what = TASK_DELETE_SHARE;
				message.obj = rData;
				handler.sendMessage(message);
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_group_select);
		Bundle bundle = this.getIntent().getExtras();
		if (null != bundle) {
			id = bundle.getString("id");
		} else {
			id = "15713";
		}
		// Created here so it exists before any row's delete button can be tapped.
		progressDialog = new ProgressDialog(this);
		lv = (ListView) findViewById(com.melvalor.kaoke.a287.R.id.lv);
		progress = findViewById(com.melvalor.kaoke.a287.R.id.progress);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; the id is placed directly into the URL path.
				ResultData rData = APIHttp.get("http://api.example/iapi/article/" + id + "/share/", getApplicationContext());
				if (ResultManager.isOk(rData)) {
					String data = (String) rData.getData();
					try {
						// On a parse error the trace is printed and the entries parsed so far are
						// kept. The request still counts as OK, so those rows are shown.
						JSONArray arr = new JSONArray(data);
						for (int i = 0; i < arr.length(); i++) {
							// Non-object elements yield null, which is passed on to
							// getInstanceFromJson unchanged.
							JSONObject obj = arr.optJSONObject(i);
							ShareEntity share = ShareEntity.getInstanceFromJson(obj);
							shares.add(share);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Sent whatever the outcome. On failure only a toast appears, and the progress
				// view stays visible.
				Message message = new Message();
				message.obj = rData;
				message.what = TASK_LOAD_SHARE_RECORD;
				handler.sendMessage(message);
			}
		}).start();

		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				onBackPressed();
			}
		});

		((TextView) findViewById(com.melvalor.kaoke.a287.R.id.text1)).setText("分享记录");
	}

	class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts the shared list directly, so a removal followed by notifyDataSetChanged
			// shrinks the list view.
			return shares.size();
		}

		@Override
		public Object getItem(int paramInt) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup paramViewGroup) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.row_share_record_item, null);
				holder = new ViewHolder();
				holder.head = (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.head);
				holder.name = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.name);
				holder.time = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.time);
				holder.delete = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.delete);
				holder.state = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ShareEntity share = shares.get(position);
			holder.name.setText(share.master.username);
			holder.time.setText("分享:" + CommonUtil.getShowValue(share.getCtime()));
			// A blank read time shows the unread label; otherwise the formatted read time is
			// shown.
			if (CommonUtil.isBlank(share.getReadTime())) {
				holder.state.setText("未阅读");
			} else {
				holder.state.setText("阅读:" + CommonUtil.getShowValue(share.getReadTime()));
			}

			UserEntity user = UserManager.getInstance(getApplicationContext()).getUser();
			// Reset to visible on every bind because rows are recycled; otherwise a row that once
			// hid the button would keep it hidden.
			holder.delete.setVisibility(View.VISIBLE);
			if (!share.opMaster.username.equals(user.username)) {
				holder.delete.setVisibility(View.GONE);
			}

			// Rebound on every call so the listener captures this position's share, not the share
			// the recycled view last showed.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					DialogManager.createDialog(ShareRecordListActivity.this, new DialogManager.DialogClickListener() {
						@Override
						public void onClick() {
							deleteShare(share);
						}
					}, "确定删除分享?");
				}
			});

			return convertView;
		}

	}

	private boolean is_submitting = false;
	/**
	 * Created during field initialisation on the thread that builds the activity, so handleMessage
	 * runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ResultData rData = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_SHARE_RECORD:
				if (ResultManager.isOk(rData)) {
					// The adapter is created only after a successful load; until then the list has
					// no adapter.
					adapter = new RecordAdapter();
					lv.setAdapter(adapter);
					progress.setVisibility(View.GONE);
				} else {
					ToastUtils.showShort(getApplicationContext(), rData.getMessage());
				}
				break;
			case TASK_DELETE_SHARE:
				if (ResultManager.isOk(rData)) {
					ToastUtils.showShort(getApplicationContext(), "删除成功");
				} else {
					ToastUtils.showShort(getApplicationContext(), rData.getMessage());
				}
				// Runs after the removal posted by deleteShare, since both went to this handler's
				// queue in that order.
				adapter.notifyDataSetChanged();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				is_submitting = false;
				break;
			default:
				break;
			}
		}
	};
}
