/*
 * Common base for the app's screens: it widens the swipe-back edge zone and sensitivity, and on
 * every resume it records the current time in MainService.LAST_ACTIVE_TIME.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;

import com.wgf.activity.BaseSwipeBackFragmentActivity;

import java.util.Date;

public class BaseActivity extends BaseSwipeBackFragmentActivity {
	
	private final static String TAG = "BaseMsgActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The edge zone is one third of the screen width, e.g. a 1080 px wide screen gives 360 px.
		getSwipeBackLayout().setEdgeSize(getResources().getDisplayMetrics().widthPixels/3);
		getSwipeBackLayout().setSensitivity(getApplicationContext(), 0.4f);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainService.LAST_ACTIVE_TIME = (new Date()).getTime();
	}
	
	
}
