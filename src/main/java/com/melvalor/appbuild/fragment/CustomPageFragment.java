/*
 * Builds a scrollable page from a stored page description. onCreateView looks up the page by the
 * id given to newInstance, adjusts the host activity's title bar and sliding menu, and then
 * initView places every top-level control into an AbsoluteLayout. Positions and sizes are counted
 * in grid units and multiplied by standardSquare, which is the screen width divided by the page's
 * column count, so initView must set that value before any make* method runs. Banners, grids and
 * module tiles each inflate a layout through createItemRootView, which applies the background and
 * click handling. A grid that holds a LeafContent child is filled later by BuildLeafContentTask,
 * which fetches publications in the background and renders them as Module2 rows.
 */
package com.melvalor.appbuild.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.entity.custompage.AbsBaseCustomEntity;
import com.melvalor.appbuild.entity.custompage.BannerEntity;
import com.melvalor.appbuild.entity.custompage.BannerItemEntity;
import com.melvalor.appbuild.entity.custompage.GridEntity;
import com.melvalor.appbuild.entity.custompage.LeafContentEntity;
import com.melvalor.appbuild.entity.custompage.Module2Entity;
import com.melvalor.appbuild.entity.custompage.ModuleEntity;
import com.melvalor.appbuild.entity.custompage.PageEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.CustomPageManager;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.view.AutoScrollViewPager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.MainActivity;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.CirclePageIndicator;
import com.wgf.entity.ResultData;
import com.wgf.fragment.BaseFragment;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 自定义页面Fragment */
public class CustomPageFragment extends BaseFragment {
    private ScrollView scrollView = null;
    private AbsoluteLayout container = null;
    /**
     * Pixels per grid unit, set by initView. Every position, size, padding and icon dimension is a
     * unit count times this value.
     */
    private int standardSquare;
    private PageEntity page = null;
    private OpenContentHelper openContentHelper = null;
    private CustomPageManager cpm = null;
    /**
     * Shared image options for backgrounds, thumbnails and icons: disk cache only, power-of-two
     * downsampling and RGB_565 to reduce bitmap memory. They are built in onCreateView before
     * initView uses them.
     */
    private DisplayImageOptions itemBgOptions = null;

    /**
     * Inflates layoutId without attaching it to parent and paints the entity's background color.
     * If the layout has a bg_img view, that view is shown and loaded when a background image URL
     * is set, and hidden otherwise.
     */
    private View createItemRootView(final AbsBaseCustomEntity entity, ViewGroup parent, int layoutId) {
        LayoutInflater inflater = getLayoutInflater(getArguments());
        View view = inflater.inflate(layoutId, parent, false);
        view.setBackgroundColor(Color.parseColor(entity.getBgColor()));

        // 加载背景图
        String bgImgUrl = entity.bgImgUrl;
        ImageView img = (ImageView) view.findViewById(R.id.bg_img);
        if (img != null) {
            if (!CommonUtil.isBlank(bgImgUrl)) {
                img.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(bgImgUrl, img, itemBgOptions);
            } else {
                img.setVisibility(View.GONE);
            }
        }

        // The entity is stored as the tag because CustomWidgetClickListener reads its action
        // fields from it. A negative actionId leaves the view with no listener, so it is not
        // clickable.
        if (entity.actionId >= 0) {
            view.setTag(entity);
            view.setOnClickListener(new CustomWidgetClickListener());
        }
        return view;
    }

