/*
 * Shows the group chats held by IMGroupChatManager as a pull-to-refresh list, and lets the user
 * ask to join a group, open the chat of a joined group, or leave it. Each row's text follows the
 * group's status string: "apply" means not joined, "applying" means the request is pending and
 * "applied" means joined. A tap or long-press starts a GroupTask, which sends a notice and asks
 * the manager to change the status. On success that task puts the list into its refreshing state,
 * which fires the refresh listener and so starts a RefreshChatGroupTask. That task reloads the
 * groups from the manager and hands them to the adapter through setData, while the shared
 * isLoading flag keeps at most one reload running at a time.
 */
package com.melvalor.appbuild.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.melvalor.appbuild.entity.IMGroupChatEntity;
import com.melvalor.appbuild.manager.IMGroupChatManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.MessageCenterManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * 查看群组列表
 */
public class IMFindGroupListActivity extends BaseActivity implements View.OnClickListener {

    private PullToRefreshListView   list         = null;
    private GroupChatAdapter        adapter      = null;
    /**
     * Set when a refresh task is started and cleared in that task's onPostExecute; while it is
     * set, further pull gestures start no new task.
     */
    private boolean                 isLoading    = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the activity finishes so it leaves with the zoom_exit and push_up_in
        // animations instead of the default transition.
        overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.melvalor.kaoke.a287.R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newuserreg);

        // The confirm button of this layout has no role on this screen, so it is hidden.
        findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setVisibility(View.GONE);
        findViewById(com.melvalor.kaoke.a287.R.id.separation_line);

        findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
        // Rows are filled from the groups the manager already holds, so they show before any
        // refresh; the adapter copies these entries into its own list.
        List<IMGroupChatEntity> groupList = IMGroupChatManager.getInstance(getApplicationContext()).getChatGroup();
        adapter = new GroupChatAdapter(groupList);
        list = (PullToRefreshListView) findViewById(com.melvalor.kaoke.a287.R.id.list);
        // A transparent cache hint and selector stop rows from flashing a background colour while
        // scrolling or pressed.
        list.getRefreshableView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
        list.getRefreshableView().setSelector(getResources().getDrawable(android.R.color.transparent));
        list.setAdapter(adapter);

        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!isLoading) {
                    isLoading = true;
                    new RefreshChatGroupTask().execute();
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row is looked up through the adapter view rather than by index into the
                // data, so header rows added by the pull-to-refresh list do not shift the
                // position.
                final IMGroupChatEntity group = (IMGroupChatEntity) adapterView.getItemAtPosition(position);
                // For an unjoined group a confirmed dialog starts a GroupTask that moves it to
                // "applying"; a pending request does nothing, and a joined group opens its group
                // chat by room name.
                if (group.status.equals("apply")) {
                    DialogManager.createDialog(IMFindGroupListActivity.this, new DialogManager.DialogClickListener() {

                        @Override
                        public void onClick() {
                            new GroupTask("applying", group.id, group.title).execute();
                        }
                    }, "申请加入该群?");
                } else if (group.status.equals("applying")) {
                    // 申请中，不做处理
                } else if (group.status.equals("applied")) {
                    MsgChatManager.startChat(IMFindGroupListActivity.this, group.roomName, Message.Type.groupchat.toString(), group.title, "normal");
                }

            }
        });
        list.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                final IMGroupChatEntity group = (IMGroupChatEntity) adapterView.getItemAtPosition(position);
                // Only joined groups react to a long-press; confirming starts a GroupTask that
                // sets the status back to "apply", which leaves the group.
                if (group.status.equals("applied")) {
                    DialogManager.createDialog(IMFindGroupListActivity.this, new DialogManager.DialogClickListener() {

                        @Override
                        public void onClick() {
                            new GroupTask("apply", group.id, group.title).execute();
                        }
                    }, "是否决定退出该群?");
                }
                // Returning true consumes the long-press on every row, so no tap click follows it,
                // even when no dialog was shown.
                return true;
            }
        });
    }

    /**
     * Keeps its own copy of the group list, so changes to the manager's list do not reach the rows
     * until setData is called.
     */
    private class GroupChatAdapter extends BaseAdapter {

        private List<IMGroupChatEntity> data    = new ArrayList<IMGroupChatEntity>();

        private DisplayImageOptions     options = null;

        public GroupChatAdapter(List<IMGroupChatEntity> list) {
            data.addAll(list);
            // Icons are cached on disk only and decoded as RGB_565 to halve memory per pixel, with
            // the same placeholder for an empty, failing or still loading icon.
            options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.drawable.ic_w3).showImageOnFail(R.drawable.ic_w3).showImageOnLoading(R.drawable.ic_w3)
                    .build();
        }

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

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            ViewHolder viewHolder = null;
            // A new row is inflated and its child views are cached in a ViewHolder; a recycled row
            // reuses the holder stored in its tag.
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_video_list_three_small_content_part, null);
                viewHolder = new ViewHolder();
                viewHolder.avator = (ImageView) view.findViewById(com.melvalor.kaoke.a287.R.id.avatar);
                viewHolder.title = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.title);
                viewHolder.descr = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.descr);
                viewHolder.unreadTip = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.unread_tip);
                viewHolder.time = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.time);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            IMGroupChatEntity group = data.get(position);
            viewHolder.title.setText(group.title);
            String url = group.icon;
            // A blank icon URL makes no image request.
            if (!CommonUtil.isBlank(url)) {
                ImageLoader.getInstance().displayImage(url, viewHolder.avator, options);
            }

            // Any status other than the three known strings leaves the description empty.
            String status = "";
            if (group.status.equals("apply")) {
                status = "未申请";
            } else if (group.status.equals("applying")) {
                status = "申请中...";
            } else if (group.status.equals("applied")) {
                status = "已加群";
            }
            viewHolder.descr.setText(status);
            // The time and unread badge belong to the shared row layout and are always hidden in
            // this list.
            viewHolder.time.setVisibility(View.GONE);
            viewHolder.unreadTip.setVisibility(View.GONE);

            return view;
        }

        /**
         * Replaces all rows with a copy of the given list and tells the list view to redraw.
         */
        public void setData(List<IMGroupChatEntity> list) {
            data.clear();
            data.addAll(list);
            notifyDataSetChanged();
        }

    }

    /**
     * Reloads groups off the UI thread: doInBackground returns the manager's refresh result, and
     * onPostExecute reads the updated groups back from the manager.
     */
    private class RefreshChatGroupTask extends AsyncTask<Void, Void, ResultData> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ResultData doInBackground(Void... params) {
            return IMGroupChatManager.getInstance(getApplicationContext()).refresh();
        }

        @Override
        protected void onPostExecute(ResultData result) {
            // The flag and the pull indicator are reset before the finishing check, so they are
            // cleared even while the activity is closing.
            isLoading = false;
            if (list != null) {
                list.onRefreshComplete();
            }
            // The adapter is not updated once the activity is finishing, and after a failed
            // refresh the old rows stay.
            if (!isFinishing()) {
                if (ResultManager.isOk(result)) {
                    List<IMGroupChatEntity> groupList = IMGroupChatManager.getInstance(getApplicationContext()).getChatGroup();
                    adapter.setData(groupList);
                }
            }
        }
    }

    /**
     * Carries one status change chosen by the click handlers: "applying" asks to join and "apply"
     * leaves.
     */
    private class GroupTask extends AsyncTask<Void, Void, ResultData> {

        private String         status       = "";
        private String         groupId      = "";
        private String         groupName    = "";
        private ProgressDialog progressDialog = null;

        public GroupTask(String status, String groupId, String groupName) {
            this.status = status;
            this.groupId = groupId;
            this.groupName = groupName;
        }

        @Override
        protected void onPreExecute() {
            // Shows a wait dialog that outside touches cannot dismiss while the request runs.
            progressDialog = new ProgressDialog(IMFindGroupListActivity.this);
            progressDialog.setMessage("请稍后...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected ResultData doInBackground(Void... params) {
            // The owner notice is sent before the status request and does not depend on its
            // result; its text ends with the group name.
            if(status.equals("applying")){
                MessageCenterManager.requestMsg(getApplicationContext(), "群聊提醒", "该用户申请加入您的群组" + groupName);
            }
            if(status.equals("apply")){
                MessageCenterManager.requestMsg(getApplicationContext(), "群聊提醒", "该用户退出了您的群组" + groupName);
            }
            return IMGroupChatManager.getInstance(getApplicationContext()).reqGroupStatus(groupId, status);
        }

        @Override
        protected void onPostExecute(ResultData result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isFinishing()) {
                if (ResultManager.isOk(result)) {
                    if (list != null) {
                        // Puts the list into its refreshing state, which calls the refresh
                        // listener and reloads the groups so the new status shows.
                        list.setRefreshing(true);
                    }
                } else {
                    // On failure the server message is shown and the list is left as it was.
                    ToastUtils.showShort(getApplicationContext(), result.getMessage());
                }
            }
        }

    }

    /**
     * Child views of one row, kept in the row's tag so getView finds them without searching the
     * view tree again.
     */
    static class ViewHolder {
        ImageView avator;
        TextView  title;
        TextView  descr;
        TextView  time;
        TextView  unreadTip;
    }

}
