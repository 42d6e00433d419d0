/*
 * Shows the user's recent one-to-one chats, read from the local chat_recent table, in a ListView
 * built in code. GetRecentListTask reads the current user's rows (master) on a background thread,
 * newest msg_time first, and swaps them into recentList, which RecentListAdapter draws. The task
 * runs on each onResume and whenever the local broadcast CHAT_RECENT_MESSAGE arrives. A tap starts
 * the chat through MsgChatManager and zeroes that row's unread count, both in memory and in the
 * table. onActivityCreated sets master and registers the receiver and the tap listener, so neither
 * can act before it runs.
 */
package com.melvalor.appbuild.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.entity.ChatMessage;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.DBHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.fragment.BaseFragment;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab of IMActivity: the recent one-to-one chats of the user, newest first, as
 * IMGroupListFragment lists the group chats. A tap opens the chat and marks it read.
 */
public class IMFriendListFragment extends BaseFragment {

	/**
	 * Filters every query and update by username. It is set in onActivityCreated and stays "" when
	 * UserManager has no user.
	 */
	private String master = "";
	private ListView list = null;
	/**
	 * Backing list of the adapter. Only onPostExecute replaces its contents, on the main thread,
	 * and it calls notifyDataSetChanged right after.
	 */
	private final List<ChatMessage> recentList = new ArrayList<ChatMessage>();
	private final RecentListAdapter adapter = new RecentListAdapter();
	private LocalBroadcastManager localBroadcastManager = null;

	/**
	 * Any CHAT_RECENT_MESSAGE broadcast reloads the whole list rather than patching one row. The
	 * intent's extras are not read.
	 */
	private final BroadcastReceiver recentMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new GetRecentListTask().execute();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UserEntity user = UserManager.getInstance(getActivity()).getUser();
		if (user != null)
			master = user.username;
		// Registered here and unregistered in onDestroy, so broadcasts refresh the list only while
		// this fragment exists.
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
		localBroadcastManager.registerReceiver(recentMsgReceiver, new IntentFilter("CHAT_RECENT_MESSAGE"));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is a ChatMessage built by GetRecentListTask. Its getFrom is the peer,
				// used both to open the chat and to pick the table row to reset.
				ChatMessage cm = (ChatMessage) parent.getItemAtPosition(position);
				MsgChatManager.startChat(getActivity(), cm.getFrom(), cm.getType(), cm.getNickname(), "normal");
				// The badge is cleared in memory first so the row redraws at once. The same count
				// is then zeroed in chat_recent so the next reload agrees; the WHERE repeats the
				// SELECT's filters plus msg_from.
				cm.setUnreadCount(0);
				adapter.notifyDataSetChanged();
				SQLiteDatabase db = new DBHelper(getActivity()).getWritableDatabase();
				db.execSQL("UPDATE chat_recent SET msg_unread_count=0 WHERE username=? AND msg_type='chat'"
						+ " AND msg_usage_type='normal' AND msg_from=?", new Object[] { master, cm.getFrom() });
				db.close();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment comes back to the foreground, so chats that changed while
		// another screen was shown appear.
		new GetRecentListTask().execute();
	}

	@Override
	public void onDestroy() {
		if (localBroadcastManager != null)
			localBroadcastManager.unregisterReceiver(recentMsgReceiver);
		super.onDestroy();
	}

	/**
	 * Queries on a background thread and hands the list to the main thread. A null result means
	 * the fragment was not usable, and the current list is left untouched.
	 */
	private class GetRecentListTask extends AsyncTask<Void, Void, List<ChatMessage>> {

		@Override
		protected List<ChatMessage> doInBackground(Void... params) {
			List<ChatMessage> chats = new ArrayList<ChatMessage>();
			if (!isUsable())
				return null;
			SQLiteDatabase database = new DBHelper(getActivity().getApplicationContext()).getReadableDatabase();
			// Only normal one-to-one chats of the current user are selected; rows with another
			// msg_type or msg_usage_type are not part of this list.
			Cursor cursor = database.rawQuery("SELECT * FROM chat_recent WHERE msg_type='chat' AND username=?"
					+ " AND msg_usage_type='normal' ORDER BY msg_time DESC", new String[] { master });
			while (cursor.moveToNext()) {
				ChatMessage cm = new ChatMessage();
				// Each column is looked up by name, so the column order of the table does not
				// matter. msg_unread_count is read as an int.
				cm.setFrom(cursor.getString(cursor.getColumnIndex("msg_from")));
				cm.setTo(cursor.getString(cursor.getColumnIndex("msg_to")));
				cm.setType(cursor.getString(cursor.getColumnIndex("msg_type")));
				cm.setContent(cursor.getString(cursor.getColumnIndex("msg_content")));
				cm.setContentType(cursor.getString(cursor.getColumnIndex("msg_content_type")));
				cm.setTime(cursor.getString(cursor.getColumnIndex("msg_time")));
				cm.setAvatar(cursor.getString(cursor.getColumnIndex("msg_avatar")));
				cm.setNickname(cursor.getString(cursor.getColumnIndex("msg_nickname")));
				cm.setUnreadCount(cursor.getInt(cursor.getColumnIndex("msg_unread_count")));
				chats.add(cm);
			}
			cursor.close();
			database.close();
			return chats;
		}

		@Override
		protected void onPostExecute(List<ChatMessage> result) {
			// isUsable is checked again because the fragment may have gone away while the query
			// ran. The list is replaced whole, not merged.
			if (isUsable() && result != null) {
				recentList.clear();
				recentList.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class RecentListAdapter extends BaseAdapter {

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
			// Positions serve as ids. Each reload replaces the list whole, so an id is not the
			// same chat across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a row is inflated only when no old one is handed in, and the text
			// and badge fields below are set on every call.
			if (convertView == null)
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_video_list_three_small_content_part, null);
			ChatMessage cm = recentList.get(position);
			// A nickname is shown when present, and a blank one falls back to the sender id. For
			// example, nickname "" with from "u100" shows "u100".
			String title = CommonUtil.isBlank(cm.getNickname()) ? cm.getFrom() : cm.getNickname();
			((TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.title)).setText(title);
			((TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.descr)).setText(cm.getContentDescr());
			((TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.time)).setText(CommonUtil.getShowValue(cm.getTime()));
			TextView unreadTip = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.unread_tip);
			unreadTip.setText(String.valueOf(cm.getUnreadCount()));
			// The badge is hidden for a count of 0 and shows the number otherwise, so a tapped row
			// loses its badge on the redraw that follows.
			unreadTip.setVisibility(cm.getUnreadCount() == 0 ? View.GONE : View.VISIBLE);
			if (!CommonUtil.isBlank(cm.getAvatar()))
				ImageLoader.getInstance().displayImage(cm.getAvatar(), (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.avatar));
			return convertView;
		}
	}
}
