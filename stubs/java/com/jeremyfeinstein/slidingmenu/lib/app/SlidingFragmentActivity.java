/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served by any registry): a
 * support FragmentActivity whose content view sits in a SlidingMenu, with the behind view as the
 * menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.setContent(layoutResID);
		attach();
	}

	@Override
	public void setContentView(View view) {
		slidingMenu.setContent(view);
		attach();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		setContentView(view);
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(layoutResID);
		attach();
	}

	/**
	 * Nothing checks that setBehindContentView was called. The library's activity throws
	 * IllegalStateException when onCreate leaves out the behind view.
	 */
	private void attach() {
		if (slidingMenu.getParent() == null) {
			super.setContentView(slidingMenu);
		}
	}

	public void toggle() {
		slidingMenu.toggle();
	}
}
