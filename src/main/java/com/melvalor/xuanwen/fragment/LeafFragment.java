/*
 * Shows one limb's leaves as swipeable tabs, with each page a BaseIrregularListFragment, and sets
 * the host activity's header buttons for whichever leaf is current. On activity creation it reads
 * the leaf_id and limb_id arguments, builds the pager and tab indicator, and starts
 * FetchLimbDetailTask. That task resolves the limb id if needed, loads the limb JSON, fills the
 * pager and selects the requested leaf. The task and onPageSelected write the shared state
 * curLeaf, curIndex and limb, which the header setup methods, item clicks and popup handlers read,
 * so those paths assume the task has finished. Item clicks pass a fee check before content opens,
 * and two popups offer sort orders for the current page and extra web apps for the current leaf.
 */
package com.melvalor.xuanwen.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melvalor.appbuild.entity.PermissionEntity;
import com.melvalor.appbuild.entity.UserPointEntity;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.PermissionHelper;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UnicomManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.UserPointHelper;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.IrregularListContainerFragmentActivity;
import com.melvalor.xuanwen.LoginActivity;
import com.melvalor.xuanwen.MainActivity;
import com.melvalor.xuanwen.NewMsgActivity;
import com.melvalor.xuanwen.asynctask.LeafFeeOrderTask;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.view.PTRViewPagerInListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.TabPageIndicator;
import com.wgf.entity.ResultData;
import com.wgf.fragment.BaseFragment;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class LeafFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener,
        BaseIrregularListFragment.IrregularListItemClickListener {
    /**
     * Leaf whose page is showing; it stays null until FetchLimbDetailTask has loaded the limb, and
     * every header and click method dereferences it.
     */
    private LeafEntity          curLeaf          = null;
    /**
     * Loaded limb whose leafs list feeds the pager; set only in FetchLimbDetailTask.onPostExecute.
     */
    private LimbEntity          limb             = null;
    private String              leafId           = "";
    /**
     * May arrive blank, in which case the background task derives it from the leaf and writes it
     * back here.
     */
    private String              limbId           = "";
    /**
     * Pager position of curLeaf; it starts at 0 so that the first leaf is chosen when no leaf
     * matches leafId.
     */
    private int                 curIndex         = 0;
    private boolean             isMap            = false;
    private int                 scrollState      = -1;

    private TextView            title            = null;
    private ViewPager           viewPager        = null;
    private ViewPagerAdapter    adapter          = null;
    private TabPageIndicator    pageIndicator    = null;
    private ProgressBar         progress         = null;

    private View                titleArrowDown   = null;
    private View                titleContainer   = null;

    private ImageLoader         imageLoader      = ImageLoader.getInstance();
    private DisplayImageOptions options          = null;

    /**
     * Maps a pager position to the page fragment built for it. getItem fills it and destroyItem
     * clears it, so the sort popup can reach the page that is showing.
     */
    private HashMap<Integer, Fragment> pageReferenceMap = new HashMap<Integer, Fragment>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keys match those written by newInstance; without arguments, both ids keep their
        // empty defaults.
        Bundle b = getArguments();
        if (b != null) {
            leafId = b.getString("leaf_id");
            limbId = b.getString("limb_id");
        }
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).build();
        // Hides and shows views owned by the host activity's header, so the host layout must
        // contain these ids.
        getActivity().findViewById(R.id.center).setVisibility(View.GONE);
        getActivity().findViewById(R.id.left_extra).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.filter_container).setVisibility(View.GONE);

        // Must run before the task starts, because onPreExecute and onPostExecute use the progress
        // bar, pager and indicator that initView looks up.
        initView();
        // The application context is passed so the managers used in the background thread do not
        // hold the activity.
        new FetchLimbDetailTask(getActivity().getApplicationContext())
                .execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // This layout supplies the progress, vp, title_vpi, down_arrow and title_container views
        // that initView looks up.
        View v = inflater.inflate(com.test.R.layout.row_group_select, container, false);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onIrregularListItemClick(final PubEntity item) {
        final UserManager userDataManager = UserManager
                .getInstance(getActivity());
        final UnicomManager unicomManger = UnicomManager
                .getInstance(getActivity());
        // Gate for paid leaves. Free leaves and paid leaves already bought open directly, and
        // unpaid ones allow a few free opens before a dialog is shown.
        if (curLeaf.fee.isFee) {
            if (curLeaf.fee.isPaid) {
                openContent(item);
            } else {
                // Allows three free opens per leaf: with operation_count at 0, 1 and 2 the item
                // opens and the count rises to 3, so the fourth click falls through to the
                // dialogs.
                if (curLeaf.operation_count < 3) {
                    curLeaf.operation_count++;
                    openContent(item);
                } else {
                    // Temporary users are sent to login, and the host activity is finished once
                    // they confirm.
                    if (userDataManager.isTempUser()) {
                        DialogManager.createDialog(
                                getActivity(),
                                new com.melvalor.xuanwen.test.DialogManager.DialogClickListener() {
                                    @Override
                                    public void onClick() {
                                        openActivity(LoginActivity.class);
                                        getActivity().overridePendingTransition(
                                                com.test.R.anim.push_right_out,
                                                R.anim.zoom_exit);
                                        getActivity().finish();
                                    }
                                },
                                "会员区请登录浏览");
                    } else {
                        // Ordering is offered only when the user is a Unicom user whose account
                        // lastname equals the Unicom phone number; the confirm button starts
                        // LeafFeeOrderTask with that phone and the current leaf.
                        if (unicomManger.isUnicomUser()
                                && userDataManager.getUser().lastname
                                        .equals(unicomManger.getPhone())) {
                            // 是联通用户并已绑定手机号
                            DialogManager
                                    .createDialog(
                                            getActivity(),
                                            new DialogManager.DialogClickListener() {
                                                @Override
                                                public void onClick() {
                                                    new LeafFeeOrderTask(
                                                            getActivity())
                                                            .execute(
                                                                    unicomManger
                                                                            .getPhone(),
                                                                    curLeaf);
                                                }
                                            }, curLeaf.fee.descr);
                        } else {
                            // 非联通用户，无法订购
                            DialogManager
                                    .createDialog(
                                            getActivity(),
                                            new DialogManager.DialogClickListener() {
                                                @Override
                                                public void onClick() {
                                                    getActivity()
                                                            .onBackPressed();
                                                }
                                            }, "非会员无法浏览");
                        }
                    }
                }
            }
        } else {
            openContent(item);
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // Keeps curLeaf and curIndex in step with the pager before the header is reconfigured for
        // the new leaf.
        curLeaf = limb.leafs.get(index);
        curIndex = index;
        // Inside IrregularListContainerFragmentActivity, swipe-back is on only on the first tab,
        // so that on later tabs a horizontal swipe moves between pages.
        if (getActivity() instanceof IrregularListContainerFragmentActivity) {
            ((IrregularListContainerFragmentActivity) getActivity())
                    .setSwipeBackEnable(false);
            if (index == 0) {
                ((IrregularListContainerFragmentActivity) getActivity())
                        .setSwipeBackEnable(true);
            } else {
                ((IrregularListContainerFragmentActivity) getActivity())
                        .setSwipeBackEnable(false);
            }
        } else if (getActivity() instanceof MainActivity) {
            configSlidingMenu(index);
        }

        // The three header setups run again on each page change because the buttons depend on the
        // current leaf's type and flags.
        configNewPub();
        configWebapp();
        configTitleContainer();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void configNewPub() {
        View add = getActivity().findViewById(R.id.right_pub);
        // The publish button shows only when the leaf needs no application and is not read-only;
        // otherwise it is hidden.
        if (curLeaf.isRequiredApply) {
            add.setVisibility(View.GONE);
        } else {
            if (curLeaf.isReadOnly) {
                add.setVisibility(View.GONE);
            } else {
                add.setVisibility(View.VISIBLE);
            }
        }

        // The listener is re-attached on each call and reads curLeaf when clicked, so it always
        // targets the leaf showing at click time.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionEntity pe = PermissionHelper.getPermissionByName(
                        getActivity().getApplicationContext(),
                        "pub_base");
                // A null permission is treated as allowed; only an entry that exists with create
                // set to false blocks the user.
                if (pe != null && pe.create == false) {
                    ToastUtils.showLong(getActivity(), "对不起，您尚无权限使用此功能，请联系管理员");
                } else {
                    if (UserManager.getInstance(getActivity()).isTempUser()) {
                        DialogManager.createTempUserDialog(getActivity());
                    } else {
                        UserPointEntity upe = UserPointHelper.getPointByName(
                                getActivity().getApplicationContext(),
                                "create_pub");
                        // When the create_pub point rule is active, open and of type reduce, a
                        // confirmation dialog showing the point cost comes before the compose
                        // screen; in all other cases it opens directly.
                        if (upe != null && upe.status == true
                                && upe.openStatus == true
                                && upe.pointType.equals("reduce")) {
                            DialogManager
                                    .createDialog(
                                            getActivity(),
                                            new DialogManager.DialogClickListener() {
                                                @Override
                                                public void onClick() {
                                                    // Only the leaf id is passed, under the same leaf_id
                                                    // key this fragment reads from its own arguments.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("leaf_id",
                                                            curLeaf.id);
                                                    openActivity(
                                                            NewMsgActivity.class,
                                                            bundle);
                                                    getActivity()
                                                            .overridePendingTransition(
                                                                    com.test.R.anim.push_left_out,
                                                                    R.anim.zoom_exit);
                                                }
                                            },
                                            "投稿需要花费" + upe.point + "积分");
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("leaf_id", curLeaf.id);
                            openActivity(NewMsgActivity.class, bundle);
                            getActivity()
                                    .overridePendingTransition(
                                            com.test.R.anim.push_left_out,
                                            R.anim.zoom_exit);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets the MainActivity sliding menu for a tab position. With three leaves, index 0 gives
     * RIGHT, index 2 gives LEFT_RIGHT and index 1 gives LEFT with touch disabled. A single leaf
     * gives LEFT with full-screen touch.
     */
    private void configSlidingMenu(int index) {
        SlidingMenu menu = ((MainActivity) getActivity()).getSlidingMenu();
        int size = limb.leafs.size();
        // Full-screen touch is the default, and only the branches below that set TOUCHMODE_NONE
        // turn it off.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        if (index == 0 && size > 1) {
            menu.setSlideMode(SlidingMenu.RIGHT);
            // When the side bar kind is bottom, the first tab gets no touch-open and a left menu
            // instead of the right one.
            if (AppDataManager
                    .getInstance(getActivity().getApplicationContext())
                    .getAppEntity().sideBar.kind.equals("bottom")) {
                menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                menu.setSlideMode(SlidingMenu.LEFT);
            }
        } else if (index == size - 1 && size > 1) {
            menu.setSlideMode(SlidingMenu.LEFT_RIGHT);
        } else if (index == 0 && size == 1) {
            menu.setSlideMode(SlidingMenu.LEFT);
        } else {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            menu.setSlideMode(SlidingMenu.LEFT);
        }
    }

    /**
     * The down arrow, which opens the sort popup, shows only when a pub_sort web app exists and
     * the leaf type is liebiao or dianshang2, the same test getItem uses to start those pages in
     * request type 300.
     */
    private void configTitleContainer() {
        if (WebAppManager.getInstance(getActivity().getApplicationContext())
                .hasWebapp("pub_sort")
                && (curLeaf.c_type.systitle
                        .equals("liebiao") || curLeaf.c_type.systitle
                        .equals("dianshang2"))) {
            titleArrowDown.setVisibility(View.VISIBLE);
        } else {
            titleArrowDown.setVisibility(View.GONE);
            // With no arrow and a single leaf, the whole title strip is hidden; nothing in this
            // method shows it again.
            if (limb.leafs.size() == 1) {
                titleContainer.setVisibility(View.GONE);
            }
        }
    }

    private void configWebapp() {
        LogUtil.i("sys", curLeaf.c_type.systitle);
        // Both extra buttons are hidden first, so a leaf that needs application, or has no web
        // apps, leaves them hidden.
        getActivity().findViewById(R.id.right_extra).setVisibility(View.GONE);
        getActivity().findViewById(R.id.right_extra_more).setVisibility(
                View.GONE);

        if (!curLeaf.isRequiredApply) {
            // A copy is made so that removing map entries below does not alter the manager's list.
            List<WebAppEntity> webapps = new ArrayList<WebAppEntity>();
            webapps.addAll(WebAppManager
                    .getInstance(getActivity().getApplicationContext())
                    .getWebAppListByType(1));
            // Map web apps are kept only for the liebiao, dianshang1 and dianshang2 leaf types,
            // and removed for every other type.
            if (!curLeaf.c_type.systitle.equals("liebiao")
                    && !curLeaf.c_type.systitle.equals("dianshang1")
                    && !curLeaf.c_type.systitle.equals("dianshang2")) {
                Iterator<WebAppEntity> it = webapps.iterator();
                while (it.hasNext()) {
                    WebAppEntity e = it.next();
                    if (e.systitle.equals("map")) {
                        it.remove();
                    }
                }
            }

            // The filtered list is stored as the view tag, so the click handlers read the list
            // current at click time rather than a captured one.
            getActivity().findViewById(R.id.right_extra).setTag(webapps);
            getActivity().findViewById(R.id.right_extra_more).setTag(webapps);
            // With two or more web apps, a more button opens a popup list. With exactly one, its
            // icon is placed directly in right_extra. With none, both stay hidden.
            if (webapps.size() > 1) {
                getActivity().findViewById(R.id.right_extra).setVisibility(
                        View.GONE);
                getActivity().findViewById(R.id.right_extra_more)
                        .setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.right_extra_more)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openWebAppExtra(v, (List<WebAppEntity>) v.getTag());
                            }
                        });
            } else if (webapps.size() > 0) {
                getActivity().findViewById(R.id.right_extra).setVisibility(
                        View.VISIBLE);
                getActivity().findViewById(R.id.right_extra_more)
                        .setVisibility(View.GONE);

                ImageView arrowFilter = new ImageView(getActivity());
                arrowFilter.setTag(webapps);
                arrowFilter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                arrowFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the JSON argument for the web app from the current leaf; leaf id
                        // 7 of type liebiao gives {"leaf_id":"7","leaf_type":"liebiao"}.
                        String param = "{\"leaf_id\":\"" + curLeaf.id
                                + "\",\"leaf_type\":\""
                                + curLeaf.c_type.systitle + "\"}";
                        new com.melvalor.appbuild.core.OpenContentHelper(
                                getActivity()).openWebApp(
                                ((List<WebAppEntity>) v.getTag()).get(0).id,
                                param);
                        getActivity().overridePendingTransition(
                                com.test.R.anim.push_left_out, R.anim.zoom_exit);
                    }
                });
                ((ViewGroup) getActivity().findViewById(R.id.right_extra))
                        .removeAllViews();
                ((ViewGroup) getActivity().findViewById(R.id.right_extra))
                        .addView(arrowFilter);
                // The icon uses the shared options, which cache in memory and on disc, so
                // switching tabs does not reload it.
                imageLoader.displayImage(webapps.get(0).icon.selectedUrl,
                        arrowFilter, options);
            }

        }
    }

    /**
     * Relies on getView, so it must be called after onCreateView has returned the inflated layout.
     */
    private void initView() {
        progress = (ProgressBar) getView().findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        // The child fragment manager ties the page fragments' lifecycle to this fragment rather
        // than to the activity.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) getView().findViewById(R.id.vp);
        viewPager.setAdapter(adapter);
        pageIndicator = (TabPageIndicator) getView().findViewById(
                R.id.title_vpi);
        pageIndicator.setViewPager(viewPager, curIndex);
        // The listener is set on the indicator, not the pager, because the indicator takes the
        // pager's listener and forwards page changes to this fragment.
        pageIndicator.setOnPageChangeListener(this);

        titleArrowDown = getView().findViewById(R.id.down_arrow);
        titleContainer = getView().findViewById(R.id.title_container);

        titleArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPubsFilter(v);
            }
        });
    }

    /**
     * Loads the limb for this fragment off the UI thread and then fills the pager on the UI
     * thread. It writes the limbId field from the background thread and the limb, curLeaf and
     * curIndex fields in onPostExecute.
     */
    private class FetchLimbDetailTask extends AsyncTask<Void, Void, ResultData> {
        private Context cxt = null;

        public FetchLimbDetailTask(Context cxt) {
            this.cxt = cxt;
        }

        @Override
        protected ResultData doInBackground(Void... params) {
            ResultData rd = null;
            AppDataManager dataManager = AppDataManager.getInstance(cxt);

            // A blank limbId is resolved from the leaf: the cache is tried first, then the
            // network, and a failure result is returned if neither yields the leaf.
            if (CommonUtil.isBlank(limbId)) {
                // 获取分支id
                LeafEntity le = dataManager.getLeafFromCache(leafId);
                if (le == null) {
                    le = dataManager.getLeafFromNet(leafId);
                    if (le == null) {
                        return ResultManager.createFailData("网络不给力");
                    }
                }
                limbId = le.limb.id;
            }

            if (CommonUtil.isBlank("")) {
                // 获取该分支所有树叶信息
                dataManager.getLimbFromNet(limbId);
                String result = dataManager.getLimbJsonFromCache(limbId);
                if (CommonUtil.isBlank(result)) {
                    rd = ResultManager.createFailData("网络不给力");
                } else {
                    rd = ResultManager.createSuccessData(result);
                }
            } else {
                rd = ResultManager.createSuccessData("");
            }

            return rd;
        }

        @Override
        protected void onPostExecute(ResultData result) {
            // Returns early when isUsable reports false, so no views are touched on a fragment
            // that can no longer use them.
            if (!isUsable()) {
                return;
            }
            if (ResultManager.isOk(result)) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject((String) result.getData());
                    // A parse failure is only logged, and limb keeps its previous value, which is
                    // null on the first load, so the empty-content toast follows.
                    limb = LimbEntity.getInstanceFromJson(jo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (limb == null) {
                    ToastUtils.showShort(getActivity(), "内容为空");

                } else {
                    // The leaf list may be narrowed by permissions here, which is why the size
                    // check and the leaf search below run afterwards.
                    PermissionManager.getInstance(
                            getActivity().getApplicationContext()).limitLeaf(
                            limb);
                    final int size = limb.leafs.size();
                    // With no leaves left, only the title is set and the progress bar is hidden;
                    // the pager stays empty and curLeaf stays null.
                    if (size == 0) {
                        ToastUtils.showShort(getActivity(), "内容为空");
                        ((TextView) getActivity().findViewById(R.id.title))
                                .setText(limb.title);
                        progress.setVisibility(View.GONE);
                        return;
                    }
                    // Finds the requested leaf's position. With leaves A, B, C and leafId equal to
                    // B's id, curIndex becomes 1 and curLeaf becomes B.
                    for (int i = 0; i < size; i++) {
                        LeafEntity le = limb.leafs.get(i);
                        if (le.id.equals(leafId)) {
                            curIndex = i;
                            curLeaf = le;
                            break;
                        }
                    }
                    // When no leaf matched, curIndex is still 0 and curLeaf would stay null, so
                    // the first leaf is taken; a match at index 0 assigns the same leaf again.
                    if (curIndex == 0 && limb.leafs.size() > 0) {
                        curLeaf = limb.leafs.get(0);
                    }


                    ((TextView) getActivity().findViewById(R.id.title))
                            .setText(limb.title);

                    // The header setups run here because onPageSelected has not yet fired for the
                    // initial leaf.
                    configNewPub();
                    configWebapp();

                    progress.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    pageIndicator.setVisibility(View.VISIBLE);

                    configTitleContainer();

                    if (getActivity() instanceof IrregularListContainerFragmentActivity) {
                        // Swipe-back is turned off when the starting tab is not the first,
                        // matching the onPageSelected rule.
                        if (curIndex != 0) {
                            ((IrregularListContainerFragmentActivity) getActivity())
                                    .setSwipeBackEnable(false);
                        }
                    }
                    if (getActivity() instanceof MainActivity) {
                        configSlidingMenu(curIndex);
                    }

                    // The data is handed to the adapter last, after curLeaf is set, so the pages
                    // and the header agree. The indicator must then be refreshed to rebuild its
                    // tabs before the starting tab is selected.
                    adapter.setData(limb.leafs);
                    pageIndicator.notifyDataSetChanged();
                    pageIndicator.setCurrentItem(curIndex);
                }
            } else {
                ToastUtils.showShort(getActivity(), result.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            // The pager and indicator are made visible while loading, and all three header buttons
            // are hidden until onPostExecute sets them for the loaded leaf.
            progress.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.right_extra).setVisibility(
                    View.GONE);
            getActivity().findViewById(R.id.right_extra_more).setVisibility(
                    View.GONE);
            getActivity().findViewById(R.id.right_pub).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the item first, then records the click on a separate thread so the network report does
     * not block the UI thread.
     */
    private void openContent(final PubEntity pub) {
        new com.melvalor.appbuild.core.OpenContentHelper(getActivity())
                .open(pub);
        getActivity().overridePendingTransition(com.test.R.anim.push_left_out,
                R.anim.zoom_exit);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppChannelManager.getInstance(
                        getActivity().getApplicationContext()).clickPub(
                        pub.pubId);
                LogUtil.i("click", "click");
            }
        }).start();
    }

    /**
     * Shows a 100 dp drop-down under the arrow with the two sort labels from PubsFilterAdapter,
     * and applies the chosen order to the page that is showing.
     */
    private void openPubsFilter(View v) {
        ListView lv = new ListView(getActivity());
        final PopupWindow wnd = new PopupWindow(lv, CommonUtil.dip2px(
                getActivity(), 100), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        lv.setBackgroundResource(com.test.R.drawable.base_up_shadow);
        lv.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        lv.setCacheColorHint(0);
        lv.setSelector(android.R.color.transparent);
        lv.setVerticalScrollBarEnabled(false);
        PubsFilterAdapter adapter = new PubsFilterAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The page is found through pageReferenceMap; if that position has no entry, the
                // choice is ignored and only the popup closes.
                BaseIrregularListFragment f = (BaseIrregularListFragment) pageReferenceMap
                        .get(viewPager.getCurrentItem());
                if (f != null) {
                    int requestType = -1;
                    // Row 0 maps to request type 100 and row 1 to 300; any other position would
                    // pass -1.
                    switch (position) {
                        case 0:
                            requestType = 100;
                            break;
                        case 1:
                            requestType = 300;
                            break;
                    }
                    f.reqTask(requestType);
                    PTRViewPagerInListView lstView = f.getListView();
                    // Shows the pull-to-refresh indicator while the reload requested by reqTask
                    // runs, without restarting one that is already running.
                    if (!lstView.isRefreshing()) {
                        lstView.setRefreshing(true);
                    }
                }

                if (wnd.isShowing()) {
                    wnd.dismiss();
                }
            }
        });
        wnd.setOutsideTouchable(true);

        // A background drawable is set together with outside touch, so that taps outside the popup
        // dismiss it.
        wnd.setBackgroundDrawable(getResources().getDrawable(
                android.R.color.transparent));
        wnd.showAsDropDown(v);
    }

    /**
     * Lists the given web apps in a 150 dp popup anchored to the header's right button container,
     * whatever view was tapped. A chosen row opens that web app with the same JSON leaf parameter
     * as the single-icon path.
     */
    private void openWebAppExtra(View v, final List<WebAppEntity> webapps) {
        ListView lv = new ListView(getActivity());
        final PopupWindow wnd = new PopupWindow(lv, CommonUtil.dip2px(
                getActivity(), 150), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        lv.setBackgroundResource(com.test.R.drawable.base_up_shadow);
        lv.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        lv.setCacheColorHint(0);
        lv.setSelector(android.R.color.transparent);
        lv.setVerticalScrollBarEnabled(false);
        WebAppExtraAdapter adapter = new WebAppExtraAdapter(webapps);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long arg3) {
                String param = "{\"leaf_id\":\"" + curLeaf.id
                        + "\",\"leaf_type\":\"" + curLeaf.c_type.systitle
                        + "\"}";
                // The entity comes from the adapter by position, so the row order follows the list
                // passed to WebAppExtraAdapter.
                WebAppEntity webapp = (WebAppEntity) parent.getAdapter()
                        .getItem(position);
                new com.melvalor.appbuild.core.OpenContentHelper(
                        getActivity()).openWebApp(webapp.id, param);
                getActivity().overridePendingTransition(com.test.R.anim.push_left_out,
                        R.anim.zoom_exit);
                if (wnd.isShowing()) {
                    wnd.dismiss();
                }
            }
        });
        wnd.setOutsideTouchable(true);

        wnd.setBackgroundDrawable(getResources().getDrawable(
                android.R.color.transparent));
        wnd.showAsDropDown(getActivity().findViewById(R.id.right_btn_container));
    }

    /**
     * Builds one list page per leaf and records each built page in pageReferenceMap so the sort
     * popup can reach it.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<LeafEntity> leafs = new ArrayList<LeafEntity>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            super.destroyItem(container, position, object);
            // The map entry is dropped when a page is destroyed, so the map holds only pages that
            // are live.
            pageReferenceMap.remove(position);
        }

        @Override
        public int getCount() {
            return leafs.size();
        }

        @Override
        public Fragment getItem(int position) {
            LeafEntity le = leafs.get(position);
            BaseIrregularListFragment f = BaseIrregularListFragment
                    .newInstance(le);
            // For sortable leaves, the same pub_sort and type test as configTitleContainer
            // applies: the page starts in request type 300 with caching off.
            if (WebAppManager
                    .getInstance(getActivity().getApplicationContext())
                    .hasWebapp("pub_sort")
                    && (le.c_type.systitle
                            .equals("liebiao") || le.c_type.systitle
                            .equals("dianshang2"))) {
                f.reqTask(300);
                f.setUseCache(false);
            }
            pageReferenceMap.put(position, f);

            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return leafs.get(position).title;
        }

        /**
         * The incoming list is copied into the adapter's own list, so later changes to limb.leafs
         * do not change the page count unless setData is called again.
         */
        public void setData(List<LeafEntity> leafs) {
            this.leafs.clear();
            this.leafs.addAll(leafs);
            notifyDataSetChanged();
        }
    }

    /**
     * Packs both ids into the arguments under the keys that onActivityCreated reads; passing a
     * blank limbId makes the task derive it from the leaf.
     */
    public static LeafFragment newInstance(String limbId, String leafId) {
        LeafFragment f = new LeafFragment();
        Bundle b = new Bundle();
        b.putString("leaf_id", leafId);
        b.putString("limb_id", limbId);
        f.setArguments(b);
        return f;
    }

    /**
     * Backs the web app popup with its own copy of the list; getItem returns the entity that the
     * popup's click handler casts.
     */
    private class WebAppExtraAdapter extends BaseAdapter {
        private List<WebAppEntity> webApps = new ArrayList<WebAppEntity>();

        public WebAppExtraAdapter(List<WebAppEntity> webApps) {
            this.webApps.addAll(webApps);
        }

        @Override
        public int getCount() {
            return webApps.size();
        }

        @Override
        public Object getItem(int position) {
            return webApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows inflate on first use and are reused afterwards, and each call rebinds the
                // title and icon for the position.
                convertView = getLayoutInflater(getArguments()).inflate(
                        R.layout.row_webapp_extra_item, null);
            }

            ImageView img = (ImageView) convertView.findViewById(R.id.img);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            WebAppEntity wa = (WebAppEntity) getItem(position);
            name.setText(wa.title);
            imageLoader.displayImage(wa.icon.selectedUrl, img, options);

            return convertView;
        }
    }

    /**
     * Two fixed sort labels; the popup's click handler maps their positions to request types.
     */
    private class PubsFilterAdapter extends BaseAdapter {
        private String[] datas = {"默认排序", "离我最近"};

        @Override
        public int getCount() {
            return datas.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns null because the click handler works from the position and never calls
            // getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater(getArguments()).inflate(
                        R.layout.row_pubs_filter_item, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(datas[position]);

            return convertView;
        }
    }
}
