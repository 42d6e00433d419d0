/*
 * Shows one shop's page as a list. Its headers hold the shop's title, description and blurred
 * cover image, a grid of sub-channels, and an optional address row, and each item row below them
 * holds up to four product tiles. Rows come from ShopDetailWorkerThread tasks. The first task
 * reads the cached first page, the handler then starts a network fetch of page 0, and later pages
 * are appended when the last row becomes visible. Each task posts its ResultData to the
 * main-thread handler, tagged with its task id, and only the handler changes shopItemEntities
 * before notifying the adapter. Scroll callbacks fade the top title in as the detail header leaves
 * the screen, and snap the header to one of two resting points when scrolling stops.
 */
package com.melvalor.appbuild.ui;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.entity.ShopItemEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.appbuild.utils.ViewUtils;
import com.melvalor.appbuild.view.ExpandableHeightGridView;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopDetailActivity extends BaseActivity implements
		OnClickListener, OnScrollListener, OnLastItemVisibleListener {
	
	/**
	 * Prefix of the per-shop cache key built in fetchData and loadCache, so changing it leaves
	 * pages cached under the old key unread.
	 */
	private static final String TAG = "ShopDetailActivity";
	/**
	 * Keys of the launching intent's extras, read once in onCreate; the shop id is required, while
	 * a missing lat or lng only hides the address header.
	 */
	public static final String EXTRA_SHOP_ID = "extra_shop_id";// 商店id		
	public static final String EXTRA_SHOP_TITLE = "extra_shop_title";// 商店标题
	public static final String EXTRA_SHOP_DESCR = "extra_shop_descr";// 商店简介
	public static final String EXTRA_SHOP_ICON_URL = "extra_shop_icon_url";// 商店封面图url
	public static final String EXTRA_SHOP_ADDRESS = "extra_shop_address";//商店地址
	public static final String EXTRA_SHOP_LAT = "extra_shop_lat";//纬度
	public static final String EXTRA_SHOP_LNG = "extra_shop_lng";//经度
	
	
	/**
	 * Each value serves both as a worker's task id and as Message.what, so the handler routes each
	 * result by it; the values only need to be distinct.
	 */
	private static final int TASK_LOAD_CACHE = 90;
	private static final int TASK_REFRESH = 100;
	private static final int TASK_LOAD_MORE = 200;	
	
	/**
	 * These empty defaults remain only when the intent has no extras; when extras exist but a key
	 * is absent, Bundle.getString yields null instead.
	 */
	private String shopId = "";
	private String shopTitle = "";
	private String shopDescr = "";
	private String shopIconUrl = "";
	private String shopAddres = "";
	private String shopLat = "";
	private String shopLng = "";
	
	
	private PullToRefreshListView pullToRefreshListView = null;
	private ListView listView = null;	
	private HeaderLimbGridAdapter headerLimbGridAdapter = null;
	private ShopDetailListAdapter shopDetailListAdapter = null;
	private View detailHeader = null;//商店介绍	
	private View limbHeader = null;//商店分类
	private View gpsHeader = null;//商店gps
	private TextView gradientTitle = null;//渐变标题
	private DisplayImageOptions options = null;
	private OpenContentHelper openContentHelper = null;
	/**
	 * Sub-channels of this shop, loaded in onCreate and read by HeaderLimbGridAdapter; the grid
	 * header is built only when this list is non-empty.
	 */
	private List<LimbEntity> limbs = null;
	
	/**
	 * Backing list of ShopDetailListAdapter, changed only inside the handler on the main thread
	 * while workers build separate lists, so adapter reads and list changes stay on one thread.
	 */
	private List<ShopItemEntity> shopItemEntities = new ArrayList<ShopItemEntity>();
	
	/**
	 * Last started background task; onRefresh and onLastItemVisible check isAlive on it so a new
	 * task doesn't start while one is still running.
	 */
	private Thread workerThread = null;
	/**
	 * Last page loaded successfully; refresh sets it to 0 and loadmore raises it, both on worker
	 * threads.
	 */
	private int curPage = 0;// 当前页码      	
	
	/**
	 * Handler() binds to the looper of the thread creating it, here the main thread that
	 * constructs the activity, so handleMessage may touch views and the adapter.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Results that arrive after the activity starts finishing are dropped, so a closing
			// screen's views aren't updated.
			if(isFinishing()) return;
			// On success the data is a List<ShopItemEntity> already parsed on the worker thread;
			// fetchData and loadCache put it there.
			ResultData result = (ResultData) msg.obj;
			switch (msg.what) {
			// Refresh replaces every row with page 0; on failure the current rows stay shown.
			case TASK_REFRESH://刷新数据
				if(ResultManager.isOk(result)){
					shopItemEntities.clear();
					shopItemEntities.addAll((List<ShopItemEntity>) result.getData());
                    shopDetailListAdapter.notifyDataSetChanged();
				}
				break;
			case TASK_LOAD_CACHE:
				if(ResultManager.isOk(result)){
					shopItemEntities.clear();
					shopItemEntities.addAll((List<ShopItemEntity>) result.getData());
                    shopDetailListAdapter.notifyDataSetChanged();
				}
				// Cache load always chains into a network refresh, even when the cache was empty
				// or failed, so cached rows show first and fresh ones replace them.
				// The cache thread may still be returning from run when this arrives; its work is
				// done, so the refresh starts without waiting for it to end.
				if (((ShopDetailWorkerThread) workerThread).taskId == TASK_LOAD_CACHE) {
					workerThread = new ShopDetailWorkerThread(TASK_REFRESH);
					workerThread.start();
				} else {
					onRefresh();
				}
				break;
			// Load-more appends the next page; a failed page leaves the list unchanged.
			case TASK_LOAD_MORE://加载更多
				if(ResultManager.isOk(result)){					
					shopItemEntities.addAll((List<ShopItemEntity>) result.getData());
                    shopDetailListAdapter.notifyDataSetChanged();
				}
				break;
			}
			
		};
	};
	
	/**
	 * Starts a refresh only when no worker is running; otherwise the request is dropped, not
	 * queued.
	 */
	private void onRefresh() {
		if (workerThread != null && !workerThread.isAlive()) {
			workerThread = new ShopDetailWorkerThread(TASK_REFRESH);
			workerThread.start();
		}
	}
	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
    }	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.melvalor.kaoke.a287.R.id.back:/*返回按钮*/
			onBackPressed();
			break;
		case com.melvalor.kaoke.a287.R.id.container:/*商店地址*/
			// Routing goes through a web app looked up by its system title; when none is found,
			// this click does nothing.
			WebAppEntity webAppEntity = WebAppManager.getInstance(getApplicationContext()).
					getWebAppBySystitle("map/route");
			if(webAppEntity != null){//web_app存在
				// Location is passed as JSON with latitude under y and longitude under x, e.g. lat
				// 31.2 and lng 121.5 give {"y":"31.2","x":"121.5"}.
				String shopLocationJson = "{\"y\":\"" + shopLat + "\",\"x\":\"" + shopLng + "\"}";
				openContentHelper.openWebApp(webAppEntity.id, shopLocationJson);
				overridePendingTransition(R.anim.push_left_out, R.anim.dream_exit);
			}
			break;
		}		
	}
	
	
	/**
	 * 导航栏子项的ViewHolder
	 */
	static class ViewHolderHeaderLimb{
		ImageView icon;
		TextView title;	
	}
	
	/**
	 * 商店详细信息--导航栏
	 * @ClassName: HeaderLimbGridAdapter
	 */
	private class HeaderLimbGridAdapter extends BaseAdapter{
		
		/**
		 * Reads limbs directly; onCreate only creates this adapter after checking that limbs is
		 * non-empty.
		 */
		@Override
		public int getCount() {
			return limbs.size();
		}

		@Override
		public Object getItem(int pos) {
			return limbs.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolderHeaderLimb holder = null;
			// Rows are recycled: a new cell inflates its layout and caches its views in a holder
			// tag, and a reused cell reads the holder back.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.row_shop_detail_limb_header_item, parent, false);
				holder = new ViewHolderHeaderLimb();
				holder.icon = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.icon);
				holder.title = (TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.title);				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolderHeaderLimb)convertView.getTag();
			}			
			LimbEntity limbEntity = (LimbEntity)getItem(pos);
			holder.title.setText(limbEntity.title);
			// The shared options reset the view before loading, so a recycled cell doesn't show
			// the previous icon while the new one loads.
			ImageLoader.getInstance().displayImage(limbEntity.icon.normalUrl, holder.icon, options);
			return convertView;
		}

	}
	
	/**
	 * 商店列表子项的ViewHolder
	 */
	static class ViewHolderShopDetail{
		TextView title;
		TextView more;
		RelativeLayout pubContainer;		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			shopId = extras.getString(EXTRA_SHOP_ID);
			shopTitle = extras.getString(EXTRA_SHOP_TITLE);
			shopDescr = extras.getString(EXTRA_SHOP_DESCR);
			shopIconUrl = extras.getString(EXTRA_SHOP_ICON_URL);
			shopAddres = extras.getString(EXTRA_SHOP_ADDRESS);
			shopLat = extras.getString(EXTRA_SHOP_LAT);
			shopLng = extras.getString(EXTRA_SHOP_LNG);
		}
		// Without a shop id nothing can be fetched or cached, so the activity finishes before
		// inflating any view and no worker starts.
		if(CommonUtil.isBlank(shopId)){
			defaultFinish();
		}else{
			setContentView(R.layout.row_comment_item);
			// Shared by every image on this screen: memory caching, RGB_565 bitmaps, and clearing
			// views before loading so recycled rows don't flash old images.
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheInMemory(true).bitmapConfig(Config.RGB_565)
					.resetViewBeforeLoading(true).build();
			openContentHelper = new OpenContentHelper(ShopDetailActivity.this);
			pullToRefreshListView = (PullToRefreshListView)findViewById(com.melvalor.kaoke.a287.R.id.list);
			// Pull gestures are off; new pages come only from onLastItemVisible.
			pullToRefreshListView.setMode(Mode.DISABLED);
			pullToRefreshListView.setOnLastItemVisibleListener(this);			
			listView = pullToRefreshListView.getRefreshableView();			
			//返回按钮
			findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
			detailHeader = getLayoutInflater().
					inflate(com.melvalor.kaoke.a287.R.layout.view_shop_detail_header, listView, false);
			((TextView)detailHeader.findViewById(com.melvalor.kaoke.a287.R.id.title)).setText(shopTitle);//标题
			((TextView)detailHeader.findViewById(com.melvalor.kaoke.a287.R.id.descr)).setText(shopDescr);//简介
			// The cover image is shown as loaded, and once it arrives a blurred copy is placed in
			// the header's blur view.
			ImageLoader.getInstance().displayImage(shopIconUrl, (ImageView)detailHeader.findViewById(com.melvalor.kaoke.a287.R.id.icon),
					options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {}				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}				
				@Override
				public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {					
					if(loadedImage != null){
						// The loaded bitmap is round-tripped through PNG bytes so it can be
						// decoded at a quarter of its width and height (inSampleSize 4), e.g.
						// 800x600 becomes 200x150, keeping the blur input small; PNG ignores the
						// quality value 30.
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = 4;
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						loadedImage.compress(CompressFormat.PNG, 30, output);
						byte[] bytes = output.toByteArray();
						Bitmap sampledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
						Bitmap blurrBitmap = ViewUtils.blur(getApplicationContext(), sampledBitmap, 10);
						((ImageView)detailHeader.findViewById(com.melvalor.kaoke.a287.R.id.blur)).setImageBitmap(blurrBitmap);
						sampledBitmap.recycle();
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
			
			// size() is called on the result at once, so this relies on getting a list, empty when
			// the shop has no sub-channels.
			limbs = AppDataManager.getInstance(getApplicationContext()).getLimbsByShopId(shopId);			
			if(limbs.size()>0){
				limbHeader = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.view_shop_detail_limb_header, listView, false);
				ExpandableHeightGridView gridView = (ExpandableHeightGridView)limbHeader.findViewById(com.melvalor.kaoke.a287.R.id.grid);
				gridView.setExpanded(true);
				int limbsCount = limbs.size();
				// One to three sub-channels get one column each so they span the full width; with
				// four or more, the grid keeps the column count from its layout.
				if(limbsCount != 0 && limbsCount >= 1 && limbsCount <= 3){
					gridView.setNumColumns(limbsCount);
				}
				headerLimbGridAdapter = new HeaderLimbGridAdapter();
				gridView.setAdapter(headerLimbGridAdapter);
				gridView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						LimbEntity limbEntity = (LimbEntity)parent.getItemAtPosition(pos);
						openContentHelper.openLimb(limbEntity.id);//打开子频道
					}
				});
			}
			// The address header and its map click need both coordinates; an address text alone
			// doesn't show it.
			boolean showGpsHeader = (!CommonUtil.isBlank(shopLat) && !CommonUtil.isBlank(shopLng));
			if(showGpsHeader){//显示地图
				gpsHeader = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.view_shop_detail_gps_header, listView, false);
				((TextView)gpsHeader.findViewById(com.melvalor.kaoke.a287.R.id.address)).setText(shopAddres);
				gpsHeader.findViewById(com.melvalor.kaoke.a287.R.id.container).setOnClickListener(this);
			}			
			gradientTitle = (TextView)findViewById(com.melvalor.kaoke.a287.R.id.title);
			gradientTitle.setText(shopTitle);
			// The title starts invisible and onScroll fades it in as the detail header scrolls
			// away.
			ViewUtils.setAlpha(gradientTitle, 0);
			// Headers are added before setAdapter, which older Android versions require for
			// ListView, and they appear in this order: detail, sub-channels, address.
			listView.addHeaderView(detailHeader);			
			if(limbs.size()>0) listView.addHeaderView(limbHeader);
			if(showGpsHeader) listView.addHeaderView(gpsHeader);
			shopDetailListAdapter = new ShopDetailListAdapter();
			listView.setAdapter(shopDetailListAdapter);
			pullToRefreshListView.setOnScrollListener(this);
			// The first task only reads the cache; its handler branch then starts the network
			// refresh.
			workerThread = new ShopDetailWorkerThread(TASK_LOAD_CACHE);
			workerThread.start();
		}
	}	
	
	private class ShopDetailListAdapter extends BaseAdapter{
		/**
		 * Side of each square tile: half the screen width after a 24 dp margin, e.g. if dip2px
		 * gives 72 for 24 on a 1080 px wide screen, (1080 - 72) / 2 = 504 px.
		 */
		private int imgWidth = 0;
		
		public ShopDetailListAdapter(){
			this.imgWidth = (getResources().getDisplayMetrics().widthPixels - CommonUtil.dip2px(getApplicationContext(), 24)) / 2;
		}
		
		private void bindPubData(View view, ArticleEntity article){
			// The price comes from article.desc and the original price from article.source, and a
			// blank field shows empty text, e.g. desc "99" shows 99元 and source "129" shows
			// 原价:129.
			String price = CommonUtil.isBlank(article.desc) ? "" : article.desc + "元";
			String pre_price =  CommonUtil.isBlank(article.source) ? "" : "原价:" + article.source;
			((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.title)).setText(article.title);
			((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.price)).setText(price);
			((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.pre_price)).setText(pre_price);
			((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.pre_price)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			ImageLoader.getInstance().displayImage(article.thumbnailUrl, (ImageView)view.findViewById(com.melvalor.kaoke.a287.R.id.img),
					options);
		}
		
		@Override
		public int getCount() {
			return shopItemEntities.size();
		}

		@Override
		public Object getItem(int pos) {
			return shopItemEntities.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolderShopDetail holder = null;
			if(convertView == null){
				convertView = getLayoutInflater().
						inflate(com.melvalor.kaoke.a287.R.layout.row_shop_detail_item, parent, false);
				holder = new ViewHolderShopDetail();
				holder.title = (TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.title);
				holder.more = (TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.more);
				holder.pubContainer = (RelativeLayout)convertView.findViewById(com.melvalor.kaoke.a287.R.id.pub_container);
				// Tile sizes are set once per inflated row, because recycled rows keep these
				// layout params: each tile becomes imgWidth wide and its image imgWidth square.
				int childrenCount = holder.pubContainer.getChildCount();
				for(int i = 0; i< childrenCount; i++){
					View pubView = holder.pubContainer.getChildAt(i);					
					ImageView img= (ImageView)pubView.findViewById(com.melvalor.kaoke.a287.R.id.img);					
					RelativeLayout.LayoutParams resLayoutParams = (android.widget.RelativeLayout.LayoutParams) img.getLayoutParams();
					resLayoutParams.width = this.imgWidth;
					resLayoutParams.height = this.imgWidth;
					img.setLayoutParams(resLayoutParams);
					
					RelativeLayout.LayoutParams imgLayoutParams = (android.widget.RelativeLayout.LayoutParams) pubView.getLayoutParams();
					imgLayoutParams.width = this.imgWidth;
					pubView.setLayoutParams(imgLayoutParams);
				}
				convertView.setTag(holder);
			}else{
				holder = (ViewHolderShopDetail)convertView.getTag();
			}
			final ShopItemEntity shopItemEntity = (ShopItemEntity)getItem(pos);
			holder.title.setText(shopItemEntity.title);
			// A row without pubs hides its whole tile area.
			if(shopItemEntity.pubs.size()>0){
				holder.pubContainer.setVisibility(View.VISIBLE);
				// The four fixed slots take pubs 0 to 3 in reading order; pubs beyond the fourth
				// are not shown.
				for(int i= 0; i< 4; i++){
					View pubView = null;
					if(i==0) pubView = holder.pubContainer.findViewById(com.melvalor.kaoke.a287.R.id.top_left);
					else if(i==1) pubView = holder.pubContainer.findViewById(com.melvalor.kaoke.a287.R.id.top_right);
					else if(i==2) pubView = holder.pubContainer.findViewById(com.melvalor.kaoke.a287.R.id.bottom_left);
					else if(i==3) pubView = holder.pubContainer.findViewById(com.melvalor.kaoke.a287.R.id.bottom_right);										
					// A slot past the end of pubs makes get throw, and the catch turns that into a
					// hidden slot, e.g. three pubs hide bottom_right; every bind resets each
					// slot's visibility, so recycled rows stay correct.
					try {
            			final PubEntity pubEntity = shopItemEntity.pubs.get(i);
			        	bindPubData(pubView, pubEntity.article);
			        	pubView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								openContentHelper.open(pubEntity.pubId, 300);//打开文章
								overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			        		}
						});
			        	pubView.setVisibility(View.VISIBLE);
        			} catch (Exception e) {
						pubView.setVisibility(View.GONE);
					}													
				}
			}else{
				holder.pubContainer.setVisibility(View.GONE);
			}
			// The listener is set on every bind, so a recycled row opens the channel of the item
			// it now shows, not the one it first showed.
			holder.more.setOnClickListener(new OnClickListener() {// 查看更多
				@Override
				public void onClick(View v) {
					openContentHelper.openLimb(shopItemEntity.id);//打开子频道					
				}
			});
			return convertView;
		}
		
		
	}

	@Override
	public void onLastItemVisible() {
		// While any worker runs, including the first cache load or refresh, reaching the end loads
		// nothing; the event is dropped, not queued.
		if (workerThread != null && !workerThread.isAlive()) {
			workerThread = new ShopDetailWorkerThread(TASK_LOAD_MORE);
			workerThread.start();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Alpha rises linearly over one title height once the header's hidden part passes
		// headerHeight - 2 * titleHeight, e.g. header 300 and title 50 give baseRange 200, so top
		// -225 gives (225 - 200) / 50 = 0.5 and -250 gives 1.0; further scrolling keeps raising
		// the value past 1.
		int titleHeight = gradientTitle.getMeasuredHeight();
		int headerHeight =detailHeader.getMeasuredHeight();
		int absDetailTop = Math.abs(detailHeader.getTop());		
		int baseRange = headerHeight - titleHeight * 2;
		if(absDetailTop - baseRange>= 0){
			float currentAlpha = (1f/Float.valueOf(titleHeight)) * (absDetailTop - baseRange);
			ViewUtils.setAlpha(gradientTitle, currentAlpha);
		}else{
			ViewUtils.setAlpha(gradientTitle, 0);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
		// Only the idle state adjusts; a header stopped outside the two zones below stays where it
		// is.
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			int absDetailTop = Math.abs(detailHeader.getTop());
			int detailHeight = detailHeader.getMeasuredHeight();
			int titleHeight = gradientTitle.getMeasuredHeight();
			// With header 300 and title 50, criticalHeight is 225. A stop with 200 to 224 px
			// hidden scrolls back to the top, and a stop with 225 to 250 px hidden scrolls forward
			// until 250 px are hidden, e.g. 230 scrolls by 20 over 300 ms, leaving a strip as tall
			// as the title with the title fully shown.
			int criticalHeight = detailHeight - titleHeight - titleHeight/2;
			if(criticalHeight>absDetailTop && absDetailTop>= detailHeight - titleHeight*2){
				// The scrolls are posted so they run after this scroll-state callback returns.
				listView.post(new Runnable() {                    
                    @Override
                    public void run() {
                    	listView.smoothScrollToPosition(0);                                            
                    }
                });
			}
			if(absDetailTop>= criticalHeight && absDetailTop <= detailHeight - titleHeight){
				final int scrollY = detailHeight - titleHeight - absDetailTop;
				listView.post(new Runnable() {                    
                    @Override
                    public void run() {
                    	listView.smoothScrollBy(scrollY, 300);   
                    }
                });
			}			
			break;
		}
	}
	
	/**
	 *  A class that represents a piece of work you want performed in a background thread.
	 *  @ClassName: ShopDetailWorkerThread
	 */
	private class ShopDetailWorkerThread extends Thread {
		
		/**
		 * Picks the branch that run takes; the handler also reads it to tell whether the last
		 * started thread is still the cache load.
		 */
		private int taskId = -1;
		
		public ShopDetailWorkerThread(int taskId) {
			this.taskId = taskId;		
		}
		
		/**
		 * 从网络中获取商店子项数据
		 * @Title: fetchData
		 */
		private ResultData fetchData(int page){
			// The path carries the shop id, then the zero-based page number.
			String url = String.format("http://api.example/iapi/app/shop/%s/%s/", shopId, page);
			ResultData result = APIHttp.get(url, getApplicationContext());
			if(ResultManager.isOk(result)){
				// Only page 0 is cached, and it is stored as the raw JSON string before parsing,
				// since loadCache parses it the same way.
				if(page == 0){
					//更新频道子项缓存
					MsgCache.get(getApplicationContext()).put(TAG + shopId, (String)result.getData());
				}
				// On success the data is replaced by the parsed list the handler casts to; a
				// failed result keeps whatever data APIHttp set.
				result.setData(getShopItemDatasFromJsonStr((String)result.getData()));
			}
			return result;			
		}
		
		/**
		 * 解析商店子项json字符串
		 * @Title: getShopItemDatasFromJsonStr
		 */
		private List<ShopItemEntity> getShopItemDatasFromJsonStr(String jsonStr){
			List<ShopItemEntity> data = new ArrayList<ShopItemEntity>();
			// Any parse failure, including input that isn't a JSON array, is caught, so callers
			// get an empty or partial list instead of an exception.
			try {
				JSONArray jsonArr = new JSONArray(jsonStr);
				if(jsonArr != null && jsonArr.length() > 0){
					int count = jsonArr.length();
					JSONObject jsonObj = null;
					for(int i=0;i<count;i++){
						jsonObj = jsonArr.optJSONObject(i);
						data.add(ShopItemEntity.getInstanceFromJson(jsonObj));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}
		
		/**
		 * 载入商店子项缓存
		 * @Title: loadCache
		 */
		private ResultData loadCache(){
			String jsonStr = MsgCache.get(getApplicationContext()).getAsString(TAG + shopId);
			// This always reports success, so a missing or unreadable cache gives an empty list,
			// and the handler still chains into the refresh.
			ResultData result =  ResultManager.createSuccessData(getShopItemDatasFromJsonStr(jsonStr));
			return result;
		}
		
		/**
		 * 加载更多
		 * @Title: loadmore
		 */
		private ResultData loadmore(){
			// Page number moves forward only when the request succeeds, so a failed page is
			// asked for again next time.
			ResultData result = fetchData(curPage + 1);
			if (ResultManager.isOk(result)) curPage++;
			return result;
		}
		
		/**
		 * 刷新
		 * @Title: refresh
		 */
		private ResultData refresh(){
			// Resetting to 0 makes the next loadmore request page 1, even if later pages were
			// loaded before.
			curPage = 0;
			return fetchData(curPage);
		}

		@Override
		public void run() {
			ResultData result = null;
			switch (taskId) {
			case TASK_LOAD_MORE://加载更多				
				result = loadmore();				
				break;
			case TASK_REFRESH://刷新					
				result = refresh();				
				break;
			case TASK_LOAD_CACHE://载入频道子项信息缓存
				result = loadCache();
				break;
			}
			// Every task posts a message, even when its request failed, so the handler's cache
			// branch always starts the refresh.
			Message msg = new Message();
			msg.what = taskId;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
}
