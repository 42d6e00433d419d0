/*
 * Media player for push launches; it stops the current playback before reloading from a newly
 * delivered Intent, and it sends back presses to MainActivity.
 */
package com.melvalor.xuanwen;

import android.content.Intent;

import com.melvalor.appbuild.ui.MediaPlayerActivity;
import com.test.R;

public class PushMediaPlayerActivity extends MediaPlayerActivity {

	private static final String TAG = "PushVideoPlayerActivity";
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Playback is stopped before doInitData reloads for the new push.
		videoView.stopPlayback();
		doInitData();
	}
	
	@Override
	public void onBackPressed() {
		openActivity(MainActivity.class);
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
		defaultFinish();
	}

	
}
