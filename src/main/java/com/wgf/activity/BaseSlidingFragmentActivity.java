/*
 * Gives a sliding-menu activity the same helpers for opening another activity and for closing.
 */
package com.wgf.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/** The sliding-menu activity, with the same helpers as BaseFragmentActivity. */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity
{
	public void openActivity(Class<?> cls)
	{
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle)
	{
		// A null bundle is replaced by an empty one, so putExtras always receives a Bundle.
		startActivity(new Intent(this, cls).putExtras(bundle == null ? new Bundle() : bundle));
	}

	public void defaultFinish()
	{
		finish();
	}
}
