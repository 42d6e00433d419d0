/*
 * Backs one page of an emoji grid. The constructor looks up a run of drawable IDs by reflection,
 * using the names "e1", "e2" and so on, and then adds a delete icon. The adapter serves those IDs
 * as fixed-size image cells. totalEmotionCount and emotionIndex decide which slice of the numbered
 * drawables this page shows.
 */
package com.melvalor.appbuild.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melvalor.kaoke.a287.R;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class EmotionGridAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Drawable IDs in display order. The delete icon is the last entry whenever its lookup
	 * succeeds.
	 */
	private List<Integer> res = new ArrayList<Integer>();
	private int totalEmotionCount;
	private int emotionIndex;

	public EmotionGridAdapter(Context context, int totalEmotionCount, int emotionIndex) {
		this.context = context;
		this.totalEmotionCount = totalEmotionCount;
		this.emotionIndex = emotionIndex;
		init();
	}

	private void init() {
		try {
			// Covers the names e(emotionIndex-totalEmotionCount+1) through e(emotionIndex). With
			// totalEmotionCount 20 and emotionIndex 40 that is e21 to e40, so the grid has 21
			// cells once the delete icon is added. A missing name ends this loop early, but the
			// delete icon is still added because it has its own try.
			for (int i = emotionIndex - totalEmotionCount; i < emotionIndex; i++) {
				int id = Integer.parseInt(R.drawable.class.getDeclaredField("e" + (i + 1)).get(null).toString());
				res.add(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			int id = Integer.parseInt(R.drawable.class.getDeclaredField("ic_im_chat_delete_back_black").get(null).toString());
			res.add(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getCount() {
		return res.size();
	}

	@Override
	public Object getItem(int position) {
		// Pairs the ID with its drawable name. With the 20/40 example, position 0 gives "<id>
		// e21".
		return res.get(position) + " e" + (emotionIndex + position - totalEmotionCount + 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = null;
		// Recycled cells keep the size and padding set on creation, so only the image is replaced
		// below.
		if (convertView == null) {
			imageView = new ImageView(context);
			// Sets a 30dp square cell; the padding of 8 on the next lines is in raw pixels.
			int padding = CommonUtil.dip2px(context, 30.0F);
			imageView.setLayoutParams(new AbsListView.LayoutParams(padding, padding));
			imageView.setAdjustViewBounds(false);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setPadding(8, 8, 8, 8);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(res.get(position));
		return imageView;
	}

}
