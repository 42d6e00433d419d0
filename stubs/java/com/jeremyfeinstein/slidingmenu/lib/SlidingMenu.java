/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry serves:
 * a small working sliding menu written from the app's calls. A menu sits behind the content on the
 * left or right; showing it moves the content aside by the behind width and makes the menu
 * visible. The content can also be dragged aside by touch, as the touch mode and slide mode allow.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {

	/** Modes: where the menus are; also the slide modes: which menus a drag may open. */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	/** Touch modes of the content: a drag opens a menu from the edge only, from anywhere, or never. */
	private static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	private final FrameLayout leftFrame;
	private final FrameLayout rightFrame;
	private final FrameLayout contentFrame;
	private View menu;
	private View secondaryMenu;
	private int mode = LEFT;
	private int slideMode = LEFT_RIGHT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindWidth;
	private final List<View> ignoredViews = new ArrayList<View>();
	private OnOpenedListener openedListener;

	/** 1 while the menu on the left shows, -1 while the one on the right shows, 0 when closed. */
	private int open;
	private final int touchSlop;
	private final int margin;
	private float downX;
	private float downY;
	private float startX;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		margin = (int) (48 * context.getResources().getDisplayMetrics().density);
		leftFrame = frame(android.view.Gravity.LEFT);
		rightFrame = frame(android.view.Gravity.RIGHT);
		contentFrame = frame(android.view.Gravity.NO_GRAVITY);
		contentFrame.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		apply(0);
	}

	private FrameLayout frame(int gravity) {
		FrameLayout frame = new FrameLayout(getContext());
		addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		return frame;
	}

	public void setContent(int layoutId) {
		setContent(LayoutInflater.from(getContext()).inflate(layoutId, contentFrame, false));
	}

	public void setContent(View view) {
		contentFrame.removeAllViews();
		contentFrame.addView(view);
	}

	public void setMenu(int layoutId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutId, leftFrame, false));
	}

	public void setMenu(View view) {
		menu = view;
		placeMenus();
	}

	public void setSecondaryMenu(int layoutId) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutId, rightFrame, false));
	}

	public void setSecondaryMenu(View view) {
		secondaryMenu = view;
		placeMenus();
	}

	/** LEFT: the menu on the left; RIGHT: the menu on the right; LEFT_RIGHT: the menu left, the secondary menu right. */
	public void setMode(int mode) {
		this.mode = mode;
		showContent();
		placeMenus();
	}

	/** Which menus a drag of the content may open: LEFT (the left one), RIGHT (the right one) or LEFT_RIGHT. */
	public void setSlideMode(int slideMode) {
		this.slideMode = slideMode;
	}

	public int getSlideMode() {
		return slideMode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	/** The width of a shown menu in pixels. */
	public void setBehindWidth(int width) {
		behindWidth = width;
		requestLayout();
		apply(open * behindWidth());
	}

	/** A drag that starts on an ignored view is left to that view. */
	public void addIgnoredView(View view) {
		if (!ignoredViews.contains(view)) {
			ignoredViews.add(view);
		}
	}

	public void removeIgnoredView(View view) {
		ignoredViews.remove(view);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** Shows the menu on its side (the right in mode RIGHT, else the left). */
	public void showMenu() {
		show(mode == RIGHT ? -1 : 1);
	}

	/** Shows the menu on the right: the secondary menu in mode LEFT_RIGHT, the menu in mode RIGHT. */
	public void showSecondaryMenu() {
		show(-1);
	}

	public void showContent() {
		show(0);
	}

	public boolean isMenuShowing() {
		return open != 0;
	}

	private View sideView(int side) {
		if (side > 0) {
			return mode == RIGHT ? null : menu;
		}
		return mode == RIGHT ? menu : mode == LEFT_RIGHT ? secondaryMenu : null;
	}

	private void placeMenus() {
		leftFrame.removeAllViews();
		rightFrame.removeAllViews();
		if (sideView(1) != null) {
			leftFrame.addView(sideView(1));
		}
		if (sideView(-1) != null) {
			rightFrame.addView(sideView(-1));
		}
	}

	private void show(int side) {
		if (side != 0 && sideView(side) == null) {
			return;
		}
		int was = open;
		open = side;
		// The content jumps to its place at once. The library's SlidingMenu slides it there with
		// an animation.
		apply(side * behindWidth());
		if (side != 0 && was != side && openedListener != null) {
			openedListener.onOpened();
		}
	}

	private int behindWidth() {
		return behindWidth > 0 ? behindWidth : getWidth();
	}

	/** Moves the content to x and shows the menu it uncovers. */
	private void apply(float x) {
		contentFrame.setTranslationX(x);
		leftFrame.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
		rightFrame.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = behindWidth > 0 ? behindWidth : MeasureSpec.getSize(widthMeasureSpec);
		leftFrame.getLayoutParams().width = width;
		rightFrame.getLayoutParams().width = width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!dragging) {
			apply(open * behindWidth());
		}
	}

	/** Whether a drag from the down point by dx may move the content now. */
	private boolean mayDrag(float dx, float dy) {
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		if (open != 0) {
			return true;
		}
		int side = dx > 0 ? 1 : -1;
		if (touchModeAbove == TOUCHMODE_NONE || !slideAllows(side) || sideView(side) == null) {
			return false;
		}
		if (touchModeAbove == TOUCHMODE_MARGIN && (side > 0 ? downX > margin : downX < getWidth() - margin)) {
			return false;
		}
		return !onIgnoredView();
	}

	private boolean slideAllows(int side) {
		return slideMode == LEFT_RIGHT || slideMode == (side > 0 ? LEFT : RIGHT);
	}

	private boolean onIgnoredView() {
		int[] self = new int[2];
		int[] loc = new int[2];
		getLocationInWindow(self);
		for (View v : ignoredViews) {
			if (v.isShown()) {
				v.getLocationInWindow(loc);
				float x = self[0] + downX - loc[0];
				float y = self[1] + downY - loc[1];
				if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean onContent(float x) {
		float tx = contentFrame.getTranslationX();
		return tx > 0 ? x >= tx : x <= getWidth() + tx;
	}

	private void down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		startX = contentFrame.getTranslationX();
		dragging = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				down(ev);
				// while a menu shows, the content takes no touches: a tap on it closes the menu
				return open != 0 && onContent(downX);
			case MotionEvent.ACTION_MOVE:
				dragging = dragging || mayDrag(ev.getX() - downX, ev.getY() - downY);
				return dragging;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				down(ev);
				return open != 0 || touchModeAbove != TOUCHMODE_NONE;
			case MotionEvent.ACTION_MOVE:
				dragging = dragging || mayDrag(ev.getX() - downX, ev.getY() - downY);
				if (dragging) {
					int w = behindWidth();
					float max = sideView(1) != null && (open == 1 || open == 0 && slideAllows(1)) ? w : 0;
					float min = sideView(-1) != null && (open == -1 || open == 0 && slideAllows(-1)) ? -w : 0;
					apply(Math.max(min, Math.min(max, startX + ev.getX() - downX)));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					float x = contentFrame.getTranslationX();
					dragging = false;
					show(x > behindWidth() / 2f ? 1 : x < -behindWidth() / 2f ? -1 : 0);
				} else if (open != 0 && onContent(downX)) {
					showContent();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				apply(open * behindWidth());
				return true;
			default:
				return true;
		}
	}
}
