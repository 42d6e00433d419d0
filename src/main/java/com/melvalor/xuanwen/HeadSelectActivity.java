/*
 * Shows a grid of system head images fetched from the server and sets the one the user taps as
 * their profile head. On launch a GetHead worker thread fills the shared heads list, then posts to
 * the handler, which attaches an adapter over that list. A tap sends that entry's id in a PUT on
 * another worker thread. On success the handler closes the screen; on failure it shows the server
 * message.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.HeadEntity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择头像界面
 * 
 */
public class HeadSelectActivity extends BaseActivity {

    private static final String TAG = "HeadSelectActivity";
    private static final int TASK_LOAD_HEAD = 100;
    private static final int TASK_CHANGE_HEAD = 200;

    /**
     * Guards changeHead so repeated taps start only one upload; cleared in the handler whichever
     * way the request ends.
     */
    private boolean is_uploading = false;
    private GridView gridView = null;
    private ProgressDialog progressDialog = null;
    /**
     * Written only by the GetHead thread, and read by the adapter and click listener only after
     * the adapter is attached on success.
     */
    private List<HeadEntity> heads = new ArrayList<HeadEntity>();

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            ResultData result = (ResultData) msg.obj;
            switch (msg.what) {
                // On failure the grid gets no adapter and stays empty; this path never touches the
                // progress dialog, since loading does not show one.
                case TASK_LOAD_HEAD:
                    // 获取图
                    if (ResultManager.isOk(result)) {
                        initHeadView();
                    } else {
                        ToastUtils.showShort(getApplicationContext(),
                                result.getMessage());
                    }
                    break;
                case TASK_CHANGE_HEAD:
                    // 更新图
                    if (ResultManager.isOk(result)) {
                        onBackPressed();
                    } else {
                        ToastUtils.showShort(getApplicationContext(),
                                result.getMessage());
                    }
                    is_uploading = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        };
    };

    /**
     * 提交数据，异步线程，防止APP挂起
     * 
     */
    private void changeHead(final String id) {
        if (!is_uploading) {
            is_uploading = true;
            progressDialog.setMessage("正在更改...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("head", id);
                    ResultData result = APIHttp.put(
                            "https://api.example/iapi/ee/user/profile/", map,
                            getApplicationContext());
                    Message msg = new Message();
                    msg.what = TASK_CHANGE_HEAD;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * 获取图片
     * 
     */
    class GetHead extends Thread {
        @Override
        public void run() {
            ResultData result = APIHttp.get("https://api.example/iapi/user/head/sys/",
                    getApplicationContext());
            if (ResultManager.isOk(result)) {
                try {
                    // The response data is expected as a JSON array string, and each element
                    // becomes one HeadEntity, in server order.
                    JSONArray jsonArray = new JSONArray((String) result.getData());
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jo = jsonArray.optJSONObject(i);
                        HeadEntity e = HeadEntity.getInstanceFromJson(jo);
                        heads.add(e);
                    }
                } catch (JSONException e) {
                    // A parse error turns the result into a failure, so the grid is not built,
                    // though entries added before the error stay in heads.
                    result = ResultManager.createFailData(TAG
                            + " GetHead()错误 " + e.getMessage()); // 错误
                }
            }
            Message msg = new Message();
            msg.obj = result;
            msg.what = TASK_LOAD_HEAD;
            handler.sendMessage(msg);
        }
    }

    /**
     * 初始化图片
     */
    private void initHeadView() {
        // A new adapter is set once the list is complete, so getCount reflects every loaded head.
        HeadAdapter adapter = new HeadAdapter();
        gridView.setAdapter(adapter);
    }

    private class HeadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return heads.size();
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
            // Inflates a fresh row on every call, ignoring convertView, and loads the entry's
            // head100 image URL through the ImageLoader singleton.
            View view = getLayoutInflater().inflate(
                    R.layout.view_topbar_simple, null);
            ImageView imageView = (ImageView) view.findViewById(com.melvalor.kaoke.a287.R.id.head_img);
            ImageLoader.getInstance().displayImage(
                    heads.get(position).head100, imageView);
            return view;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 相当于返回动画
        overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newcontact);

        progressDialog = new ProgressDialog(HeadSelectActivity.this);
        gridView = (GridView) findViewById(com.melvalor.kaoke.a287.R.id.head_grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The grid position matches the list index because the adapter maps positions
                // straight onto heads.
                changeHead(heads.get(position).id);
            }
        });

        findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The confirm button and its separator are hidden, since a tap on a head applies the
        // change at once.
        findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setVisibility(View.GONE);
        findViewById(com.melvalor.kaoke.a287.R.id.separation_line).setVisibility(View.GONE);
        // Started after the click listener is attached, so no item can be tapped before the grid's
        // adapter exists.
        new GetHead().start();
    }
}
