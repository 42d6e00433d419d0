/*
 * Shows a pull-to-refresh list of customer-service contacts and service chat records for the
 * signed-in user, optionally topped by one article contact passed in as arguments.
 * GetCustomServiceTask reads the user's "service" rows from the chat_recent table, merges each
 * contact's newest message into the grouped service list from CustomServiceManager, and appends
 * the messages that match no contact. On the UI thread the result replaces the shared data list
 * and the adapter redraws, deciding from each row's neighbour whether to show a group header.
 * Clicks open a chat and clear unread counts in memory and in the database; long-pressing a chat
 * record deletes it after confirmation. Resume, pull-to-refresh and the CHAT_RECENT_MESSAGE local
 * broadcast all reload, and the isLoading flag skips a reload while one is running.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.entity.CustomServiceEntity;
import com.melvalor.appbuild.entity.CustomServiceGroupEntity;
import com.melvalor.appbuild.manager.CustomServiceManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.manager.UserManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * 用于与客服交流的聊天记录界面
 */
public class IMServiceListFragment extends BaseFragment implements
        PullToRefreshBase.OnRefreshListener<ListView> {

    private static final String TAG = "IMServiceListFragment";

    private PullToRefreshListView ptrList = null;
    private ListView list = null;

    /**
     * Username of the signed-in user, set in onActivityCreated; every chat_recent query and update
     * filters on it, so it stays empty if no user is signed in.
     */
    private String master = "";

    private DisplayImageOptions options = null; // 设置用户头像

    private String mUsername = "";
    private String mNickname = "";

    /**
     * Set only when the arguments carry a non-blank article username; after each successful load
     * it is inserted at row 0 of the list.
     */
    private ArticleService as = null;

    /**
     * Mixed rows shared by the adapter and the load task: at most one ArticleService first, then
     * CustomServiceEntity contacts in group order, then unmatched ChatMessage records.
     */
    private List<Object> data = new ArrayList<Object>();

    private CustomServiceAdapter adapter = new CustomServiceAdapter();

    private RecentMsgReceiver recentMsgReceiver = null;
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Set before a task starts in onResume and onRefresh and cleared in onPostExecute; the
     * broadcast receiver only checks it.
     */
    private boolean isLoading = false; // 表明是否正在加载数据

    /**
     * 客服列表适配器
     */
    private class CustomServiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Binds one of three row kinds into the same layout, chosen by instanceof on the row
         * object; the group header is shown or hidden by comparing with the previous row, so each
         * header appears once at the start of its run.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflated rows cache their child views in a ViewHolder tag; recycled rows reuse it,
            // so every field must be reset on each bind, since a recycled row may have shown a
            // different kind.
            if (convertView == null) {

                convertView = getLayoutInflater(getArguments()).inflate(
                        R.layout.view_video_list_three_small_content_part,
                        parent, false);

                holder = new ViewHolder();

                holder.avator = (ImageView) convertView
                        .findViewById(com.melvalor.kaoke.a287.R.id.avatar);
                holder.title = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.title);
                holder.descr = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.descr);
                holder.unreadTip = (TextView) convertView
                        .findViewById(com.melvalor.kaoke.a287.R.id.unread_tip);
                holder.time = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.time);
                holder.subtitle = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.subtitle); // 分组标题

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Looked up on every bind rather than through the holder; all three kinds show it.
            convertView.findViewById(com.melvalor.kaoke.a287.R.id.service_flag).setVisibility(View.VISIBLE);

            Object obj = getItem(position);

            if (obj instanceof ChatMessage) {

                ChatMessage msg = (ChatMessage) obj;

                // Falls back to the sender's username when no service contact matches it.
                String friendNickname = msg.getFrom();

                List<CustomServiceGroupEntity> list = CustomServiceManager.getInstance(getActivity()).getCustomServiceGroupList();

                // Scans every group's users for the sender; the labelled break leaves both loops
                // at the first match, so a username listed in two groups takes the nickname from
                // the first group.
                outterfor: for (CustomServiceGroupEntity group : list) {
                    boolean findOut = false;
                    for (CustomServiceEntity service : group.users) {
                        if (msg.getFrom().equals(service.username)) {
                            friendNickname = service.nickname;
                            findOut = true;
                            break;
                        }
                    }
                    if (findOut) {
                        break outterfor;
                    }
                }

                holder.title.setText(friendNickname);
                holder.descr.setText(msg.getContentDescr());

                // 消息头像地址
                ImageLoader.getInstance().displayImage(msg.getAvatar(),
                        holder.avator, options);

                // Formatters are created per bind; msg_time must be stored as "yyyy-MM-dd
                // HH:mm:ss" for parsing to succeed.
                SimpleDateFormat timeMiniutesFormatter = new SimpleDateFormat(
                        "HH:mm");
                SimpleDateFormat oldDateFormatter = new SimpleDateFormat(
                        "MM-dd");
                SimpleDateFormat dateFormatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");

                Date sendTime;
                try {
                    Date newDate = new Date();
                    sendTime = dateFormatter.parse(msg.getTime());

                    long timeDiff = newDate.getTime() - sendTime.getTime();
                    // Integer division gives whole elapsed days: a message 36 hours old gives 1,
                    // one 50 hours old gives 2.
                    long dayDiff = timeDiff / (1000 * 60 * 60 * 24);

                    // Only two or more whole days shows the date ("MM-dd"); so the 36-hour example
                    // above still shows "HH:mm", while 50 hours shows the month and day.
                    if (dayDiff > 1) {
                        String sendTimeText = oldDateFormatter
                                .format(sendTime);
                        holder.time.setText(sendTimeText);
                    } else {
                        String sendTimeText = timeMiniutesFormatter
                                .format(sendTime);
                        holder.time.setText(sendTimeText);
                    }

                } catch (Exception e) {
                    // On a parse failure or a null time the row shows the current time as "HH:mm"
                    // instead of the message's.
                    e.printStackTrace();
                    String d = timeMiniutesFormatter.format(new Date());
                    holder.time.setText(d);
                }

                // The count is always written, but the badge is hidden when it is zero.
                holder.unreadTip.setText("" + msg.getUnreadCount());
                if (msg.getUnreadCount() == 0) {
                    holder.unreadTip.setVisibility(View.GONE);
                } else {
                    holder.unreadTip.setVisibility(View.VISIBLE);
                }

                // A chat record gets the records header when it opens the list or directly follows
                // a contact or the article row, which is the first record after the contacts.
                if (position == 0) { // 第一个
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText("咨询记录");
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                    holder.subtitle.setText("");
                    // Named thisObj but holds the row above; a chat record following another chat
                    // record leaves the header hidden.
                    Object thisObj = getItem(position - 1);
                    if (thisObj instanceof CustomServiceEntity) { // 是上一个是客服
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText("咨询记录");
                    } else if (thisObj instanceof ArticleService) {// 是上一个是主客服
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText("咨询记录");
                    }
                }

            } else if (obj instanceof CustomServiceEntity) {

                CustomServiceEntity service = (CustomServiceEntity) obj;
                holder.title.setText(service.nickname);
                holder.descr.setText(service.descr);
                holder.time.setText("");

                holder.unreadTip.setText("" + service.unreadCount);
                if (service.unreadCount == 0) {
                    holder.unreadTip.setVisibility(View.GONE);
                } else {
                    holder.unreadTip.setVisibility(View.VISIBLE);
                }

                ImageLoader.getInstance()
                        .displayImage("", holder.avator, options);

                // A contact row opens a header with its group name when it is first, follows the
                // article row, or its groupId differs from the contact above.
                if (position == 0) { // 第一个
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(service.groupName);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                    holder.subtitle.setText("");
                    Object thisObj = getItem(position - 1);
                    if (thisObj instanceof CustomServiceEntity) { // 是上一个是客服
                        CustomServiceEntity preService = (CustomServiceEntity) thisObj;
                        // Assumes groupId is non-null on every contact, since equals is called on
                        // it.
                        if (!preService.groupId.equals(service.groupId)) {
                            holder.subtitle.setVisibility(View.VISIBLE);
                            holder.subtitle.setText(service.groupName);
                        }

                    } else if (thisObj instanceof ArticleService) { // 上一个是主客服
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText(service.groupName);
                    }
                }
            } else if (obj instanceof ArticleService) {
                // The article row uses the nickname from the arguments, shows no description, time
                // or badge, and keeps its header hidden.
                holder.title.setText(mNickname);
                holder.descr.setText("");
                holder.time.setText("");

                holder.unreadTip.setText("");
                holder.unreadTip.setVisibility(View.GONE);

                ImageLoader.getInstance()
                        .displayImage("", holder.avator, options);

                holder.subtitle.setVisibility(View.GONE);
                holder.subtitle.setText("主客服");
            }

            return convertView;
        }
    }

    /**
     * Holds the child views of one inflated row so getView avoids repeated findViewById calls.
     */
    static class ViewHolder {
        ImageView avator;
        TextView descr;
        TextView subtitle;
        TextView time;
        TextView title;
        TextView unreadTip;
    }

    /**
     * Marker row type for the article contact; getView and the click handler use only its type and
     * read the nickname and username from the fragment fields.
     */
    private class ArticleService {
        public String nickname;
        public String username;
    }

    private class RecentMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reloads without forcing a service-list refresh; the isLoading check means a
            // broadcast arriving during a load is dropped rather than queued.
            if (intent != null && intent.getAction().equals("CHAT_RECENT_MESSAGE") && !isLoading) {
                new GetCustomServiceTask().execute();
            }
        }
    }

    /**
     * 获取客服列表
     */
    private class GetCustomServiceTask extends
            AsyncTask<Void, Void, ResultData> {

        /**
         * When true, the service groups are fetched again through CustomServiceManager.refresh();
         * otherwise only when the cached list is empty.
         */
        private boolean refresh = false;

        public GetCustomServiceTask() {
        }

        public GetCustomServiceTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ResultData doInBackground(Void... params) {

            ResultData data = null;

            // If the fragment is no longer usable the task returns null and nothing is read.
            if (isUsable()) {

                Context context = getActivity().getApplicationContext();

                DBHelper helper = new DBHelper(context);
                SQLiteDatabase database = helper.getReadableDatabase();
                // Newest first, so while merging, the first message found for a contact is its
                // most recent one.
                Cursor cursor = database.rawQuery(
                        "SELECT * FROM chat_recent WHERE msg_type='chat' AND username=?"
                                + " AND msg_usage_type='service' ORDER BY msg_time DESC",
                        new String[]{String.valueOf(master)});

                List<ChatMessage> messageList = new ArrayList<ChatMessage>();

                // Copies each chat_recent row into a ChatMessage; a missing column would make
                // getColumnIndex return -1 and the getter fail.
                while (cursor.moveToNext()) {

                    ChatMessage message = new ChatMessage();

                    message.setFrom(cursor.getString(cursor.getColumnIndex("msg_from")));
                    message.setTo(cursor.getString(cursor.getColumnIndex("msg_to")));
                    message.setContent(cursor.getString(cursor.getColumnIndex("msg_content")));
                    message.setTime(cursor.getString(cursor.getColumnIndex("msg_time")));
                    message.setAvatar(cursor.getString(cursor.getColumnIndex("msg_avatar")));
                    message.setNickname(cursor.getString(cursor.getColumnIndex("msg_nickname")));
                    message.setUserName(cursor.getString(cursor.getColumnIndex("msg_username")));
                    message.setType(cursor.getString(cursor.getColumnIndex("msg_type")));
                    message.setUsageType(cursor.getString(cursor.getColumnIndex("msg_usage_type")));
                    message.setUnreadCount(cursor.getInt(cursor.getColumnIndex("msg_unread_count")));
                    message.setUrl(cursor.getString(cursor.getColumnIndex("msg_media_url")));
                    message.setContentType(cursor.getString(cursor.getColumnIndex("msg_content_type")));
                    message.setExtra(cursor.getString(cursor.getColumnIndex("msg_media_extra")));

                    messageList.add(message);
                }

                cursor.close();
                database.close();

                // 如果要求刷新或者列表为空，那我们选择重新获取客服列表
                if (refresh || CustomServiceManager.getInstance(context)
                        .getCustomServiceGroupList().size() == 0) {
                    CustomServiceManager.getInstance(context).refresh();
                }

                // Read again after the optional refresh so the merge uses the latest groups.
                List<CustomServiceGroupEntity> groups = CustomServiceManager
                        .getInstance(context).getCustomServiceGroupList();

                // Merge example: groups [A: u1, u2] with messages [from u1, from x] give result
                // [u1, u2, message from x], with u1 taking that message's description, unread
                // count and record.
                List<Object> result = new ArrayList<Object>();
                for (CustomServiceGroupEntity group : groups) {
                    for (CustomServiceEntity user : group.users) {
                        ChatMessage message = null;
                        for (ChatMessage msg : messageList) {
                            if (user.username.equals(msg.getFrom())) {
                                user.descr = msg.getContentDescr();
                                user.unreadCount = msg.getUnreadCount();
                                user.chatMessage = msg;

                                message = msg;
                                break;
                            }
                        }

                        // Only the matched message is removed; a contact with no message passes
                        // null, which removes nothing, and further rows from the same sender stay
                        // in messageList and appear as records.
                        messageList.remove(message);
                    }
                    result.addAll(group.users);
                }

                // Messages left over match no listed contact and follow all contacts, which
                // getView relies on for header placement.
                result.addAll(messageList);

                data = ResultManager.createSuccessData(result);
            }

            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {

            // Cleared before the usability check so later loads are not blocked when the fragment
            // has gone away.
            isLoading = false;

            if (ptrList != null && ptrList.isRefreshing()) {
                ptrList.onRefreshComplete();
            }

            if (isUsable()) {
                if (ResultManager.isOk(data)) {
                    // The list is replaced only on success, so a failed load keeps the rows
                    // already shown.
                    IMServiceListFragment.this.data.clear();
                    IMServiceListFragment.this.data.addAll((List<Object>) data.getData());

                    // Re-added on every successful load because the task result never contains the
                    // article row.
                    if (as != null) {
                        IMServiceListFragment.this.data.add(0, as);
                    }

                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * 创建一个与客服聊天记录的面板
     */
    public static IMServiceListFragment newInstance(String username,
                                                    String nickname) {
        IMServiceListFragment fragment = new IMServiceListFragment();

        // These keys are read back in onActivityCreated to build the article row.
        Bundle args = new Bundle();
        args.putString("article_service_username", username);
        args.putString("article_service_nickname", nickname);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // 获取整个PullToRefresh的实例
        ptrList = new PullToRefreshListView(getActivity());

        // The fragment itself handles pulls and starts a forced refresh load.
        ptrList.setOnRefreshListener(this);

        // 获取listView实例
        list = ptrList.getRefreshableView();
        list.setCacheColorHint(getResources().getColor(
                android.R.color.transparent));
        list.setSelector(getResources().getDrawable(
                android.R.color.transparent));

        // 背景图片，默认隐藏
        ImageView imgBg = new ImageView(getActivity());
        imgBg.setImageResource(R.drawable.item_name_bg);
        imgBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgBg.setVisibility(View.GONE);
        // The background image is added hidden to the container passed in, not to the returned
        // view.
        container.addView(imgBg);

        // Used for every avatar; contact and article rows pass an empty address, so they fall back
        // to the ic_topic_normal placeholder.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.ic_topic_normal)
                .showImageOnFail(R.drawable.ic_topic_normal)
                .showImageOnLoading(R.drawable.ic_topic_normal)
                .resetViewBeforeLoading(true).build();

        // 隐藏添加按钮
        getActivity().findViewById(com.melvalor.kaoke.a287.R.id.add)
                .setVisibility(View.GONE);

        // Assumes the host activity's layout contains add and title views; the fragment changes
        // the activity's toolbar, not its own view.
        TextView titleView = (TextView) getActivity().findViewById(
                com.melvalor.kaoke.a287.R.id.title);
        titleView.setText("客服");

        return ptrList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here and unregistered in onDestroy, so broadcasts can still trigger loads
        // while the fragment is stopped but not destroyed.
        recentMsgReceiver = new RecentMsgReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        localBroadcastManager.registerReceiver(recentMsgReceiver, new IntentFilter("CHAT_RECENT_MESSAGE"));

        UserEntity user = UserManager.getInstance(getActivity()).getUser();

        if (user != null) {
            // With no signed-in user, master stays empty and every chat_recent query and update
            // filters on an empty username.
            master = user.username;
        }

        Bundle args = getArguments();
        if (args != null) {
            String username = args.getString("article_service_username");
            String nickname = args.getString("article_service_nickname");
            mUsername = username;
            mNickname = nickname;

            // A blank username leaves as null, so no article row is shown.
            if (!CommonUtil.isBlank(mUsername)) {
                as = new ArticleService();
                as.username = mUsername;
                as.nickname = mNickname;
            }
        }

        // Depends on onCreateView having run, since ptrList and list are created there.
        ptrList.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Uses the adapter view's position mapping, which accounts for any header rows the
                // pull-to-refresh list adds.
                Object obj = parent.getItemAtPosition(position);

                if (obj instanceof ChatMessage) {
                    ChatMessage msg = (ChatMessage) obj;

                    MsgChatManager.startChat(getActivity(),
                            msg.getFrom(), msg.getType(), msg.getNickname(), "service");

                    // The badge is cleared in memory at once; the matching chat_recent row is
                    // updated below on the UI thread.
                    msg.setUnreadCount(0);

                    adapter.notifyDataSetChanged();

                    DBHelper helper = new DBHelper(getActivity());
                    SQLiteDatabase database = helper.getWritableDatabase();
                    // Matches the row by owner, type, usage type, content, time and
                    // sender/receiver in either direction; msg_content is passed as is, while the
                    // other values go through String.valueOf.
                    database.execSQL("UPDATE chat_recent SET msg_unread_count=0 WHERE username=?"
                            + " AND msg_type=? AND msg_usage_type=? AND msg_content=? AND msg_time=?"
                            + " AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))",
                            new Object[]{String.valueOf(master), String.valueOf(msg.getType()),
                                    String.valueOf(msg.getUsageType()), msg.getContent(),
                                    String.valueOf(msg.getTime()), String.valueOf(msg.getFrom()),
                                    String.valueOf(msg.getTo()), String.valueOf(msg.getTo()),
                                    String.valueOf(msg.getFrom())});
                    database.close();

                } else if (obj instanceof CustomServiceEntity) { // 点击到客服，直接到聊天界面
                    CustomServiceEntity service = (CustomServiceEntity) obj;

                    MsgChatManager.startChat(getActivity(),
                            service.username, Message.Type.chat.toString(), service.nickname, "service");

                    // The database is touched only when a badge was showing; its update uses the
                    // message stored on the contact during the merge.
                    if (service.unreadCount > 0) {
                        // 点击了未读消息为非0的客服
                        service.unreadCount = 0;
                        adapter.notifyDataSetChanged(); // 通知数据源发生变化

                        ChatMessage msg = service.chatMessage;

                        // 更新未读消息
                        DBHelper helper = new DBHelper(getActivity());
                        SQLiteDatabase database = helper.getWritableDatabase();
                        database.execSQL("UPDATE chat_recent SET msg_unread_count=0 WHERE username=?"
                                        + " AND msg_type=? AND msg_usage_type=? AND msg_content=? AND msg_time=?"
                                        + " AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))",
                                new Object[]{String.valueOf(master), String.valueOf(msg.getType()),
                                        String.valueOf(msg.getUsageType()), msg.getContent(),
                                        String.valueOf(msg.getTime()), String.valueOf(msg.getFrom()),
                                        String.valueOf(msg.getTo()), String.valueOf(msg.getTo()),
                                        String.valueOf(msg.getFrom())});
                        database.close();
                    }

                } else if (obj instanceof ArticleService) { //点击了文章主客服
                    // The article contact starts a "normal" chat with the argument username and
                    // nickname, while the other rows start "service" chats.
                    MsgChatManager.startChat(getActivity(),
                            mUsername, Message.Type.chat.toString(), mNickname, "normal");
                }


            }

        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

                final Object obj = parent.getItemAtPosition(position);

                if (obj instanceof ChatMessage) {
                    final ChatMessage msg = (ChatMessage) obj;

                    // 长按确认后删除该条记录
                    DialogManager.createDialog(getActivity(),
                            new DialogManager.DialogClickListener() {

                                @Override
                                public void onClick() {
                                    // Runs when the confirmation is accepted and deletes the
                                    // chat_recent row with the same field match used when clearing
                                    // unread counts.
                                    DBHelper helper = new DBHelper(
                                            getActivity());
                                    SQLiteDatabase database = helper
                                            .getWritableDatabase();
                                    database.execSQL(
                                            "DELETE FROM chat_recent WHERE username=?"
                                                    + " AND msg_type=? AND msg_usage_type=? AND msg_content=? AND msg_time=?"
                                                    + " AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))",
                                            new Object[]{String.valueOf(master), String.valueOf(msg.getType()),
                                                    String.valueOf(msg.getUsageType()), msg.getContent(),
                                                    String.valueOf(msg.getTime()), String.valueOf(msg.getFrom()),
                                                    String.valueOf(msg.getTo()), String.valueOf(msg.getTo()),
                                                    String.valueOf(msg.getFrom())});
                                    database.close();

                                    // Removed from the shared list directly; the next load
                                    // rebuilds it from the database anyway.
                                    data.remove(obj);
                                    adapter.notifyDataSetChanged();
                                }

                            }, "删除记录?");

                }

                // Returning true consumes the long press for every row kind, so no click follows
                // it even when no dialog appears.
                return true;
            }

        });

        // Shows the refreshing indicator as soon as the list is set up.
        ptrList.setRefreshing(true); // 进去后立即刷新
    }

    @Override
    public void onDestroy() {

        // Both are null if onActivityCreated never ran, in which case nothing was registered.
        if (recentMsgReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(recentMsgReceiver);
        }

        super.onDestroy();

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // 避免重复加载
        if (!isLoading) {
            // Set before the task starts so a second pull or a resume during the load does not
            // start another.
            isLoading = true;
            new GetCustomServiceTask(true).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming reloads without forcing a service-list refresh, so returning from a chat picks
        // up new messages and unread counts.
        if (!isLoading) {
            isLoading = true;
            new GetCustomServiceTask().execute();
        }
    }

}