    /**
     * Rebuilds the whole page. It clears the container, derives standardSquare, and then wraps
     * each top-level control's view in a positioned FrameLayout. Types with empty branches (Page,
     * BannerItem, LeafContent) and unknown types still get an empty container added at their
     * position.
     */
    private void initView() {
        // 重新清理容器
        container.removeAllViews();

        // 算出一格代表的标准像素
        standardSquare = getResources().getDisplayMetrics().widthPixels / page.column;

        // 设置背景
        scrollView.setBackgroundColor(Color.parseColor(page.getBgColor()));

        for (AbsBaseCustomEntity ce : page.controls) {
            String type = ce.type;
            View view = null;

            // The container is created before the type check so that BuildLeafContentTask can fill
            // it later, after the request returns.
            FrameLayout itemContainer = makeItemContainer(ce);

            if (type.equals("Page")) {

            } else if (type.equals("Banner")) {
                view = makeBanner((BannerEntity) ce);

            } else if (type.equals("BannerItem")) {

            } else if (type.equals("Grid")) {
                // Only the first LeafContent child starts a task. Because makeGrid is then
                // skipped, none of the grid's other children are drawn.
                boolean hasLeafFlag = false;
                for (AbsBaseCustomEntity child : ce.controls) {
                    if (child.type.equals("LeafContent")) {
                        hasLeafFlag = true;
                        new BuildLeafContentTask(itemContainer, (GridEntity) ce).execute();
                        break;
                    }
                }

                // 没有LeafContent才添加吧
                if (!hasLeafFlag) {
                    view = makeGrid((GridEntity) ce);
                }

            } else if (type.equals("LeafContent")) {

            } else if (type.equals("Module")) {
                view = makeModuleItem((ModuleEntity) ce);

            } else if (type.equals("Module2")) {
                view = makeModule2Item((Module2Entity) ce);
            }

            // view stays null for a grid with a leaf and for the empty branches, so the container
            // is added with no content.
            if (view != null) {
                itemContainer.addView(view);
            }

            container.addView(itemContainer);
        }
    }

    /**
     * Builds an auto-scrolling pager whose pages come from BannerAdapter and binds the circle
     * indicator to it. Scrolling starts at once, using the entity's interval.
     */
    private View makeBanner(BannerEntity bannerEntity) {
        View view = createItemRootView(bannerEntity, null, R.layout.view_custom_page_banner);

        BannerAdapter adapter = new BannerAdapter(bannerEntity);
        AutoScrollViewPager viewPager = ((AutoScrollViewPager) view.findViewById(R.id.header_vp));
        viewPager.setAdapter(adapter);
        viewPager.setInterval(bannerEntity.getInterval());
        viewPager.startAutoScroll(bannerEntity.getInterval());
        viewPager.setBorderAnimation(false);
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.circle_vpi);
        circlePageIndicator.setViewPager(viewPager);

