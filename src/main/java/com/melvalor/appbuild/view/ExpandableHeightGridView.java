package com.melvalor.appbuild.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A GridView that, expanded, is as tall as all its rows, for use inside a scrolling list. */
public class ExpandableHeightGridView extends GridView
{
	private boolean expanded;

	public ExpandableHeightGridView(Context context)
	{
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		// Measures again with the new mode.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (expanded)
		{
			// AT_MOST with a very large size lets GridView measure all rows; shifted right by 2
			// because a MeasureSpec keeps its mode in the top two bits.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
