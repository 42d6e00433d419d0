/*
 * Gallery screen for push launches: a newly delivered Intent replaces the stored one and
 * doInitData reloads, and back opens MainActivity with the push-up animation and then finishes.
 */
package com.melvalor.xuanwen;

import android.content.Intent;

import com.melvalor.appbuild.ui.GalleryActivity;
import com.test.R;

public class PushGalleryActivity extends GalleryActivity {

	private static final String TAG = "PushGalleryActivity";
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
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
