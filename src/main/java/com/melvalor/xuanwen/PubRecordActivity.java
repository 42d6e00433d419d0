/*
 * Shows a list of publish records passed in through the Intent and lets the user delete one after
 * confirming a dialog. The delete button on each row calls deletePub, which runs the delete
 * request on a new thread. That thread then uses handler twice: once to remove the record from
 * records, and once to deliver the result as a TASK_DELETE_PUB message. The handler is created on
 * the UI thread in onCreate; it reports the outcome, broadcasts the deleted leaf_id on success,
 * clears is_submitting and dismisses progressDialog, so only one delete is in flight at a time.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.PubRecordEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PubRecordActivity extends BaseActivity {
    private static final String TAG = "PubRecordActivity";
    private static final int TASK_DELETE_PUB = 100;

    private List<PubRecordEntity> records = new ArrayList<PubRecordEntity>();
    /**
     * Guards deletePub so a second delete is ignored until handleMessage finishes the first; it is
     * set and cleared on the UI thread.
     */
    private boolean is_submitting = false;
    private View progress = null;
    private ListView lv = null;
    private ProgressDialog progressDialog = null;
    private PubRecordAdapter adapter = null;
    /**
     * Created in onCreate without a Looper argument, so its messages and posted Runnables run on
     * the UI thread.
     */
    private Handler handler = null;

    private void deletePub(final PubRecordEntity record) {
        // A tap while a delete is pending does nothing, not even a toast.
        if (!is_submitting) {
            is_submitting = true;
            progressDialog.setMessage("正在删除...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // The network call runs off the UI thread; every change to the list or the UI goes
            // back through handler.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ResultData result = AppChannelManager.getInstance(
                            getApplicationContext()).deletePub(record.pub_id);
                    if (ResultManager.isOk(result)) {
                        // The list is changed on the UI thread, and the adapter is told at once.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                records.remove(record);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Sent after the removal Runnable on the same handler, so records no longer
                    // holds the record when handleMessage runs; it is sent on failure too, so
                    // is_submitting is reset either way.
                    Message msg = new Message();
                    msg.what = TASK_DELETE_PUB;
                    msg.obj = result;
                    // Carries the record's leaf_id as an int so that handleMessage can put it in
                    // the broadcast.
                    msg.arg1 = Integer.valueOf(record.leaf_id);
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_group_select);
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                ResultData result = (ResultData) msg.obj;
                switch (msg.what) {
                    case TASK_DELETE_PUB:
                        if (ResultManager.isOk(result)) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // Other components learn which leaf lost a record through the action
                            // string pubrecord_deleted, with leaf_id sent as a string.
                            Intent i = new Intent("pubrecord_deleted");
                            i.putExtra("leaf_id", "" + msg.arg1);
                            sendBroadcast(i);
                        } else {
                            ToastUtils.showShort(getApplicationContext(),
                                    result.getMessage());
                        }
                        break;
                }

                // Reached for every message, so the guard and the dialog are released on success
                // and on failure alike.
                is_submitting = false;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        // The "record" extra is read as an Object array of PubRecordEntity; a missing extra leaves
        // the list empty.
        Object[] entities = (Object[]) (getIntent() != null ? getIntent()
                .getSerializableExtra("record") : null);
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                records.add((PubRecordEntity) entities[i]);
            }
        }

        // One dialog is reused by every deletePub call instead of being created for each delete.
        progressDialog = new ProgressDialog(PubRecordActivity.this);
        progress = findViewById(com.melvalor.kaoke.a287.R.id.progress);
        // Hidden at once; nothing in this class shows it again.
        progress.setVisibility(View.GONE);
        findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        ((TextView) findViewById(com.melvalor.kaoke.a287.R.id.text1)).setText("投稿记录");

        lv = (ListView) findViewById(com.melvalor.kaoke.a287.R.id.lv);
        adapter = new PubRecordAdapter();
        lv.setAdapter(adapter);

    }

    private class PubRecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null because getView reads records directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // Inflates a new row on each call and does not reuse convertView.
            View v = getLayoutInflater().inflate(
                    com.melvalor.kaoke.a287.R.layout.row_pub_record_item, null);
            // Captured for the delete listener, so the dialog deletes this entity even if the row
            // positions shift later.
            final PubRecordEntity record = records.get(position);
            v.findViewById(com.melvalor.kaoke.a287.R.id.delete).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DialogManager.createDialog(PubRecordActivity.this, new DialogManager.DialogClickListener() {
                        
                        @Override
                        public void onClick() {
                            // Runs only if the user confirms the dialog.
                            deletePub(record);
                        }
                    }, "确定删除投稿?");
                }
            });
            ((TextView) v.findViewById(com.melvalor.kaoke.a287.R.id.limb)).setText(records.get(position).limb);
            ((TextView) v.findViewById(com.melvalor.kaoke.a287.R.id.leaf)).setText(records.get(position).leaf);
            ((TextView) v.findViewById(com.melvalor.kaoke.a287.R.id.time)).setText(CommonUtil.getShowValue(records.get(position).ctime));
            return v;
        }
    }
}
