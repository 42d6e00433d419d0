package com.melvalor.appbuild.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.entity.IMGroupChatEntity;
import com.melvalor.appbuild.manager.IMGroupChatManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.IMFindGroupListActivity;
import com.melvalor.xuanwen.entity.ChatMessage;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.DBHelper;
import com.melvalor.xuanwen.test.DialogManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.fragment.BaseFragment;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IMGroupListFragment extends BaseFragment {
	
	private String master = ""; 
	private ListView list = null;
	private List<ChatMessage> recentList = new ArrayList<ChatMessage>();  
	private RecentListAdapter adapter = new RecentListAdapter(); 
	private List<IMGroupChatEntity> groups = null; 
	private RecentMsgReceiver recentMsgReceiver = null;
	private LocalBroadcastManager localBroadcastManager = null;
	private boolean isLoading = false; 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		groups = IMGroupChatManager.getInstance(getActivity().getApplicationContext()).getChatGroup();
		recentMsgReceiver = new RecentMsgReceiver(); 
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
		localBroadcastManager.registerReceiver(recentMsgReceiver, new IntentFilter("CHAT_RECENT_MESSAGE")); 
		UserEntity user = UserManager.getInstance(getActivity()).getUser();
		if(user != null)
			master = user.username; 
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChatMessage cm = (ChatMessage) parent.getItemAtPosition(position); 
				MsgChatManager.startChat(getActivity(), cm.getFrom(), cm.getType(), cm.getNickname(), "normal");
				cm.setUnreadCount(0); 
				adapter.notifyDataSetChanged();
				DBHelper dbHelper = new DBHelper(getActivity());  
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.execSQL("UPDATE chat_recent SET msg_unread_count=0 WHERE username=? AND msg_type=?" + 
						" AND msg_usage_type=? AND msg_content=? AND msg_time=? AND " +
						"((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))", new Object[]{String.valueOf(master), cm.getType(), cm.getUsageType(), cm.getContent(), cm.getTime(), cm.getFrom(), cm.getTo(), cm.getTo(), cm.getFrom()});
				db.close(); 
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final ChatMessage cm = (ChatMessage) parent.getItemAtPosition(position); 
				DialogManager.createDialog(getActivity(), new DialogManager.DialogClickListener() {
					
					@Override
					public void onClick() {
						DBHelper dbHelper = new DBHelper(getActivity());  
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.execSQL("DELETE FROM chat_recent WHERE username=? AND msg_type=?" + 
								" AND msg_usage_type=? AND msg_content=? AND msg_time=? AND " +
								"((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))", new Object[]{String.valueOf(master), cm.getType(), cm.getUsageType(), cm.getContent(), cm.getTime(), cm.getFrom(), cm.getTo(), cm.getTo(), cm.getFrom()});
						db.execSQL("DELETE FROM chat_history WHERE username=? AND msg_type=?" + 
								" AND msg_usage_type=? AND " +
								"((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))", new Object[]{String.valueOf(master), cm.getType(), cm.getUsageType(), cm.getFrom(), cm.getTo(), cm.getTo(), cm.getFrom()});
						db.close(); 
						recentList.remove(cm); 
						adapter.notifyDataSetChanged();
					}
				}, "\u5220\u9664\u8bb0\u5f55?"); 
				return true;
			}
		}); 
		getActivity().findViewById(com.melvalor.kaoke.a287.R.id.add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(IMFindGroupListActivity.class);
				getActivity().overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
		});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		list = new ListView(getActivity()); 
		list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		list.setSelector(getResources().getDrawable(android.R.color.transparent));
		ImageView empty = new ImageView(getActivity());
		empty.setImageResource(R.drawable.ic_weather_normal);
		empty.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		empty.setVisibility(View.GONE);
		container.addView(empty); 
		list.setEmptyView(empty); 
		return list;
	}
	@Override
	public void onDestroy() {
		if(recentMsgReceiver != null && localBroadcastManager != null)
			localBroadcastManager.unregisterReceiver(recentMsgReceiver); 
		if(getView() != null)
			((ViewGroup)getActivity().findViewById(com.melvalor.kaoke.a287.R.id.container)).removeView(list.getEmptyView());
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		if(getView() != null) {
			LogUtil.i("", "getView"); 
			((ViewGroup)getView()).removeView(list.getEmptyView()); 
		}
		super.onDestroyView();
	}
	@Override
	public void onResume() {
		super.onResume();
		new GetRecentListTask().execute();  
	}
	private class GetRecentListTask extends AsyncTask<Void, Void, ResultData> {

		@Override
		protected ResultData doInBackground(Void... params) {
			ResultData ret = null;
			if(isUsable()) {
				Context appContext = getActivity().getApplicationContext();
				DBHelper dbHelper = new DBHelper(appContext);  
				SQLiteDatabase database = dbHelper.getReadableDatabase(); 
				Cursor cursor = database.rawQuery("SELECT * FROM chat_recent WHERE msg_type='groupchat' AND username=? AND msg_usage_type='normal' ORDER BY msg_time DESC", new String[]{String.valueOf(master)});
				List<ChatMessage> list = new ArrayList<ChatMessage>();  
				List<IMGroupChatEntity> entities = IMGroupChatManager.getInstance(appContext).getChatGroup();
				while(cursor.moveToNext()) {
					ChatMessage cm = new ChatMessage();
					cm.setFrom(cursor.getString(cursor.getColumnIndex("msg_from")));
					cm.setTo(cursor.getString(cursor.getColumnIndex("msg_to")));
					cm.setContent(cursor.getString(cursor.getColumnIndex("msg_content")));
					cm.setTime(cursor.getString(cursor.getColumnIndex("msg_time")));
					cm.setAvatar(cursor.getString(cursor.getColumnIndex("msg_avatar")));
					cm.setNickname(cursor.getString(cursor.getColumnIndex("msg_nickname")));
					cm.setUserName(cursor.getString(cursor.getColumnIndex("msg_username"))); 
					cm.setType(cursor.getString(cursor.getColumnIndex("msg_type")));
					cm.setUsageType(cursor.getString(cursor.getColumnIndex("msg_usage_type")));
					cm.setUnreadCount(cursor.getInt(cursor.getColumnIndex("msg_unread_count"))); 
					cm.setUrl(cursor.getString(cursor.getColumnIndex("msg_media_url")));
					cm.setContentType(cursor.getString(cursor.getColumnIndex("msg_content_type"))); 
					cm.setExtra(cursor.getString(cursor.getColumnIndex("msg_media_extra"))); 
					// keep only messages of groups whose status is "applied"
					for(IMGroupChatEntity entity : entities) {
						if(entity.roomName.equals(cm.getFrom()) && entity.status.equals("applied")) {
							list.add(cm); 
							break; 
						}
					}
				}
				cursor.close(); 
				database.close();
				ret = ResultManager.createSuccessData(list);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			isLoading = false; 
			if(isUsable() && ResultManager.isOk(result)) {
				recentList.clear();
				recentList.addAll((List<ChatMessage>) result.getData());
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			isLoading = true;  
		}
 
	}
	private class RecentListAdapter extends BaseAdapter {
		
		private DisplayImageOptions options = null; 
		public RecentListAdapter() {
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.showImageForEmptyUri(R.drawable.ic_w3)
					.showImageOnFail(R.drawable.ic_w3)
					.showImageOnLoading(R.drawable.ic_w3)
					.build();
		}
		@Override
		public int getCount() { 
			return recentList.size();
		}
		@Override
		public Object getItem(int position) { 
			return recentList.get(position);
		}
		@Override
		public long getItemId(int position) { 
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			if(convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_video_list_three_small_content_part, null);
				holder = new ViewHolder(); 
				holder.avator = (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.avatar); 
				holder.title = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.title); 
				holder.descr = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.descr); 
				holder.unreadTip = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.unread_tip);
				holder.time = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.time); 
				convertView.setTag(holder); 
			} else { 
				holder = (ViewHolder) convertView.getTag();
			} 
			ChatMessage cm = (ChatMessage) getItem(position); 
			String avatar = ""; 
			String title = cm.getFrom();
			// show the group's title and icon instead of its room name
			for(IMGroupChatEntity entity : groups) {
				if(title.equals(entity.roomName)) {
					title = entity.title; 
					avatar = entity.icon; 
					break;
				}
			}
			cm.setNickname(title);
			holder.title.setText(title); 
			if(!CommonUtil.isBlank(avatar))
				ImageLoader.getInstance().displayImage(avatar, holder.avator, options); 
			holder.descr.setText(cm.getContentDescr());
			DateFormat onlyTimeFormat = new SimpleDateFormat("HH:mm");
			DateFormat onlyDateFormat = new SimpleDateFormat("MM-dd");
			DateFormat yyyyMMddHHmmssFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try { 
				Date date = new Date();
				Date old = yyyyMMddHHmmssFormat.parse(cm.getTime());
				if((date.getTime() - old.getTime()) / (1000 * 60 * 60 * 24) > 1) 
					holder.time.setText(onlyDateFormat.format(old));
				else
					holder.time.setText(onlyTimeFormat.format(old));
			} catch (Exception e) {
				e.printStackTrace();
				holder.time.setText(onlyTimeFormat.format(new Date()));
			}
			holder.unreadTip.setText(cm.getUnreadCount() + "");  
			if(cm.getUnreadCount() == 0) 
				holder.unreadTip.setVisibility(View.GONE); 
			else
				holder.unreadTip.setVisibility(View.VISIBLE); 
			return convertView;
		}
		
	}
	static class ViewHolder {
		ImageView avator; 
		TextView title; 
		TextView descr; 
		TextView unreadTip; 
		TextView time; 
	}
	private class RecentMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getAction().equals("CHAT_RECENT_MESSAGE") && !isLoading) 
				new GetRecentListTask().execute(); 
		}
		
	}

}
