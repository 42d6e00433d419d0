/*
 * Displays one article, share or pub entry inside a WebView and wires a bottom toolbar and pop-up
 * panels for sharing, commenting, saving, liking, chat and reading settings. After the inherited
 * data load finishes, onPostInitData picks a path from the article's type title: it loads an HTML
 * template, loads the raw HTML, or hands the entry to OpenContentHelper and closes. When the page
 * first reports finished, showContent injects the article JSON, the stored font size and the
 * source through a JavaScript call. The page calls back into Java through the "external" bridge to
 * open pictures, media, links, web apps or chat. Network work runs on plain threads or an
 * AsyncTask and reports back through a Handler, and font size and window brightness persist in one
 * private SharedPreferences file.
 */
package com.melvalor.xuanwen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.manager.CustomeDataManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.ui.BaseContentActivity;
import com.melvalor.appbuild.ui.IMActivity;
import com.melvalor.appbuild.ui.IMChatActivity;
import com.melvalor.appbuild.ui.UserInfoPreviewActivity;
import com.melvalor.xuanwen.entity.UnReadArticleCommentEntity;
import com.melvalor.xuanwen.entity.UnReadShareCommentEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiBoAuthActivity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiboActivity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.melvalor.xuanwen.test.UserActionRecord;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Reads article, pub, share and contentType from the base class; contentType is tested against
 * 100, 200 and 300, share is read only on type-200 paths and pub only on type-300 paths.
 */
public class ArticleViewActivity extends BaseContentActivity implements OnClickListener{
	private static final String TAG = "ArticleViewActivity";
	
	/**
	 * Worker threads put their ResultData in Message.obj and one of these codes in Message.what so
	 * handleMessage knows which toast to show.
	 */
	private static final int TASK_DELETE_ARCTICLE = 100;
	private static final int TASK_SAVE_ARCTICLE = 101;

	/**
	 * Posted by showContent(String) once its background fetch returns.
	 */
	private static final int TASK_LOAD_CONTENT = 200;
	
	/**
	 * Used when the preferences hold no font size yet; the size buttons move the saved value by
	 * one within 1..100.
	 */
	private static final int DEFAULT_FONT_SIZE = 18;
	
	private static final String TEMPLATE_PATH = "file:///android_asset/bb.html";
	private static final String ZHUANTI_TEMPLATE_PATH = "file:///android_asset/zhuanti.html";
	
	private ImageButton shareBtn = null;
	private ImageButton commentBtn = null;
	private ImageButton saveBtn = null;
	private ImageButton moreBtn = null;
	private ImageButton likeBnt = null;
	
	private WebView webView = null;
	
	/**
	 * Shared by save and delete, created in onCreate, shown before each worker thread starts and
	 * dismissed by the handler after any message.
	 */
	private ProgressDialog p_dialog = null;
	
	private ProgressBar progress = null;
	private TextView loadingTip = null;
	private TextView likeTip = null;
	
	private boolean is_liked = false;
	
	/**
	 * Reset to false in onPreInitData and set on the first onPageFinished, so showContent runs
	 * once per load. Without it, raw-HTML articles would loop, because showContent calls loadData,
	 * which fires onPageFinished again.
	 */
	private boolean isWebViewReady = false;
	
	private boolean is_new = false;
	/**
	 * Set in onPostInitData when EventManager holds an unread comment for this article or share;
	 * openComment clears it together with the red-dot icon.
	 */
	private boolean hasNewCmt = false;//标示文章是否有新的评论
	
	private int font_size = DEFAULT_FONT_SIZE;
	
	private JSONObject object = null;
	
	private int screen_bright = 50;
	
	/**
	 * One preferences file holds both reading settings: font size as an int and brightness as a
	 * float from 0.01 to 1, where 0 means nothing has been saved yet.
	 */
	private static final String SP_ARTICLE_VIEW_DATA = "article_view_data";
	private static final String SP_ARTICLE_FONT_SIZE_KEY = "article_font_size_key";
	private static final String SP_ARTICLE_BRIGHT_KEY = "article_bright_display";
	
	@SuppressLint("NewApi")
	private void initView() {
		shareBtn = (ImageButton) findViewById(com.melvalor.kaoke.a287.R.id.share);
		commentBtn = (ImageButton) findViewById(com.melvalor.kaoke.a287.R.id.comment);
		saveBtn = (ImageButton) findViewById(com.melvalor.kaoke.a287.R.id.save);
		moreBtn = (ImageButton) findViewById(com.melvalor.kaoke.a287.R.id.more);
		likeBnt = (ImageButton) findViewById(com.melvalor.kaoke.a287.R.id.like);
		
		shareBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		likeBnt.setOnClickListener(this);
		
		SharedPreferences sharedPreferences = getSharedPreferences(SP_ARTICLE_VIEW_DATA, MODE_PRIVATE);
		float bright_display = sharedPreferences.getFloat(SP_ARTICLE_BRIGHT_KEY, 0);
		// Zero is the "not saved" default; the seek bar never stores less than 0.01, so any stored
		// value is a real user choice and is applied to this window.
		if(0 != bright_display)
			setScreenBrightness(bright_display);
		
		likeTip = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.like_tip);
		
