/*
 * Builds the desktop home page in code: an optional auto-scrolling banner from the desktop
 * carousel, above a grid of tiles that fills the remaining height. The tiles are the base class's
 * items without HomeEntity entries. init copies them into tiles on creation and again after
 * onSubLimb. The host activity's title bar is also reset to the home look. Tapping a limb tile
 * opens it in its own screen; other items go to the base class's showContent.
 */
package com.melvalor.xuanwen.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvalor.appbuild.adapter.EmotionPagerAdapter;
import com.melvalor.appbuild.entity.CarouselEntity;
import com.melvalor.appbuild.entity.CarouselItemEntity;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.view.AutoScrollViewPager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.MainActivity;
import com.melvalor.xuanwen.entity.HomeEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面（首页类型 stand / win8）：顶部轮播，下面是板块和web应用的格子
 */
public class DesktopFragment extends AbsMenuFragment {
	// 格子条目（基类条目中除去首页）
	private List<Object> tiles = new ArrayList<Object>();
	/**
	 * The adapter is backed by the tiles list itself, so tiles changes through init, which
	 * notifies the adapter afterwards.
	 */
	private TileAdapter adapter = null;
	/**
	 * True when the app's home kind is WIN8. The grid then has 2 columns of coloured tiles instead
	 * of 4 plain ones.
	 */
	private boolean win8 = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Replaces the inherited options so banner and tile images are cached both in memory and
		// on disk.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		win8 = AppDataManager.getInstance(getActivity()).getAppEntity().home.kind.equals(HomeEntity.WIN8);

