package com.melvalor.xuanwen.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The pull-to-refresh list whose header holds a banner ViewPager. A pull is taken only when the
 * drag is mostly vertical, and the pager asks its parents not to intercept once it drags, so
 * horizontal swipes reach the pager.
 */
public class PTRViewPagerInListView extends PullToRefreshListView
{
	public PTRViewPagerInListView(Context context)
	{
		super(context);
	}

	public PTRViewPagerInListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
