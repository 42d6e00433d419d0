/*
 * Holds the shared list of entries behind each list style, one image loader, and display options
 * (disk caching, RGB_565 bitmaps) that subclasses may pass when showing thumbnails. Callers
 * replace the list with addAll or extend it with appendAll, and both redraw the list.
 */
package com.melvalor.xuanwen.adapter;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.melvalor.xuanwen.entity.PubEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseIrregularListAdapter extends BaseAdapter {
	protected List<PubEntity> pubs = new ArrayList<PubEntity>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = null;
	
	public BaseIrregularListAdapter() {
		options = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void addAll(List<PubEntity> pubs) {
		this.pubs.clear();
		this.pubs.addAll(pubs);
		notifyDataSetChanged();
	}

	public void appendAll(List<PubEntity> pubs) {
		this.pubs.addAll(pubs);
		notifyDataSetChanged();
	}
	
	public List<PubEntity> getData() {
		return this.pubs;
	}

	/**
	 * Returns null when the list is empty, so callers must check.
	 */
	public PubEntity getLastItem() {
		return (pubs.size() > 0) ? pubs.get(pubs.size() - 1) : null;
	}

}
