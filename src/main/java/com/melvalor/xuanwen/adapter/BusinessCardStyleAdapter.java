/*
 * Shows entries two per row: row n pairs entry 2n on the left with entry 2n+1 on the right, so
 * getCount counts rows, not entries. getView fills thumbnails and titles, a price from desc and a
 * struck-through original price from source. It attaches click handlers that pass the chosen entry
 * to the listener. When the entry count is odd, the right half of the last row is hidden.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;
import com.wgf.util.CommonUtil;

import java.util.Random;

public class BusinessCardStyleAdapter extends BaseIrregularListAdapter {
	private BaseIrregularListFragment.IrregularListItemClickListener listener = null;
	private LayoutInflater inflater = null;
	/**
	 * Background colours for the image views; one is picked at random each time a row is bound, so
	 * the same entry can get a different colour after scrolling.
	 */
	private final String[] colors = new String[]{"#fb667b", "#dd455a", "#0e8dab", "#01cad4", "#22bbe9", "#1bc366","#f48221","#f1c40f", "#aa40ff"};

	public BusinessCardStyleAdapter(Context context, BaseIrregularListFragment.IrregularListItemClickListener listener) {
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Rounds up: 5 entries give 2 + 1 = 3 rows, while 4 entries give 2 rows.
		return (pubs.size() % 2 == 0 ? pubs.size() / 2 : pubs.size() / 2 + 1);
	}

	@Override
	public Object getItem(int position) {
		// A row holds two entries, so no single item is returned here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.view_business_card_list_item, null);
			holder = new ViewHolder();
			holder.img1 = (ImageView) view.findViewById(R.id.img1);
			holder.img2 = (ImageView) view.findViewById(R.id.img2);
			holder.title1 = (TextView) view.findViewById(R.id.title1);
			holder.title2 = (TextView) view.findViewById(R.id.title2);
			holder.price1 = (TextView) view.findViewById(R.id.price1);
			holder.price2 = (TextView) view.findViewById(R.id.price2);
			holder.prePrice1 = (TextView) view.findViewById(R.id.pre_price1);
			holder.prePrice2 = (TextView) view.findViewById(R.id.pre_price2);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Row n starts at entry 2n; since getCount rounds up, the left entry exists for every row.
		final PubEntity left_pub = pubs.get(position * 2 + 0);
		imageLoader.displayImage(left_pub.article.getThumbnail(), holder.img1, options);
		holder.img1.setBackgroundColor(Color.parseColor(colors[new Random().nextInt(colors.length)]));

		holder.title1.setText(left_pub.article.title);
		// A blank desc empties the price and drops the strike-through; setFlags(0) replaces every
		// paint flag on the original-price view, not only strike-through.
		if (CommonUtil.isBlank(left_pub.article.desc)) {
			holder.price1.setText("");
			holder.prePrice1.getPaint().setFlags(0);
		} else {
			holder.price1.setText(left_pub.article.desc+"元");
			holder.prePrice1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
		if (CommonUtil.isBlank(left_pub.article.source)) {
			holder.prePrice1.setText("");
		} else {
			holder.prePrice1.setText("原价:"+left_pub.article.source+"元");
		}
		
		// Clicks on this view report the left entry.
		setClickListener(view.findViewById(com.test.R.dimen.default_circle_indicator_radius), left_pub);

		// the right item is hidden when the last row holds only one entry
		if ((position + 1) * 2 > pubs.size()) {
			// With 5 entries, row 2 gives (2 + 1) * 2 = 6 > 5, so the right half is hidden.
			view.findViewById(com.test.R.dimen.default_circle_indicator_stroke_width).setVisibility(View.GONE);
		} else {
			// Made visible again because a recycled row may have had its right half hidden.
			view.findViewById(com.test.R.dimen.default_circle_indicator_stroke_width).setVisibility(View.VISIBLE);
			final PubEntity right_pub = pubs.get(position * 2 + 1);
			imageLoader.displayImage(right_pub.article.getThumbnail(), holder.img2, options);
			holder.img2.setBackgroundColor(Color.parseColor(colors[new Random().nextInt(colors.length)]));
			
			holder.title2.setText(right_pub.article.title);
			if (CommonUtil.isBlank(right_pub.article.desc)) {
				holder.price2.setText("");
				holder.prePrice2.getPaint().setFlags(0);
			} else {
				holder.price2.setText(right_pub.article.desc+"元");
				holder.prePrice2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}
			if (CommonUtil.isBlank(right_pub.article.source)) {
				holder.prePrice2.setText("");
			} else {
				holder.prePrice2.setText("原价:"+right_pub.article.source+"元");
			}
			setClickListener(view.findViewById(com.test.R.dimen.default_circle_indicator_stroke_width), right_pub);
		}

		return view;
	}

	/**
	 * Each bind installs a new listener, replacing the one for whatever entry this recycled view
	 * showed before.
	 */
	private void setClickListener(View view, final PubEntity pub) {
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
	 * Caches the eight child views of a row so recycled views skip findViewById; fields ending in
	 * 1 belong to the left entry, those ending in 2 to the right.
	 */
	static class ViewHolder {
		ImageView img1;
		ImageView img2;
		TextView title1;
		TextView title2;
		TextView price1;
		TextView price2;
		TextView prePrice1;
		TextView prePrice2;
	}
}
