/*
 * Splash screen that leaves for MainActivity in one of three ways: an upward fling of more than
 * 100 pixels on img, a tap on enter_btn, or a 2000 ms timeout. The first two set is_entered, so
 * the delayed Runnable does not open MainActivity a second time. The back key is consumed while
 * this screen is shown.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.test.R;

public class SecondBootActivity extends BaseActivity{

	private static final String TAG = "SecondBootActivity";
	private GestureDetector detector = null;
	private ImageView img = null;
	private ImageView enter_btn = null;
	/**
	 * Set before a manual exit; the delayed Runnable checks it to avoid a second launch of
	 * MainActivity.
	 */
	private boolean is_entered = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_header_vertical);
		setSwipeBackEnable(false);
		detector = new GestureDetector(this,new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// Only vertical moves of more than 100 px count: a touch down at y=800 and up at
				// y=650 gives 150 with e1 lower on screen, so the screen exits, while a downward
				// fling of the same size is ignored.
				if(Math.abs(e1.getY()-e2.getY())>100){
					if(e1.getY()>e2.getY()){// 手指向上滑动
						is_entered = true;
						openActivity(MainActivity.class);
						overridePendingTransition(R.anim.zoom_exit, R.anim.slide_in_from_bottom);
						defaultFinish();
					}
				}
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown keeps the detector tracking the gesture, which lets
				// onFling fire.
				return true;
			}
		});
		img = (ImageView) findViewById(com.melvalor.kaoke.a287.R.id.img);
		img.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		
		enter_btn = (ImageView) findViewById(com.melvalor.kaoke.a287.R.id.enter);
		enter_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				is_entered = true;
				openActivity(MainActivity.class);
				overridePendingTransition(R.anim.zoom_exit, R.anim.slide_in_from_bottom);
				defaultFinish();
			}
		});
		// Advances automatically after 2000 ms if neither the fling nor the button has already
		// done so.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!is_entered){
					openActivity(MainActivity.class);
					overridePendingTransition(R.anim.zoom_exit, R.anim.slide_in_from_bottom);
					defaultFinish();
				}
			}
		}, 2000);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so it neither finishes this screen nor reaches the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
