/*
 * Binds a list in which each row shows up to three publication entries in a square grid. It uses
 * the inflater, row heights, image loader, click helper and entry list inherited from
 * SquareStyleAdapter. Row p takes entries 3p, 3p+1 and 3p+2, and a short final row shows only as
 * many cells as there are entries left. Each filled cell gets a thumbnail, a video flag shown only
 * when the entry's ctype systitle is "shipin", and a click handler for that entry.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;

public class VideoSquareStyleAdapter extends
		SquareStyleAdapter {

	public VideoSquareStyleAdapter(Context context, BaseIrregularListFragment.IrregularListItemClickListener listener) {
		super(context, listener);
	}

	/**
	 * On first use this inflates the layout for the row's view type and caches its cells in a
	 * Viewholder tag. Recycled rows reuse that tag, so this relies on the list passing back only
	 * views of the same type, because the cached holder matches the layout it was built from.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int type = getItemViewType(position);

		Viewholder holder;
		if (convertView == null) {
			holder = new Viewholder();

			// Type 2 uses the small-height layout, which has no two_small_container, so that
			// holder field stays null. Types 0 and 1 use big-height layouts that do have it.
			switch (type) {
			case 2:
				convertView = inflater.inflate(
						R.layout.view_video_list_three_small_content_part, null);

				// The view is inflated with a null parent, so no list layout params come from the
				// XML, and they are set here with the full width and the inherited height.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, small_item_height));
				holder.item1 = convertView.findViewById(R.id.item1);
				holder.item2 = convertView.findViewById(R.id.item2);
				holder.item3 = convertView.findViewById(R.id.item3);
				break;
			case 0:
				convertView = inflater.inflate(
						R.layout.view_video_list_three_big_content_part, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, big_item_height));
				holder.item1 = convertView.findViewById(R.id.item1);
				holder.item2 = convertView.findViewById(R.id.item2);
				holder.item3 = convertView.findViewById(R.id.item3);
				holder.two_small_container = convertView
						.findViewById(R.id.two_small_container);
				break;
			case 1:
				convertView = inflater.inflate(
						R.layout.view_video_list_three_big_content_part_a, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, big_item_height));
				holder.item1 = convertView.findViewById(R.id.item1);
				holder.item2 = convertView.findViewById(R.id.item2);
				holder.item3 = convertView.findViewById(R.id.item3);
				holder.two_small_container = convertView
						.findViewById(R.id.two_small_container);
				break;

			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (Viewholder) convertView.getTag();
		}

		// Measures how far this row runs past the end of the list, and if it does, the remainder
		// size % 3 gives the number of filled cells. For example, with 8 entries row 2 gives 9 - 8
		// = 1 > 0, then 8 % 3 = 2, so two cells are filled. With 9 entries the offset is 0 and the
		// full-row branch runs.
		int last_offset = (position + 1) * 3 - pubs.size();
		if (last_offset > 0)
			last_offset = pubs.size() % 3;

		// All cells are first reset to visible, because a recycled row may still carry cells that
		// were hidden when it showed a short final row.
		holder.item2.setVisibility(View.VISIBLE);
		holder.item3.setVisibility(View.VISIBLE);
		holder.item1.setVisibility(View.VISIBLE);
		if (holder.two_small_container != null)
			holder.two_small_container.setVisibility(View.VISIBLE);

		// With one entry left, it goes into item1, and item2, item3 and the container are removed.
		if (last_offset == 1) {
			holder.item2.setVisibility(View.GONE);
			holder.item3.setVisibility(View.GONE);
			if (holder.two_small_container != null)
				holder.two_small_container.setVisibility(View.GONE);

			// INVISIBLE rather than GONE keeps the flag's space, so the cell's layout does not
			// shift between video and non-video entries.
			if (!pubs.get(position * 3 + 0).article.ctype.systitle.equals("shipin"))
				holder.item1.findViewById(R.id.video_flag).setVisibility(
						View.INVISIBLE);
			else
				holder.item1.findViewById(R.id.video_flag).setVisibility(
						View.VISIBLE);


			imageLoader.displayImage(pubs.get(position * 3 + 0).article.thumbnailUrl,
					(ImageView) holder.item1.findViewById(R.id.img));
			setClickListener(holder.item1, pubs.get(position * 3 + 0));

		} else if (last_offset == 2) {
			// With two entries left, item1 is removed and the entries go into item2 and item3. The
			// container keeps the visibility set by the reset above.
			holder.item1.setVisibility(View.GONE);

			if (!pubs.get(position * 3 + 0).article.ctype.systitle.equals("shipin"))
				holder.item2.findViewById(R.id.video_flag).setVisibility(
						View.INVISIBLE);
			else
				holder.item2.findViewById(R.id.video_flag).setVisibility(
						View.VISIBLE);
			
			if (!pubs.get(position * 3 + 1).article.ctype.systitle.equals("shipin"))
				holder.item3.findViewById(R.id.video_flag).setVisibility(
						View.INVISIBLE);
			else
				holder.item3.findViewById(R.id.video_flag).setVisibility(
						View.VISIBLE);

			imageLoader.displayImage(pubs.get(position * 3 + 0).article.thumbnailUrl,
					(ImageView) holder.item2.findViewById(R.id.img));
			imageLoader.displayImage(pubs.get(position * 3 + 1).article.thumbnailUrl,
					(ImageView) holder.item3.findViewById(R.id.img));

			setClickListener(holder.item2, pubs.get(position * 3 + 0));
			setClickListener(holder.item3, pubs.get(position * 3 + 1));

		} else {

			// For a full row, entries 3p to 3p+2 fill item1 to item3 in order.
			if (!pubs.get(position * 3 + 0).article.ctype.systitle.equals("shipin"))
				holder.item1.findViewById(R.id.video_flag).setVisibility(
						View.INVISIBLE);
			else
				holder.item1.findViewById(R.id.video_flag).setVisibility(
						View.VISIBLE);
			
			if (!pubs.get(position * 3 + 1).article.ctype.systitle.equals("shipin"))
				holder.item2.findViewById(R.id.video_flag).setVisibility(
						View.INVISIBLE);
			else
				holder.item2.findViewById(R.id.video_flag).setVisibility(
						View.VISIBLE);
			
			if (!pubs.get(position * 3 + 2).article.ctype.systitle.equals("shipin"))
				holder.item3.findViewById(R.id.video_flag).setVisibility(
						View.INVISIBLE);
			else
				holder.item3.findViewById(R.id.video_flag).setVisibility(
						View.VISIBLE);

			imageLoader.displayImage(pubs.get(position * 3 + 0).article.thumbnailUrl,
					(ImageView) holder.item1.findViewById(R.id.img));
			imageLoader.displayImage(pubs.get(position * 3 + 1).article.thumbnailUrl,
					(ImageView) holder.item2.findViewById(R.id.img));
			imageLoader.displayImage(pubs.get(position * 3 + 2).article.thumbnailUrl,
					(ImageView) holder.item3.findViewById(R.id.img));

			setClickListener(holder.item1, pubs.get(position * 3 + 0));
			setClickListener(holder.item2, pubs.get(position * 3 + 1));
			setClickListener(holder.item3, pubs.get(position * 3 + 2));
		}

		return convertView;
	}

	/**
	 * Caches the three cell views and the optional container so that each bind skips repeated
	 * lookups. two_small_container is null for type 2 rows.
	 */
	static class Viewholder {
		View item1;
		View item2;
		View item3;
		View two_small_container;
	}

}
