/*
 * Shows a pull-to-refresh list of web apps fetched from the server and opens the chosen one in
 * WebAppActivity. A refresh calls initData, which does the HTTP GET on a worker thread and posts
 * the result to handler; the handler rebuilds webs, copies it into the shared AppChannelManager
 * list and redraws the list. is_loading links the two: it is set before the thread starts and
 * cleared only in the handler, so overlapping pulls start no second request.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.DialogManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WebAppListActivity extends BaseActivity {

	private static final String TAG = "WebAppListActivity";
	private static final int TASK_LOAD_DATA = 100;

	/**
	 * True from the moment a request thread is started until its result has been handled, on
	 * success or failure alike.
	 */
	private boolean is_loading = false;
	private PullToRefreshListView lv = null;
	/**
	 * Backing list for the adapter; written only on the handler's thread.
	 */
	private List<WebAppEntity> webs = new ArrayList<WebAppEntity>();
	private AppAdapter adapter = new AppAdapter();
	
	/**
	 * Created with the activity, so messages posted from the worker thread are handled on the UI
	 * thread, where touching views and webs is allowed.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			ResultData data = (ResultData) msg.obj;

			switch (msg.what) {

			case TASK_LOAD_DATA:
				if (ResultManager.isOk(data)) {// 获取数据成功

					// Cleared before parsing, so a JSONException leaves the list empty or only
					// partly filled, while the shared list keeps its old contents.
					webs.clear();
					try {
						JSONArray array = new JSONArray((String)data.getData());
						// An empty array leaves webs empty but skips the shared-list update, so
						// AppChannelManager keeps whatever it held before.
						if (array.length() > 0) {

							WebAppEntity entity = null;
							for (int i = 0; i < array.length(); i++) {

								entity = WebAppEntity.getInstanceFromJson(array
										.optJSONObject(i));
								webs.add(entity);
							}

							AppChannelManager.getInstance(getApplicationContext()).webWebAppCenter.clear();
							AppChannelManager.getInstance(getApplicationContext()).webWebAppCenter.addAll(webs);
						}
					} catch (JSONException e) {
						LogUtil.e(TAG, e.getMessage());
					}

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {// 获取数据失败

					ToastUtils.showShort(getApplicationContext(),data.getMessage());
				}

				// Ends the refresh header on both the success and failure paths, together with
				// resetting is_loading below.
				if(lv != null){
					lv.onRefreshComplete();
				}
				is_loading = false;
				
				break;
			}
		}
	};
	
	private void initData() {

		// Ignores refresh pulls while an earlier request is still pending.
		if (is_loading == false) {

			is_loading = true;
			new Thread(new Runnable() {

				@Override
				public void run() {

					ResultData result = APIHttp.get(
	                        "http://iapi.appserver.example/iapi/web/app/",
	                        getApplicationContext());

					Message msg = new Message();
					msg.what = TASK_LOAD_DATA;
					msg.obj = result;

					handler.sendMessage(msg);
				}
			}).start();
		}
	}
	
	/***
	 * 返回事件
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// Both click targets and the gesture handling below depend on the list found in this
		// layout.
		setContentView(R.layout.row_takephoto_item);
		lv = (PullToRefreshListView) findViewById(com.melvalor.kaoke.a287.R.id.lv);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				initData();
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Temporary users get a dialog and cannot open an app; no index into webs is
				// computed for them.
				if (UserManager.getInstance(WebAppListActivity.this).isTempUser()) {
					DialogManager.createTempUserDialog(WebAppListActivity.this);
				} else {

					// 列表带有下拉刷新头，位置需减一
					WebAppEntity app = webs.get(position - 1);

					Bundle bundle = new Bundle();
					bundle.putString("id", app.id);
					bundle.putString("data", "");

					// Only the app id is used to open it; "data" is passed as an empty string.
					openActivity(WebAppActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_out,
							com.melvalor.kaoke.a287.R.anim.zoom_exit);
				}
			}
		});
		
		// 返回手势管理
		final GestureDetector detector = new GestureDetector(this, new BackGestureListener(this));
		lv.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// The detector's result is returned, so when it does not consume a touch the list
				// still scrolls and handles taps.
				return detector.onTouchEvent(e);
			}
		});

		lv.setAdapter(adapter);
		// Called last, once the listeners and adapter are attached; the handler's
		// onRefreshComplete ends this refreshing state.
		lv.setRefreshing(false);
	}
	
	/**
	 * Index positions here match webs directly, without the header offset that item clicks need.
	 */
	class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return webs.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused.
			View v = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.row_webapp_item,
					null);
			TextView name = (TextView) v.findViewById(com.melvalor.kaoke.a287.R.id.name);
			name.setText(webs.get(position).title);
			TextView desc = (TextView) v.findViewById(com.melvalor.kaoke.a287.R.id.desc);
			desc.setText(webs.get(position).descr);
			return v;
		}
	}
}
