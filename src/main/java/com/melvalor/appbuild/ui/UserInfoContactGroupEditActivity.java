/*
 * Lets the user move one contact to another group. The contact is found in ContactManager's memory
 * by the "contact_id" extra, and groupId starts at its current group. All groups are listed;
 * tapping a row sets groupId and the adapter marks that row. OK closes at once if the group is
 * unchanged; otherwise SubmitContactGroupTask sends the update behind a progress dialog, and on
 * success broadcasts "contact_changed", shows a toast and closes.
 */
package com.melvalor.appbuild.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;
import java.util.List;

public class UserInfoContactGroupEditActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UserInfoContactGroupEditActivity";

    private GroupListAdapter adapter = null;
    private ListView listView;
    private ContactEntity contact;
    private List<ContactGroupEntity> groups;

    /**
     * The group currently chosen in the list; OK compares it with the contact's original group.
     */
    private String groupId = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.row_head_item);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String contactId = extras.getString("contact_id");
            contact = ContactManager.getInstance(getApplicationContext()).getChildByIdFromMem(contactId);
            // Starts at the contact's current group so that its row is marked when the list first
            // appears.
            groupId = contact.group.id;
            
            listView = (ListView)findViewById(com.melvalor.kaoke.a287.R.id.list);
            
            TextView title = (TextView)findViewById(com.melvalor.kaoke.a287.R.id.title);
            title.setVisibility(View.VISIBLE);
            title.setText("修改分组");
            
            findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
            findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);
            
            // The group list is the data of the ResultData returned by getAll, cast to a list of
            // groups.
            groups = (List<ContactGroupEntity>) ContactManager.getInstance(getApplicationContext()).getAll().getData();
            adapter = new GroupListAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ContactGroupEntity entity = (ContactGroupEntity)parent.getAdapter().getItem(position);
                    // Only records the choice and redraws the markers; nothing is sent until OK.
                    groupId = entity.id;
                    adapter.notifyDataSetChanged();
                }
            });
            
        } else {
            // Without extras, the screen logs the problem and closes without setting a layout.
            LogUtil.e(TAG, "no extra data!");
            onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case com.melvalor.kaoke.a287.R.id.back:
                onBackPressed();
                break;
            case com.melvalor.kaoke.a287.R.id.ok_btn:
                // An unchanged group closes the screen without a request.
                if(contact.group.id.equals(groupId)) {
                    onBackPressed();
                } else {
                    new SubmitContactGroupTask().execute();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
    }

    /**
     * Sends the group change on a background thread, showing a progress dialog until
     * onPostExecute.
     */
    class SubmitContactGroupTask extends AsyncTask<Object, Void, ResultData> {
        
        private ProgressDialog pd = null;
        
        @Override
        protected ResultData doInBackground(Object... params) {
            // Sends the new group together with the contact's current title and phone.
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("group", groupId);
            values.put("title", contact.title);
            values.put("phone", contact.phone);
            
            return ContactManager.getInstance(getApplicationContext()).updateChild(contact.id, values);
        }
        
        protected void onPreExecute() {
            // The dialog cannot be dismissed by an outside touch, so the user waits for the
            // result.
            if(pd == null) {
                pd = new ProgressDialog(UserInfoContactGroupEditActivity.this);
                pd.setMessage("正在修改...");
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
        }
        
        protected void onPostExecute(ResultData resultData) {
            // The dialog is dismissed first, even when the activity is already finishing.
            if(pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            
            if(!isFinishing()) {
                if(ResultManager.isOk(resultData)) {
                    // Receivers of "contact_changed" are notified before the screen closes.
                    sendBroadcast(new Intent("contact_changed"));
                    
                    ToastUtils.showShort(getApplicationContext(), "修改成功");
                    onBackPressed();
                } else {
                    // On failure the screen stays open with the server's message, so the user can
                    // pick again.
                    ToastUtils.showShort(getApplicationContext(), resultData.getMessage());
                }
            }
        }
    }
    
    class GroupListAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return groups.size();
        }
        
        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // Inflates a row only when no recycled view is given.
                convertView = getLayoutInflater().inflate(R.layout.view_pic_list, null);
            }
            
            ContactGroupEntity entity = (ContactGroupEntity)getItem(position);
            ((TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText(entity.title);
            
            ImageView spinner = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.spinner);
            // Only the row whose id equals groupId shows the marker. INVISIBLE keeps the marker's
            // space, so rows stay the same width.
            if(entity.id.equals(groupId)) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.INVISIBLE);
            }
            
            return convertView;
        }
        
    }
}
