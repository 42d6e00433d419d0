/*
 * Binds a news list where each row pairs two publication entries, so the row count is half the
 * entry count rounded up. Even rows use a short layout with two titles and two sources. Odd rows
 * use a taller layout with an image that shows the second entry's thumbnail. Row heights are
 * derived from the screen width, and each cell forwards clicks with its entry to the listener
 * passed in at construction.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;

public class ZakerListAdapter extends BaseIrregularListAdapter {
	private static final int TYPE_V = 0;
	private static final int TYPE_H = 1;
	private static final int MAX_TYPE_COUNT = 2;
	public static final int MAX_DATA_COUNT = 20;

	/**
	 * May be null, in which case clicks are ignored.
	 */
	private BaseIrregularListFragment.IrregularListItemClickListener listener = null;
	private LayoutInflater inflater = null;
	private int h_item_height;
	private int v_item_height;

	public ZakerListAdapter(Context context,
			BaseIrregularListFragment.IrregularListItemClickListener listener) {
		this.listener = listener;

		inflater = LayoutInflater.from(context);

		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		// Row heights scale with the screen width. At 1080 pixels, odd rows are 1080 * 4 / 5 = 864
		// and even rows are 1080 * 4 / 15 = 288 pixels, with integer division rounding down.
		v_item_height = metric.widthPixels * 4 / 5;
		h_item_height = metric.widthPixels * 4 / 15;
	}

	/**
	 * Each bind replaces the view's previous listener, so a recycled cell reports only the entry
	 * it currently shows.
	 */
	private void setClickListener(View view, final PubEntity pub) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onIrregularListItemClick(pub);
			}
		});
	}

	@Override
	public int getCount() {
		// Rounds up so an odd entry gets its own row. For example, 5 entries give 5 / 2 + 1 = 3
		// rows, and the last row holds one entry.
		return pubs.size() % 2 == 0 ? pubs.size() / 2 : pubs.size() / 2 + 1;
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
		// Alternates the layouts: row 0 is TYPE_H, row 1 is TYPE_V, row 2 is TYPE_H, and so on.
		return position % 2 == 0 ? TYPE_H : TYPE_V;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			switch (type) {
			case TYPE_V:
				// Only this layout looks up img, and source2 stays null. The TYPE_H branch does
				// the reverse.
				convertView = inflater.inflate(
						R.layout.view_news_list_double_content_part_v, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, v_item_height));
				holder.title1 = (TextView) convertView.findViewById(R.id.title1);
				holder.title2 = (TextView) convertView.findViewById(R.id.title2);
				holder.source1 = (TextView) convertView.findViewById(R.id.from1);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.item1 = convertView.findViewById(R.id.item1);
				holder.item2 = convertView.findViewById(R.id.item2);
				break;

			case TYPE_H:
				convertView = inflater.inflate(
						R.layout.view_news_list_double_content_part, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, h_item_height));
				holder.title1 = (TextView) convertView.findViewById(R.id.title1);
				holder.title2 = (TextView) convertView.findViewById(R.id.title2);
				holder.source1 = (TextView) convertView.findViewById(R.id.from1);
				holder.source2 = (TextView) convertView.findViewById(R.id.from2);
				holder.item1 = convertView.findViewById(R.id.item1);
				holder.item2 = convertView.findViewById(R.id.item2);
				break;

			default:
				break;
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This is true only on the last row of an odd-sized list. With 5 entries, row 2 gives 6 -
		// 5 = 1, so entry 4 fills item1 and item2 is hidden.
		if ((position + 1) * 2 - pubs.size() == 1) {
			holder.title1.setText(pubs.get(position * 2 + 0).article.title);
			String source = pubs.get(position * 2 + 0).article.source;
			holder.source1.setText(source);

			setClickListener(holder.item1, pubs.get(position * 2 + 0));

			holder.item2.setVisibility(View.GONE);

		} else {
			// Restores item2, which a recycled row may have hidden in the single-entry case.
			holder.item2.setVisibility(View.VISIBLE);

			holder.title1.setText(pubs.get(position * 2 + 0).article.title);
			holder.title2.setText(pubs.get(position * 2 + 1).article.title);

			String source = pubs.get(position * 2 + 0).article.source;
			holder.source1.setText(source);

			// source2 and img are null in whichever layout lacks them, so these checks bind only
			// the fields that this row type has.
			if (holder.source2 != null) {
				String source2 = pubs.get(position * 2 + 1).article.source;
				holder.source2.setText(source2);
			}

			if (holder.img != null)
				imageLoader.displayImage(pubs.get(position * 2 + 1).article.thumbnailUrl,
						holder.img, options);

			setClickListener(holder.item1, pubs.get(position * 2 + 0));
			setClickListener(holder.item2, pubs.get(position * 2 + 1));
		}

		return convertView;
	}

	/**
	 * Caches the row's child views, and fields that the row's layout lacks stay null.
	 */
	static class ViewHolder {
		TextView title1;
		TextView title2;
		TextView source1;
		TextView source2;
		ImageView img;
		View item1;
		View item2;
	}

}
