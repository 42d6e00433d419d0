/*
 * Lets the user choose which channels (LimbEntity) to subscribe to. allLimbs holds the candidate
 * rows, and subLimbs holds the current selection, seeded from the saved subscriptions. Tapping a
 * row toggles it in subLimbs and redraws the list. OK checks the selection against the sidebar's
 * subCount, uploads the chosen ids on a background thread, saves them, broadcasts SUB_LIMB_ACTION
 * and closes. When opened with "first_open_key", it may also open FilterActivity and uploads the
 * current selection at once. If the sidebar's sub flag is off, the screen closes without showing
 * anything.
 */
package com.melvalor.appbuild.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.http.APIUrls;
import com.melvalor.appbuild.http.WAPIHttp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.SideBarEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SubLimbActivity extends BaseActivity implements View.OnClickListener{
    
    private static final String TAG = "SubLimbActivity";
    
    /**
     * Broadcast after the selection is saved so that listeners can reload their channels.
     */
    public static final String SUB_LIMB_ACTION = "sub_limb_action";
    
    /**
     * Read from the "first_open_key" extra; true triggers the filter screen and an immediate
     * upload.
     */
    private boolean isFirst = false;
    
    private ListView listView = null;
    private SubLimbAdapter adapter = null;
    
    /**
     * The rows shown. Membership in subLimbs is tested with contains, so it depends on LimbEntity
     * equality.
     */
    private List<LimbEntity> allLimbs = new ArrayList<LimbEntity>();
    private List<LimbEntity> subLimbs = new ArrayList<>();
    
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions options = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When this flag is false, the activity finishes below before any layout is set.
        final boolean limbListVisiable = AppDataManager.getInstance(getApplicationContext()).getAppEntity().sideBar.sub;
        
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            isFirst = extras.getBoolean("first_open_key");
        }
        
        if(isFirst) {
            FilterManager fm = FilterManager.getInstance(getApplicationContext());
            if(fm.hasFilter()) {
                // The saved filter is copied into the temp filter before FilterActivity opens, and
                // the same extras are passed on.
                fm.setTempFilter(fm.getFilter());
                openActivity(FilterActivity.class, extras);
                overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
            }
        }
        
        if(!limbListVisiable) {
            defaultFinish();
        } else {
            setContentView(R.layout.row_edit_article_group);
            
            ((TextView)findViewById(com.melvalor.kaoke.a287.R.id.title)).setText("订阅管理");
            findViewById(com.melvalor.kaoke.a287.R.id.title).setVisibility(View.VISIBLE);
            
            findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);
            findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
            
            // Channel icons are cached in memory and on disk, and the same placeholder is shown
            // while loading, for an empty URL and on failure.
            options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .resetViewBeforeLoading(true)
            .showImageForEmptyUri(com.melvalor.kaoke.a287.R.drawable.ic_sm_channel_placeholder_black)
            .showImageOnFail(com.melvalor.kaoke.a287.R.drawable.ic_sm_channel_placeholder_black)
            .showImageOnLoading(com.melvalor.kaoke.a287.R.drawable.ic_sm_channel_placeholder_black).build();
            
            // With the "diyfuncbar" web app, only custom bar entries of type "limb" become
            // candidates, in bar order; an entry whose id resolves to no limb is skipped.
            // Otherwise every limb is offered.
            boolean enabled = WebAppManager.getInstance(getApplicationContext()).hasWebapp("diyfuncbar");
            if(enabled) {
                List<AppDataManager.CustomBarEntity> customBars = AppDataManager.getInstance(getApplicationContext()).getCustomItems();
                for(AppDataManager.CustomBarEntity customBar : customBars) {
                    if(customBar.type.equals("limb")) {
                        LimbEntity limb = AppDataManager.getInstance(getApplicationContext()).getLimbById(customBar.value);
                        if(limb != null) {
                            allLimbs.add(limb);
                        }
                    }
                }
            } else {
                allLimbs.addAll(AppDataManager.getInstance(getApplicationContext()).getAllLimbs());
            }
            // Preselects the saved subscriptions, so rows already subscribed start highlighted.
            subLimbs.addAll(AppDataManager.getInstance(getApplicationContext()).getLimbs());
            
            adapter = new SubLimbAdapter();
            listView = (ListView)findViewById(com.melvalor.kaoke.a287.R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    LimbEntity limb = (LimbEntity)parent.getAdapter().getItem(position);
                    // Toggles the tapped channel; the adapter redraws all rows to update
                    // highlighting.
                    if(subLimbs.contains(limb)) {
                        subLimbs.remove(limb);
                    } else {
                        subLimbs.add(limb);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            
            // On first open, the saved selection is uploaded immediately, without waiting for OK.
            if(isFirst) {
                new SubLimbRecordThread().start();
            }
        }
    }
    
    /**
     * Uploads the selected channel ids on a plain thread; the result is not read and no UI is
     * updated.
     */
    private class SubLimbRecordThread extends Thread {
        public void run() {
            String subsJsonString = "";
            
            try {
                String path = AppDataManager.getInstance(getApplicationContext()).getAppEntity().id;
                // The app entity's id is formatted into the endpoint template.
                String url = String.format(APIUrls.URL_POST_SUB_LIMB_DATA, path);
                
                for(LimbEntity limb : subLimbs) {
                    // Each id is appended with a trailing comma; for example, ids 3 and 7 give
                    // "3,7,", and the trim below leaves "3,7".
                    subsJsonString += limb.id + ",";
                }
                // An empty selection leaves the string empty, so "limbs" is sent as "".
                if(subsJsonString.length() >= 2) {
                    subsJsonString = subsJsonString.substring(0, subsJsonString.length() - 1);
                }
                
                LogUtil.i(TAG, subsJsonString);
                
                RequestParams params = new RequestParams();
                params.put("limbs", subsJsonString);
                
                WAPIHttp client = WAPIHttp.getInstance(getApplicationContext());
                client.post(url, params);
            } catch (Exception e) {
                // Any error is printed and dropped, with no retry.
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case com.melvalor.kaoke.a287.R.id.back:
                onBackPressed();
                break;
            case com.melvalor.kaoke.a287.R.id.ok_btn:
                // An empty selection is refused with a dialog, and nothing is saved.
                if(subLimbs.size() > 0) {
                    int maxLimit = 0;
                    SideBarEntity sideBar = AppDataManager.getInstance(getApplicationContext()).getAppEntity().sideBar;
                    if(sideBar != null) {
                        maxLimit = sideBar.subCount;
                    }
                    
                    // A subCount of 0, or a missing sideBar, means no limit; with subCount 5,
                    // selecting 6 channels shows the toast and saves nothing.
                    if(maxLimit > 0 && subLimbs.size() > maxLimit) {
                        ToastUtils.showShort(getApplicationContext(), "您只能订阅" + maxLimit + "个频道");
                    } else {
                        // The upload, local save, broadcast and close all happen together, so
                        // receivers see the saved list.
                        new SubLimbRecordThread().start();
                        AppDataManager.getInstance(getApplicationContext()).saveSubLimb(subLimbs);
                        Intent intent = new Intent();
                        intent.setAction(SUB_LIMB_ACTION);
                        sendBroadcast(intent);
                        onBackPressed();
                    }
                } else {
                    DialogManager.createDialog(this, null, "请至少订阅一项");
                }
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The closing transition is applied after super, on every exit path, including back and
        // OK.
        overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
    }
    
    /**
     * Lists allLimbs; selected rows get a blue title and a visible select marker.
     */
    private class SubLimbAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return allLimbs.size();
        }
        
        @Override
        public Object getItem(int position) {
            return allLimbs.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Inflates a row only when no recycled view is given, and keeps the child views in a
            // ViewHolder tag.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.row_sub_limb_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.icon);
                holder.name = (TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.name);
                holder.select = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            LimbEntity limb = allLimbs.get(position);
            holder.name .setText(limb.title);
            // The color and marker are reset on every bind, because a recycled view still holds
            // the previous row's state.
            holder.name.setTextColor(android.graphics.Color.BLACK);
            holder.select.setVisibility(View.GONE);
            
            // Always loads the icon's selectedUrl, whether or not the row is selected.
            imageLoader.displayImage(limb.icon.selectedUrl, holder.icon, options);
            
            if(subLimbs.contains(limb)) {
                holder.name.setTextColor(android.graphics.Color.parseColor("#33b5e5"));
                holder.select.setVisibility(View.VISIBLE);
            }
            
            return convertView;
        }
        
    }
    
    /**
     * Caches the child views of a row so that getView avoids repeated findViewById calls.
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
        ImageView select;
    }
}
