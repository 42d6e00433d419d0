/*
 * Shows the shares the user has received as a paged, pull-to-refresh list. Pages come from a cache
 * or the share API through FetchShareDataTask, are parsed into the shared shares list, and are
 * drawn by ShareListAdapter. onCreate posts TASK_LOAD_SHARE to the handler, which builds the
 * adapter, wires the item listeners and starts the first refresh, so nothing is listed before that
 * message runs. A long press enters multi-choice mode, where selected items can be saved as
 * articles or deleted on worker threads that report back through the handler. Search mode reuses
 * selected_shares as the filtered list that the adapter and click handler read.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UnReadShareCommentEntity;
import com.melvalor.xuanwen.entity.UnReadShareEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.DialogManager.DialogClickListener;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.EventManager.EventListener;
import com.melvalor.xuanwen.test.ShareManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareListActivity extends BaseActivity implements EventListener {
	private static final String TAG = ShareListActivity.class.getSimpleName();
	/**
	 * Message codes for the handler; each worker thread tags its ResultData with one of these.
	 */
	private static final int TASK_LOAD_SHARE = 100;
	private static final int TASK_SAVE_TO_MSG = 200;
	private static final int TASK_DELETE_SHARE = 300;
	private static final int TASK_REFRESH_SHARE = 400;
	private static final int TASK_REMOVE_SHARE = 500;
	/**
	 * The screen's modes. Only switchToNormalState clears both of them.
	 */
	private boolean is_multiple_choice = false;
	private boolean is_in_search = false;
	
	/**
	 * Page last requested or confirmed by the server. Refresh resets it to 1, reaching the last
	 * item adds one, and onPostExecute overwrites it with the returned idx or rolls it back on
	 * failure.
	 */
	private int curPage = 1; 
	/**
	 * Set before a fetch starts and cleared in onPostExecute, so refresh and load-more never run
	 * two fetches at once.
	 */
	private boolean isLoading = false; 
	private GestureDetector detector = null;
	private PullToRefreshListView lv = null;
	private EditText search_box = null;
	private ProgressDialog p_dialog = null;
	private View progress = null;

	private List<ShareEntity> shares = new ArrayList<ShareEntity>();
	List<ArticleGroupEntity> groups = new ArrayList<ArticleGroupEntity>();
	
	/**
	 * Holds the ticked items in multi-choice mode and the title matches in search mode;
	 * switchToNormalState empties it for both.
	 */
	private List<ShareEntity> selected_shares = new ArrayList<ShareEntity>();

	private ShareListAdapter adapter = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = null;
	
	/**
	 * Removes only the first unread-share entry whose share id matches, so the row's new flag is
	 * gone the next time it is drawn.
	 */
	private void clearEvent(ShareEntity share) {
		List<UnReadShareEntity> unreadShares = EventManager.getInstance(getApplicationContext()).getUnreadShares();
		for (UnReadShareEntity se : unreadShares) {
			if (se.share.id.equals(share.id)) {
				EventManager.getInstance(this).removeEvent(se);
				break;
			}
		}
	}

	/**
	 * Hides the group and search buttons, shows back and edit, and disables pulling so a refresh
	 * cannot change the list while items are ticked.
	 */
	private void switchToMultiplelState() {
		is_multiple_choice = true;
		findViewById(com.melvalor.kaoke.a287.R.id.group_click).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.edit).setVisibility(View.VISIBLE);
		this.lv.setMode(Mode.DISABLED);
		this.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Resets the search icon, restores the normal top bar and pull-from-start mode, and drops any
	 * selection or search result before redrawing.
	 */
	private void switchToNormalState() {
		is_multiple_choice= false;
		is_in_search = false;
		
    	ImageView flag = (ImageView)findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag);
  	    flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search);

        findViewById(com.melvalor.kaoke.a287.R.id.group_click).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.edit).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.GONE);
		this.lv.setMode(Mode.PULL_FROM_START);
		selected_shares.clear();
		this.adapter.notifyDataSetChanged();
	}

	private void switchToSearchlState() {
		is_in_search = true;
		
    	ImageView flag = (ImageView)findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag);
  	    flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search_focus);

		findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.VISIBLE);
		this.lv.setMode(Mode.DISABLED);

		// Seeds the search results with every loaded share, so the list looks unchanged until the
		// user types a query.
		selected_shares.addAll(shares);
		this.adapter.notifyDataSetChanged();
	}
	
    /**
     * Runs on the UI thread. Worker threads post their results here, and every case but
     * TASK_REMOVE_SHARE ends by closing the progress dialog.
     */
    Handler handler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
    		final ResultData rd = (ResultData)msg.obj;
    		switch (msg.what) {
    		case TASK_LOAD_SHARE:
    			if (ResultManager.isOk(rd)) {
            		// The adapter is created only here, so before this message is handled adapter
            		// is null, which is why handleEvent and TASK_REMOVE_SHARE check for it.
            		adapter = new ShareListAdapter();
            		lv.setAdapter(adapter);
            		lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if (is_multiple_choice) {
								// position counts the pull-to-refresh header row, so subtracting
								// one gives the index into shares.
								if (selected_shares.contains(shares.get(position - 1))) {
									selected_shares.remove(shares.get(position - 1));
								} else {
									selected_shares.add(shares.get(position - 1));
								}
								adapter.notifyDataSetChanged();
							} else {
								// While searching, the shown rows come from selected_shares, so
								// the tapped item is taken from there.
								ShareEntity share = is_in_search? selected_shares.get(position-1) : shares.get(position -1);
								clearEvent(share);
								OpenContentHelper helper = new OpenContentHelper(ShareListActivity.this);
								helper.open(share);
								overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
							}
						}
					});
            		
                	/* 长按进入多选状态 */
            		lv.getRefreshableView().setOnItemLongClickListener(new OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Returning true consumes the long press, so it never also fires as a
							// click, even when it is ignored.
							if (is_multiple_choice || is_in_search) {
								return true;
							}
							// Gives a 50 ms vibration as feedback before switching to multi-choice
							// mode.
							Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
							vb.vibrate(50L);
							switchToMultiplelState();
							return true;
						}
                	});

                	progress.setVisibility(View.GONE);
            		lv.setVisibility(View.VISIBLE);
                    findViewById(com.melvalor.kaoke.a287.R.id.topbar).setVisibility(View.VISIBLE);
                    // Starting the refresh calls the refresh listener, which fetches page 1 with
                    // force set.
                    lv.setRefreshing(true);
    			} else {
                	ToastUtils.showShort(getApplicationContext(), rd.getMessage());
    			}
    			break;
    		case TASK_SAVE_TO_MSG:
        			if (ResultManager.isOk(rd)) {
                        ToastUtils.showShort(getApplicationContext(), "保存成功");
                        // A successful save leaves multi-choice mode and clears the selection.
                        switchToNormalState();
    	    		} else {
                    	ToastUtils.showShort(getApplicationContext(), rd.getMessage());
    	    		}
    			break;
    		case TASK_DELETE_SHARE:
    			if (ResultManager.isOk(rd)) {
                    ToastUtils.showShort(getApplicationContext(), "删除成功");
                    switchToNormalState();
	    		} else {
                	ToastUtils.showShort(getApplicationContext(), rd.getMessage());
	    		}
    			break;
    		case TASK_REFRESH_SHARE:
        			if (ResultManager.isOk(rd)) {
		            	// TASK_REFRESH_SHARE ends the pull animation whether or not the result was
		            	// good.
		            	adapter.notifyDataSetChanged();
	    		    } else {
	    	            ToastUtils.showShort(getApplicationContext(), "网络不给力");
	    		    }
	                lv.onRefreshComplete();
    			break;
    		// Sent once for each share the delete thread removes, so rows vanish while later
    		// deletes are still running.
    		case TASK_REMOVE_SHARE:
    			String id = (String)rd.getData();
    			for(int i=0; i<shares.size(); i++) {
    				if (id.equals(shares.get(i).id)) {
    					shares.remove(i);
    					if (adapter != null)
    						adapter.notifyDataSetChanged();
    					break;
    				}
    			}
    			// Returns before the dismissal below because the delete is still in progress; the
    			// closing TASK_DELETE_SHARE message dismisses the dialog.
    			return;
    		}

    		// Closes the dialog opened by save or delete; when no dialog is showing this does
    		// nothing.
    		if (p_dialog.isShowing()) {
    			p_dialog.dismiss();
    		}
    	}
    };
	
    static class ViewHolder {
		TextView title;
		TextView desc;
		TextView extra;
		TextView extra1;
		ImageView img;
		ImageView flag;
	    ImageView new_flag;
	}

	class ShareListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// In search mode the row count is the number of matches, not the number of loaded
			// shares.
			int count = shares.size();
			if (is_in_search) {
				count = selected_shares.size();	
			}
			return count;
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
			ViewHolder holder;
			View view = convertView;
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.view_news_list_double_content_part, null);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.title);
				holder.desc = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.descr);

				holder.extra = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.extra_little_item);
				holder.extra1 = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.extra_little_item2);
				holder.img = (ImageView)view.findViewById(com.melvalor.kaoke.a287.R.id.img);
				holder.flag = (ImageView)view.findViewById(com.melvalor.kaoke.a287.R.id.select_flag);
			    holder.new_flag = (ImageView)view.findViewById(com.melvalor.kaoke.a287.R.id.new_share_flag);

			    view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();	
			}

			ShareEntity article = shares.get(position);
			if (is_in_search) {
				article = selected_shares.get(position);
			}
			// Rows are recycled, so every flag and badge is reset before this item's state is
			// applied.
			holder.extra.setVisibility(View.VISIBLE);
			holder.flag.setVisibility(View.GONE);
			holder.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_unselected);
			// In multi-choice mode the tick shows selected when a selected share has the same id.
			if (is_multiple_choice) {
				holder.flag.setVisibility(View.VISIBLE);
				for (int i=0; i<selected_shares.size(); i++) {
					if (selected_shares.get(i).id.equals(shares.get(position).id)) {
						holder.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_selected);
						break;
					}
				}
			}

			holder.title.setText(article.article.title);
			holder.desc.setText(article.article.desc);

			holder.extra1.setVisibility(View.VISIBLE);
			
			holder.extra1.setText(article.opMaster.firstname);

			// Rows without a thumbnail URL hide the image view instead of loading an image.
			if (CommonUtil.isBlank(article.article.thumbnailUrl))
	     	    holder.img.setVisibility(View.GONE);
	     	else {
	     		holder.img.setVisibility(View.VISIBLE);
	     		imageLoader.displayImage(article.article.thumbnailUrl, holder.img, options);
	     	}

			// The extra line starts grey and hidden, and turns into a red new-comment badge only
			// if an unread comment exists for this share.
			holder.extra.setTextColor(Color.parseColor("#ff81858d"));
	     	holder.extra.setVisibility(View.GONE);
			List<UnReadShareCommentEntity> unreadShareComments = EventManager.getInstance(getApplicationContext()).getUnreadShareComments();
			for (final UnReadShareCommentEntity sce : unreadShareComments) {
				if (sce.share.id.equals(article.id)) {
					holder.extra.setVisibility(View.VISIBLE);
					holder.extra.setTextColor(Color.RED);
					holder.extra.setText("新评论");
					break;
				}
			}

			// The new flag is shown when an unread-share event exists for this share; clearEvent
			// removes that event when the item is opened.
			holder.new_flag.setVisibility(View.GONE);
			List<UnReadShareEntity> unreadShares = EventManager.getInstance(getApplicationContext()).getUnreadShares();
			for (UnReadShareEntity se : unreadShares) {
				if (se.share.id.equals(article.id)) {
					holder.new_flag.setVisibility(View.VISIBLE);
					break;
				}
			}
			
			return view;
		}
	}
	
	/**
	 * Loads one page of shares off the UI thread and merges it into shares on the UI thread.
	 */
	private class FetchShareDataTask extends AsyncTask<Void, Void, ResultData>{
		/**
		 * Page size, sent in the request path together with the page number.
		 */
		public static final int ONCE_COUNT = 20;
		private int page = 1;
		private boolean force = false;
		
		public FetchShareDataTask(int idx, boolean force){
			this.page = idx;
			this.force = force;
		}
		
		@Override
		protected ResultData doInBackground(Void... params) {
			// Each page is cached under its own key, for example article_share_2 for page 2.
			String json = MsgCache.get(getApplicationContext()).getAsString("article_share_" + page);
			ResultData rd = null;
			
			// A forced refresh or an empty cache goes to the network; otherwise the cached text is
			// returned without a request.
			if(this.force || CommonUtil.isBlank(json)){
				rd = APIHttp.get(String.format("http://iapi.app.example/iapi/article/share/%s/%s/", page, ONCE_COUNT), getApplicationContext());
				if(ResultManager.isOk(rd)){
					// Only successful responses are cached, with a lifetime argument of 5 * 60.
					MsgCache.get(getApplicationContext()).put("article_share_" + page, (String)rd.getData(), 5 * 60);
				}else{
					// When the network fails but a cached copy exists, the cached page is returned
					// as a success; with no cache, the failed result is passed on.
					if (!CommonUtil.isBlank(json)) {
						rd = ResultManager.createSuccessData(json);
					}
				}
			}else{
				rd = ResultManager.createSuccessData(json);
			}
			
			return rd;
		}
		
		
		@Override 
		protected void onPostExecute(ResultData result) { 
			// Cleared before the early return so a result dropped in search or multi-choice mode
			// still allows the next fetch.
			isLoading = false; 
			// Results arriving while a selection or search is active are dropped so the list does
			// not shift under it.
			if (ShareListActivity.this.isFinishing() || is_in_search || is_multiple_choice) { 
				return; 
			} 
			
			lv.onRefreshComplete(); 
			
			if (ResultManager.isOk(result)) {
				try{
					JSONObject resObj = new JSONObject((String)result.getData());
					// An empty or missing idx makes Integer.valueOf throw, and the catch below
					// ends the parse with the list unchanged.
					curPage =  Integer.valueOf(resObj.optString("idx")); 
					int pageNum =  resObj.optInt("pagenum"); 
					// Asking past the last page clamps curPage; for example, a request for page 4
					// with pagenum 3 sets curPage to 3 and adds nothing, so the next load-more
					// asks for page 4 again.
					if(curPage > pageNum){ 
						curPage = pageNum; 
					} else if (resObj != null){ 
						JSONArray articles = resObj.optJSONArray("articles"); 
						if(articles != null){ 
							// Page 1 replaces the list instead of appending, which is how a
							// refresh drops old entries.
							if(curPage == 1){ 
								shares.clear(); 
							} 
							List<ShareEntity> newData = new ArrayList<ShareEntity>(); 
							for(int i= 0; i < articles.length(); i++){ 
								newData.add(ShareEntity.getInstanceFromJson(articles.optJSONObject(i))); 
							} 
							shares.addAll(newData); 
							adapter.notifyDataSetChanged(); 
					   } 
					}
				}catch(Exception e){
					e.printStackTrace();
				} 
			} else if (!force) {
				// A failed load-more undoes its increment; for example, failing page 3 sets
				// curPage to 2, so the next scroll to the end retries page 3.
				curPage = page - 1;
			}
		}
	}

	@Override
    protected void onStart() {
		super.onStart();
    	// The listener is registered on every start but removed only in onDestroy.
    	EventManager.getInstance(this).addEventListener(this);
    }

	@Override
	protected void onRestart() {
	    super.onRestart();
	}
    
    @Override
    protected void onDestroy() {
    	EventManager.getInstance(this).removeEventListener(this);
    	super.onDestroy();
    }
	
    @Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.row_bottom_tags_item); 
		
		// Thumbnails are cached in memory and on disk, decoded as RGB_565, and cleared from the
		// view before each load so recycled rows do not show the previous image.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();

		this.lv = (PullToRefreshListView)findViewById(com.melvalor.kaoke.a287.R.id.list); 
		// List touches are passed to the back-gesture detector, and its result decides whether the
		// touch is consumed.
		detector = new GestureDetector(this, new BackGestureListener(this));
		lv.getRefreshableView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});

		lv.getRefreshableView().setDivider(null);
		lv.getRefreshableView().setVerticalScrollBarEnabled(false);
		/* 实现refresh listener */
		lv.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// The new thread only checks isLoading and resets curPage to 1 before starting a
				// forced page-1 fetch.
				new Thread(new Runnable() {
					public void run() {
						if(!isLoading) { 
							isLoading = true; 
							curPage = 1; 
							new FetchShareDataTask(curPage, true).execute();
						} 
					}
				}).start();
			}
		});

		/* 实现load listener */ 
		lv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Load-more is blocked during search or multi-choice so appended rows cannot mix
				// with a filtered or ticked list.
				if(!is_in_search && !is_multiple_choice && !isLoading ){
					 isLoading = true; 
					 curPage += 1; 
					 new FetchShareDataTask(curPage, false).execute();
				}	
			}
		});

		// The list and top bar stay hidden and the progress view stays visible until
		// TASK_LOAD_SHARE reveals them.
		lv.setVisibility(View.GONE);
		this.search_box = (EditText)findViewById(com.melvalor.kaoke.a287.R.id.search_box);
		progress = findViewById(com.melvalor.kaoke.a287.R.id.progress);
		findViewById(com.melvalor.kaoke.a287.R.id.topbar).setVisibility(View.GONE);

		p_dialog = new ProgressDialog(this);
		new Thread(new Runnable() {
	    	@Override
			public void run() {
	    		Message mesg = new Message();
	    		mesg.what = TASK_LOAD_SHARE;
	    		// The initial message carries an empty success result, so the handler's
	    		// TASK_LOAD_SHARE case builds the list.
	    		mesg.obj = ResultManager.createSuccessData("");
	    		handler.sendMessage(mesg);
	    	}
	    }).start();

    	((ImageButton)findViewById(com.melvalor.kaoke.a287.R.id.regroup)).setImageResource(R.drawable.ic_delete_back);   
	    findViewById(com.melvalor.kaoke.a287.R.id.spinner).setVisibility(View.GONE);
	    ((TextView)findViewById(com.melvalor.kaoke.a287.R.id.group)).setText("收到分享");

	    this.search_box.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text returns early, so clearing the box keeps the previous matches.
				if (s.length() == 0) 
					return;
				String query = s.toString().toLowerCase();
				
				// Matches are case-insensitive substring tests on titles; the query "An" becomes
				// "an" and matches a title such as "Banana".
				List<ShareEntity> selected_shares = new ArrayList<ShareEntity>();
				for (int i=0; i<shares.size(); i++) {
					if (shares.get(i).article.title.toLowerCase().contains(query)) {
						selected_shares.add(shares.get(i));
					}
				}
				
				// A new list replaces the field instead of mutating it, then the adapter redraws
				// from it.
				ShareListActivity.this.selected_shares = selected_shares;
        		ShareListActivity.this.adapter.notifyDataSetChanged();
			}	

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	    
	    findViewById(com.melvalor.kaoke.a287.R.id.regroup).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save does nothing with an empty selection, so no dialog opens.
				if (selected_shares.size() <= 0)
					return;

				p_dialog.setMessage("正在添加...");
				p_dialog.setCanceledOnTouchOutside(false);
				p_dialog.show();

    			new Thread(new Runnable() {
    		    	@Override
    				public void run() {
    		    		ResultData rd = ResultManager.createFailData("");
    	    			// Saves one share at a time and stops at the first failure; the last
    	    			// result decides the toast, so earlier saves are kept even when a later
    	    			// one fails.
    	    			for (ShareEntity se : selected_shares) {
    	    				rd = ArticleManager.getInstance(getApplicationContext()).saveShareToArticle(se.article.id, se.article.title);
    	    				if (!ResultManager.isOk(rd)) 
    	    					break;
    	    			}

        	    		Message mesg = new Message();
        	    		mesg.what = TASK_SAVE_TO_MSG;
        	    		mesg.obj = rd;
        	    		handler.sendMessage(mesg);
    		    	}
    		    }).start();
			}
		});
	    
	    findViewById(com.melvalor.kaoke.a287.R.id.delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected_shares.size() <= 0)
					return;

	    		// Deletion asks for confirmation first; the progress dialog and worker start only
	    		// from the dialog's click.
	    		DialogManager.createDialog(ShareListActivity.this, new DialogClickListener() {
					@Override
					public void onClick() {
						p_dialog.setMessage("正在删除...");
						p_dialog.setCanceledOnTouchOutside(false);
						p_dialog.show();
						new Thread(new Runnable() {
		    		    	@Override
		    				public void run() {
		    		    		ResultData rd = ResultManager.createFailData("");
		    	    			// Each successful delete posts TASK_REMOVE_SHARE for its id, and
		    	    			// the first failure stops the loop.
		    	    			for (final ShareEntity se : selected_shares) {
		    	    				rd = ShareManager.getInstance(getApplicationContext()).deleteChild(se.id);
		    	    				if (ResultManager.isOk(rd)) {
			        	    			Message mesg = new Message();
			        	    			mesg.what = TASK_REMOVE_SHARE;
			        	    			mesg.obj = ResultManager.createSuccessData(se.id);
			        		    		handler.sendMessage(mesg);
		    	    				} else 
		    	    					break;
		    	    			}

		    	    			// The final message carries the last result, either a success or
		    	    			// the failure that stopped the loop.
		    	    			Message mesg = new Message();
		        	    		mesg.what = TASK_DELETE_SHARE;
		        	    		mesg.obj = rd;
		        	    		handler.sendMessage(mesg);
		    		    	}
		    		    }).start();
					}
				}, "确定删除分享?");
			}
		});
	    
	    findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareListActivity.this.switchToNormalState();
			}
		});
	    
	    findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search button toggles between search mode and the normal state.
				if (is_in_search) {
					switchToNormalState();
				} else {
					switchToSearchlState();
	            }
			}
	    });
	}

	@Override
	public void onBackPressed() {
		// Back leaves search or multi-choice mode first and only closes the screen from the normal
		// state.
		if (is_multiple_choice || is_in_search) {
			switchToNormalState();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
		}	
	}

	@Override
	public void handleEvent() {
    	// Posted to the UI thread so the badge redraw runs there whatever thread delivers the
    	// event; nothing happens before the adapter exists.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}

}