		// 标题栏恢复为首页的样子
		if (FilterManager.getInstance(getActivity()).hasFilter()) {
			getActivity().findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
		} else {
			getActivity().findViewById(R.id.filter_container).setVisibility(View.GONE);
		}
		((ImageView) getActivity().findViewById(R.id.center)).setImageResource(R.drawable.ic_title);
		// Every extra title-bar button is hidden, leaving only the title image and, when a filter
		// exists, the filter area.
		getActivity().findViewById(R.id.center).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.left_extra).setVisibility(View.GONE);
		getActivity().findViewById(R.id.right_extra).setVisibility(View.GONE);
		getActivity().findViewById(R.id.right_extra_more).setVisibility(View.GONE);
		getActivity().findViewById(R.id.right_pub).setVisibility(View.GONE);

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		CarouselEntity carousel = AppDataManager.getInstance(getActivity()).getCarouselByType(CarouselEntity.TYPE_DESKTOP);
		// The banner is added only when the carousel has at least one item; otherwise the grid
		// starts at the top.
		if (carousel != null && carousel.items.size() > 0) {
			root.addView(makeBanner(carousel));
		}

		GridView grid = (GridView) inflater.inflate(R.layout.view_bottom_panel_limb_gridview, root, false);
		grid.setNumColumns(win8 ? 2 : 4);
		adapter = new TileAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showContent(tiles.get(position));
			}
		});
		// Height 0 with weight 1 makes the grid take all the height left under the banner.
		root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// init notifies adapter, so it has to run after the adapter is created.
		init();
		return root;
	}

	private void init() {
		tiles.clear();
		for (Object item : items) {
			// HomeEntity entries are left out. Every other item becomes a tile, in the base list's
			// order.
			if (!(item instanceof HomeEntity)) {
				tiles.add(item);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSubLimb() {
		// init runs after super, so it copies the items as super left them.
		super.onSubLimb();
		init();
	}

	@Override
	protected void showContent(Object item) {
		// A limb opens in its own screen, so Back returns to the desktop.
		if (item instanceof LimbEntity) {
			openContentHelper.openLimb(((LimbEntity) item).id);
		} else {
			super.showContent(item);
		}
	}

	private View makeBanner(CarouselEntity carousel) {
		View view = getLayoutInflater(getArguments()).inflate(R.layout.view_custom_page_banner, null);
		// 高度按轮播图宽高比，没有时用默认高度
		int height = CarouselEntity.DEFAULT_HEIGHT;
		if (carousel.dstW > 0 && carousel.dstH > 0) {
			// The height keeps the carousel's aspect ratio at full screen width. For example, 1080
			// px wide with dstW 640 and dstH 320 gives 1080 * 320 / 640 = 540 px. Multiplying
			// before dividing keeps integer precision.
			height = getResources().getDisplayMetrics().widthPixels * carousel.dstH / carousel.dstW;
		}
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

		List<View> pages = new ArrayList<View>();
		for (CarouselItemEntity item : carousel.items) {
			// Null items are skipped, so the page count can be lower than items.size().
			if (item == null) {
				continue;
			}
			View page = getLayoutInflater(getArguments()).inflate(R.layout.view_custom_page_banner_item, null);
			((TextView) page.findViewById(R.id.title)).setText(item.title);
			imageLoader.displayImage(item.img, (ImageView) page.findViewById(R.id.img), options);
			page.setTag(item);
			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CarouselItemEntity item = (CarouselItemEntity) v.getTag();
					// Only pub and weblink items open something. Any other type returns before the
					// transition, so tapping it does nothing.
					if (item.type.equals(CarouselItemEntity.TYPE_PUB)) {
						openContentHelper.open(item.value, 300);
					} else if (item.type.equals(CarouselItemEntity.TYPE_WEBLINK)) {
						openContentHelper.openWebLink(item.value);
					} else {
						return;
					}
					getActivity().overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
				}
			});
			pages.add(page);
		}
		AutoScrollViewPager viewPager = (AutoScrollViewPager) view.findViewById(R.id.header_vp);
		viewPager.setAdapter(new EmotionPagerAdapter(pages));
		// The first turn comes after one interval, and every later turn after the same interval.
		viewPager.setInterval(carousel.getInterval());
		viewPager.startAutoScroll(carousel.getInterval());
		// Without border animation, the wrap from the last banner back to the first jumps instead
		// of sliding back across every page.
		viewPager.setBorderAnimation(false);
		((CirclePageIndicator) view.findViewById(R.id.circle_vpi)).setViewPager(viewPager);
		// 侧滑菜单不抢轮播的横向滑动
		((MainActivity) getActivity()).getSlidingMenu().addIgnoredView(viewPager);
		return view;
	}

	private class TileAdapter extends ArrayAdapter<Object> {

		public TileAdapter() {
			super(getActivity(), 0, tiles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater(getArguments()).inflate(R.layout.row_shop_detail_limb_header_item, parent, false);
			}
			Object item = tiles.get(position);
			String title = "";
			String iconUrl = "";
			if (item instanceof LimbEntity) {
				title = ((LimbEntity) item).title;
				// Limbs use the icon's normal URL, while web apps and custom bars use the selected
				// one. An item of any other type shows an empty title and an empty icon URL.
				iconUrl = ((LimbEntity) item).icon.normalUrl;
			} else if (item instanceof WebAppEntity) {
				title = ((WebAppEntity) item).title;
				iconUrl = ((WebAppEntity) item).icon.selectedUrl;
			} else if (item instanceof AppDataManager.CustomBarEntity) {
				title = ((AppDataManager.CustomBarEntity) item).title;
				iconUrl = ((AppDataManager.CustomBarEntity) item).icon.selectedUrl;
			}
			TextView titleTv = (TextView) v.findViewById(R.id.title);
			titleTv.setText(title);
			imageLoader.displayImage(iconUrl, (ImageView) v.findViewById(R.id.icon), options);
			// win8 的格子为色块
			if (win8) {
				// In win8 mode each tile gets the inherited itemBg colour and white title text.
				v.setBackgroundColor(itemBg);
				titleTv.setTextColor(Color.WHITE);
			}
			return v;
		}
	}
}