		progress = (ProgressBar) findViewById(com.melvalor.kaoke.a287.R.id.progress);
		loadingTip = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.loading);
		
		webView = (WebView) findViewById(com.melvalor.kaoke.a287.R.id.content);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtil.i(TAG, "onPageFinished, url: " + url);
				// Only the first finished page triggers injection; later finishes (for example
				// after loadData in showContent) are ignored until onPreInitData resets the flag.
				if(!isWebViewReady)
				{
					isWebViewReady = true;
					showContent();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.i(TAG, "shouldOverrideUrlLoading, url: " + url);
				// Every navigation the page attempts is handed to the system as an ACTION_VIEW
				// intent and true is returned, so the WebView itself stays on the template page
				// holding the injected content.
				Uri browsingOrg = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, browsingOrg);
				startActivity(it);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		// Exposes ArticleViewJsInterface to the page's script as the global object "external"; the
		// page calls its methods by these exact names.
		webView.addJavascriptInterface(new ArticleViewJsInterface(), "external");
		
		// JavaScript is needed both for the template's functions (insertContent, changeFontSize,
		// GoBack) and for the bridge calls.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
	}
	
	private String getContentCapturePath()
	{
		String result = "";
		BufferedOutputStream output = null;
		if(null != webView)
		{
			Picture picture = webView.capturePicture();
			Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			picture.draw(canvas);
			
			if(CommonUtil.sdCardIsAvailable())
			{
				final File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Thumbnail"); 
				final File file = new File(directory,"WB_"+System.currentTimeMillis()+".png");  
				File parentDir = file.getParentFile();
				// If the directory cannot be created the error is only logged and the write below
				// is still attempted; a failure there is caught and logged as well.
				if (!parentDir.exists() && !parentDir.mkdirs()) {
					try {
						throw new IOException("Path to file could not be created.");
					} catch (IOException e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				//压缩
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bitmapData = baos.toByteArray();
				
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					output = new BufferedOutputStream(fos);
					output.write(bitmapData);
					
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
				}
				finally
				{
					// Closing the BufferedOutputStream flushes the buffered bytes and closes fos
					// beneath it; the second close on fos then has nothing left to do.
					if(null != output)
					{
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(null != fos)
					{
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				}
				// The path is returned after the write attempt, whether or not the write
				// succeeded.
				result = file.getPath();
			}else
			{
				ToastUtils.showShort(this.getApplicationContext(), "请安装SD卡后继续");
				return result;
			}
		}
		return result;
	}
	
	private void openChat()
	{
		boolean is_enable_chat = WebAppManager.getInstance(this.getApplicationContext()).hasWebapp("chatroom");
		boolean is_enable_cus_service = WebAppManager.getInstance(this.getApplicationContext()).hasWebapp("customerservice");
		if(UserManager.getInstance(this.getApplicationContext()).isTempUser())
		{
			DialogManager.createTempUserDialog(this);
		}else
		{
			if(is_enable_chat && is_enable_cus_service)//如果两者都存在，则启动的IMActivity
			{
				Bundle bundle = new Bundle();
				bundle.putString("which_fragment", "custom_service");
				bundle.putString("article_service_username", article.master.username);
				bundle.putString("article_service_nickname", article.master.firstname);
				bundle.putBoolean("back_to_mainactivity", false);
				openActivity(IMActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
				
			}else if(is_enable_chat)//如果聊天组件存在，则直接启动聊天
			{
				Bundle bundle = new Bundle();
				bundle.putString("which_friend", article.master.username);
				bundle.putString("chat_type", "chat");
				bundle.putString("friend_nickname", article.master.firstname);
				bundle.putString("chat_usage_type", "normal");
				openActivity(IMChatActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}else if(is_enable_cus_service)//客服存在，则启动客服
			{
				Bundle bundle = new Bundle();
				bundle.putString("which_fragment", "custom_service");
				bundle.putBoolean("back_to_mainactivity", false);
				openActivity(IMActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
		}
	}
	
	private class ArticleViewJsInterface
	{
		/**
		 * One helper is built per bridge and reused by every call except openpub, which builds its
		 * own.
		 */
		private OpenContentHelper helper = null;
		
		public ArticleViewJsInterface()
		{
			helper = new OpenContentHelper(ArticleViewActivity.this);
		}
		
		@JavascriptInterface
		public void showPic(final int index)
		{
			LogUtil.i(TAG, "showPic, index: " + index);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The article's type title is swapped to "tuji" only for the helper.open call
					// and then restored, so later reads in showContent and onBackPressed still see
					// the real type. The index goes to the helper as a string, e.g. 2 becomes "2".
					String originTitle = article.ctype.systitle;
					article.ctype.systitle = "tuji";
					helper.open(article, String.valueOf(index));
					ArticleViewActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					article.ctype.systitle = originTitle;
				}
			});
		}
		
		@JavascriptInterface
		public void showImgset()
		{
			LogUtil.i(TAG, "showImgset");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					String originalHref = article.ctype.systitle;
					article.ctype.systitle = "tuji";
					// The literal "inner_imageset" takes the place of a picture index here.
					helper.open(article, "inner_imageset");
					ArticleViewActivity.this.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
					article.ctype.systitle = originalHref;
				}
			});
		}
		
		@JavascriptInterface
		public void showAudio(final String path)
		{
			LogUtil.i(TAG, "showAudio, path: " + path);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Same swap-and-restore pattern with "shipin"; the path from the page is
					// passed on unchanged and no transition animation is set.
					String originalHref = article.ctype.systitle;
					article.ctype.systitle = "shipin";
					helper.open(article, path);
					
					article.ctype.systitle = originalHref;
				}
			});
		}
		
		@JavascriptInterface
		public void playVideo(final String path)
		{
			LogUtil.i(TAG, "playVideo, path: " + path);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Identical to showAudio: same temporary type title, same helper call with the
					// page's path.
					String originalHref = article.ctype.systitle;
					article.ctype.systitle = "shipin";
					helper.open(article, path);
					
					article.ctype.systitle = originalHref;
				}
			});
		}
		
		@JavascriptInterface
		public void openwebapp(final String webapp, final String params)
		{
			LogUtil.i(TAG, "openwebapp, id: " + webapp + " data: " + params);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Unknown web app ids are ignored. For type-300 entries a "map" action is
					// recorded when the app's systitle is "map/route"; the raw params string goes
					// to the helper as received.
					WebAppManager webAppManager = WebAppManager.getInstance(getApplicationContext());
					WebAppEntity webApp = webAppManager.getWebAppById(webapp);
					if(webApp != null)
					{
						if(webApp.systitle.equals("map/route") && contentType == 300)
						{
							UserActionRecord.sendRecord(pub.pubId, article.title, "map", getApplicationContext());
						}
						
						helper.openWebApp(webapp, params);
					}
				}
			});
		}
		
		@JavascriptInterface
		public void openchat()
		{
			LogUtil.i(TAG, "openchat");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					openChat();
				}
			});
		}
		
		@JavascriptInterface
		public void openpub(final int pub)
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The int pub id is turned into a string, e.g. 42 becomes "42", and opened as
					// content type 300.
					OpenContentHelper helper = new OpenContentHelper(ArticleViewActivity.this);
					helper.open("" + pub, 300);
					ArticleViewActivity.this.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
				}
			});
		}
		
		@JavascriptInterface
		public void exit()
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Lets the page close the activity through the same path a back press takes
					// for raw-HTML articles; pairs with onBackPressed sending GoBack() to the
					// page.
					customBackPressed();
				}
			});
		}
		
		@JavascriptInterface
		public void openlink(final String link)
		{
			LogUtil.i(TAG, "openlink, link: " + link);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Same swap-and-restore pattern with "lianjie", passing the link to the
					// helper.
					String originTitle = article.ctype.systitle;
					article.ctype.systitle = "lianjie";
					helper.open(article, link);
					ArticleViewActivity.this.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
					article.ctype.systitle = originTitle;
				}
			});
		}
		
		@JavascriptInterface
		public void show_user_profile(final String username)
		{
			LogUtil.i("show_user_profile", username);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Blank usernames from the page are ignored.
					if(!CommonUtil.isBlank(username))
					{
						Bundle bundle = new Bundle();
						bundle.putString("username", username);
						openActivity(UserInfoPreviewActivity.class, bundle);
						overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
					}
				}
			});
		}
		
		@JavascriptInterface
		public void web_get_pubrel(final String callback)
		{
			LogUtil.i(TAG, "callback: " + callback);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Once loading has finished, the named page callback receives relJsonData when
					// relPubs has entries, or the quoted JSON string '{"pubrels":[]}' when empty;
					// relJsonData is inserted as is, not quoted.
					if(!isRelPubLoading)
					{
						if(relPubs.size() > 0)
						{
							webView.loadUrl("javascript:" + callback + "(" + relJsonData + ")");
						}
						else
						{
							webView.loadUrl("javascript:" + callback + "('{\"pubrels\":[]}')");
						}
					}
					else
					{
						// While related pubs are still loading, waits three seconds and calls the
						// page's getPubRel() so the page can ask again. The Handler is built on
						// the UI thread here, so the delayed call also runs there.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								webView.loadUrl("javascript:getPubRel()");
							}
						}, 3000);
					}
				}
			});
		}
	}
	
	private void setScreenBrightness(float brightness)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}
	
	private void showMorePanel()
	{
		// Shows a full-screen transparent popup with a brightness bar, font size buttons, a
		// details toggle and a delete entry; does nothing until the article is loaded. Type 300
		// hides delete and clears the details background.
		if(article != null)
		{
			View view = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.view_article_more_panel, null);
			final PopupWindow window = new PopupWindow(view);
			
			SeekBar brightBar = (SeekBar) view.findViewById(com.melvalor.kaoke.a287.R.id.bright);
			Button sizeReduceBtn = (Button) view.findViewById(com.melvalor.kaoke.a287.R.id.size_reduce);
			Button sizeAddBtn = (Button) view.findViewById(com.melvalor.kaoke.a287.R.id.size_add);
			TextView detail = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.detail);
			TextView delete = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.delete);
			
			if(contentType == 300)
			{
				delete.setVisibility(View.GONE);
				detail.setBackgroundColor(Color.TRANSPARENT);
			}
			
			// Tapping the dimmed area around the panel dismisses it.
			view.findViewById(com.melvalor.kaoke.a287.R.id.shadow).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(window.isShowing())
						window.dismiss();
				}
			});
			
			view.findViewById(R.dimen.default_line_indicator_line_width).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(window.isShowing())
						window.dismiss();
				}
			});
			
			//设置亮度
			float gb = getSharedPreferences(SP_ARTICLE_VIEW_DATA, MODE_PRIVATE).getFloat(SP_ARTICLE_BRIGHT_KEY, 0);
			// Restores the seek bar from the saved brightness, e.g. 0.35 gives position 35; with
			// nothing saved the layout's default position stays.
			if(gb != 0)
			{
				brightBar.setProgress((int)(gb * 100));
			}
			brightBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Brightness is applied only when the drag ends, not on every progress change.
					// Position 0 is raised to 1 so the minimum is 0.01, which keeps the stored
					// value non-zero (zero means unset); position 50 gives 0.5.
					int progress = seekBar.getProgress();
					if(progress == 0)
						progress = 1;
					Float screenBrightness = Float.valueOf(progress/100.0f);
					setScreenBrightness(screenBrightness);
					
					LogUtil.i(TAG, "screenBrightness: " + screenBrightness
							+ "\n " + getScreenBrightness());
					// commit writes the preference synchronously before returning.
					getSharedPreferences(SP_ARTICLE_VIEW_DATA, MODE_PRIVATE).edit().putFloat(SP_ARTICLE_BRIGHT_KEY, screenBrightness).commit();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
			});
			
			//设置大小
			sizeAddBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The step starts from the last saved size, not from the font_size field, so
					// each tap moves one from what the page last received, e.g. 18 becomes 19, and
					// 100 stays 100. The page's changeFontSize applies it at once and showContent
					// reads the saved value on the next load.
					SharedPreferences sp  = getSharedPreferences(SP_ARTICLE_VIEW_DATA, MODE_PRIVATE);
					int newSize = sp.getInt(SP_ARTICLE_FONT_SIZE_KEY, DEFAULT_FONT_SIZE) + 1;
					if(newSize >= 100)
						newSize = 100;
					webView.loadUrl("javascript:changeFontSize(" + newSize + ")");
					
					sp.edit().putInt(SP_ARTICLE_FONT_SIZE_KEY, newSize).commit();
				}
			});
			
			sizeReduceBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharedPreferences sp  = getSharedPreferences(SP_ARTICLE_VIEW_DATA, MODE_PRIVATE);
					// Lower bound is 1: a saved 1 becomes 0 and is raised back to 1.
					int newSize = sp.getInt(SP_ARTICLE_FONT_SIZE_KEY, DEFAULT_FONT_SIZE) - 1;
					if(newSize <= 0)
						newSize = 1;
					webView.loadUrl("javascript:changeFontSize(" + newSize + ")");
					
					sp.edit().putInt(SP_ARTICLE_FONT_SIZE_KEY, newSize).commit();
				}
			});
			
			//详细信息
			detail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles: more than one line means details are showing, so it collapses back
					// to the header. Otherwise builds lines by type: 100 shows group and times;
					// 300 shows source, falling back to the master's first name when blank, plus
					// the pub's time; 200 shows the sharer's name and the article's time. Other
					// types get only the title.
					if (detail.getLineCount() > 1)
					{
						detail.setText("详细信息");
					}
					else
					{
						String content = "\n标题:" + article.title + "\n";
						switch (contentType)
						{
							case 100:
								content += "分组:" + article.groupName + "\n";
								content += "创建时间:" + article.getCtime() + "\n";
								content += "更新时间:" + article.getUtime();
								break;
							case 300:
								if(CommonUtil.isBlank(article.source))
								{
									content += "来源:" + article.master.firstname + "\n";
								}else
								{
									content += "来源:" + article.source + "\n";
								}
								content += "投稿时间:" + pub.getCtime();
								break;
							case 200:
								content += "来源:" + share.opMaster.firstname + "\n";
								content += "分享时间:" + article.getCtime();
								break;
						}
						detail.setText("详细信息" + content);
					}
				}
			});
			
			//删除数据
			delete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dismisses the panel, asks for confirmation, then deletes on a worker thread:
					// the article for type 100 or the share for type 200, with the result posted
					// as TASK_DELETE_ARCTICLE. For other types no request is made and data stays
					// null.
					if(window.isShowing())
						window.dismiss();
					
					DialogManager.DialogClickListener listener = new DialogManager.DialogClickListener() {
						
						@Override
						public void onClick() {
							p_dialog.setMessage("正在删除...");
							p_dialog.setCanceledOnTouchOutside(false);
							p_dialog.show();
							
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									ResultData data = null;
									switch (contentType) {
									case 100:
										data = ArticleManager.getInstance(getApplicationContext()).deleteChild(article.id);
										break;
									case 200:
										data = ShareManager.getInstance(getApplicationContext()).deleteChild(share.id);
										break;
									default:
										break;
									}
									
									Message msg = new Message();
									msg.what = TASK_DELETE_ARCTICLE;
									msg.obj = data;
									handler.sendMessage(msg);
								}
							}).start();
						}
					};
					DialogManager.createDialog(ArticleViewActivity.this, listener, "确定删除?");
				}
			});
			
			// Full-screen and transparent; focusable with outside touch enabled so the back key
			// and outside taps can dismiss it.
			window.setHeight(LayoutParams.MATCH_PARENT);
			window.setWidth(LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
			window.setFocusable(true);
			window.setOutsideTouchable(true);
			
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}
	
	private void save()
	{
		// Temporary users only get a prompt. Otherwise the dialog is shown on the UI thread and a
		// worker saves into the user's articles: the pub for type 300, or the shared article for
		// type 200; other types make no request and post null data.
		if(article != null)
		{
			if(UserManager.getInstance(getApplicationContext()).isTempUser())
				DialogManager.createTempUserDialog(this);
			else
			{
				p_dialog.setMessage("正在保存到收藏...");
				p_dialog.setCanceledOnTouchOutside(false);
				p_dialog.show();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						ResultData data = null;
						switch (contentType) {
						case 300:
							data = ArticleManager.getInstance(getApplicationContext()).savePubToArticle(article.id, article.title);
							break;
						case 200:
							data = ArticleManager.getInstance(getApplicationContext()).saveShareToArticle(share.article.id, share.article.title);
							break;
						default:
							break;
						}
						
						Message msg = new Message();
						msg.what = TASK_SAVE_ARCTICLE;
						msg.obj = data;
						handler.sendMessage(msg);
					}
				}).start();
			}
		}
	}
	
	private void openComment()
	{
		//点击评论时，清空新评论的标识，即小红点
		if(hasNewCmt)
		{
			switch (contentType) {
			case 100:
				List<UnReadArticleCommentEntity> acs = EventManager.getInstance(getApplicationContext()).getUnreadArticleComments();
				for(UnReadArticleCommentEntity temp : acs)
				{
					if(temp.article.id.equals(article.id))
					{
						EventManager.getInstance(this).removeEvent(temp);
						break;
					}
				}
				break;
				
			case 200:
				List<UnReadShareCommentEntity> scs = EventManager.getInstance(getApplicationContext()).getUnreadShareComments();
				for(UnReadShareCommentEntity temp : scs)
				{
					if(temp.share.id.equals(share.id))
					{
						EventManager.getInstance(this).removeEvent(temp);
						break;
					}
				}
				break;
			}
			// Puts the comment icon back to its plain image once the unread marker is cleared.
			commentBtn.setImageResource(R.drawable.ic_comment_add_photo_white);
			hasNewCmt = false;
		}
		
		if(article != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("id", article.id);
			bundle.putBoolean("enable_comment", article.enableComment);
			
			// Type 300 also passes the title and pub id to the comment list.
			if(contentType == 300)
			{
				bundle.putString("title", article.title);
				bundle.putString("pub_id", pub.pubId);
			}
			
			openActivity(CommentListActivity.class, bundle);
			overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
		}
	}
	
	private void showSharePanel()
	{
		// "dianshang" articles use the top-bar variant of the layout. The panel is anchored under
		// the top bar, and the Weibo entry is hidden when the client id is blank.
		if(article != null)
		{
			ViewGroup panel;
			if(article.ctype.systitle.equals("dianshang"))
				panel = (ViewGroup) getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.view_share_to_panel_topbar, null);
			else
				panel = (ViewGroup) getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.view_share_to_panel, null);
			
			final PopupWindow window = new PopupWindow(panel);
			View sinaweiboBtn = panel.findViewById(com.melvalor.kaoke.a287.R.id.sina);
			View wechatFriend = panel.findViewById(com.melvalor.kaoke.a287.R.id.wechat_friend);
			View wechatMoments = panel.findViewById(com.melvalor.kaoke.a287.R.id.wechat_moment);
			View shareBtn = panel.findViewById(com.melvalor.kaoke.a287.R.id.share);
			View pubBtn = panel.findViewById(com.melvalor.kaoke.a287.R.id.pub);
			
			if(CommonUtil.isBlank("YOUR_WECHAT_APP_ID"))
			{
				wechatMoments.setVisibility(View.GONE);
				wechatFriend.setVisibility(View.GONE);
			}
			
			if(CommonUtil.isBlank(SinaWeiBoAuthActivity.CLIENT_ID))
			{
				sinaweiboBtn.setVisibility(View.GONE);
			}
				
			if(contentType == 100)
				pubBtn.setVisibility(View.VISIBLE);
			
			if(contentType == 300)
				shareBtn.setVisibility(View.GONE);
			pubBtn.setVisibility(View.GONE);
			
			panel.findViewById(com.melvalor.kaoke.a287.R.id.shadow).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(window.isShowing())
						window.dismiss();
				}
			});
			
			panel.findViewById(R.dimen.default_line_indicator_line_width).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(window.isShowing())
						window.dismiss();
				}
			});
			
			sinaweiboBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Records the action for type 300, builds "【title】 desc" and keeps its first
					// 100 characters, then captures the page image. SinaWeiboActivity opens only
					// when a path came back, so without an SD card the user sees just the toast
					// from getContentCapturePath.
					if(contentType == 300)
					{
						UserActionRecord.sendRecord(pub.pubId, article.title, "sweibo", getApplicationContext());
					}
					
					if(window.isShowing())
						window.dismiss();
					
					String content = "";
					content += "【"+article.title+"】" + " " +article.desc;
					if(content.length() > 100)
					{
						content = content.substring(0, 100);
					}
					String imgPath = getContentCapturePath();
					if(!CommonUtil.isBlank(imgPath))
					{
						Bundle bunle = new Bundle();
						bunle.putString("pic_file_path", imgPath);
						bunle.putString("weibo_content", content);
						bunle.putString("article_id", article.id);
						openActivity(SinaWeiboActivity.class, bunle);
						overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
					}
				}
			});
			
			shareBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(window.isShowing())
						window.dismiss();
					
					Bundle bundle = new Bundle();
					bundle.putString("id", article.id);

					// Type 100 opens the selector as a new share, type 200 as a reshare carrying
					// share_id; type 300 already hid this button above.
					switch (contentType) {
					case 100:
						bundle.putString("share_flag", "share");
						break;

					case 200:
						bundle.putString("share_id", share.id);
						bundle.putString("share_flag", "reshare");
						break;
					default:
						break;
					}
					openActivity(ShareSelectActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
				}
			});
			
			wechatFriend.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The two WeChat buttons differ only in the recorded action name and the last
					// argument to send: 0 here, 1 below.
					if(contentType == 300)
					{
						UserActionRecord.sendRecord(pub.pubId, article.title, "sweixin", getApplicationContext());
					}
					
					if(window.isShowing())
						window.dismiss();
					WechatManager.getInstance(ArticleViewActivity.this.getApplicationContext()).send(ArticleViewActivity.this, article, 0);
				}
			});
			
			wechatMoments.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(contentType == 300)
					{
						UserActionRecord.sendRecord(pub.pubId, article.title, "sfriends", getApplicationContext());
					}
					
					if(window.isShowing())
						window.dismiss();
					WechatManager.getInstance(ArticleViewActivity.this.getApplicationContext()).send(ArticleViewActivity.this, article, 1);
				}
			});
			
			pubBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens LeafSelectActivity with the article id and its type title.
					if(window.isShowing())
						window.dismiss();
					
					if(article != null)
					{
						Bundle bundle = new Bundle();
						bundle.putString("article_id", article.id);
						bundle.putString("article_type", article.ctype.systitle);
						openActivity(LeafSelectActivity.class, bundle);
						overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
					}
				}
			});
			
			window.setHeight(LayoutParams.MATCH_PARENT);
			window.setWidth(LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
			window.setFocusable(true);
			window.setOutsideTouchable(true);
			
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			
			// Dropped down under the top bar view, so the panel starts below the bar.
			window.showAsDropDown(findViewById(com.melvalor.kaoke.a287.R.id.topbar));
		}
	}
	
	private void showTopbarMorePanel()
	{
		// Small 130dp dropdown under topbar_more, whose click listener is set only in the
		// "dianshang" branch of onPostInitData. Each item dismisses the dropdown and then reuses
		// the bottom toolbar's action. Comment is hidden when comments are disabled, and chat is
		// hidden when neither chat nor customer service exists.
		boolean is_enable_chat = WebAppManager.getInstance(this.getApplicationContext()).hasWebapp("chatroom");
		boolean is_enable_cus_service = WebAppManager.getInstance(this.getApplicationContext()).hasWebapp("customerservice");
		
		View view = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.view_article_topbar_more, null);
		final PopupWindow popupWindow = new PopupWindow(view, CommonUtil.dip2px(this, 130), LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(android.R.color.transparent));
		
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(findViewById(com.melvalor.kaoke.a287.R.id.topbar_more));
		
		view.findViewById(com.melvalor.kaoke.a287.R.id.share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing())
					popupWindow.dismiss();
				
				showSharePanel();
			}
		});
		
		view.findViewById(com.melvalor.kaoke.a287.R.id.comment).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing())
					popupWindow.dismiss();
				
				openComment();
			}
		});
		
		view.findViewById(com.melvalor.kaoke.a287.R.id.save).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing())
					popupWindow.dismiss();
				
				save();
			}
		});
		
		view.findViewById(com.melvalor.kaoke.a287.R.id.like).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ToastUtils.showShort(getApplicationContext(), "点赞成功");
				if(popupWindow.isShowing())
					popupWindow.dismiss();
				
				new LikeArticleTask().execute();
			}
		});
		
		view.findViewById(com.melvalor.kaoke.a287.R.id.chat).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing())
					popupWindow.dismiss();
				
				openChat();
			}
		});
		
		if(!article.enableComment)
			view.findViewById(com.melvalor.kaoke.a287.R.id.comment).setVisibility(View.GONE);
		
		if(!is_enable_chat && !is_enable_cus_service)
			view.findViewById(com.melvalor.kaoke.a287.R.id.chat).setVisibility(View.GONE);
		
		if((CommonUtil.isBlank("YOUR_WECHAT_APP_ID") && CommonUtil.isBlank(SinaWeiBoAuthActivity.CLIENT_ID)))
		{
			view.findViewById(com.melvalor.kaoke.a287.R.id.share).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 获取屏幕亮度
	 */
	public int getScreenBrightness()
	{
		ContentResolver contentResolver = this.getContentResolver();
		// Reads the system-wide setting on its 0–255 integer scale, not the window override;
		// returns 0 if the setting cannot be read. Used here only for logging.
		try {
			return Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	private void showContent(String systitle)
	{
		// Despite its name, the argument is used as a child id: fetches that child on a background
		// thread and posts the result as TASK_LOAD_CONTENT; a blank id does nothing.
		if(!CommonUtil.isBlank(systitle))
		{
			final String childId = systitle;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					ResultData data = ArticleManager.getInstance(getApplicationContext()).getChildById(childId);
					Message msg = new Message();
					msg.what = TASK_LOAD_CONTENT;
					msg.obj = data;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}
	
	private void showContent()
	{
		// Runs once per load from the first onPageFinished. A blank type title means the content
		// is plain HTML loaded directly. Otherwise the template's insertContent receives the
		// article JSON as a script literal, a random flag, the saved font size and the source as a
		// quoted string, e.g. type 200 uses the sharer's first name as source.
		if(contentType == 300)
		{
			UserActionRecord.sendRecord(pub.pubId, article.title, "browse", getApplicationContext());
		}
		
		if(CommonUtil.isBlank(article.ctype.systitle))
			webView.loadData(article.content, "text/html; charset=UTF-8", "UTF-8");
		else
		{
			int fontSize = getSharedPreferences(SP_ARTICLE_VIEW_DATA, MODE_PRIVATE).getInt(SP_ARTICLE_FONT_SIZE_KEY, DEFAULT_FONT_SIZE);
			String source = "";
			switch (contentType) {
			case 100:
				source = article.source;
				break;
			case 200:
				source = share.opMaster.firstname;
				break;
			case 300:
				source = article.source;
				break;
			default:
				break;
			}
			// source is placed inside a single-quoted JS string literal
			if(source != null)
				source = source.replace("\\", "\\\\").replace("'", "\\'");
			// nextInt(2) yields 0 or 1 at random.
			int userId = new Random().nextInt(2);
			
			webView.loadUrl("javascript:insertContent(" + article.json + "," + userId + "," + fontSize + ",'"+source+"')");
		}
	}
	
	/**
	 * Built on the main thread with the activity, so handleMessage runs on the UI thread and
	 * worker threads can report results through it. After any message it dismisses the progress
	 * dialog if showing.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			ResultData data = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_DELETE_ARCTICLE:
				if(ResultManager.isOk(data))
				{
					ToastUtils.showShort(getApplicationContext(), "删除成功");
					// A successful delete closes this screen, since the entry no longer exists.
					defaultFinish();
					overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
				}else
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				break;
				
			case TASK_SAVE_ARCTICLE:
				if(ResultManager.isOk(data))
				{
					ToastUtils.showShort(getApplicationContext(), "加入收藏成功");
				}else if(data != null)
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				break;
			}
			if(p_dialog.isShowing())
				p_dialog.dismiss();
		};
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_gallery);
		// The progress dialog must exist before save or delete can run, and initView must run
		// before doInitData because the load callbacks use the views it binds.
		p_dialog = new ProgressDialog(this);
		initView();
		doInitData();
	}
	
	private class LikeArticleTask extends AsyncTask<Object, Void, ResultData>
	{

		@Override
		protected ResultData doInBackground(Object... params) {
			if(contentType == 300)
			{
				UserActionRecord.sendRecord(pub.pubId, article.title, "like", getApplicationContext());
			}
			
			ArticleManager articleManager = ArticleManager.getInstance(getApplicationContext());
			return articleManager.like(article.id);
		}

		@Override
		protected void onPostExecute(ResultData resultData) {
			if(ResultManager.isOk(resultData))
			{
				if(!ArticleViewActivity.this.isFinishing())
				{
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in);
					anim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							likeTip.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationStart(Animation animation) {
							likeTip.setVisibility(View.VISIBLE);
						}
					});
					
					likeTip.setVisibility(View.VISIBLE);
					
					int[] location = new int[2];
					likeBnt.getLocationInWindow(location);
					MarginLayoutParams mlp = new MarginLayoutParams(likeTip.getLayoutParams());
					// Centers the tip horizontally over the button and lifts it one button height
					// above the button's top. Example: button at x=200, y=900, 60 wide and 48
					// high, tip 40 wide gives leftMargin 200+30-20=210 and topMargin 900-48=852.
					mlp.leftMargin = location[0] + likeBnt.getWidth()/2 - likeTip.getWidth()/2;
					mlp.topMargin = location[1] - likeBnt.getHeight();
					
					// These params take effect only if the tip's parent is a RelativeLayout.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mlp);
					likeTip.setLayoutParams(lp);

					likeTip.startAnimation(anim);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			LogUtil.i(TAG, ""+ likeTip.getWidth());
		}
	}
	
	@Override
	protected void onPostInitData(boolean is_ok) {
		// Runs only when the inherited load succeeded. The template path comes from
		// CustomeDataManager for the type title; "dianshang" also shows the top bar and registers
		// back and topbar_more with this activity's onClick.
		super.onPostInitData(is_ok);
		
		if(is_ok)
		{
			String systitle = article.ctype.systitle;
			CustomeDataManager customeDataManager = new CustomeDataManager(getApplicationContext());
			String templatePath = customeDataManager.getTemplatePath(systitle);
			
			if(systitle.equals("hunpai"))		//混排
			{
				webView.loadUrl(templatePath);
			}
			else if(systitle.equals("zhuanti"))	//专题
			{
				webView.loadUrl(templatePath);
				findViewById(R.dimen.default_line_indicator_line_width).setVisibility(View.GONE);
			}
			else if(systitle.equals("dianshang"))	//电商
			{
				findViewById(R.dimen.default_line_indicator_line_width).setVisibility(View.GONE);
				
				findViewById(com.melvalor.kaoke.a287.R.id.topbar).setVisibility(View.VISIBLE);
				findViewById(com.melvalor.kaoke.a287.R.id.topbar_shadow).setVisibility(View.VISIBLE);
				
				findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
				findViewById(com.melvalor.kaoke.a287.R.id.topbar_more).setOnClickListener(this);
				
				webView.loadUrl(templatePath);
			}
			else if(CommonUtil.isBlank(systitle))
			{
				webView.loadData(article.content, "text/html; charset=UTF-8", "UTF-8");
			}
			
			
			// Type 100 hides save, matching save(), which sends no request for that type.
			if(contentType == 100)
				saveBtn.setVisibility(View.GONE);
			
			
			// The unread check mirrors the clearing done in openComment: the first matching event
			// sets hasNewCmt and swaps in the red-dot icon.
			if(!article.enableComment)
				commentBtn.setVisibility(View.GONE);
			else if(contentType == 100 || contentType == 200)
			{
				List<UnReadArticleCommentEntity> comments = null;
				switch (contentType) {
				case 100:
					comments = EventManager.getInstance(getApplicationContext()).getUnreadArticleComments();
					for(UnReadArticleCommentEntity temp : comments)
					{
						if(temp.article.id.equals(article.id))
						{
							hasNewCmt = true;
							break;
						}
					}
					
					break;
					
				case 200:
					List<UnReadShareCommentEntity> scomments = EventManager.getInstance(getApplicationContext()).getUnreadShareComments();
					for(UnReadShareCommentEntity temp : scomments)
					{
						if(temp.share.id.equals(share.id))
						{
							hasNewCmt = true;
							break;
						}
					}
					
					break;
				}
				
				if(hasNewCmt)
					commentBtn.setImageResource(R.drawable.ic_comment_add_pic);
			}
			
			if(contentType == 300)	//投稿的文章需要显示点赞按钮
			{
				findViewById(com.melvalor.kaoke.a287.R.id.like_container).setVisibility(View.VISIBLE);
			}
			
			// Outside type 100, the bottom share button is hidden when both the WeChat id and the
			// Weibo client id are blank.
			if(contentType != 100 && (CommonUtil.isBlank("YOUR_WECHAT_APP_ID") && CommonUtil.isBlank(SinaWeiBoAuthActivity.CLIENT_ID)))
			{
				shareBtn.setVisibility(View.GONE);
			}
			
			// Hides the spinner and slides the loading text out, setting it GONE when the
			// animation ends.
			progress.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					loadingTip.setVisibility(View.GONE);
				}
			});
			loadingTip.startAnimation(anim);
			
			// Any other non-blank type title is handed to OpenContentHelper by content type, and
			// this activity finishes one second later, so it serves only as a pass-through.
			if(!"hunpai".equals(article.ctype.systitle)
					&& !"zhuanti".equals(article.ctype.systitle)
					&& !"dianshang".equals(article.ctype.systitle)
					&& !CommonUtil.isBlank(article.ctype.systitle))
			{
				OpenContentHelper helper = new OpenContentHelper(this);
				switch (contentType) {
				case 200:
					helper.open(share);	
					break;
				case 100:
					helper.open(article);
					break;
				case 300:
					helper.open(pub);
					break;
				default:
					break;
				}
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						defaultFinish();
					}
				}, 1000);
			}
		}
	}
	
	@Override
	protected void onPreInitData() {
		super.onPreInitData();
		isWebViewReady = false;
		progress.setVisibility(View.VISIBLE);
		if(loadingTip.getVisibility() == View.GONE)
		{
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					loadingTip.setVisibility(View.VISIBLE);
				}
			});
			// Made visible before the animation starts so it is drawn while animating.
			loadingTip.setVisibility(View.VISIBLE);
			loadingTip.startAnimation(anim);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Raw-HTML articles take the normal back path. Template pages get GoBack() instead, and
		// the page can call exit() on the bridge to reach customBackPressed.
		if(CommonUtil.isBlank(article.ctype.systitle))
		{
			customBackPressed();
		}
		else
		{
			webView.loadUrl("javascript:GoBack()");
		}
	}
	
	private void customBackPressed()
	{
		if(is_new)
		{
			openActivity(MsgListActivity.class);
			defaultFinish();
		}else
		super.onBackPressed();
		
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}
	
	@Override
	public void onClick(View v) {
		// Routes toolbar taps by view id; back and topbar_more reach here only after
		// onPostInitData registered them for "dianshang", and like starts the task directly.
		switch (v.getId()) {
		case com.melvalor.kaoke.a287.R.id.share:
			showSharePanel();
			break;
			
		case com.melvalor.kaoke.a287.R.id.comment:
			openComment();
			break;

		case com.melvalor.kaoke.a287.R.id.more:
			showMorePanel();
			break;
			
		case com.melvalor.kaoke.a287.R.id.topbar_more:
			showTopbarMorePanel();
			break;
			
		case com.melvalor.kaoke.a287.R.id.back:
			onBackPressed();
			break;
			
		case com.melvalor.kaoke.a287.R.id.save:
			save();
			break;
		case com.melvalor.kaoke.a287.R.id.like:
			new LikeArticleTask().execute();
			break;
			
		default:
			break;
		}
	}
}
