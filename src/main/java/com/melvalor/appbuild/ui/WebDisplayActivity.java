/*
 * Shows a web page inside a PullToRefreshWebView with pull-to-refresh turned off, loading the URL
 * chosen once BaseContentActivity finishes loading its data. onPostInitData takes the URL from the
 * inherited extra or from the article's web link; audio and video links are handed to
 * OpenContentHelper instead of being loaded. The WebViewClient keeps http and https pages inside
 * the WebView, opens tel: links and other schemes through ACTION_VIEW, and tracks loading state in
 * isLoading. Back first walks the WebView's history and closes the screen only when there is none.
 */
package com.melvalor.appbuild.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.xuanwen.entity.WebLinkEntity;
import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class WebDisplayActivity extends BaseContentActivity implements View.OnClickListener {

	private static final String TAG = "WebDisplayActivity";

	protected PullToRefreshWebView webView = null;
	
	private TextView title = null;
	/**
	 * Back, forward and reload/stop buttons; checkWebViewState picks their icons from the
	 * WebView's history and isLoading.
	 */
	private ImageButton btnGoback, btnGoforward, btnState;
	private ProgressBar progressBar = null;
	
	private View bottomCtrlBar = null;
	private GestureDetector detector = null;
	
	private Animation animBottomBarOut = null;
	private Animation animBottomBarIn = null;
	/**
	 * Tracks whether the bottom bar is currently in, so each swipe direction starts its animation
	 * only once per change.
	 */
	private boolean isBottomBarShown = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; the state button stops loading while
	 * true and reloads while false.
	 */
	private boolean isLoading = false; 
	
	protected String url = "";
	/**
	 * The last non-http URL handed to another app; a repeat request for it makes the WebView go
	 * back instead.
	 */
	private String currentUrl = "";
	private WebLinkEntity webLink = new WebLinkEntity();
	
	/**
	 * Presses of the back key counted within a 300 ms window; onKeyDown resets it through a timer.
	 */
	private int keyBackClickCount;
	
	/**
	 * Each of the three buttons shows one of two icons, e.g. btnGoback switches image as canGoBack
	 * changes, so it must be called again after navigation to stay current.
	 */
	private void checkWebViewState() {
		if (webView.getRefreshableView().canGoBack()) {
			btnGoback.setImageResource(R.drawable.ic_sun_reduce);
		} else {
			btnGoback.setImageResource(R.drawable.ic_sun_add);
		}
		if (webView.getRefreshableView().canGoForward()) {
			btnGoforward.setImageResource(R.drawable.ic_takephoto_normal);
		} else {
			btnGoforward.setImageResource(R.drawable.ic_takephoto_add_photo);
		}
		if (isLoading) {
			btnState.setImageResource(R.drawable.ic_takephoto_send);
		} else {
			btnState.setImageResource(R.drawable.ic_takephoto_selected);
		}
	}
	
	private void initBottomBarAnim() {
		animBottomBarOut = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		// setFillAfter keeps the bar where each animation ends instead of snapping back to its
		// layout position.
		animBottomBarOut.setFillAfter(true);
		
		animBottomBarIn = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		animBottomBarIn.setFillAfter(true);
		
		detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			// A drag that moves upward (start y greater than end y) hides the bar, a downward drag
			// shows it, and returning false lets the scroll continue to other handlers.
			@Override
			public boolean onScroll(MotionEvent e1,MotionEvent e2, float distanceX, float distanceY) {
				// e1起点位置，e2终点位置
				if ( e1.getY() > e2.getY() && isBottomBarShown) {
					isBottomBarShown = false;
					bottomCtrlBar.startAnimation(animBottomBarOut);
				} else if (e1.getY() < e2.getY() && !isBottomBarShown) {
					isBottomBarShown = true;
					bottomCtrlBar.startAnimation(animBottomBarIn);
				}
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}
	
	protected void initView() {
		
		findViewById(com.melvalor.kaoke.a287.R.id.topbar).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.shadow).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
		
		findViewById(com.melvalor.kaoke.a287.R.id.title).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.separation_line).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setVisibility(View.GONE);

		title = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.title);
		
		progressBar = (ProgressBar) findViewById(com.melvalor.kaoke.a287.R.id.progress_bar);
		
		webView = (PullToRefreshWebView) findViewById(com.melvalor.kaoke.a287.R.id.webview);
		// Pull-to-refresh is disabled, so the wrapper serves only as a container for the inner
		// WebView.
		webView.setMode(PullToRefreshBase.Mode.DISABLED);
		webView.getRefreshableView().setWebChromeClient(new WebChromeClient());
		// Downloads are not saved by the WebView; their URL is handed to whatever app handles
		// ACTION_VIEW.
		webView.getRefreshableView().setDownloadListener(new DownloadListener() {  
			
		    public void onDownloadStart(String url, String userAgent,  
		            String contentDisposition, String mimetype,  
		            long contentLength) {    
		        Uri uri = Uri.parse(url);  
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(intent);  
		    }  
		});
		// JavaScript and DOM storage are enabled so pages that rely on scripts and local storage
		// work in the WebView.
		webView.getRefreshableView().getSettings().setJavaScriptEnabled(true);
		webView.getRefreshableView().getSettings().setDomStorageEnabled(true);
		webView.getRefreshableView().setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The page's own title replaces the screen title when loading ends, and the
				// progress bar is hidden.
				title.setText(view.getTitle());
				isLoading = false;
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				isLoading = true;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links open the dialer app through ACTION_VIEW and are never loaded in the
				// WebView, since the method returns true below.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					// Returning false lets the WebView load http and https pages itself.
					return false;
				} else {
					// For other schemes, a second request for the same URL goes back instead of
					// opening it again; these are handed to other apps, not loaded in the WebView.
					if (!CommonUtil.isBlank(currentUrl) && !CommonUtil.isBlank(url)
							&& url.equals(currentUrl)) {
						view.goBack();
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
							LogUtil.i(TAG, "no handler for " + url);
						}
						currentUrl = url;
					}
				}
				return true;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The WebView's history is used first, so each back press returns one page until none is
		// left, and only then does the activity close.
		if (webView.getRefreshableView().canGoBack()) {
			webView.onRefreshComplete();
			// The copied history list is used only to log its size and current index.
			WebBackForwardList list = webView.getRefreshableView().copyBackForwardList(); 
			LogUtil.i(TAG, list.getSize() + "");
			LogUtil.i(TAG, list.getCurrentIndex() + "");
			webView.getRefreshableView().goBack();
		} else {
			super.onBackPressed();
			this.overridePendingTransition(R.anim.zoom_exit,  R.anim.push_up_in);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case com.melvalor.kaoke.a287.R.id.back : 
			onBackPressed();
			break;
		case com.melvalor.kaoke.a287.R.id.goback :
			if (webView.getRefreshableView().canGoBack()) {
				webView.getRefreshableView().goBack();
			}
			break;
		case com.melvalor.kaoke.a287.R.id.goforward: 
			if (webView.getRefreshableView().canGoForward()) {
				webView.getRefreshableView().goForward();
			}
			break;
		case com.melvalor.kaoke.a287.R.id.state:
			if (isLoading) {
				webView.getRefreshableView().stopLoading();
			} else {
				webView.getRefreshableView().reload();
			}
			break;
		}
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.row_sm_channel_item);
		
		// Converts 20 dp to pixels, rounded to nearest: density 2.0 gives 40.5 cast to 40, density
		// 1.5 gives 30.5 cast to 30.
		int value = (int) (getResources().getDisplayMetrics().density * 20.0f + 0.5f);
		this.getSwipeBackLayout().setEdgeSize(value);
		
		initView();
		
		doInitData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Loading a blank page replaces the current page's content when the screen is
			// destroyed.
			webView.getRefreshableView().loadUrl("about:blank");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first press stores 1 and schedules a reset to 0 after 300 ms; a second press
			// within that time reads 1 and finishes the screen. A later press finds 0 again, and a
			// third quick press reads 2, matching no case.
			switch(keyBackClickCount++) {
			case 0: 
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						keyBackClickCount = 0;
					}
				}, 300);
				break;
			case 1 : 
				defaultFinish();
				break;
			}
		}
		// The key is always passed on to super, so a single press still reaches the normal back
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView along with the activity and resumes it in onResume.
		if (webView != null)
			webView.getRefreshableView().onPause();
	}

	@Override
	protected void onPostInitData(boolean success) {
		super.onPostInitData(success);
		if (success) {
			// A non-blank extra supplies the URL directly; otherwise the article's own web link is
			// used as a whole.
			if (!CommonUtil.isBlank(extra)) {
				webLink.url = extra;
			} else {
				webLink = article.webLink;
			}
			if (CommonUtil.isBlank(webLink.url)) {
				ToastUtils.showShort(this, "链接已失效");
				defaultFinish();
			} else {
				url = webLink.url;
				// The suffix test is case-sensitive, so "clip.mp4" goes to OpenContentHelper while
				// "clip.MP4" loads in the WebView.
				if (url.endsWith(".mp4") || url.endsWith(".3gp") || url.endsWith(".mp3")) {
					String systitle = article.ctype.systitle;
					// The systitle is set to "shipin" only for the open call and then restored, so
					// the article keeps its original type afterwards.
					article.ctype.systitle = "shipin";
					new OpenContentHelper(this).open(article, url);
					article.ctype.systitle = systitle;
					defaultFinish();
				} else {
					// Any other non-blank URL is loaded in the WebView, starting the page
					// callbacks above.
					webView.getRefreshableView().loadUrl(url);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null)
			webView.getRefreshableView().onResume();
	}

}
