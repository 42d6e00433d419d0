/*
 * Shows the locally stored shop list in a pull-to-refresh list, lets the user narrow it by title,
 * and opens a detail screen for a tapped shop. onCreateView builds the views and listeners, then
 * onActivityCreated creates the adapter and calls initData, which copies
 * AppDataManager.getShopList into shops and hands it to the adapter. A pull starts ShopListTask,
 * which fetches shop data off the main thread and, on success, reloads the same local list through
 * initData. The search box filters shops by a case-insensitive title match and gives only the
 * matches to the adapter, so shops always stays the full, unfiltered source.
 */
package com.melvalor.appbuild.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.entity.ShopEntity;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.ui.ShopDetailActivity;
import com.melvalor.kaoke.a287.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wgf.entity.ResultData;
import com.wgf.fragment.BaseFragment;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    
    /**
     * Wraps the real ListView; onRefreshComplete must be called on it to stop the refresh
     * indicator after each pull.
     */
    private PullToRefreshListView pullToRefreshListView = null;
    private ListView listView = null;
    private ShopListAdapter shopListAdapter = null;
    /**
     * Full list as last loaded by initData; the search filter reads it and the adapter keeps its
     * own copy of whatever it is given.
     */
    private List<ShopEntity> shops = new ArrayList<ShopEntity>();
    /**
     * Built once in onCreateView and passed to the image loader for every row icon in getView.
     */
    private DisplayImageOptions options = null;
    private View searchContainer = null;
    private EditText search = null;
    private List<ShopEntity> shopsSearch = new ArrayList<ShopEntity>();
    /**
     * Flips on each search-button click and is true while the search container is visible.
     */
    private boolean inSearch = false;
    
    /**
     * Requires shopListAdapter to exist, so it can only run from onActivityCreated onward;
     * clearing first keeps repeated calls (initial load plus each successful refresh) from
     * duplicating shops.
     */
    private void initData()
    {
        shops.clear();
        List<ShopEntity> shopList = AppDataManager.getShopList(getActivity()
            .getApplicationContext());
        
        shops.addAll(shopList);
        
        shopListAdapter.setDatas(shops);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here rather than in onCreateView, but listView is already set
        // because the fragment lifecycle runs onCreateView before onActivityCreated.
        shopListAdapter = new ShopListAdapter();
        listView.setAdapter(shopListAdapter);
        initData();
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.search_btn:
            {
                // Closing search empties the box; setText(null) fires the TextWatcher with empty
                // text, which puts the full shops list back into the adapter before the container
                // is hidden.
                if (inSearch)
                {
                    inSearch = false;
                    search.setText(null);
                    searchContainer.setVisibility(View.GONE);
                    
                }
                else
                {
                    inSearch = true;
                    searchContainer.setVisibility(View.VISIBLE);
                }
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // RGB_565 stores 2 bytes per pixel instead of 4, halving icon memory;
        // resetViewBeforeLoading clears a recycled row's icon so it does not show the previous
        // shop's image while the new one loads.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
            .resetViewBeforeLoading(true).build();
        View view = inflater.inflate(com.test.R.layout.view_bottom_loading,
            container, false);
        pullToRefreshListView = (PullToRefreshListView) view
            .findViewById(R.id.list);
        // Every pull starts a new ShopListTask instance, since an AsyncTask can only be executed
        // once.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                new ShopListTask().execute();
            }
        });
        listView = pullToRefreshListView.getRefreshableView();
        // A cache color hint of 0 is transparent, so rows are not drawn over a solid color while
        // scrolling.
        listView.setCacheColorHint(0);
        listView.setSelector(getResources().getDrawable(
            android.R.color.transparent));
        listView.setDivider(getResources().getDrawable(
            R.drawable.shop_list_divider));
        listView.setOnItemClickListener(this);
        searchContainer = view.findViewById(R.id.search);
        search = (EditText) view.findViewById(R.id.search_box);
        search.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                // Example: typing "Tea" gives "tea", which matches a title "Green TEA House"
                // because both sides are lowercased; the matches go into a new list and shops is
                // left untouched.
                if (s.length() != 0)
                {
                    String str = s.toString().toLowerCase();
                    
                    List<ShopEntity> searchResult = new ArrayList<ShopEntity>();
                    for (int i = 0; i < shops.size(); i++)
                    {
                        // Each shop's title must be non-null here, or toLowerCase throws during
                        // typing.
                        if (shops.get(i).title.toLowerCase().contains(str))
                        {
                            searchResult.add(shops.get(i));
                        }
                    }
                    shopListAdapter.setDatas(searchResult);
                }
                else
                {
                    shopListAdapter.setDatas(shops);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.search_btn).setOnClickListener(this);
        return view;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        // Taking the item from the parent rather than from shops means the tapped row maps to the
        // current adapter content, filtered or not.
        ShopEntity shopEntity = (ShopEntity) parent
            .getItemAtPosition(position);
        // All extras are strings; thumbnaiEntity and coordEntity must be non-null or building the
        // bundle throws before the activity opens.
        Bundle bundle = new Bundle();
        bundle.putString("extra_shop_id", shopEntity.id);
        bundle.putString("extra_shop_title", shopEntity.title);
        bundle.putString("extra_shop_descr", shopEntity.descr);
        bundle.putString("extra_shop_icon_url",
            shopEntity.thumbnaiEntity.url);
        bundle.putString("extra_shop_address",
            shopEntity.getShowAddr());
        bundle.putString("extra_shop_lat",
            shopEntity.coordEntity.lat);
        bundle.putString("extra_shop_lng",
            shopEntity.coordEntity.longa);
        
        openActivity(ShopDetailActivity.class, bundle);
        // Called right after starting the activity so the transition applies to that launch.
        getActivity().overridePendingTransition(com.test.R.anim.push_left_out,
            R.anim.zoom_exit);
    }
    
    /**
     * Holds a row's three child views so recycled rows skip findViewById on each getView call.
     */
    static class ViewHolder
    {
        ImageView icon;
        TextView title;
        TextView descr;
    }
    
    private class ShopListAdapter extends BaseAdapter
    {
        /**
         * The adapter's own copy of the rows; lists passed to setDatas can change later without
         * affecting what is shown until setDatas is called again.
         */
        private List<ShopEntity> datas = new ArrayList<ShopEntity>();
        
        @Override
        public int getCount()
        {
            return datas.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return datas.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // Inflating with the parent but attachToRoot false applies the parent's layout
                // params while leaving attachment to the ListView.
                convertView = getLayoutInflater(getArguments()).inflate(
                    R.layout.row_shop_list_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.descr = (TextView) convertView.findViewById(R.id.descr);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // All fields are set on every call, because a recycled view still shows the content of
            // the row it last displayed.
            ShopEntity shop = datas.get(position);
            holder.title.setText(shop.title);
            holder.descr.setText(shop.descr);
            ImageLoader.getInstance().displayImage(shop.thumbnaiEntity.url,
                holder.icon, options);
            
            return convertView;
        }
        
        /**
         * Copies the given list, then notifyDataSetChanged makes the ListView redraw using the new
         * count and rows.
         */
        public void setDatas(List<ShopEntity> datas)
        {
            this.datas.clear();
            this.datas.addAll(datas);
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the views
     * are touched only in onPostExecute.
     */
    private class ShopListTask extends AsyncTask<Object, Void, ResultData>
    {
        
        @Override
        protected ResultData doInBackground(Object... objects)
        {
            // The fetched result is used only to judge success; the rows themselves are reread
            // from AppDataManager.getShopList by initData.
            return AppDataManager.getInstance(
                getActivity().getApplicationContext()).fetchShopData();
        }
        
        @Override
        protected void onPostExecute(ResultData resultData)
        {
            // When isUsable() is false the result is dropped and the refresh indicator is not
            // reset.
            if (isUsable())
            {
                // The refresh indicator stops before branching, so it ends on both success and
                // failure.
                pullToRefreshListView.onRefreshComplete();
                if (ResultManager.isOk(resultData))
                {
                    initData();
                }
                else
                {
                    ToastUtils.showShort(getActivity(), "网络不给力");
                }
            }
        }
    }
}
