/*
 * Gives fragment activities helpers to start another activity, with optional extras, and to close.
 */
package com.wgf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity
{
	public void openActivity(Class<?> cls)
	{
		openActivity(cls, null);
	}

	/**
	 * With a null bundle, the activity starts with no extras attached.
	 */
	public void openActivity(Class<?> cls, Bundle bundle)
	{
		Intent intent = new Intent(this, cls);
		if (bundle != null)
		{
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/**
	 * A named hook for closing; here it only calls finish.
	 */
	public void defaultFinish()
	{
		finish();
	}
}