        // The pager is registered as an ignored view so that horizontal swipes on the banner move
        // its pages instead of opening the sliding menu.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getSlidingMenu().addIgnoredView(viewPager);
        }

        return view;
    }

    /**
     * Splits the grid's area into columns × rows equal cells and places each child in a container
     * spanning its column and row spans. Children of type Grid or LeafContent get empty cells
     * here, so nesting stops at one level.
     */
    private View makeGrid(GridEntity ge) {
        AbsoluteLayout grid = (AbsoluteLayout) createItemRootView(ge, null, R.layout.view_custom_page_grid);

        // Example: posWidth 4 with standardSquare 270 and 3 columns gives cells 4*270/3 = 360
        // pixels wide. The integer division truncates any remainder.
        int gridItemWidth = ge.posWidth * standardSquare / ge.columns;
        int gridItemHeight = ge.posHeight * standardSquare / ge.rows;
        for (AbsBaseCustomEntity ie : ge.controls) {
            String type = ie.type;
            View view = null;

            if (type.equals("Page")) {

            } else if (type.equals("Banner")) {
                view = makeBanner((BannerEntity) ie);

            } else if (type.equals("BannerItem")) {

            } else if (type.equals("Grid")) {

            } else if (type.equals("LeafContent")) {

            } else if (type.equals("Module")) {
                view = makeModuleItem((ModuleEntity) ie);

            } else if (type.equals("Module2")) {
                view = makeModule2Item((Module2Entity) ie);
            }

            // Unlike in initView, the container is created after the view. Types with empty
            // branches still occupy their cell.
            FrameLayout itemContainer = makeGridItemContainer(ie, gridItemWidth, gridItemHeight);
            if (view != null) {
                itemContainer.addView(view);
            }

            grid.addView(itemContainer);
        }

        return grid;
    }

    /**
     * Positions are in cell units relative to the grid: a child at gridColumn 2 with span 1 and
     * 360-pixel cells gets x 720 and width 360. Padding still scales by standardSquare rather than
     * by cell size, and the int cast truncates fractional padding.
     */
    private FrameLayout makeGridItemContainer(AbsBaseCustomEntity bge, int gridItemWidth, int gridItemHeight) {
        FrameLayout itemContainer = new FrameLayout(getActivity());

        AbsoluteLayout.LayoutParams itemContainerParams = new AbsoluteLayout.LayoutParams(bge.gridColumnSpan
                * gridItemWidth, bge.gridRowSpan * gridItemHeight, bge.gridColumn * gridItemWidth, bge.gridRow
                * gridItemHeight);
        itemContainer.setLayoutParams(itemContainerParams);
        itemContainer.setPadding((int) (bge.pLeft * standardSquare), (int) (bge.pTop * standardSquare),
                (int) (bge.pRight * standardSquare), (int) (bge.pBottom * standardSquare));

        return itemContainer;
    }

    /**
     * Positions a top-level control on the page in grid units: posLeft 1 and posWidth 2 at 270
     * pixels per unit give x 270 and width 540. Fractional padding values are truncated to whole
     * pixels.
     */
    private FrameLayout makeItemContainer(AbsBaseCustomEntity ce) {
        FrameLayout itemContainer = new FrameLayout(getActivity());

        AbsoluteLayout.LayoutParams itemContainerParams = new AbsoluteLayout.LayoutParams(ce.posWidth
                * standardSquare, ce.posHeight * standardSquare, ce.posLeft * standardSquare, ce.posTop
                * standardSquare);
        itemContainer.setLayoutParams(itemContainerParams);
        itemContainer.setPadding((int) (ce.pLeft * standardSquare), (int) (ce.pTop * standardSquare),
                (int) (ce.pRight * standardSquare), (int) (ce.pBottom * standardSquare));

        return itemContainer;
    }

    /**
     * Renders a list-style tile with a title, a thumbnail, and either a description (kind zx) or a
     * price pair (kind ds). Any other kind keeps the layout's default visibility for these views.
     */
    private View makeModule2Item(Module2Entity me) {
        View view = createItemRootView(me, null, R.layout.view_custom_page_module2);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(me.text);

        ImageView thum = (ImageView) view.findViewById(R.id.thumbnail);
        // With no thumbnail, the image width is set to 1 pixel instead of hiding the view, so the
        // view stays in the RelativeLayout.
        if (CommonUtil.isBlank(me.thumbnail)) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) thum.getLayoutParams();
            rlp.width = 1;
            thum.setLayoutParams(rlp);
        } else {
            ImageLoader.getInstance().displayImage(me.thumbnail, thum, itemBgOptions);
        }

        TextView descr = (TextView) view.findViewById(R.id.descr);
        TextView price = (TextView) view.findViewById(R.id.price);
        TextView prePrice = (TextView) view.findViewById(R.id.pre_price);
        prePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中间删除线
        View priceContainer = view.findViewById(R.id.price_container);

        // For ds, the price row replaces the description. The struck-through second price shows
        // only when descr is set, and the strike flag is cleared when price is blank.
        if (me.kind.equals("ds")) {
            descr.setVisibility(View.GONE);
            priceContainer.setVisibility(View.VISIBLE);

            if (CommonUtil.isBlank(me.price)) {
                price.setVisibility(View.GONE);
                // 只是省去原价了吗...
                prePrice.getPaint().setFlags(0);
            } else {
                price.setVisibility(View.VISIBLE);
            }

            if (CommonUtil.isBlank(me.descr)) {
                prePrice.setVisibility(View.GONE);
            } else {
                prePrice.setVisibility(View.VISIBLE);
            }

        } else if (me.kind.equals("zx")) {
            descr.setVisibility(View.VISIBLE);
            priceContainer.setVisibility(View.GONE);
        }

        // These texts are set after the visibility choices, for every kind. Hidden views simply
        // keep their text.
        descr.setText(me.descr);
        price.setText(me.price + "元");
        prePrice.setText(me.descr + "元");

        return view;
    }

    /**
     * Renders an icon-and-title tile. The title uses the entity's font color, size in sp and
     * gravity inside the FrameLayout. The icon is sized in grid units, so iconWidth 1 at 270
     * pixels per unit gives a 270-pixel icon. A blank text or icon URL hides the matching view.
     */
    private View makeModuleItem(ModuleEntity me) {
        View view = createItemRootView(me, null, R.layout.view_custom_page_module);

        TextView text = (TextView) view.findViewById(R.id.title);
        if (!CommonUtil.isBlank(me.text)) {
            text.setVisibility(View.VISIBLE);
            text.setText(me.text);
            // fontColor must be a string that Color.parseColor accepts, otherwise building the
            // page throws IllegalArgumentException.
            text.setTextColor(Color.parseColor(me.fontColor));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, me.fontSize);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, me.titleLayoutGravity);
            text.setLayoutParams(lp);
        } else {
            text.setVisibility(View.GONE);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        String iconUrl = me.iconUrl;
        if (!CommonUtil.isBlank(iconUrl)) {
            icon.setVisibility(View.VISIBLE);
            int iw = me.iconWidth * standardSquare;
            int ih = me.iconHeight * standardSquare;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iw, ih, me.iconLayoutGravity);
            icon.setLayoutParams(lp);
            ImageLoader.getInstance().displayImage(iconUrl, icon, itemBgOptions);
        } else {
            icon.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The page id is carried in the arguments bundle so it survives fragment re-creation.
     * onCreateView reads it back under the same key.
     */
    public static CustomPageFragment newInstance(int id) {
        CustomPageFragment fragment = new CustomPageFragment();
        Bundle args = new Bundle();
        args.putInt("page_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks up the page. If none is found, because there are no arguments or the id is unknown, it
     * returns the base fragment's view. Otherwise it configures the activity's title bar and
     * sliding menu, inflates the scroll container and builds the page. itemBgOptions and
     * openContentHelper must be assigned before initView, because item views and click listeners
     * use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.cpm = CustomPageManager.getInstance(getActivity().getApplicationContext());

        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is absent, so that id is looked up.
            int id = args.getInt("page_id");
            page = this.cpm.getPageById(id);
        }

        View view = null;
        if (page == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            super.onCreateView(inflater, container, savedInstanceState);

            if (getActivity() instanceof MainActivity) {
                // The filter bar is shown only while FilterManager reports a filter.
                if (FilterManager.getInstance(getActivity()).hasFilter()) {
                    getActivity().findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
                } else {
                    getActivity().findViewById(R.id.filter_container).setVisibility(View.GONE);
                }

                ((ImageView) getActivity().findViewById(R.id.center)).setImageResource(R.drawable.ic_title);
                ((ImageView) getActivity().findViewById(R.id.center)).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.left_extra).setVisibility(View.GONE);
                getActivity().findViewById(R.id.right_extra).setVisibility(View.GONE);
                getActivity().findViewById(R.id.right_extra_more).setVisibility(View.GONE);
                getActivity().findViewById(R.id.right_pub).setVisibility(View.GONE);

                SlidingMenu slidingMenu = ((MainActivity) getActivity()).getSlidingMenu();
                slidingMenu.setTouchModeAbove(1);
                slidingMenu.setSlideMode(0);
            }

            // scrollView and container are taken from this layout, and initView needs both of
            // them.
            view = inflater.inflate(com.test.R.layout.slidingmenumain, container, false);
            scrollView = (ScrollView) view.findViewById(R.id.scrollView);
            this.container = (AbsoluteLayout) view.findViewById(R.id.abs_container);

            this.itemBgOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();

            this.openContentHelper = new OpenContentHelper(getActivity());

            initView();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Inflates one page per banner item up front and keeps them in items. instantiateItem attaches
     * the stored view and destroyItem detaches it. The view itself is the key that
     * isViewFromObject compares.
     */
    private class BannerAdapter extends PagerAdapter {
        private List<View> items = new ArrayList<View>();

        public BannerAdapter(BannerEntity be) {
            for (BannerItemEntity bie : be.banners) {
                View view = getLayoutInflater(getArguments()).inflate(R.layout.view_custom_page_banner_item, null);

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(bie.descr);

                ImageView img = (ImageView) view.findViewById(R.id.img);
                ImageLoader.getInstance().displayImage(bie.bgImgUrl, img, itemBgOptions);

                // Uses the same rule as createItemRootView: only items with a non-negative
                // actionId become clickable.
                if (bie.actionId >= 0) {
                    view.setTag(bie);
                    view.setOnClickListener(new CustomWidgetClickListener());
                }
                items.add(view);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(items.get(position));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(items.get(position));
            return items.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Walks the view tree depth-first. For each ImageView showing a bitmap that is not yet
     * recycled, it detaches the bitmap before recycling it, so the view never draws a recycled
     * bitmap.
     */
    private void recycleImageView(View parent) {
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) {
                recycleImageView(vg.getChildAt(i));
            }
        } else if (parent instanceof ImageView) {
            ImageView iv = (ImageView) parent;
            Drawable drawable = iv.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    iv.setImageBitmap(null);
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Reads the entity stored as the view's tag and dispatches on actionClick to the matching
     * OpenContentHelper call, passing actionValue. An unmatched action does nothing.
     */
    private class CustomWidgetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AbsBaseCustomEntity bge = (AbsBaseCustomEntity) v.getTag();
            String actionValue = bge.actionValue;

            if (bge.actionClick.equals("open_pub")) {
                openContentHelper.open(actionValue, 300);
            } else if (bge.actionClick.equals("open_leaf")) {
                openContentHelper.openLeaf(actionValue);
            } else if (bge.actionClick.equals("open_web_app")) {
                openContentHelper.openWebApp(actionValue, bge.actionData);
            } else if (bge.actionClick.equals("open_diy_page")) {
                // open_diy_page needs actionValue to be an integer string, otherwise
                // Integer.valueOf throws NumberFormatException.
                openContentHelper.openCustomPage(Integer.valueOf(actionValue));
            } else if (bge.actionClick.equals("open_link")) {
                openContentHelper.openWebLink(actionValue);
            } else if (bge.actionClick.equals("open_base")) {
                openContentHelper.openBase(actionValue);
            }
        }
    }

    /**
     * Fills one grid's container with the publications of the grid's first LeafContent.
     * doInBackground fetches a JSON array over HTTP off the main thread, and onPostExecute turns
     * each entry into a Module2 tile and stacks the tiles vertically. The task may finish after
     * the fragment is gone, so isUsable is checked in both phases before the activity is touched.
     */
    private class BuildLeafContentTask extends AsyncTask<Void, Void, ResultData> {
        private FrameLayout itemContainer = null;
        private GridEntity grid = null;
        private LeafContentEntity leafContent = null;
        private LeafEntity leaf = null;

        /**
         * Assumes the grid has a LeafContent child, which initView checks before creating the
         * task. Without one, leafContent stays null and reading its leaf throws.
         */
        public BuildLeafContentTask(FrameLayout itemContainer, GridEntity bge) {
            this.itemContainer = itemContainer;
            this.grid = bge;

            for (AbsBaseCustomEntity child : bge.controls) {
                if (child.type.equals("LeafContent")) {
                    this.leafContent = (LeafContentEntity) child;
                    break;
                }
            }

            leaf = leafContent.leaf;
        }

        @Override
        protected ResultData doInBackground(Void... params) {
            ResultData rd = null;

            // A null leaf or an unusable fragment skips the request and yields null.
            if (leaf == null || !isUsable()) {
                return null;
            }

            FilterManager fm = FilterManager.getInstance(getActivity().getApplicationContext());
            // The filter id stays 0 when no filter is active.
            int filterId = 0;
            if (fm.hasFilter()) {
                filterId = fm.getFilterId();
            }

            // The leaf id and the filter id fill the first and last placeholders. The three middle
            // values are constants.
            String url = String.format("http://content.example/iapi/app/%s/publication/%s/%s/%s/%s/", leaf.id,
                    "0", 20, "0", "" + filterId);
            rd = APIHttp.get(url, getActivity().getApplicationContext());

            return rd;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {

            if (!isUsable() || !ResultManager.isOk(resultData)) {
                return;
            }

            // 有数据
            try {
                // The response data is parsed as a JSON array string. Parse errors go to the catch
                // below and leave the container unchanged.
                JSONArray arr = new JSONArray((String) resultData.getData());
                if (arr == null || arr.length() <= 0) {
                    return;
                }

                List<PubEntity> list = new ArrayList<PubEntity>();
                for (int i = 0, n = arr.length(); i < n; i++) {
                    JSONObject json = arr.optJSONObject(i);
                    list.add(PubEntity.getInstanceFromJson(json));
                }

                // 每项多出1像素是边框
                int itemHeight = grid.posHeight * standardSquare;
                // Example: if dip2px returns 172 pixels for 86 dp, each row is 173 pixels, and 20
                // rows make the container 3460 pixels tall.
                int cellHeight = CommonUtil.dip2px(getActivity(), 86) + 1;

                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) itemContainer.getLayoutParams();
                // The container height becomes the row count times the row height, replacing the
                // size from the grid's posHeight, and its width is set to match the parent.
                lp.height = list.size() * cellHeight;
                lp.width = LayoutParams.MATCH_PARENT;
                itemContainer.setLayoutParams(lp);

                // A fresh grid root view is inflated so the rows get the grid's background color,
                // image and click handling.
                AbsoluteLayout grid = (AbsoluteLayout) createItemRootView(this.grid, null, R.layout.view_custom_page_grid);
                LinearLayout subItemContainer = new LinearLayout(getActivity());
                subItemContainer.setOrientation(LinearLayout.VERTICAL);
                subItemContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 0, 0));

                for (PubEntity pub : list) {
                    // Each converted item goes through the same Module2 rendering as a static
                    // tile, with its height forced to one cell.
                    Module2Entity me2 = convertPubToModule2(pub);
                    View view = makeModule2Item(me2);
                    view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));
                    subItemContainer.addView(view);
                }

                grid.addView(subItemContainer);
                itemContainer.addView(grid);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps a publication to a Module2 entity. When the leaf's systitle contains dianshang, it
         * becomes kind ds with price from the article's desc and descr from its source. Otherwise
         * it becomes kind zx with descr from desc. actionId 0 makes the tile clickable, and a tap
         * opens the publication by pubId.
         */
        private Module2Entity convertPubToModule2(PubEntity pe) {
            Module2Entity me2 = null;
            if (pe != null) {
                me2 = new Module2Entity();

                String systitle = leaf.c_type.systitle;
                me2.type = "Module2";
                if (systitle.contains("dianshang")) {
                    me2.kind = "ds";
                    me2.price = pe.article.desc;
                    me2.descr = pe.article.source;
                } else {
                    me2.kind = "zx";
                    me2.descr = pe.article.desc;
                }

                me2.text = pe.article.title;
                me2.thumbnail = pe.article.getThumbnail();

                me2.actionClick = "open_pub";
                me2.actionValue = pe.pubId;
                me2.actionId = 0;
            }

            return me2;
        }
    }
}
