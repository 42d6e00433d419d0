/*
 * Gesture callback that treats a rightward horizontal fling as a back press on the given activity
 * and leaves every other gesture unhandled.
 */
package com.melvalor.xuanwen.test;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class BackGestureListener implements GestureDetector.OnGestureListener {

	private Activity activity = null;
	public BackGestureListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// 向右滑动
		if (Math.abs(e1.getX() - e2.getX()) > 180 && e2.getX() > e1.getX() && activity != null) {
			// The fling counts when the horizontal distance exceeds 180 and the finger ends to the
			// right of where it started. For example, x 100 to 300 gives 200 and triggers, while
			// 100 to 250 gives 150 and does not. Returning true marks the fling consumed.
			activity.onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
