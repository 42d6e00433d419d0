/*
 * Shows one entry per row with a title, a description, a comment count, an optional thumbnail and
 * a distance label. A positive distance field is shown as it is unless it equals
 * Integer.MAX_VALUE, which hides the label. Otherwise the distance is computed from the entry's
 * coordinates and the location passed in. Clicking a row passes its entry to the listener.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;
import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.math.BigDecimal;

public class NormalListAdapter extends BaseIrregularListAdapter {
	public final static int MAX_DATA_COUNT = 20;
	private BaseIrregularListFragment.IrregularListItemClickListener listener = null;
	private LayoutInflater inflater = null;
	private BDLocation  bdLocation= null;
	private LocationClient locationClient = null;

	/**
	 * bdLocation may be null, in which case only distances already stored in entries appear; the
	 * log line only records that a location was given.
	 */
	public NormalListAdapter(Context context, BaseIrregularListFragment.IrregularListItemClickListener listener, BDLocation bdLocation) {
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		this.bdLocation = bdLocation;
		if (this.bdLocation != null) {
			LogUtil.i("bd", "not null");
		}
	}

	@Override
	public int getCount() {
		return pubs.size();
	}

	@Override
	public Object getItem(int position) {
		// Each row is one entry, so position indexes the list directly.
		return pubs.get(position);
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
			view = inflater.inflate(R.layout.view_news_list_double_content_part, null);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.title);
			holder.desc = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.descr);
			holder.extra = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.extra_little_item);
			holder.img = (ImageView) view.findViewById(com.melvalor.kaoke.a287.R.id.img);
			holder.distance = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.distance); 

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final PubEntity pub = pubs.get(position);
		holder.title.setText(pub.article.title);
		holder.desc.setText(pub.article.desc);
		
		String extra = "";
		// A count of 0 leaves the label empty; a count of 5 shows as "评论 [5]".
		if (pub.article.commentCount != 0) {
			extra = "评论 [" + pub.article.commentCount + "]";
		}
		holder.extra.setText(extra);
		// A blank thumbnail URL removes the image from the layout; visibility is set both ways
		// because rows are recycled.
		if (CommonUtil.isBlank(pub.article.thumbnailUrl)) {
			holder.img.setVisibility(View.GONE);
		} else {
			holder.img.setVisibility(View.VISIBLE);
			imageLoader.displayImage(pub.article.thumbnailUrl, holder.img, options);
		}
		
		// Starts hidden so a recycled row does not show an older distance; only the branches below
		// reveal it.
		holder.distance.setVisibility(View.INVISIBLE); 
		float distance=0;
		if (pub.distance > 0) {
			if (pub.distance != Integer.MAX_VALUE) {
				holder.distance.setVisibility(View.VISIBLE);
				distance = pub.distance;
			}
		} else if (bdLocation != null && !CommonUtil.isBlank(pub.article.coord.lat) && !CommonUtil.isBlank(pub.article.coord.longa) && bdLocation.getLatitude()!=0 && bdLocation.getLongitude()!= 0) {
			holder.distance.setVisibility(View.VISIBLE);
			float[] results = new float[1];
			Location.distanceBetween(Double.valueOf(pub.article.coord.lat),
					Double.valueOf(pub.article.coord.longa),
					bdLocation.getLatitude(),
					bdLocation.getLongitude(), results);
			distance = results[0];
		}
		
		// Metres from 1000 up become kilometres: 2049.9 m gives 2.0499, shown as "2.0 km"; below
		// that, 999.96 m rounds half up to "1000.0 m".
		if(distance>=1e3){
			float km = new BigDecimal(distance/1e3f).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
			holder.distance.setText(km+" km");
		}else{
			float m = new BigDecimal(distance).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
			holder.distance.setText(m+" m");
		}
		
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
		TextView title;
		TextView desc;
		TextView extra;
		ImageView img;
		TextView distance;
	}
}
