/*
 * Lays entries out three per row as a picture grid; getCount counts rows, and row n shows entries
 * 3n, 3n+1 and 3n+2. Rows alternate between two big layouts and one small layout, with heights
 * taken from the screen width. getView inflates the layout for the row's type, fills as many
 * images as the row has entries and hides the rest. Each image's click passes its entry to the
 * listener.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;
import com.wgf.util.LogUtil;

public class SquareStyleAdapter extends BaseIrregularListAdapter {
	public final static int MAX_DATA_COUNT = 21;
	
	protected BaseIrregularListFragment.IrregularListItemClickListener listener = null;
	/**
	 * Row view types; getItemViewType must stay below MAX_TYPE_COUNT so recycled views come back
	 * with the matching layout.
	 */
	protected static final int TYPE_BIG = 0;
	protected static final int TYPE_BIG_A = 1;
	protected static final int TYPE_SMALL = 2;
	protected static final int MAX_TYPE_COUNT = 3;
	protected LayoutInflater inflater = null;
	protected int big_item_height;
	protected int small_item_height;

	public SquareStyleAdapter(Context context, BaseIrregularListFragment.IrregularListItemClickListener listener) {
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// On a screen 1080 pixels wide, big rows are 720 pixels tall and small rows 360.
		this.big_item_height = 2 * displayMetrics.widthPixels / 3;
		this.small_item_height = displayMetrics.widthPixels / 3;
	}

	@Override
	public int getCount() {
		// Rounds up: 7 entries give 2 + 1 = 3 rows.
		return (pubs.size() % 3 == 0 ? pubs.size() / 3 : pubs.size() / 3 + 1);
	}

	@Override
	public Object getItem(int position) {
		return pubs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return MAX_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Even rows are big and alternate between the two big layouts, and odd rows are small:
		// rows 0 to 4 get BIG, SMALL, BIG_A, SMALL, BIG.
		if (position % 2 == 0) {
			return ((position / 2) % 2 == 0) ? TYPE_BIG : TYPE_BIG_A;
		} else {
			return TYPE_SMALL;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Viewholder vh;

		// The type decides which layout to inflate; a recycled convertView already has the layout
		// for this same type.
		final int type = getItemViewType(position);
		if (view == null) {
			vh = new Viewholder();
			switch (type) {
			case TYPE_BIG:
				view = inflater.inflate(R.layout.view_pic_list_three_big_content_part, null);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, big_item_height));
				vh.img1 = (ImageView) view.findViewById(R.id.item1);
				vh.img2 = (ImageView) view.findViewById(R.id.item2);
				vh.img3 = (ImageView) view.findViewById(R.id.item3);
				vh.two_small_container = view.findViewById(R.id.two_small_container);
				break;
			case TYPE_BIG_A:
				view = inflater.inflate(R.layout.view_pic_list_three_big_content_part_a, null);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, big_item_height));
				vh.img1 = (ImageView) view.findViewById(R.id.item1);
				vh.img2 = (ImageView) view.findViewById(R.id.item2);
				vh.img3 = (ImageView) view.findViewById(R.id.item3);
				vh.two_small_container = view.findViewById(R.id.two_small_container);
				break;
			// The small layout sets no two_small_container, so that holder field stays null.
			case TYPE_SMALL:
				view = inflater.inflate(R.layout.view_pic_list_three_small_content_part, null);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, small_item_height));
				vh.img1 = (ImageView) view.findViewById(R.id.item1);
				vh.img2 = (ImageView) view.findViewById(R.id.item2);
				vh.img3 = (ImageView) view.findViewById(R.id.item3);
				break;
			}
			view.setTag(vh);
		} else {
			vh = (Viewholder) view.getTag();
		}

		// positive only for an incomplete last row, where it becomes the number of items in that row
		int left_item_count = (position + 1) * 3 - pubs.size();
		// With 7 entries, row 2 gives 9 - 7 = 2 > 0, which becomes 7 % 3 = 1; with 8 entries it
		// gives 9 - 8 = 1, which becomes 8 % 3 = 2. Full rows give zero or less and take the last
		// branch.
		if (left_item_count > 0) {
			left_item_count = pubs.size() % 3;
		}
		// Logs the row arithmetic for row 7 only.
		if(position==7){
			LogUtil.i("TAG","left_item_count: "+left_item_count);
			LogUtil.i("TAG","pubs.size: "+pubs.size());
			LogUtil.i("TAG","(position+1)*3: "+(position+1)*3);
		}
		// Every image is made visible first because a recycled row may have images hidden by an
		// earlier partial row.
		vh.img2.setVisibility(View.VISIBLE);
		vh.img3.setVisibility(View.VISIBLE);
		vh.img1.setVisibility(View.VISIBLE);

		if (vh.two_small_container != null) {
			vh.two_small_container.setVisibility(View.VISIBLE);
		}
		// A partial row can only be the last row.
		if (left_item_count == 1) {
			// one item left: show only the first image
			vh.img2.setVisibility(View.GONE);
			vh.img3.setVisibility(View.GONE);
			if (vh.two_small_container != null) {
				vh.two_small_container.setVisibility(View.GONE);
			}
			// These calls pass no display options, so the shared caching options are not used
			// here.
			imageLoader.displayImage((pubs.get(position * 3 + 0).article.thumbnailUrl), vh.img1);
			setClickListener(vh.img1, pubs.get(position * 3 + 0));
		} else if (left_item_count == 2) {
			// two items left: hide the first image and fill the other two
			vh.img1.setVisibility(View.GONE);
			imageLoader.displayImage((pubs.get(position * 3 + 0).article.thumbnailUrl), vh.img2);
			imageLoader.displayImage((pubs.get(position * 3 + 1).article.thumbnailUrl), vh.img3);
			setClickListener(vh.img2, pubs.get(position * 3 + 0));
			setClickListener(vh.img3, pubs.get(position * 3 + 1));
		} else {
			imageLoader.displayImage((pubs.get(position * 3 + 0).article.thumbnailUrl), vh.img1);
			imageLoader.displayImage((pubs.get(position * 3 + 1).article.thumbnailUrl), vh.img2);
			imageLoader.displayImage((pubs.get(position * 3 + 2).article.thumbnailUrl), vh.img3);
			setClickListener(vh.img1, pubs.get(position * 3 + 0));
			setClickListener(vh.img2, pubs.get(position * 3 + 1));
			setClickListener(vh.img3, pubs.get(position * 3 + 2));
		}

		return view;
	}

	/**
	 * Each bind installs a new listener, replacing the one for the view's previous entry.
	 */
	protected void setClickListener(View view, final PubEntity pub) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onIrregularListItemClick(pub);
				}
			}
		});
	}

	/**
	 * Holds the three image views and, for big rows only, the two_small_container view.
	 */
	static class Viewholder {
		ImageView img1;
		ImageView img2;
		ImageView img3;
		View two_small_container;
	}
}
