/*
 * Shows one leaf's publications in a pull-to-refresh list, with an auto-scrolling banner of leaf
 * tops in the list header, or only a permission prompt when the leaf requires an application. Rows
 * start from cached JSON in per-leaf SharedPreferences, and a LoadDataTask then fetches fresh
 * pages from the publication API. Pull-to-refresh, a last-item-visible event and a
 * "new_pub_created" broadcast all start that task, and the isInLoading flag keeps a single load
 * running at a time. A Baidu LocationClient writes into one shared BDLocation that the adapters
 * and the GPS-sorted task read. The first load's task type (refresh or sort by GPS) and whether
 * the cache is read are set from outside through reqTask and setUseCache.
 */
package com.melvalor.xuanwen.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.view.AutoScrollViewPager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.MainActivity;
import com.melvalor.xuanwen.adapter.BaseIrregularListAdapter;
import com.melvalor.xuanwen.adapter.BusinessCardStyleAdapter;
import com.melvalor.xuanwen.adapter.BusinessNormalStyleAdapter;
import com.melvalor.xuanwen.adapter.NormalListAdapter;
import com.melvalor.xuanwen.adapter.VideoSquareStyleAdapter;
import com.melvalor.xuanwen.adapter.ZakerListAdapter;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LeafTopEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.test.MessageCenterManager;
import com.melvalor.xuanwen.view.PTRViewPagerInListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.wgf.entity.ResultData;
import com.wgf.fragment.BaseFragment;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own pull-to-refresh, last-item and scroll listener, so all list events come back
 * into this fragment's shared state.
 */
public class BaseIrregularListFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener, AbsListView.OnScrollListener {
    private static final String TAG = "BaseIrregularListFragment";

    /**
     * Task codes passed to LoadDataTask.execute; each one picks both the request path and how the
     * parsed rows reach the adapter.
     */
    public static final int TASK_REFRESH = 100;
    public static final int TASK_LOAD_MORE = 200;
    public static final int TASK_SORT_BY_GPS = 300;

    private String leafId, leafTitle, leafTypeTitle;
    /**
     * isInLoading is set before a task starts and cleared in onPostExecute; hasReachEnd is set
     * when a page comes back shorter than maxDataCountInOnce, or after a GPS sort, and it blocks
     * further load-more calls.
     */
    private boolean isInLoading = false, hasReachEnd = false;
    /**
     * Banner entries, rebuilt on each successful refresh and filled from cache at start;
     * initTopViewPager turns them into topItems.
     */
    private List<LeafTopEntity> leaftops = new ArrayList<LeafTopEntity>();

    private View headerView = null;
    private View bottomLoading = null;
    private ViewPager lvTopViewpager = null;
    private CirclePageIndicator circlePageIndicator = null;
    private PTRViewPagerInListView listview = null;
    /**
     * Page views that ViewPagerAdapter serves by position; initTopViewPager clears and refills it,
     * and the views must exist before notifyDataSetChanged runs.
     */
    private List<View> topItems = new ArrayList<View>();
    private BaseIrregularListAdapter adapter = null;
    private ViewPagerAdapter vpAdapter = new ViewPagerAdapter();
    private IrregularListItemClickListener clickListener = null;

    /**
     * Page size, set per adapter style in onActivityCreated, for example 21 for "jiugong" and 20
     * for the others; it goes into each request path and serves as the end-of-data threshold.
     */
    private int maxDataCountInOnce;
    private Activity activity = null;
    private boolean isRequiredApply = false;
    /**
     * Created in onCreateView with zero coordinates and then changed in place by the location
     * listener, so every adapter given this reference sees the newest fix without being rebuilt.
     */
    private BDLocation bdLocation = null;

    private LocationClient locationClient = null;
    private NewPubReceiver newPubReceiver = null;

