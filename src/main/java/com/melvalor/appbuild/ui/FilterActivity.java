/*
 * Shows one level of a filter tree as a searchable list and lets the user either go down into a
 * node's children or pick a leaf as the active filter. Each level is its own FilterActivity. The
 * chosen node's children are stored through FilterManager.setTempFilter before the next instance
 * starts, and that instance reads them back with getTempFilter in onCreate. Typing narrows the
 * rows by substring. When FilterManager reports GPS support, a header row is filled from Baidu
 * location results. Picking a leaf saves its id and title, broadcasts "filter_changed" and opens
 * the next screen.
 */
package com.melvalor.appbuild.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvalor.appbuild.entity.FilterEntity;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.MainActivity;
import com.test.R;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends BaseActivity implements View.OnClickListener {

    private EditText search = null;
    private ListView list = null;
    private TextView gps = null;

    private FilterManager fm = null;

    /**
     * Read from the app entity's sideBar.sub. It is only consulted when a leaf is picked with
     * firstOpenWithSubLimbActivity set, where true opens SubLimbActivity instead of MainActivity.
     */
    private boolean hasSub = false;  // 是否需要跳到二级栏目视图 还是 栏目视图
    private LocationClient locationClient = null;
    /**
     * Comes from the "first_open_key" extra. Deeper levels receive the same extras bundle, so the
     * flag keeps its value for the whole descent.
     */
    private boolean firstOpenWithSubLimbActivity = false; // 是否是第一次打开， 从一级栏目跳到一选的级栏目页面

    /**
     * All rows for this level, filled once in onCreate. Search filtering and GPS matching both
     * read this list, and the shown code never changes it afterwards.
     */
    private List<FilterEntity> filters = new ArrayList<FilterEntity>();

    private FilterAdapter adapter = new FilterAdapter();

    /**
     * Keeps its own copy of the rows so setData can take either the full list or a filtered subset
     * without sharing storage with the activity. Each row shows only the entry's title.
     */
    private class FilterAdapter extends BaseAdapter {

        private List<FilterEntity> data = new ArrayList<FilterEntity>();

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
            // Ids are not used, because the click handlers look entries up by position or by view
            // tag.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(com.test.R.layout.view_slidingmenu_left, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.title);
            title.setText(data.get(position).title);
            return convertView;
        }

        /**
         * Clears and then copies, so passing the activity's filters list leaves that list
         * untouched. notifyDataSetChanged then redraws the ListView.
         */
        public void setData(List<FilterEntity> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Sent only after the new id and title are stored in FilterManager, so receivers of
     * "filter_changed" can read the new values from there.
     */
    private void sendFilterChangeBoradCast() {
        Intent intent = new Intent("filter_changed");
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            firstOpenWithSubLimbActivity = bundle.getBoolean("first_open_key");

        hasSub = AppDataManager.getInstance(getApplicationContext()).getAppEntity().sideBar.sub;

        setContentView(R.layout.activity_login);

        fm = FilterManager.getInstance(getApplicationContext());
        // The rows come from the temp filter that the opening level stored just before starting
        // this one.
        filters.addAll(fm.getTempFilter());
        // The reused layout's OK button and separator line are hidden, because picking a row acts
        // immediately.
        findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setVisibility(View.GONE);
        findViewById(com.melvalor.kaoke.a287.R.id.separation_line).setVisibility(View.GONE);
        findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);

        search = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.search_box);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Case-sensitive substring match on each title. For example, typing "an" keeps
                // "Shandong" and drops "Beijing". An empty box restores the full list.
                if (s.length() != 0) {
                    String keyword = s.toString();
                    List<FilterEntity> filter = new ArrayList<FilterEntity>();
                    for (FilterEntity fe : filters) {
                        if (fe.title.contains(keyword)) {
                            filter.add(fe);
                        }
                    }
                    adapter.setData(filter);
                } else if (s.length() == 0) {
                    adapter.setData(filters);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        list = (ListView) findViewById(com.melvalor.kaoke.a287.R.id.list);

        if (fm.hasGps()) {
            // The header takes list position 0, which shifts every filter row down by one.
            gps = (TextView) getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.view_filter_gps, list, false);
            gps.setOnClickListener(this);
            list.addHeaderView(gps);

            locationClient = new LocationClient(getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setAddrType("all");
            // Requests a location update every 5000 ms while the client is started. onResume
            // starts the client and onPause stops it.
            option.setScanSpan(5000);
            locationClient.setLocOption(option);

            locationClient.registerLocationListener(new BDLocationListener() {

                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Tries province, then city, district and street, and stops at the first level
                    // that matches a filter. The matching call has already set the header's text
                    // and tag, so the empty branches need no body.
                    if (getGpsFilter(location.getProvince())) {

                    } else if (getGpsFilter(location.getCity())) {

                    } else if (getGpsFilter(location.getDistrict())) {

                    } else if (getGpsFilter(location.getStreet())) {

                    } else {
                        gps.setText("未匹配到您的位置");
                    }
                }

                @Override
                public void onReceivePoi(BDLocation location) {
                }

                // Checks whether the longer of the title and the address contains the shorter one.
                // For example, the title "Guangdong Province" contains the address "Guangdong", so
                // it matches. The first match in list order wins, and its entity is stored as the
                // header's tag so onClick can act on it.
                private boolean getGpsFilter(String address) {
                    if (address != null) {
                        for (FilterEntity fe : filters) {
                            String f = fe.title;
                            if (f.length() > address.length()) {
                                if (f.contains(address)) {
                                    gps.setText(f);
                                    gps.setTag(fe);
                                    return true;
                                }
                            } else {
                                if (address.contains(f)) {
                                    gps.setText(f);
                                    gps.setTag(fe);
                                    return true;
                                }
                            }
                        }
                        return false;
                    } else {
                        return false;
                    }
                }
            });
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the GPS header when one exists; taps on it go to onClick instead.
                // getItemAtPosition accounts for the header, so position 1 maps to the first
                // filter.
                if (!fm.hasGps() || position != 0) {
                    FilterEntity item = (FilterEntity) parent.getItemAtPosition(position);
                    if (item.children != null && item.children.size() > 0) {
                        // This must happen before the child activity opens, because the child's
                        // onCreate reads the temp filter.
                        fm.setTempFilter(item.children);
                        if (firstOpenWithSubLimbActivity) {
                            Bundle bundle = getIntent().getExtras();
                            openActivity(FilterActivity.class, bundle);
                        } else
                            openActivity(FilterActivity.class);
                        overridePendingTransition(com.test.R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
                    } else {
                        fm.setFilterId(item.id);
                        fm.setFilterTitle(item.title);
                        sendFilterChangeBoradCast();
                        // The next screen depends on the flag: SubLimbActivity when the entry came
                        // through sub-columns and hasSub is set, otherwise MainActivity.
                        if (firstOpenWithSubLimbActivity) {
                            if (!hasSub)
                                openActivity(MainActivity.class);
                            else
                                openActivity(SubLimbActivity.class);
                        } else
                            openActivity(MainActivity.class);
                        overridePendingTransition(com.test.R.anim.zoom_exit, R.anim.push_up_in);
                        // Only a leaf pick finishes this level. After descending, this level stays
                        // on the stack, so back returns to it.
                        defaultFinish();
                    }
                }
            }
        });
        adapter.setData(filters);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.melvalor.kaoke.a287.R.id.back:
                onBackPressed();
                break;
            // Handles the GPS header, whose tag is set by getGpsFilter. Before a location matches
            // there is no FilterEntity tag and the tap is ignored. Otherwise the logic mirrors
            // onItemClick.
            case com.melvalor.kaoke.a287.R.id.title: {
                Object o = v.getTag();
                if (o instanceof FilterEntity) {
                    FilterEntity fe = (FilterEntity) o;
                    if (fe.children != null && fe.children.size() > 0) {
                        fm.setTempFilter(fe.children);
                        if (firstOpenWithSubLimbActivity) {
                            Bundle bundle = getIntent().getExtras();
                            openActivity(FilterActivity.class, bundle);
                        } else
                            openActivity(FilterActivity.class);
                        overridePendingTransition(com.test.R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
                    } else {
                        fm.setFilterId(fe.id);
                        fm.setFilterTitle(fe.title);
                        sendFilterChangeBoradCast();
                        if (firstOpenWithSubLimbActivity) {
                            if (!hasSub)
                                openActivity(MainActivity.class);
                            else
                                openActivity(SubLimbActivity.class);
                        } else
                            openActivity(MainActivity.class);
                        overridePendingTransition(com.test.R.anim.zoom_exit, R.anim.push_up_in);
                        defaultFinish();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.zoom_exit, com.test.R.anim.push_up_in);
    }

    @Override
    protected void onPause() {
        // locationClient is null when there is no GPS header, hence the null check. Stopping here
        // limits updates to the time this screen is in the foreground.
        if (locationClient != null && locationClient.isStarted())
            locationClient.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locationClient != null && !locationClient.isStarted())
            locationClient.start();
    }
}
