package com.melvalor.xuanwen.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The pull-to-refresh list of a section, whose header holds a banner ViewPager: a
 * PullToRefreshListView under the name that the section list's layout and code use.
 */
public class PTRViewPagerInListView extends PullToRefreshListView
{
	/**
	 * For creating the list in code.
	 */
	public PTRViewPagerInListView(Context context)
	{
		super(context);
	}

	/**
	 * Needed to inflate the list from a layout.
	 */
	public PTRViewPagerInListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
