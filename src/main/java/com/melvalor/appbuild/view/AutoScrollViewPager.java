/*
 * Advances the pager one page every interval by posting the scroll Runnable to its own message
 * queue. Each run re-posts itself, so the loop keeps going while autoScroll is true. On the last
 * page it wraps to page 0, animated only when borderAnimation is set. A finger down removes the
 * pending post, and lifting it re-posts after a full interval. Detaching from the window removes
 * the post, and attaching again resumes it.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that turns its pages by itself every interval, from the last page back to the first
 * (with or without the animation, as setBorderAnimation says). A touch pauses it.
 */
public class AutoScrollViewPager extends ViewPager
{
	private long interval = 3000;
	private boolean borderAnimation = true;
	private boolean autoScroll;

	private final Runnable scroll = new Runnable()
	{
		@Override
		public void run()
		{
			if (!autoScroll)
			{
				return;
			}
			PagerAdapter adapter = getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			if (count > 1)
			{
				// For example, with 3 pages on page 2, next is 3, so the pager wraps to page 0.
				// With 0 or 1 page nothing moves, but the loop keeps re-posting.
				int next = getCurrentItem() + 1;
				if (next >= count)
				{
					setCurrentItem(0, borderAnimation);
				}
				else
				{
					setCurrentItem(next, true);
				}
			}
			postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context)
	{
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void startAutoScroll(int delayTimeInMills)
	{
		// Clearing first leaves a single pending post, however many times start is called.
		stopAutoScroll();
		autoScroll = true;
		postDelayed(scroll, delayTimeInMills);
	}

	private void stopAutoScroll()
	{
		autoScroll = false;
		removeCallbacks(scroll);
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	public void setBorderAnimation(boolean borderAnimation)
	{
		this.borderAnimation = borderAnimation;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (autoScroll)
		{
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN)
			{
				removeCallbacks(scroll);
			}
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				removeCallbacks(scroll);
				postDelayed(scroll, interval);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (autoScroll)
		{
			removeCallbacks(scroll);
			postDelayed(scroll, interval);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		removeCallbacks(scroll);
		super.onDetachedFromWindow();
	}
}
