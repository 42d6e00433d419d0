/*
 * Article view for push launches, with swipe-back turned off. A newly delivered Intent replaces
 * the current one and the data is reloaded, and back opens MainActivity instead of returning to
 * the previous screen.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.os.Bundle;

import com.test.R;

public class PushArticleViewActivity extends ArticleViewActivity {

	private static final String TAG = "PushPubViewActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new Intent so that later getIntent calls see this push instead of the Intent
		// that created the screen.
		setIntent(intent);
		doInitData();
	}
	
	@Override
	public void onBackPressed() {
		openActivity(MainActivity.class);
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
		defaultFinish();
	}

	
}
