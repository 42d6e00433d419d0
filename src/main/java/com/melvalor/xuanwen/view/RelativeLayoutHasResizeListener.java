/*
 * Passes each size change of this layout to one optional listener, after the layout's own handling
 * has run.
 */
package com.melvalor.xuanwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A RelativeLayout that tells its listener when its size changes (e.g. the soft keyboard shows). */
public class RelativeLayoutHasResizeListener extends RelativeLayout
{
	public interface OnResizeListener
	{
		void OnResize(int w, int h, int oldw, int oldh);
	}

	/**
	 * Only one listener is held: setting another replaces it, and setting null turns the callback
	 * off.
	 */
	private OnResizeListener onResizeListener;

	public RelativeLayoutHasResizeListener(Context context)
	{
		super(context);
	}

	public RelativeLayoutHasResizeListener(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener onResizeListener)
	{
		this.onResizeListener = onResizeListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (onResizeListener != null)
		{
			// Receives the new and previous width and height; the previous values are 0 on the
			// first layout.
			onResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}
