/*
 * Lets the user choose which leaves, grouped under limbs, the article named by article_id is
 * submitted to, and keeps a record of each submission. A worker thread fetches the article's
 * existing pub records into records. The handler, on the main thread, then fills limbs and drops
 * every leaf that is read-only or already recorded, and any limb left empty. Tapping a child
 * toggles it in selected_leafs, and submit sends each selected leaf on another worker thread,
 * adding one record per success. A broadcast receiver rebuilds the list when a record is deleted
 * elsewhere.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.PubRecordEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeafSelectActivity extends BaseActivity {

	/**
	 * Broadcast action this activity listens for; the intent's leaf_id extra names the leaf whose
	 * record was removed.
	 */
	public static final String PUBRECORD_DELETED = "pubrecord_deleted";
	private static final String TAG = "LeafSelectActivity";
	/**
	 * Set when a submission starts and cleared only when its TASK_SUBMIT message arrives, so
	 * submit ignores taps while an upload is running.
	 */
	private boolean is_uploading = false; 
	// Views
	private ExpandableListView lv = null;
	private View progress = null;
	private ProgressDialog progressDialog = null;
	
	// Data
	private static final int TASK_LOAD_DATA = 100;
	private static final int TASK_SUBMIT = 200;
	/**
	 * Replaced in onCreate by the launching intent's extras.
	 */
	private String article_id = "", article_type = "";
	/**
	 * Groups shown by the list; each limb's leafs are its children, filtered so that only
	 * submittable leaves remain.
	 */
	private List<LimbEntity> limbs = new ArrayList<LimbEntity>();
	private List<LeafEntity> selected_leafs = new ArrayList<LeafEntity>();
	/**
	 * Pub records for this article, searched by isPubed through leaf_id. initData fills it, submit
	 * adds to its front and the receiver removes entries from it.
	 */
	private List<PubRecordEntity> records = new ArrayList<PubRecordEntity>();
	private LimbLeafAdapter adapter = new LimbLeafAdapter();
	
	/**
	 * Builds rows straight from the activity's limbs and selected_leafs by position; getChild and
	 * getGroup return null, so nothing reads rows through the adapter's items.
	 */
	private class LimbLeafAdapter extends BaseExpandableListAdapter{
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ShareSelectActivity.ViewHolder holder;
			if (null==convertView) {
				convertView = getLayoutInflater().inflate(com.test.R.layout.view_video_list_two_content_part, null);
				holder = new ShareSelectActivity.ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.flag = (ImageView) convertView.findViewById(R.id.flag);
				convertView.setTag(holder);
			}else {
				holder = (ShareSelectActivity.ViewHolder) convertView.getTag();
			}
			
			LeafEntity entity = limbs.get(groupPosition).leafs.get(childPosition);
			holder.name.setText(entity.title);
			// The icon and its visibility are reset on every bind because convertView may be a
			// recycled row still showing another leaf's state.
			holder.flag.setImageResource(R.drawable.item_unselected);
			holder.flag.setVisibility(View.VISIBLE);
			// Marks the row selected when an equal leaf is in selected_leafs; the loop stops at
			// the first match.
			for (int i=0; i<selected_leafs.size(); i++) {
				if (selected_leafs.get(i).equals(entity)) {
					holder.flag.setImageResource(R.drawable.item_selected);
					break;
				}
			}
			// After a successful submit the leaf is in records while still listed, so its icon is
			// hidden rather than shown as unselected.
			if (entity.isReadOnly||isPubed(entity.id)) {
				holder.flag.setVisibility(View.GONE);
			}
			
			// Each row carries its group and child position; group rows store -1 as the child
			// position.
			convertView.setTag(R.id.name, groupPosition);
			convertView.setTag(R.id.number, childPosition);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return limbs.get(groupPosition).leafs.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return limbs.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (null==convertView) {
				convertView = getLayoutInflater().inflate(com.test.R.layout.view_news_list_pic_part, null);
			}
			
			((TextView)convertView.findViewById(R.id.name)).setText(limbs.get(groupPosition).title);
			
			// Counts the selected leaves that belong to this limb and shows them over the total,
			// e.g. 2 chosen of 5 leaves gives 2/5.
			int count = 0; 
			for (LeafEntity e : selected_leafs) {
				if (e.limb.equals(limbs.get(groupPosition))) {
					count++;
				}
			}
			((TextView)convertView.findViewById(R.id.number)).setText(count+"/"+limbs.get(groupPosition).leafs.size());
			
			convertView.setTag(R.id.name, groupPosition);
			convertView.setTag(R.id.number, -1);
			
			// The indicator follows the list's own expansion state, which is why the expand and
			// collapse callbacks below refresh the views.
			if (lv.isGroupExpanded(groupPosition)) {
				((ImageView)convertView.findViewById(R.id.indicator)).setImageResource(com.test.R.drawable.ic_title);
			}else {
				((ImageView)convertView.findViewById(R.id.indicator)).setImageResource(com.test.R.drawable.ic_time);
			}
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition){
			super.onGroupCollapsed(groupPosition);
			notifyDataSetChanged();
		}
		
		@Override
		public void onGroupExpanded(int groupPosition){
			super.onGroupExpanded(groupPosition);
			notifyDataSetChanged();
		}
	}

	/**
	 * Created with the activity on the main thread, so both worker threads report here instead of
	 * touching views themselves.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ResultData data = (ResultData)msg.obj;
			switch (msg.what) {
			case TASK_LOAD_DATA:
				if (ResultManager.isOk(data)) {
					// Filtering happens here, after records has loaded, because isPubed needs the
					// records to decide which leaves to drop.
					limbs.addAll(AppDataManager.getInstance(getApplicationContext()).getAllSimpleLimbs());
					Iterator<LimbEntity> iterator = limbs.iterator();
					while (iterator.hasNext()) {
						LimbEntity limb = iterator.next(); 
						Iterator<LeafEntity> iterator2 = limb.leafs.iterator();
						while (iterator2.hasNext()) {
							LeafEntity leaf = iterator2.next();
							// Keeps a leaf only when it is neither read-only nor already recorded;
							// other leaves are removed through the iterator so the loop stays
							// valid.
							if (!leaf.isReadOnly&&!isPubed(leaf.id)) {
								continue; 
							}
							iterator2.remove();
						}
						if (0==limb.leafs.size()) {
							iterator.remove();
						}
					}
					adapter.notifyDataSetChanged();
					// Opens the first group when anything is left to show.
					if (limbs.size()>0) {
						lv.expandGroup(0);
					}
				}else {
					// Failing to load the records closes the activity after showing the message.
					ToastUtils.showLong(getApplicationContext(), data.getMessage());
					onBackPressed();
				}
				break;
			case TASK_SUBMIT:
				// Allow another submission once this one has finished
				is_uploading = false;
				if (ResultManager.isOk(data)) {
					// 投稿成功
					ToastUtils.showLong(getApplicationContext(), "投稿成功");
					// Only a successful result clears the selection and opens the record list; on
					// failure the selection stays for another try.
					selected_leafs.clear();
					openRecordActivity();
				}else {
					// 投稿失败
					ToastUtils.showLong(getApplicationContext(), data.getMessage());
				}
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			
			// Runs for every message, so the dialog and the inline progress view are hidden
			// whichever task finished.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progress.setVisibility(View.GONE);
		}
	};

	/**
	 * Fetches the article's records off the main thread. A JSON error leaves records partly filled
	 * but the result is still sent, so the handler treats the load as done when the fetch itself
	 * succeeded.
	 */
	private void initData() {
		new Thread(new Runnable() {
			public void run() {
				ResultData data = AppDataManager.getInstance(getApplicationContext()).getPubRecord(article_id);
				if (ResultManager.isOk(data)) {
					try {
						JSONArray array = new JSONArray((String)data.getData());
						for (int i=0; i<array.length(); i++){
							JSONObject json_obj = array.optJSONObject(i);
							PubRecordEntity record = PubRecordEntity.getInstanceFromJson(json_obj);
							records.add(record);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}    
				}
				Message msg = new Message();
				msg.what = TASK_LOAD_DATA;
				msg.obj = data;
				handler.sendMessage(msg);
			};
		}).start();
	}

	private void initView(){
		progressDialog = new ProgressDialog(this);
		
		lv = (ExpandableListView)findViewById(R.id.lv); 
		lv.setAdapter(adapter);
		// A tap toggles selection only for a leaf that is writable and not yet recorded; otherwise
		// it shows why, and the click is always reported as handled.
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				LeafEntity entity = limbs.get(groupPosition).leafs.get(childPosition);
				if (!entity.isReadOnly) {
					if (!isPubed(entity.id)) {
						if (selected_leafs.contains(entity)){
							selected_leafs.remove(entity);
						}else{
							selected_leafs.add(entity);
						}
						adapter.notifyDataSetChanged();
					}else {
						ToastUtils.showShort(getApplicationContext(), "该频道已投稿");
					}
				}else {
					ToastUtils.showShort(getApplicationContext(), "该频道不允许投稿");
				}
				return true;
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
				submit();
			}
		});
		findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openRecordActivity();
			}
		});
		progress = findViewById(R.id.progress);
	}
	
	private boolean isCompare(String compare){
		boolean result = false;
		
		if (compare.equals("zonghe")) {
			result = true;
		}else if (article_type.equals(compare)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Linear search of records by leaf_id; with an empty records list no leaf counts as submitted.
	 */
	private boolean isPubed(String id){
		boolean result = false;
		
		for (PubRecordEntity record : records) {
			if (record.leaf_id.equals(id)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Passes the current records as an array under the record key.
	 */
	private void openRecordActivity(){
		Intent intent = new Intent(LeafSelectActivity.this, PubRecordActivity.class);
		intent.putExtra("record", records.toArray());
		startActivity(intent);
		overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
	};

	/**
	 * Does nothing when no leaf is selected or an upload is already running.
	 */
	private void submit(){
		if (selected_leafs.size()>0&&!is_uploading) {
			is_uploading = true;
			progressDialog.setMessage("正在投稿...");
			progressDialog.setCanceledOnTouchOutside(false); 
			progressDialog.show();
			// The worker iterates this copy, so selection changes made on the main thread during
			// the upload do not disturb it.
			final List<LeafEntity> leafs_to_submit = new ArrayList<LeafEntity>(selected_leafs);
			new Thread(new Runnable() {
				public void run() {
					// Starts as a failure, so if every selected leaf is skipped the handler
					// reports that no channel was chosen.
					ResultData data = ResultManager.createFailData("未选择频道");
					Iterator<LeafEntity> iterator = leafs_to_submit.iterator();
					while (iterator.hasNext()) {
						LeafEntity leaf = iterator.next();
						if (leaf.isReadOnly||isPubed(leaf.id)) {
							continue;
						}
						// Each leaf is sent by itself, and only the last result reaches the
						// handler.
						data = AppDataManager.getInstance(getApplicationContext()).createPub(article_id, leaf.id);
						if (ResultManager.isOk(data)) {
							try {
								JSONObject json_pub = new JSONObject((String)data.getData());
								//投稿成功 
								PubEntity pub = PubEntity.getInstanceFromJson(json_pub);

								PubRecordEntity record = new PubRecordEntity();
								record.ctime = pub.getCtime();
								record.leaf = leaf.title;
								record.leaf_id = leaf.id;
								record.limb = leaf.limb.title;
								record.pub_id = pub.pubId;
								record.utime = pub.getUtime();
								
								// New records go to the front. Records from earlier successes stay
								// when a later leaf fails: with two selected leaves, a success
								// then a failure leaves one new record, the failure message, and
								// both leaves still selected.
								records.add(0, record);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else {
							// Stops at the first failure, so the remaining leaves are not tried.
							break;
						}
					}
					
					Message msg = new Message();
					msg.what = TASK_SUBMIT;
					msg.obj = data;
					handler.sendMessage(msg);
				};
			}).start();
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
		setContentView(com.test.R.layout.activity_piclist);

		Bundle bundle = getIntent().getExtras();
		// Without extras the activity closes without building views or registering the receiver,
		// which leaves receiver null for onDestroy.
		if (null!=bundle) {
			article_id = bundle.getString("article_id");
			article_type = bundle.getString("article_type");
			initView();
			initData();
			
			receiver = new PubRecordDelReceiver();
			registerReceiver(receiver, new IntentFilter(PUBRECORD_DELETED));
			
		}else {
			onBackPressed();
		}
	}
	
	private PubRecordDelReceiver receiver = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only when onCreate got far enough to register.
		if (null!=receiver) {
			unregisterReceiver(receiver);
		}
	}
	/**
	 * When a record is deleted elsewhere, drops the matching record, then reloads limbs with the
	 * same filter as the load task so that leaf can be chosen again.
	 */
	private class PubRecordDelReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PUBRECORD_DELETED)) {
				String leaf_id = intent.getStringExtra("leaf_id");
				LogUtil.i(TAG, "leaf id: "+leaf_id);
				for (PubRecordEntity entity : records) {
					LogUtil.i(TAG, "records: "+entity.leaf_id);
				}
				
				Iterator<PubRecordEntity> iterator = records.iterator();
				while (iterator.hasNext()) {
					PubRecordEntity entity = iterator.next();
					if (entity.leaf_id.equals(leaf_id)) {
						iterator.remove();
						// Only the first record with this leaf_id is removed.
						break;
					}
				}
				
				LogUtil.i(TAG, "------");
				for (PubRecordEntity entity : records) {
					LogUtil.i(TAG, "records: "+entity.leaf_id);
				}
				
				// Cleared first because addAll would otherwise add every group a second time.
				limbs.clear();
				limbs.addAll(AppDataManager.getInstance(getApplicationContext()).getAllSimpleLimbs());
				Iterator<LimbEntity> iterator2 = limbs.iterator();
				while (iterator2.hasNext()) {
					LimbEntity limb = iterator2.next(); 
					Iterator<LeafEntity> iterator3 = limb.leafs.iterator();
					while (iterator3.hasNext()) {
						LeafEntity leaf = iterator3.next();
						if (!leaf.isReadOnly&&!isPubed(leaf.id)) {
							continue; 
						}
						iterator3.remove();
					}
					if (0==limb.leafs.size()) {
						iterator2.remove();
					}
				}
				
				adapter.notifyDataSetChanged();
			}
		}
	}
}
