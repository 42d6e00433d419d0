/*
 * Shows one entry per row with a thumbnail, a title, a price from desc, an original price from
 * source, and a distance label. The distance comes from the entry's own distance field when it is
 * positive. Otherwise it is computed from the entry's coordinates and the location given at
 * construction. Integer.MAX_VALUE in that field keeps the label hidden. Clicking a row passes its
 * entry to the listener.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;
import com.wgf.util.CommonUtil;

import java.math.BigDecimal;

public class BusinessNormalStyleAdapter extends BaseIrregularListAdapter {
	private BaseIrregularListFragment.IrregularListItemClickListener listener = null;
	private LayoutInflater inflater = null;
	/**
	 * May be null; then only distances already stored in entries can be shown.
	 */
	private BDLocation bdLocation = null;
	private final String[] colors = new String[]{"#fb667b", "#dd455a", "#0e8dab", "#01cad4", "#22bbe9", "#1bc366","#f48221","#f1c40f", "#aa40ff"};

	public BusinessNormalStyleAdapter(Context context, BaseIrregularListFragment.IrregularListItemClickListener listener, BDLocation bdLocation) {
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		this.bdLocation = bdLocation;
	}

	@Override
	public int getCount() {
		return pubs.size();
	}

	@Override
	public Object getItem(int position) {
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
			view = inflater.inflate(R.layout.view_business_normal_list_item, null);
			holder = new ViewHolder();
			holder.img = (ImageView) view.findViewById(R.id.img);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.price = (TextView) view.findViewById(R.id.price);
			holder.prePrice = (TextView) view.findViewById(R.id.pre_price);
			holder.distance = (TextView) view.findViewById(R.id.distance);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final PubEntity pub = pubs.get(position);
		imageLoader.displayImage(pub.article.getThumbnail(), holder.img, options);
		holder.title.setText(pub.article.title);
		if (CommonUtil.isBlank(pub.article.desc)) {
			holder.price.setText("");
			holder.prePrice.getPaint().setFlags(0);
		} else {
			holder.price.setText(pub.article.desc+"元");
			holder.prePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		// The original-price view is hidden, not emptied, when source is blank.
		if (CommonUtil.isBlank(pub.article.source)) {
			holder.prePrice.setVisibility(View.GONE);
		}else{
			holder.prePrice.setVisibility(View.VISIBLE);
		}
		holder.prePrice.setText("原价:"+pub.article.source+"元");
		
		// Hidden by default so a recycled row never keeps the previous entry's distance; only the
		// two branches below make it visible.
		holder.distance.setVisibility(View.INVISIBLE);
		float distance = 0;
		if (pub.distance > 0) {
			// Integer.MAX_VALUE leaves the label hidden and distance at 0.
			if (pub.distance != Integer.MAX_VALUE) {
				holder.distance.setVisibility(View.VISIBLE);
				distance = pub.distance;
			}
		} else if (bdLocation != null && !CommonUtil.isBlank(pub.article.coord.lat) && !CommonUtil.isBlank(pub.article.coord.longa) && bdLocation.getLatitude() != 0 && bdLocation.getLongitude() != 0) {
			holder.distance.setVisibility(View.VISIBLE);
			float[] results = new float[1];
			// results[0] receives the distance in metres between the entry and the device
			// location.
			Location.distanceBetween(Double.valueOf(pub.article.coord.lat), Double.valueOf(pub.article.coord.longa), bdLocation.getLatitude(), bdLocation.getLongitude(), results);
			distance = results[0];
		}

		// Rounds half up to one decimal: 1534.6 m shows as "1.5 km", 875.26 m as "875.3 m".
		if (distance >= 1e3) {
			float km = new BigDecimal(distance / 1e3f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			holder.distance.setText(km + " km");
		} else {
			float m = new BigDecimal(distance).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			holder.distance.setText(m + " m");
		}

		// The whole row is the click target.
		setClickListener(view, pub);
		return view;
	}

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

	static class ViewHolder {
		ImageView img;
		TextView title;
		TextView price;
		TextView prePrice;
		TextView distance;
	}
}
