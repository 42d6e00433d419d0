/*
 * Pages through a fixed list of prebuilt views. Each view is attached to the pager on demand, and
 * the view itself serves as the page key.
 */
package com.melvalor.appbuild.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class EmotionPagerAdapter extends PagerAdapter {
	private List<View> views = null;

	public EmotionPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent. A view still attached elsewhere is detached first,
		// because addView would otherwise throw.
		if (views.get(position).getParent() == null) {
			((ViewPager) container).addView(views.get(position), 0);
		} else {
			((ViewGroup)views.get(position).getParent()).removeView(views.get(position));
			((ViewPager) container).addView(views.get(position), 0);
		}
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself as the page
		// object.
		return view == object;
	}

}
