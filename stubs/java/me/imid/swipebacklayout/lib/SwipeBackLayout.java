/*
 * Stand-in for the SwipeBackLayout library (me.imid.swipebacklayout), which no registry serves: a
 * layout that wraps an activity's window content. A drag to the right that starts within the edge
 * size of the left edge moves the content along; let go past a third of the width, it finishes
 * the activity, else the content goes back.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

	private Activity activity;
	private View content;
	private boolean swipeEnabled = true;
	private int edgeSize;
	private int touchSlop;
	private float downX;
	private float downY;
	private boolean tracking;
	private boolean dragging;

	public SwipeBackLayout(Context context) {
		super(context);
		edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Moves the activity's window content into this layout, which takes its place in the window. */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content);
		decor.addView(this);
	}

	/** How far from the left edge, in pixels, a swipe may start. */
	public void setEdgeSize(int size) {
		edgeSize = size;
	}

	/** Sensitivity in (0, 1]: the distance a finger moves before a swipe starts is the system's touch slop divided by it. */
	public void setSensitivity(Context context, float sensitivity) {
		touchSlop = (int) (ViewConfiguration.get(context).getScaledTouchSlop() / Math.max(sensitivity, 0.01f));
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	/** Follows a touch; returns whether it has become a swipe. */
	private boolean track(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			tracking = swipeEnabled && content != null && downX <= edgeSize;
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && tracking && !dragging) {
			float dx = ev.getX() - downX;
			dragging = dx > touchSlop && dx > Math.abs(ev.getY() - downY);
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					content.setTranslationX(Math.max(0, ev.getX() - downX));
				}
				break;
			case MotionEvent.ACTION_UP:
				// Only a release past a third of the width finishes here; the library also
				// finishes on a fling to the right.
				if (dragging && content.getTranslationX() > getWidth() / 3f) {
					content.setTranslationX(getWidth());
					activity.finish();
					activity.overridePendingTransition(0, 0);
				} else if (content != null) {
					content.setTranslationX(0);
				}
				tracking = dragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (content != null) {
					content.setTranslationX(0);
				}
				tracking = dragging = false;
				break;
			default:
				break;
		}
		return tracking;
	}
}
