/*
 * Adds a SwipeBackLayout to fragment activities. The layout is created before the superclass
 * onCreate and attached in onPostCreate.
 */
package com.wgf.activity;

import android.os.Bundle;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/** A BaseFragmentActivity that a swipe from the left edge closes, unless switched off. */
public class BaseSwipeBackFragmentActivity extends BaseFragmentActivity
{
	private SwipeBackLayout swipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Created before super.onCreate, so a subclass can call setSwipeBackEnable from its own
		// onCreate.
		swipeBackLayout = new SwipeBackLayout(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Attached in onPostCreate, after onCreate has set the activity's content.
		swipeBackLayout.attachToActivity(this);
	}

	public SwipeBackLayout getSwipeBackLayout()
	{
		return swipeBackLayout;
	}

	public void setSwipeBackEnable(boolean enable)
	{
		swipeBackLayout.setSwipeEnabled(enable);
	}
}
