/*
 * Shows a set of images full screen in a ViewPager, one page per image, with a page counter, a
 * title and a scrollable description in overlay bars. The base activity loads the content; once
 * onPostInitData reports success, the extra value picks which image list to page through and which
 * page to start on, while contentType and the article's comment flag decide which buttons show.
 * The buttons run background tasks for liking, saving to favourites and building a Weibo share
 * picture, copy the cached picture to external storage, or open the comment and share screens. A
 * leftward fling on the last page opens a paged grid of related publications, which the back key
 * or its own back button hides again.
 */
package com.melvalor.appbuild.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.CommentListActivity;
import com.melvalor.xuanwen.LeafSelectActivity;
import com.melvalor.xuanwen.ShareSelectActivity;
import com.melvalor.xuanwen.entity.ArticleImageEntity;
import com.melvalor.xuanwen.entity.ArticleImageSetEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.UnReadArticleCommentEntity;
import com.melvalor.xuanwen.entity.UnReadShareCommentEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiboActivity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.UserActionRecord;
import com.melvalor.xuanwen.view.ZoomImageView;
import com.melvalor.xuanwen.view.ZoomImageView.OnPhotoTapListener;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles all six toolbar buttons through the single onClick switch below, keyed on the clicked
 * view's id.
 */
public class GalleryActivity extends BaseContentActivity implements
		OnClickListener {
	
	private static final String TAG="GalleryActivity";
	ViewPager viewPager = null;
	ImageButton backBtn;
	View topbar;
	View bottombar;
	TextView page;
	TextView title;
	TextView descr;
	private ImageButton downloadBtn;
	private ImageButton likeBnt;
	private ImageButton saveBtn;
	private ImageButton shareBtn;
	private ImageButton commentBtn;
	/**
	 * Floating tip that LikeArticleTask places above the like button and animates after a
	 * successful like.
	 */
	private TextView likeTip=null;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate and shared by every page of ImgPagerAdapter.
	 */
	DisplayImageOptions options = null;
	ArticleImageSetEntity imageSet = null;
	/**
	 * The list actually paged through; onPostInitData takes it from either the image set or the
	 * article, depending on extra.
	 */
	List<ArticleImageEntity> images = null;
	/**
	 * Set by onPostInitData when an unread comment event matches this content, and cleared by
	 * openComment after the event is removed.
	 */
	private boolean hasNewCmt=false;
	String bigTitle;
	/**
	 * Starting page; stays 0 unless extra carries a numeric index.
	 */
	int itemInitIndex = 0;
	/**
	 * Cached size of images, read by the adapter's getCount and by the page counter text.
	 */
	int itemCount;
	
 
	/**
	 * Runs after the base class has loaded the content; the views it touches must already be
	 * bound, which onCreate does before calling doInitData.
	 */
	@Override
	protected void onPostInitData(boolean success) {
		super.onPostInitData(success);
		// On failure nothing is set up and the pager is left without an adapter.
		if(success){
			imageSet = article.imageset;
			
			if (CommonUtil.isBlank(extra)) {// no extra: show the whole image set
				images = imageSet.images;
				bigTitle = imageSet.title;
				shareBtn.setVisibility(View.VISIBLE);
				commentBtn.setVisibility(View.VISIBLE);
				saveBtn.setVisibility(View.VISIBLE);
			} else if (extra.equals("inner_imageset")) {// one image of the image set
				images = imageSet.images;
				bigTitle = imageSet.title;
				saveBtn.setVisibility(View.VISIBLE);
				
			} else {// extra holds the start index into the article's images
				images = article.images;
				// extra must parse as an integer and be a valid index into article.images, since
				// it is passed to images.get below; extra "2" starts on the third image and the
				// counter reads "3/N".
				itemInitIndex = Integer.valueOf(extra);
				bigTitle=article.title;
			}
			
			// Runs after the branches above, so content type 100 hides the save button even when a
			// branch made it visible.
			if(contentType==100){
				saveBtn.setVisibility(View.GONE);
			}
			
					
			// Comments disabled hides the button; otherwise, for types 100 and 200 only, the
			// unread events are scanned and the first one matching this article or share sets
			// hasNewCmt.
			if(!article.enableComment){
				commentBtn.setVisibility(View.GONE);
			}else if(contentType==100||contentType==200){
				switch(contentType){
				case 100:
					List<UnReadArticleCommentEntity> unreadArticleComments=EventManager.getInstance(getApplicationContext()).getUnreadArticleComments();
					for(UnReadArticleCommentEntity entity:unreadArticleComments){
						if(entity.article.id.equals(article.id)){
							hasNewCmt=true;
							break;
						}
					}
					break;
				case 200:
					List<UnReadShareCommentEntity> unreadComments=EventManager.getInstance(getApplicationContext()).getUnreadShareComments();
					for(UnReadShareCommentEntity entity:unreadComments){
						if(entity.share.id.equals(share.id)){
							hasNewCmt=true;
							break;
						}
					}
					break;
				}
				if(hasNewCmt){
					// The alternate icon marks that new comments are waiting; openComment restores
					// the plain icon.
					commentBtn.setImageResource(com.test.R.drawable.ic_comment_add_pic_white);
				}
			}
			
			if(contentType==300){
				likeBnt.setVisibility(View.VISIBLE);
			}
			
	
			
			// Must be set before setAdapter, because the adapter's getCount returns this field.
			itemCount = images.size();
			viewPager.setAdapter(new ImgPagerAdapter());
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Position is 0-based, so the first of five images shows "1/5".
					page.setText((position + 1) + "/" + itemCount);
					descr.setText(images.get(position).descr);
				}
			});

			// The counter and description are also set directly below, so the first page is
			// labelled without relying on onPageSelected firing.
			viewPager.setCurrentItem(itemInitIndex);
			page.setText((itemInitIndex + 1) + "/" + itemCount);
			title.setText(bigTitle);
			descr.setText(images.get(itemInitIndex).descr);
		}
		
	}

	/**
	 * Fed every touch by dispatchTouchEvent, so it sees flings before the pager and its pages do.
	 */
	private GestureDetector detector=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.test.R.layout.activity_msglist);
		setSwipeBackEnable(false);
		
		// Only onFling can consume a gesture; every other callback returns false.
		detector=new GestureDetector(this,new OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				boolean result=false;
				try{
					float x1=e1.getX();
					float x2=e2.getX();
					float y1=e1.getY();
					float y2=e2.getY();
					// A fling counts only if it moves more than 100 px sideways, faster than 100
					// px/s, and at least as far sideways as vertically; from x 600 to 300 with 40
					// px of vertical drift and velocityX -900 it passes, and x1 > x2 makes it a
					// leftward swipe.
					if(Math.abs(x1-x2)>100){
						if(Math.abs(velocityX)>100){
							if(Math.abs(x1-x2)>=Math.abs(y1-y2)){
								if(x1>x2){
									// Opens the related area only when it is hidden, the last
									// image is showing and related publications exist; any
									// exception here, for example from a pager with no adapter
									// yet, leaves result false.
									if((findViewById(R.id.rel_pub_area).getVisibility()==View.GONE)&&(viewPager.getCurrentItem()==(viewPager.getAdapter().getCount()-1))&&relPubs.size()>0){
										initRelPubView();
										findViewById(R.id.rel_pub_area).setVisibility(View.VISIBLE);
										result=true;
									}
								}
							}
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				return result;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		
		// Resets each view before loading, caches on disc, scales exactly, decodes as RGB_565 and
		// fades images in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		viewPager = (ViewPager) findViewById(R.id.vp_gallery);
		topbar = findViewById(R.id.topbar);
		bottombar = findViewById(R.id.bottombar);
		page = (TextView) findViewById(R.id.page);
		title = (TextView) findViewById(R.id.title);
		descr = (TextView) findViewById(R.id.descr);
		backBtn = (ImageButton) findViewById(R.id.back);
		shareBtn = (ImageButton) findViewById(R.id.share);
		commentBtn = (ImageButton) findViewById(R.id.comment);
		saveBtn = (ImageButton) findViewById(R.id.save);
		likeBnt = (ImageButton) findViewById(R.id.like);
		downloadBtn=(ImageButton)findViewById(R.id.download);
		likeTip=(TextView)findViewById(R.id.like_tip);
		
		downloadBtn.setOnClickListener(this);
		likeBnt.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		// Lets a description longer than its TextView scroll.
		descr.setMovementMethod(ScrollingMovementMethod.getInstance());

		// Called last so that the views onPostInitData uses are already found and wired.
		doInitData();
	}
	
	
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector consumes a fling, the event is turned into ACTION_CANCEL but still
		// dispatched, so the pager and pages cancel their own gesture instead of also paging.
		if(detector.onTouchEvent(ev)){
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

	@Override
	public void onBackPressed() {
		// An open related-publications area is closed first; only otherwise does back leave the
		// activity.
		if(findViewById(R.id.rel_pub_area).getVisibility()==View.VISIBLE){
			findViewById(R.id.rel_pub_area).setVisibility(View.GONE);
		}else{
			super.onBackPressed();
			// The exit animation depends on whether the gallery was opened without an extra or
			// with one.
			if(CommonUtil.isBlank(extra)){
				overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
			}else{
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
			
		}
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.like:
			new LikeArticleTask().execute();
			break;
		case R.id.save:
			// Temporary users get a dialog instead of the save task.
			if(UserManager.getInstance(getApplicationContext()).isTempUser()){
				DialogManager.createTempUserDialog(this);
			}else{
				new SaveToArticleTask().execute();
			}
			break;
		case R.id.download:
			savePic();
			break;
		case R.id.share:
			showSharePanel();
			break;
		case R.id.comment:
			openComment();
			break;
		case R.id.back:
			onBackPressed();
			break;
		}
	}
	
	

	/**
	 * Clears the unread marker for this content, if any, then opens the comment list.
	 */
	private void openComment() {
		if(hasNewCmt){
			switch(contentType){
			case 100:
				List<UnReadArticleCommentEntity> unreadArticleComments=EventManager.getInstance(getApplicationContext()).getUnreadArticleComments();
				for(UnReadArticleCommentEntity entity:unreadArticleComments){
					if(entity.article.id.equals(article.id)){
						// Removes only the first matching event, the same one onPostInitData
						// found.
						EventManager.getInstance(GalleryActivity.this).removeEvent(entity);
						break;
					}
				}
				break;
			case 200:
				List<UnReadShareCommentEntity> unreadComments=EventManager.getInstance(getApplicationContext()).getUnreadShareComments();
				for(UnReadShareCommentEntity entity:unreadComments){
					if(entity.share.id.equals(share.id)){
						EventManager.getInstance(GalleryActivity.this).removeEvent(entity);
						break;
					}
				}
				break;
			}
			commentBtn.setImageResource(com.test.R.drawable.ic_comment_add_pic_black);
			hasNewCmt=false;
		}
		// With no article nothing opens, though the unread marker above has already been cleared.
		if(article!=null){
			Bundle bundle=new Bundle();
			bundle.putString("id", article.id);
			bundle.putBoolean("enable_comment", article.enableComment);
			// Content type 300 also passes the title and publication id.
			if(contentType==300){
				bundle.putString("title", article.title);
				bundle.putString("pub_id", pub.pubId);
			}
			openActivity(CommentListActivity.class,bundle);
			overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
		}
	}




	/**
	 * Copies the current image from the image loader's disc cache, so nothing is saved until the
	 * image has been downloaded; a miss shows a "loading" toast.
	 */
	private void savePic() {
		File file=DiscCacheUtil.findInCache(images.get(viewPager.getCurrentItem()).mediaFile.url, ImageLoader.getInstance().getDiscCache());
		if(file!=null){
			if(CommonUtil.sdCardIsAvailable()){
				String fileType=FileUtils.getFileTypeByFile(file);
				// A blank file type is rejected with an error toast.
				if(!CommonUtil.isBlank(fileType)){
					String appLable=ApplicationManager.getInstance(getApplicationContext()).getAppLabel();
					// The name is the current time in milliseconds plus the detected type.
					String fileName=System.currentTimeMillis()+"."+fileType;
					// Target is external storage / vendor_files / app label / download / file
					// name.
					String pathString=Environment.getExternalStorageDirectory().getPath()+File.separator+"vendor_files"+File.separator+appLable+File.separator+"download"+File.separator+fileName;
					File targetFile=new File(pathString);
					try{
						if(!targetFile.getParentFile().exists()){
							targetFile.getParentFile().mkdirs();
						}
						// An existing file of the same name is deleted and recreated, so the copy
						// replaces it.
						if(!targetFile.exists()){
							targetFile.createNewFile();
						}else{
							targetFile.delete();
							targetFile.createNewFile();
						}
						InputStream in=new FileInputStream(file);
						OutputStream out=new FileOutputStream(targetFile);
						byte[] buffer=new byte[1024];
						int k;
						// Copies in 1 KB chunks until read returns -1 at end of file.
						while((k=in.read(buffer))>0){
							out.write(buffer,0,k);
						}
						in.close();
						out.close();
						ToastUtils.showShort(getApplicationContext(), "图片保存至"+pathString);
					}catch (Exception e){
						e.printStackTrace();
					}
					
				}else{
					ToastUtils.showShort(getApplicationContext(), "图片格式错误");
				}
			}else{
				ToastUtils.showShort(getApplicationContext(), "SDcard不可用");
			}
		}else{
			ToastUtils.showShort(getApplicationContext(), "图片加载中");
		}
	}

	/**
	 * Shows a full-screen popup of share targets over the decor view; it needs a loaded article
	 * and does nothing otherwise.
	 */
	private void showSharePanel() {
			if(article!=null){
				final ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.view_share_to_panel_black,
						null);
				final PopupWindow window = new PopupWindow(viewGroup);
				View sinaSharePanel=viewGroup.findViewById(R.id.sina);
				View wechatFriendPanel=viewGroup.findViewById(R.id.wechat_friend);
				View wechatMomentPanel=viewGroup.findViewById(R.id.wechat_moment);
				View sharePanel=viewGroup.findViewById(R.id.share);
				View pubPanel=viewGroup.findViewById(R.id.pub);
				
				if(CommonUtil.isBlank("YOUR_WECHAT_APP_ID")){
					wechatFriendPanel.setVisibility(View.GONE);
					wechatMomentPanel.setVisibility(View.GONE);
				}
				
				// The publication panel shows only for content type 100, and the share panel is
				// hidden for type 300.
				if(contentType==100){
					pubPanel.setVisibility(View.VISIBLE);
				}
			
				
				if(contentType==300){
					sharePanel.setVisibility(View.GONE);
				}
				
				
				// Tapping the shaded backdrop closes the popup.
				viewGroup.findViewById(R.id.shadow)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (window.isShowing()) {
									window.dismiss();
								}
							}
						});
				viewGroup.findViewById(com.test.R.dimen.default_line_indicator_line_width).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (window.isShowing()) {
									window.dismiss();
								}
							}
						});

				// Records the action for type 300, closes the popup, then FetchThumbnailTask
				// prepares the picture and opens the Weibo screen.
				sinaSharePanel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(contentType==300){
							UserActionRecord.sendRecord(pub.pubId,article.title,"sweibo",getApplicationContext());
						}
						if (window.isShowing()) {
							window.dismiss();
						}
						new FetchThumbnailTask().execute();
					}
				});

				sharePanel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (window.isShowing()) {
							window.dismiss();
						}
						Bundle bundle=new Bundle();
						bundle.putString("id", article.id);
						// Type 100 shares the article; type 200 reshares and adds the share id;
						// other types send no flag.
						switch(contentType){
						case 100:
							bundle.putString("share_flag", "share");
							break;
						case 200:
							bundle.putString("share_id", share.id);
							bundle.putString("share_flag", "reshare");
							break;
						}
						openActivity(ShareSelectActivity.class, bundle);
						overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
					}
				});

				wechatFriendPanel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(contentType==300){
							UserActionRecord.sendRecord(pub.pubId,article.title,"sweixin",getApplicationContext());
						}
						if (window.isShowing()) {
							window.dismiss();
						}
						// The friend panel passes 0 and the moment panel below passes 1 to the
						// same send call.
						WechatManager.getInstance(getApplicationContext()).send(GalleryActivity.this, article,
								0);
					}
				});
				wechatMomentPanel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(contentType==300){
							UserActionRecord.sendRecord(pub.pubId,article.title,"sfriends",getApplicationContext());
						}
						if (window.isShowing()) {
							window.dismiss();
						}
						WechatManager.getInstance(getApplicationContext()).send(GalleryActivity.this, article,
								1);
					}
				});
				
				// Opens the selection screen with the article id and its type's systitle.
				pubPanel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (window.isShowing()) {
							window.dismiss();
						}
						if(article!=null){
							Bundle bundle=new Bundle();
							bundle.putString("article_id", article.id);
							bundle.putString("article_type", article.ctype.systitle);
							openActivity(LeafSelectActivity.class, bundle);
							overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
						}
					}
				});

				// Full size with a transparent background; focusable plus outside-touchable lets
				// the back key and outside touches dismiss it.
				window.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
				window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				window.setBackgroundDrawable(getResources()
						.getDrawable(android.R.color.transparent));
				window.setFocusable(true);
				window.setOutsideTouchable(true);
				window.showAtLocation(this.getWindow().getDecorView(),
						Gravity.CENTER, 0, 0);
			}
	}







	/**
	 * Inflates a fresh page for each position, with no view reuse, and loads the image
	 * asynchronously.
	 */
	private class ImgPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(
					com.test.R.layout.view_slidingmenu_right, null);
			ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
			// Tapping the photo acts like the back key.
			img.setOnPhotoTapListener(new OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					onBackPressed();
				}
			});

			final ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.progress);
			// The progress bar shows while loading and hides on success or failure; cancellation
			// leaves it as it is.
			imageLoader.displayImage(images.get(position).mediaFile.url, img,
					options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View imageView) {
							progress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View imageView,
								FailReason failReason) {
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View imageView,
								Bitmap loadedImage) {
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View imageView) {
						}
					});
			// The page must be added to the container and returned, because isViewFromObject
			// matches the returned object against the page views.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
	}

	/**
	 * 收藏
	 */
	private class SaveToArticleTask extends
			AsyncTask<Object, Void, ResultData> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog = null;

		@Override
		protected ResultData doInBackground(Object... params) {
			ResultData result = null;
			// Only content types 200 and 300 call the server; any other type returns null.
			switch(contentType){
			case 200:
				result = ArticleManager.getInstance(getApplicationContext())
						.saveShareToArticle(share.article.id,share.article.title);
				break;
			case 300:
				result = ArticleManager.getInstance(getApplicationContext())
						.savePubToArticle(article.id,article.title);
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A non-OK result shows the server's message instead of the success toast.
			if (ResultManager.isOk(result)) {
				ToastUtils.showShort(getApplicationContext(), "加入收藏成功");
			} else {
				ToastUtils.showShort(getApplicationContext(),
						result.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			// Modal dialog that stays until the result arrives.
			progressDialog = new ProgressDialog(GalleryActivity.this);
			progressDialog.setMessage("正在保存到收藏...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	private class LikeArticleTask extends
			AsyncTask<Object, Void, ResultData> {

		

		@Override
		protected ResultData doInBackground(Object... params) {
			// For type 300 the like is also recorded, on the background thread, before the like
			// request.
			if(contentType==300){
				UserActionRecord.sendRecord(pub.pubId, article.title, "like", getApplicationContext());
			}
			return ArticleManager.getInstance(getApplicationContext())
					.like(article.id);
		
		}

		@Override
		protected void onPostExecute(ResultData result) {
			if(ResultManager.isOk(result)){
				// The tip is skipped when the activity is finishing.
				if(!isFinishing()){
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), com.test.R.anim.push_bottom_in);
					animation.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							likeTip.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							likeTip.setVisibility(View.INVISIBLE);
						}
					});
					likeTip.setVisibility(View.VISIBLE);
					// Centres the tip horizontally over the button and one button height above it;
					// a button at x 600, 80 px wide, with a 120 px tip gives leftMargin 600 + 40 -
					// 60 = 580.
					int[] location=new int[2];
					likeBnt.getLocationOnScreen(location);
					ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
							likeTip.getLayoutParams());
					margin.leftMargin =location[0]+likeBnt.getWidth()/2-likeTip.getWidth()/2; 
					margin.topMargin =location[1]-likeBnt.getHeight(); 
					// These params only take effect if likeTip's parent is a RelativeLayout.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							margin); 
					likeTip.setLayoutParams(layoutParams);
					// The listener hides the tip again when the animation ends.
					likeTip.startAnimation(animation);
				}
				
			}
		}
	}
	
	/**
	 * Produces a local PNG file for the Weibo share screen: the article thumbnail if it downloads,
	 * otherwise a bundled drawable.
	 */
	private class FetchThumbnailTask extends
		AsyncTask<Object, Void, String> {

		private ProgressDialog progressDialog = null;

		@Override
		protected String doInBackground(Object... params) {
			// Fallback picture, kept when the URL is blank or the download or decode fails.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					com.test.R.drawable.item_unselected);
			File imgFile = FileUtils.getTimeStampFile(getApplicationContext());
			String url=article.thumbnailUrl;
			if(!CommonUtil.isBlank(url)){
				HttpURLConnection connection;
				try {
					// Plain GET with 10-second connect and read timeouts.
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setReadTimeout(10000);
					connection.setConnectTimeout(10000);
					InputStream in = new BufferedInputStream(connection.getInputStream());
					Bitmap downloaded = BitmapFactory.decodeStream(in);
					in.close();
					// decodeStream returns null for undecodable data, which keeps the fallback.
					if (downloaded != null) {
						bitmap = downloaded;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			try {
				FileOutputStream fos = new FileOutputStream(imgFile);
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The path is returned even if writing failed, so the Weibo screen opens anyway.
			return imgFile.getPath();
		}

		@Override
		protected void onPostExecute(String imgFile) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			LogUtil.i(TAG, imgFile);
			// Text is "【title】 description" cut to 100 characters; a 130-character text keeps its
			// first 100.
			String weiboText="【"+article.title+"】 "+article.desc;
			if(weiboText.length()>100){
				weiboText=weiboText.substring(0,100);
			}
			if(!CommonUtil.isBlank(imgFile)){
				Bundle bundle=new Bundle();
				bundle.putString("pic_file_path", imgFile);
				bundle.putString("weibo_content", weiboText);
				bundle.putString("article_id", article.id);
				openActivity(SinaWeiboActivity.class, bundle);
				overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(GalleryActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	/*****************************************************************************
	 * 相关刊物
	 */
	private ViewPager relVp = null;
	private CirclePageIndicator circlePageIndicator = null;

	/**
	 * 初始化相关刊物
	 */
	private void initRelPubView() {
		// Builds the related pages only once: the relVp null check skips later calls, and an empty
		// list builds nothing.
		if (this.relPubs.size() > 0 && this.relVp == null) {
			// Page count rounds up: 13 publications give 13 / 6 = 2, plus 1 for the remainder, so
			// 3 pages.
			int totalPages = this.relPubs.size() / 6;
			if (this.relPubs.size() % 6 != 0) {
				totalPages++;
			}
			List<View> views = new ArrayList<View>();
			for (int i = 0; i < totalPages; i++) {
				GridView grid = new GridView(this);
				int defaultSpace = getResources().getDimensionPixelSize(
						R.dimen.daniel_16dp);
				grid.setPadding(defaultSpace,
						getResources().getDimensionPixelSize(R.dimen.daniel_50dp),
						defaultSpace, 0);
				// Each grid gets the slice of related publications for its page index, in two
				// columns.
				grid.setAdapter(new RelPubGridAdapter(i));
				grid.setNumColumns(2);
				grid.setGravity(Gravity.CENTER);
				grid.setHorizontalSpacing(CommonUtil.dip2px(this, 8f));
				grid.setVerticalSpacing(CommonUtil.dip2px(this, 8f));
				grid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The grid's item is the PubEntity itself, handed to OpenContentHelper to
						// open.
						PubEntity p = (PubEntity) parent
								.getItemAtPosition(position);
						new OpenContentHelper(GalleryActivity.this).open(p);
						GalleryActivity.this.overridePendingTransition(
								com.test.R.anim.push_left_out, R.anim.zoom_exit);
					}
				});
				views.add(grid);
			}
			this.relVp = (ViewPager) findViewById(R.id.rel_vp);
			this.relVp.setAdapter(new RelPubPagerAdapter(views));
			this.circlePageIndicator = (CirclePageIndicator) findViewById(R.id.rel_circle_vpi);
			// The circle indicator follows the related pager, drawn with a white fill.
			this.circlePageIndicator.setViewPager(this.relVp);
			this.circlePageIndicator
					.setFillColor(android.graphics.Color.WHITE);
			// The area's own back button hides it, as the back key does.
			findViewById(R.id.rel_back).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					findViewById(R.id.rel_pub_area).setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Pages over a fixed list of prebuilt grid views instead of inflating per position.
	 */
	class RelPubPagerAdapter extends PagerAdapter {
		private List<View> items = null;

		public RelPubPagerAdapter(List<View> items) {
			this.items = items;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(items.get(position));
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A view can have only one parent, so a grid still attached elsewhere is detached
			// before being added again at index 0.
			if (this.items.get(position).getParent() == null)
				((ViewPager) container).addView(this.items.get(position), 0);
			else {
				((ViewGroup) this.items.get(position).getParent())
						.removeView(this.items.get(position));
				((ViewPager) container).addView(this.items.get(position), 0);
			}
			return this.items.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity with the views returned from instantiateItem.
			return view == object;
		}

	}

	/**
	 * 相关刊物列表适配器
	 */
	class RelPubGridAdapter extends BaseAdapter {
		/**
		 * This page's share of related publications, at most six entries.
		 */
		private List<PubEntity> rels = new ArrayList<PubEntity>();
		/**
		 * Own options without fade or exact scaling, separate from the gallery's.
		 */
		private DisplayImageOptions options = null;

		/**
		 * Page i covers indexes 6i to 6i + 5, clipped to the list size; with 13 publications, page
		 * 2 holds only index 12.
		 */
		public RelPubGridAdapter(int swipeIndex) {
			// each page shows up to 6 related publications
			int showNum = 6;
			int start = swipeIndex * showNum;
			int end = start + showNum;
			for (int i = start; i < end && i < GalleryActivity.this.relPubs.size(); i++) {
				this.rels.add(GalleryActivity.this.relPubs.get(i));
			}
			this.options = new DisplayImageOptions.Builder().cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public int getCount() {
			return this.rels.size();
		}

		@Override
		public Object getItem(int position) {
			return this.rels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; clicks use the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are a third of the screen width tall, 360 px on a 1080 px screen, and span
			// the column width.
			if (convertView == null) {
				convertView = GalleryActivity.this.getLayoutInflater().inflate(R.layout.row_rel_pub_item,
								parent, false);
				int ntH = GalleryActivity.this.getResources()
						.getDisplayMetrics().widthPixels / 3;
				AbsListView.LayoutParams l = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ntH);
				convertView.setLayoutParams(l);
			}

			PubEntity pub = this.rels.get(position);

			ImageView img = (ImageView) convertView.findViewById(R.id.img);
			ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl,
					img, this.options);

			TextView titleTv = (TextView) convertView.findViewById(R.id.descr);
			titleTv.setText(pub.article.title);
			// A "shipin" content type shows the video flag; it is also hidden explicitly because
			// recycled rows may still show it.
			if(pub.article.ctype.systitle.equals("shipin")){
				convertView.findViewById(R.id.video_flag).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.video_flag).setVisibility(View.GONE);
			}

			return convertView;
		}
	}

}
