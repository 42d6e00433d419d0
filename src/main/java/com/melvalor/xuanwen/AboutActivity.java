/*
 * Shows a bundled HTML about page in a WebView under a title bar whose confirm button and
 * separator are hidden. Any link tapped inside the page is sent out as an ACTION_VIEW intent
 * instead of loading in the view. Back, from the hardware key or the title-bar control, closes the
 * screen with a zoom-out animation.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.test.R;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity {
	private final static String TAG = "AboutActivity";
	private WebView webView = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the custom animation replaces the default one for
		// this finish.
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		((TextView) findViewById(com.melvalor.kaoke.a287.R.id.title)).setText("关于我们");
		findViewById(com.melvalor.kaoke.a287.R.id.title).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.separation_line).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		webView = (WebView) findViewById(com.melvalor.kaoke.a287.R.id.content);
		// 页面内链接交给外部浏览器打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				AboutActivity.this.startActivity(intent);
				// Returning true tells the WebView not to load the url itself, since the intent
				// above has already handed it on.
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/about/page1.html");
	}

}
