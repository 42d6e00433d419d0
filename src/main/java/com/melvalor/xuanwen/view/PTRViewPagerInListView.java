package com.melvalor.xuanwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;

/**
 * The pull-to-refresh list whose header holds a banner ViewPager. A pull is taken only when the
 * drag is mostly vertical, and the pager asks its parents not to intercept once it drags, so
 * horizontal swipes reach the pager. A refresh started by setRefreshing tells the refresh listener,
 * as a pull does (the served library only scrolls).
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

	@Override
	@SuppressWarnings("unchecked")
	protected void onRefreshing(boolean doScroll)
	{
		super.onRefreshing(doScroll);
		if (getState() == State.MANUAL_REFRESHING)
		{
			try
			{
				Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
				field.setAccessible(true);
				OnRefreshListener<ListView> listener = (OnRefreshListener<ListView>) field.get(this);
				if (listener != null)
				{
					listener.onRefresh(this);
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
