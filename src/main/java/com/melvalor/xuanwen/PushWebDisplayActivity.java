/*
 * Web page screen for push launches: a newly delivered Intent blanks the page and clears its
 * history before reloading. Back steps through the web history first and opens MainActivity only
 * when there is no page to go back to.
 */
package com.melvalor.xuanwen;

import android.content.Intent;

import com.melvalor.appbuild.ui.WebDisplayActivity;
import com.test.R;

public class PushWebDisplayActivity extends WebDisplayActivity {

	private static final String TAG = "PushWebDisplayActivity";
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Blanks the page and clears its history so that back from the new push does not step into
		// the previous push's pages.
		webView.getRefreshableView().loadUrl("about:blank");
		webView.getRefreshableView().clearHistory();
		doInitData();
	}
	
	@Override
	public void onBackPressed() {
		if(webView.getRefreshableView().canGoBack()){
			// Ends any pull-to-refresh state before going back one page.
			webView.onRefreshComplete();
			webView.getRefreshableView().goBack();
		}else{
			openActivity(MainActivity.class);
			overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
			defaultFinish();
		}
	}
}
