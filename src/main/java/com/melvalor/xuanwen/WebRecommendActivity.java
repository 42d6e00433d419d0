/*
 * Shows the app's own page in a WebView under a "recommend to friends" bar and lets the user share
 * the app link by SMS. onCreate wires the layout, the page loading and one GestureDetector fed by
 * the WebView's touches. The detector's onFling handles a left-to-right swipe-back. Its onScroll
 * slides the recommend bar out or in, with isRecommendBarShown as the state that both callbacks
 * share. The URL loaded at the end is the same appUrl that onClick puts into the SMS text.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.appbuild.manager.AppDataManager;
import com.test.R;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

public class WebRecommendActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "WebRecommendActivity";

	private PullToRefreshWebView webView = null;
	private TextView recommend = null;
	private ProgressBar progressBar = null;

	private GestureDetector detector = null;

	private Animation animRecommendBarOut = null;
	private Animation animRecommendBarIn = null;
	/**
	 * Tracks where the bar was last animated to, so each scroll direction starts its animation
	 * only once instead of on every scroll event.
	 */
	private boolean isRecommendBarShown = true;

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// Every back path, including the back button in onClick and the fling gesture, goes
		// through here and so gets the same exit animation.
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	/***
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case com.melvalor.kaoke.a287.R.id.back:
				onBackPressed();
				break;

			case com.melvalor.kaoke.a287.R.id.recommend_bar:
				// Any exception, for example when no app handles the SMS intent, is logged and
				// reported with a toast instead of closing the activity.
				try {
                    String sharedMessage = "我正在使用【"+ getResources().getString(com.melvalor.kaoke.a287.R.string.app_name) +
							"】客户端，快来和我互动吧，客户端下载地址： " +
                            " " + AppDataManager.getInstance(getApplicationContext()).getAppEntity().appUrl + " ";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("sms_body", sharedMessage);
                    intent.setType("vnd.android-dir/mms-sms");
                    startActivity(intent);
				} catch (Exception e) {
					LogUtil.e(TAG, "SMS APP not found", e);
					ToastUtils.showShort(getApplicationContext(), "此设备无短信功能");
				}

				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Built-in swipe-back is turned off because the fling handling below provides the back
		// gesture on the WebView.
		setSwipeBackEnable(false); // 禁用手势滑动退出
		
		setContentView(R.layout.row_sm_channel_item);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.separation_line).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setVisibility(View.GONE);
		
		progressBar = (ProgressBar) findViewById(com.melvalor.kaoke.a287.R.id.progress_bar);

		// 荐好友栏
		recommend = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.recommend_bar);
		recommend.setVisibility(View.VISIBLE);
		recommend.setOnClickListener(this);

		animRecommendBarOut = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		// Fill-after keeps the bar in its end position after an animation; otherwise it would jump
		// back when the animation ends.
		animRecommendBarOut.setFillAfter(true);

        animRecommendBarIn = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        animRecommendBarIn.setFillAfter(true);

		// 返回手势管理
		detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning false lets the down event reach the WebView, which keeps normal
				// scrolling and link taps working.
				return false;
			}

			// 手势动作事件
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

				boolean result = false;

				// Example: touches at x=100 and x=320 move 220 px and go back; x=100 to x=250
				// moves only 150 px and does nothing.
				if (Math.abs(e1.getX() - e2.getX()) > 180) { // 水平方向移动距离大于180像素

					// 从左向右滑动返回
					if (e2.getX() > e1.getX()) {

						// Only a left-to-right swipe goes back; a right-to-left swipe of any
						// length is ignored.
						onBackPressed();
						result = true;
					}
				}

				return result;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				// The finger moving up (scrolling the content down) hides the bar, and moving down
				// shows it again.
				if (e1.getY() > e2.getY() && isRecommendBarShown == true) {

					isRecommendBarShown = false;
					recommend.startAnimation(animRecommendBarOut);

				} else if (e1.getY() < e2.getY() && isRecommendBarShown == false) {

					isRecommendBarShown = true;
					recommend.startAnimation(animRecommendBarIn);
				}

				// Not consuming the scroll lets the WebView scroll as the bar animates.
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

		});

		webView = (PullToRefreshWebView) findViewById(com.melvalor.kaoke.a287.R.id.webview);
		// Pull-to-refresh is disabled, so the wrapper only supplies the inner WebView.
		webView.setMode(PullToRefreshBase.Mode.DISABLED);
		webView.getRefreshableView().getSettings().setJavaScriptEnabled(true);
		webView.getRefreshableView().setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				// The progress bar is visible from each page start, including links followed
				// in-view, until that page finishes.
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			/**
			 * URL链接都在webview中打开
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links load in this same WebView, so the gesture and progress handling also apply
				// to the pages they open.
				view.loadUrl(url);
				return true;
			}
		});

		webView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});

		String appUrl = AppDataManager.getInstance(getApplicationContext()).getAppEntity().appUrl;
		webView.getRefreshableView().loadUrl(appUrl);
	}
}