    /**
     * Reloads this leaf when a new publication is announced for it; registered in
     * onActivityCreated only when no permission is required, and unregistered in onDestroy.
     */
    private class NewPubReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check keeps other broadcasts that reach this receiver from starting a
            // reload.
            if (intent.getAction().equals("new_pub_created")) {
                // Broadcasts for other leaves are ignored; leafId is the receiver of equals, so it
                // must be set, which onActivityCreated does before registering.
                if (leafId.equals(intent.getStringExtra("leaf_id"))) {
                    LogUtil.i(TAG, "onReceive: " + leafId);
                    listview.setRefreshing(true);
                }
            }
        }
    }

    /**
     * Per-leaf store named "cache_leaf_" plus the leaf id, holding pubs_json, leaf_top_json,
     * last_refresh_time and last_filter; it is only created in the branch where no permission is
     * required.
     */
    private SharedPreferences leafPreference = null;
    /**
     * Task run by doRefresh on each pull; defaults to a plain refresh and can be switched to
     * TASK_SORT_BY_GPS through reqTask.
     */
    private int refreshTask = TASK_REFRESH;
    /**
     * When false, onActivityCreated skips cached publications, so the list stays empty until the
     * first network load.
     */
    private boolean useCache = true;

    /**
     * Implemented by the parent fragment, which onAttach casts to this type; the adapters get it
     * to report row taps.
     */
    public interface IrregularListItemClickListener {
        void onIrregularListItemClick(PubEntity pubEntity);
    }

    /**
     * Does the request off the main thread and applies the result on it; the task field carries
     * the chosen code from doInBackground to onPostExecute.
     */
    private class LoadDataTask extends AsyncTask<Integer, Void, ResultData> {
        private int task;

        @Override
        protected ResultData doInBackground(Integer... params) {
            // Only the first parameter is read; callers always pass one task code.
            task = params[0];
            String urlString = "";

            //统计某个频道的点击量
            AppChannelManager.getInstance(activity).clickLeaf(leafId);
            ResultData resultData = null;

            // With no active filter the id stays 0, and 0 is still written into the request path.
            FilterManager filterManager = FilterManager.getInstance(activity);
            int filterId = 0;
            if (filterManager.hasFilter()) filterId = filterManager.getFilterId();

            switch (task) {
                case TASK_LOAD_MORE:
                    // Paging uses the last shown item's idx as a cursor; if the adapter has no
                    // last item the path stays empty.
                    PubEntity lastPub = adapter.getLastItem();
                    if (lastPub != null) {
                        // Spaces in idx are replaced with %20 so the cursor fits in one URL path
                        // segment.
                        urlString = String.format(
                                "http://iapi.appserver.example/iapi/app/%s/publication/%s/%s/%s/%s/", leafId,
                                "2", maxDataCountInOnce, lastPub.getIdx().replace(" ", "%20"), "" + filterId);
                    }
                    break;

                case TASK_REFRESH:
                    // The banner is fetched first; the publication request only runs when this
                    // call succeeds.
                    resultData = AppChannelManager.getInstance(getActivity()).getLeftTop(leafId);
                    if (ResultManager.isOk(resultData)) {
                        leaftops.clear();
                        try {
                            JSONArray jsonArray = new JSONArray((String) resultData.getData());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                LeafTopEntity entity = LeafTopEntity
                                        .getInstanceFromJson(jsonArray.optJSONObject(i));
                                leaftops.add(entity);
                            }
                            // Raw banner JSON is stored only after every entry parsed, so the
                            // cache holds the same list that leaftops now has.
                            leafPreference.edit().putString("leaf_top_json", (String) resultData.getData())
                                    .commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse error ends the task with failure data, so onPostExecute
                            // shows the failure toast and no publication request is made.
                            return ResultManager.createFailData("");
                        }
                        // A refresh asks for the first page, with "0" in the cursor slot instead
                        // of an idx.
                        urlString = String.format(
                                "http://iapi.appserver.example/iapi/app/%s/publication/%s/%s/%s/%s/", leafId, "0",
                                maxDataCountInOnce, "0", "" + filterId);
                    } else {
                        // The failed banner result is returned as is, so the whole refresh counts
                        // as failed.
                        return resultData;
                    }
                    break;

                case TASK_SORT_BY_GPS:
                    // The GPS path has no page size or cursor, and onPostExecute marks the result
                    // as the end of data.
                    urlString = String.format("http://iapi.appserver.example/iapi/app/leaf/%s/publication/gf/%s/",
                            leafId, filterId);
                    // wait up to three times for a location fix
                    int waitTime = 3;
                    // Waits while either coordinate is still exactly 0.0, at most three 2000 ms
                    // sleeps, about 6 seconds; the listener, with its 5000 ms scan span, may fill
                    // the shared bdLocation in that time, and if it does not, the request still
                    // goes out.
                    while ((bdLocation.getLatitude() == 0.0 || bdLocation.getLongitude() == 0.0)
                            && waitTime > 0) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        waitTime--;
                    }
                    break;

                default:
                    break;
            }
            // Every task ends with this one GET; the switch above only chose the path.
            resultData = APIHttp.get(urlString, activity);
            return resultData;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            // Cleared before the result is checked, so a failed load still allows the next refresh
            // or page.
            isInLoading = false;
            if (ResultManager.isOk(resultData)) {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray((String) resultData.getData());
                    List<PubEntity> pubEntities = new ArrayList<PubEntity>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        pubEntities.add(PubEntity.getInstanceFromJson(jsonArray.optJSONObject(i)));
                    }
                    LogUtil.i(leafTypeTitle, jsonArray.length() + " " + maxDataCountInOnce);
                    // Example: with a page size of 20, a page of 13 rows sets hasReachEnd, and
                    // onLastItemVisible then stops paging; exactly 20 rows leaves paging open.
                    if (jsonArray.length() < maxDataCountInOnce) {
                        hasReachEnd = true;
                    } else {
                        hasReachEnd = false;
                    }

                    switch (task) {
                        case TASK_LOAD_MORE:
                            if (adapter != null) {
                                // A load-more page is appended after the rows already shown, while
                                // refresh and GPS results go through addAll.
                                adapter.appendAll(pubEntities);
                            }
                            if (bottomLoading != null) {
                                bottomLoading.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                                bottomLoading.findViewById(R.id.textView1).setVisibility(View.GONE);
                            }
                            break;

                        case TASK_REFRESH:
                            // The refresh time and raw page JSON are stored only after a
                            // successful refresh; onActivityCreated reads both to show cached rows
                            // and to decide on an auto refresh.
                            leafPreference.edit().putLong("last_refresh_time", new Date().getTime()).commit();
                            leafPreference.edit().putString("pubs_json", (String) resultData.getData())
                                    .commit();
                            if (adapter != null) {
                                adapter.addAll(pubEntities);
                            }
                            //没有广告图，则不显示
                            if (leaftops.size() == 0 && lvTopViewpager != null
                                    && circlePageIndicator != null) {
                                lvTopViewpager.setVisibility(View.GONE);
                                circlePageIndicator.setVisibility(View.GONE);
                            } else //有广告图，则显示
                            {
                                if (vpAdapter != null) {
                                    // topItems is rebuilt before notifyDataSetChanged so the pager
                                    // sees the new count and views; POSITION_NONE in
                                    // ViewPagerAdapter makes old pages be recreated.
                                    initTopViewPager();
                                    lvTopViewpager.setVisibility(View.VISIBLE);
                                    vpAdapter.notifyDataSetChanged();
                                    ((AutoScrollViewPager) lvTopViewpager).startAutoScroll(3000);
                                }
                            }
                            break;

                        case TASK_SORT_BY_GPS:
                            // A distance-sorted list is treated as complete, so last-item events
                            // load no more pages into it.
                            hasReachEnd = true;
                            lvTopViewpager.setVisibility(View.GONE);
                            circlePageIndicator.setVisibility(View.GONE);
                            // Sorting happens before addAll, so the adapter gets the rows already
                            // in sorted order.
                            sortByGps(pubEntities, bdLocation);
                            if (adapter != null) {
                                adapter.addAll(pubEntities);
                            }
                            break;

                        default:
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any failure, from the banner step or the publication request, ends here with a
                // short toast.
                ToastUtils.showShort(getActivity(), "加载失败");
            }
            // Runs on success and failure alike, so the pull-to-refresh indicator never stays on.
            if (listview != null) {
                listview.onRefreshComplete();
            }

            // The footer spinner is hidden in every case, including failed load-more calls that
            // never reach the block above.
            if (bottomLoading != null) {
                bottomLoading.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                bottomLoading.findViewById(R.id.textView1).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs whatever task reqTask last set; a second pull while loading is dropped instead of
     * queued.
     */
    private void doRefresh() {
        if (!isInLoading) {
            isInLoading = true;
            new LoadDataTask().execute(refreshTask);
        }
    }

    /**
     * Images are cached on disk and decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * Builds one clickable page per banner entry in leaftops order; it must run on the main thread
     * because it inflates views.
     */
    private void initTopViewPager() {
        topItems.clear();
        for (final LeafTopEntity leaftop : leaftops) {
            // Inflated with a null parent, so the page is attached only when
            // ViewPagerAdapter.instantiateItem adds it.
            View imageLayout = LayoutInflater.from(activity).inflate(R.layout.row_top_image_item, null);
            imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Links starting with "http" open as web pages; any other link goes to
                    // OpenContentHelper.open with the code 300, and both paths use the same
                    // transition.
                    if (leaftop.link.startsWith("http")) {
                        OpenContentHelper openContentHelper = new OpenContentHelper(getActivity());
                        openContentHelper.openWebLink(leaftop.link);
                        getActivity().overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
                    } else {
                        OpenContentHelper openContentHelper = new OpenContentHelper(getActivity());
                        openContentHelper.open(leaftop.link, 300);
                        getActivity().overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
                    }
                }
            });
            ((TextView) imageLayout.findViewById(R.id.title)).setText(leaftop.descr);
            imageLayout.findViewById(R.id.time).setVisibility(View.GONE);

            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.img);
            imageView.setTag("big");

            String img_url = leaftop.img_url;
            // The image loads asynchronously, so a page may show before its picture arrives.
            ImageLoader.getInstance().displayImage(img_url, imageView, options);
            topItems.add(imageLayout);
        }
    }

    /**
     * Stores the leaf's id, title, systitle and apply flag as arguments, which onActivityCreated
     * reads back under the same keys.
     */
    public static BaseIrregularListFragment newInstance(LeafEntity leafEntity) {
        BaseIrregularListFragment instance = new BaseIrregularListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("leaf_id", leafEntity.id);
        bundle.putString("leaf_title", leafEntity.title);
        bundle.putString("leaf_systitle", leafEntity.c_type.systitle);
        bundle.putBoolean("leaf_require_apply", leafEntity.isRequiredApply);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Computes each publication's distance in metres from the given location, then sorts the list
     * in place by PubEntity's natural order.
     */
    private void sortByGps(List<PubEntity> pubList, BDLocation location) {
        for (PubEntity pubEntity : pubList) {
            if (!CommonUtil.isBlank(pubEntity.article.coord.lat)
                    && !CommonUtil.isBlank(pubEntity.article.coord.longa)) {
                float[] results = new float[1];
                Location.distanceBetween(Double.valueOf(pubEntity.article.coord.lat),
                        Double.valueOf(pubEntity.article.coord.longa), location.getLatitude(),
                        location.getLongitude(), results);
                pubEntity.distance = results[0];
            } else {
                // Publications without coordinates get about 2.15e9 metres, far more than any
                // distance on Earth, which can be at most about 2.0e7 metres.
                pubEntity.distance = 2.1474836E9F;
            }
        }
        // The order comes from PubEntity's compareTo.
        Collections.sort(pubList);
    }

    /**
     * Serves topItems directly as pages, so its count changes only when initTopViewPager refills
     * that list.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page on
            // notifyDataSetChanged, which is needed because refills create new View objects.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return topItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the stored view and returns the same object, which isViewFromObject then
            // matches by identity.
            container.addView(topItems.get(position));
            return topItems.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Gives other code the pull-to-refresh list; it is null until onCreateView runs.
     */
    public PTRViewPagerInListView getListView() {
        return listview;
    }

    /**
     * Depends on onCreateView having already set listview and bdLocation, and on the arguments
     * written by newInstance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        leafId = bundle.getString("leaf_id");
        leafTitle = bundle.getString("leaf_title");
        leafTypeTitle = bundle.getString("leaf_systitle");
        isRequiredApply = bundle.getBoolean("leaf_require_apply");

        // Local copy holding only the title and apply flag, used by the apply prompt and the
        // branch below.
        final LeafEntity leafEntity = new LeafEntity();
        leafEntity.isRequiredApply = isRequiredApply;
        leafEntity.title = leafTitle;
        TextView tv_tip = (TextView) getView().findViewById(R.id.permission_tip);
        tv_tip.setText(Html.fromHtml("您无权限查看该频道！<br/>获取权限请点击<font color='#9c7d5d'>申请权限</font>"));
        // Shows the toast at once and sends the request on a background thread so the network call
        // stays off the main thread.
        View.OnClickListener applyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showShort(activity.getApplicationContext(), "已发送权限申请");

                // Checks activity again inside the thread, since the fragment may detach before
                // the thread runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            String msgContent = "该用户向您申请二级频道 " + leafEntity.title + " 的查看权限，请及时受理。";
                            MessageCenterManager.requestMsg(activity.getApplicationContext(), "权限申请",
                                    msgContent);
                        }
                    }
                }).start();
            }
        };
        // In the permission branch only the prompt is shown; no adapter, cache store or receiver
        // is created.
        if (leafEntity != null && leafEntity.isRequiredApply) {
            getView().findViewById(R.id.permission_container).setVisibility(View.VISIBLE);
            tv_tip.setOnClickListener(applyClickListener);
        } else {
            getView().findViewById(R.id.permission_container).setVisibility(View.GONE);
            // leafTypeTitle picks the row adapter and page size; unknown values fall back to
            // NormalListAdapter with 20 rows.
            if (leafTypeTitle.equals("chuchuang")) {
                adapter = new ZakerListAdapter(getActivity(), clickListener);
                maxDataCountInOnce = 20;
                listview.getRefreshableView().setDivider(null);
            } else if (leafTypeTitle.equals("jiugong")) {
                adapter = new VideoSquareStyleAdapter(getActivity(), clickListener);
                maxDataCountInOnce = 21;
                listview.getRefreshableView().setDivider(null);
            } else if (leafTypeTitle.equals("liebiao")) {
                // The list-style adapters get the shared bdLocation, so location updates reach
                // their rows when the listener notifies the adapter.
                adapter = new NormalListAdapter(getActivity(), clickListener, bdLocation);
                maxDataCountInOnce = 20;
                listview.getRefreshableView().setDivider(null);
            } else if (leafTypeTitle.equals("dianshang1")) {
                adapter = new BusinessCardStyleAdapter(activity, clickListener);
                maxDataCountInOnce = 20;
                listview.getRefreshableView().setDivider(null);
                listview.getRefreshableView().setBackgroundColor(Color.parseColor("#F0F1F0"));
            } else if (leafTypeTitle.equals("dianshang2")) {
                adapter = new BusinessNormalStyleAdapter(activity, clickListener, bdLocation);
                maxDataCountInOnce = 20;
                listview.getRefreshableView().setDivider(null);
            } else {
                adapter = new NormalListAdapter(getActivity(), clickListener, bdLocation);
                maxDataCountInOnce = 20;
                listview.getRefreshableView().setDivider(null);
            }
            // The adapter is attached before any cached rows are added, so they appear at once.
            listview.setAdapter(adapter);

            leafPreference = getActivity().getSharedPreferences("cache_leaf_" + leafId,
                    Context.MODE_PRIVATE);
            String pubs_json = "";
            // Cached rows are read only when useCache is true; an empty string means nothing is
            // shown from cache.
            if (useCache) pubs_json = leafPreference.getString("pubs_json", "");
            FilterManager filterManager = FilterManager.getInstance(this.activity);
            // a changed filter makes the cached publications stale
            if (filterManager.hasFilter()
                    && leafPreference.getInt("last_filter", -1) != filterManager.getFilterId()) {
                // Example: last_filter stored as 3 and the current filter 5 drops the cache and
                // stores 5, so the blank check below forces a fresh refresh.
                pubs_json = "";
                leafPreference.edit().putInt("last_filter", filterManager.getFilterId()).commit();
            }
            // Cached rows fill the list at once; any parse error from pubs_json or leaf_top_json
            // skips the rest of this block, including the auto refresh check.
            if (!CommonUtil.isBlank(pubs_json)) {
                try {
                    JSONArray pubsJsonArray = new JSONArray(pubs_json);
                    List<PubEntity> entities = new ArrayList<PubEntity>();
                    for (int i = 0; i < pubsJsonArray.length(); i++) {
                        entities.add(PubEntity.getInstanceFromJson(pubsJsonArray.optJSONObject(i)));
                    }
                    adapter.addAll(entities);

                    // A missing leaf_top_json yields an empty string, which the JSONArray
                    // constructor rejects, so the catch ends this block.
                    String leaftops_json = leafPreference.getString("leaf_top_json", "");
                    JSONArray leaftopArray = new JSONArray(leaftops_json);
                    for (int i = 0; i < leaftopArray.length(); i++) {
                        LeafTopEntity entity = LeafTopEntity.getInstanceFromJson(leaftopArray.optJSONObject(i));
                        leaftops.add(entity);
                    }
                    // Uses the same show-or-hide rule for the banner as a successful refresh.
                    if (leaftops.size() == 0 && lvTopViewpager != null && circlePageIndicator != null) {
                        lvTopViewpager.setVisibility(View.GONE);
                        circlePageIndicator.setVisibility(View.GONE);
                    } else {
                        if (vpAdapter != null) {
                            initTopViewPager();
                            lvTopViewpager.setVisibility(View.VISIBLE);
                            vpAdapter.notifyDataSetChanged();
                            ((AutoScrollViewPager) lvTopViewpager).startAutoScroll(3000);
                        }
                    }
                    long last_refresh_time = leafPreference.getLong("last_refresh_time", 0);
                    long now_time = new Date().getTime();
                    // Refreshes automatically when the cache is 300 * 1000 ms, five minutes, old
                    // or more; with no stored time the age is the whole epoch time, so it
                    // refreshes.
                    if (now_time - last_refresh_time >= 300 * 1000) listview.setRefreshing(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With nothing cached, the list starts in refreshing state right away.
                listview.setRefreshing(true);
            }

            // Registered only in this branch; onDestroy unregisters it only when it is set.
            newPubReceiver = new NewPubReceiver();
            IntentFilter newPubFilter = new IntentFilter();
            newPubFilter.addAction("new_pub_created");
            getActivity().registerReceiver(newPubReceiver, newPubFilter);
        }
    }

    /**
     * Keeps the activity for later calls, including background threads, and takes the parent
     * fragment as the row-click listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The cast fails with ClassCastException if a parent fragment does not implement the
        // interface; with no parent fragment the listener is null.
        clickListener = (IrregularListItemClickListener) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer spinner and text start hidden and are shown only while a load-more task runs.
        bottomLoading = inflater.inflate(R.layout.view_bottom_loading, null);
        // The empty click listener makes footer taps do nothing.
        bottomLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        bottomLoading.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        bottomLoading.findViewById(R.id.textView1).setVisibility(View.GONE);

        // The banner pager lives in the list header; its adapter is attached now, before any pages
        // exist.
        headerView = inflater.inflate(R.layout.view_list_header_viewpager, null);
        lvTopViewpager = (ViewPager) headerView.findViewById(R.id.header_vp);
        lvTopViewpager.setAdapter(vpAdapter);

        circlePageIndicator = (CirclePageIndicator) headerView.findViewById(R.id.circle_vpi);
        circlePageIndicator.setViewPager(lvTopViewpager);
        // Registers the header with the sliding menu as an ignored view so banner swipes can reach
        // the pager instead of the menu.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getSlidingMenu().addIgnoredView(headerView);
        }

        View view = inflater.inflate(com.test.R.layout.view_article_detail_panel, container, false);
        listview = (PTRViewPagerInListView) view.findViewById(R.id.list);
        listview.setOnScrollListener(this);

        ListView lv = listview.getRefreshableView();
        // The footer is added as not selectable, so taps on it do not count as item clicks.
        lv.addFooterView(bottomLoading, null, false);
        lv.addHeaderView(headerView);
        listview.setOnRefreshListener(this);
        listview.setOnLastItemVisibleListener(this);

        // Zero coordinates mean no fix yet; the GPS task and its wait loop check for exactly 0.0.
        bdLocation = new BDLocation();
        bdLocation.setLatitude(0.0);
        bdLocation.setLongitude(0.0);
        locationClient = new LocationClient(getActivity().getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a location update every 5000 ms while the client runs, which onResume and
        // onPause control.
        option.setScanSpan(5000);
        locationClient.setLocOption(option);
        // The client is only created here; onResume starts it for some leaf types.
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceivePoi(BDLocation location) {
            }

            @Override
            public void onReceiveLocation(BDLocation location) {
                // Writes into the existing object instead of replacing it, so adapters built with
                // bdLocation stay in sync, then redraws rows that use it.
                bdLocation.setLatitude(location.getLatitude());
                bdLocation.setLongitude(location.getLongitude());
                LogUtil.i("onReceiveLocation", "" + bdLocation.getLatitude());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the header from the sliding menu's ignored views, and unregisters the receiver
        // only when onActivityCreated registered one.
        if (isUsable() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getSlidingMenu().removeIgnoredView(headerView);
        }
        if (newPubReceiver != null) getActivity().unregisterReceiver(newPubReceiver);
    }

    /**
     * Starts the next page unless a load is running or the end was reached; isInLoading is set
     * here before execute, the same way doRefresh does it.
     */
    @Override
    public void onLastItemVisible() {
        LogUtil.i(TAG, "onLastItemVisible");
        if (!isInLoading && !hasReachEnd) {
            LogUtil.i(TAG, "onLastItemVisible");
            isInLoading = true;
            bottomLoading.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            bottomLoading.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
            new LoadDataTask().execute(TASK_LOAD_MORE);
        }
    }

    /**
     * Stops location updates while the fragment is not in the foreground; onResume starts them
     * again when allowed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        doRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only "liebiao" and "dianshang2" adapters get the location, and only when the "map" web
        // app is present, so other leaves never start the client.
        if (leafTypeTitle.equals("liebiao") || leafTypeTitle.equals("dianshang2")) {
            WebAppManager appManager = WebAppManager.getInstance(getActivity());
            if (appManager.hasWebapp("map")) {
                if (locationClient != null && !locationClient.isStarted()) {
                    locationClient.start();
                }
            }
        }
    }

    /**
     * Required by AbsListView.OnScrollListener; scroll positions are not used.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // re-register the header as ignored by the sliding menu once scrolling stops
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && getActivity() instanceof MainActivity) {
            // Removing before adding keeps the header registered once while it is added again
            // after each scroll.
            SlidingMenu slidingMenu = ((MainActivity) getActivity()).getSlidingMenu();
            slidingMenu.removeIgnoredView(headerView);
            slidingMenu.addIgnoredView(headerView);
        }
    }

    /**
     * Sets the task for later pulls and auto refreshes; it does not start a load.
     */
    public void reqTask(int refreshTask) {
        this.refreshTask = refreshTask;
    }

    /**
     * Must be called before onActivityCreated to change whether the first display uses cached
     * rows.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
}
