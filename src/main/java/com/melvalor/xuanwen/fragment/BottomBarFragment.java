/*
 * Draws the shared menu entries as a bottom bar of at most five equal-width cells. When there are
 * more entries, the fifth cell becomes a "more" cell that opens a full-screen popup with the
 * overflow in paged grids of ten. init splits items into bottomItems and gridItems, builds the bar
 * views and highlights the home entry. It runs when the activity is created and again from
 * onSubLimb after a rebuild. vpLastIndex and itemLastSelected remember which panel page and cell
 * to highlight the next time the popup opens. Highlight state lives in view tags: each cell holds
 * its entry and each icon view holds its IconEntity.
 */
package com.melvalor.xuanwen.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.HomeEntity;
import com.melvalor.xuanwen.entity.IconEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部菜单条
 */
public class BottomBarFragment extends AbsMenuFragment {
	/**
	 * Bar cells, counting the "more" cell.
	 */
	private static final int MAX_ITEM = 5;
	/**
	 * Grid cells per panel page.
	 */
	private static final int MAX_ITEM_ON_PANEL = 10;
	// 主题九宫格框条目集合
	private List<Object> gridItems = new ArrayList<Object>();
	// 底部条目集合
	private List<Object> bottomItems = new ArrayList<Object>();
	// 主题九宫格框
	private PopupWindow panelWnd = null;
	// 主题九宫格框tab
	private ViewPager panelVp = null;

	// 主题九宫格框最后显示的位置和选中项
	private int vpLastIndex = -1;
	/**
	 * Both stay -1 when nothing is remembered.
	 */
	private int itemLastSelected = -1;

	/**
	 * super runs first so items is filled before init reads it in onActivityCreated. Images are
	 * cached in memory and on disc.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(com.test.R.layout.row_webapp_item, container, false);
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Example: seven items give bar [0, 1, 2, 3, more] and grid [4, 5, 6]. Exactly five items all
	 * fit on the bar, and there is no "more" cell.
	 */
	private void init() {
		vpLastIndex = -1;
		itemLastSelected = -1;
		bottomItems.clear();
		gridItems.clear();
		for (int i = 0; i < items.size(); i++) {
			if (i == MAX_ITEM - 1 && items.size() > MAX_ITEM) {
				bottomItems.add(new MoreEntity());
				for (int k = MAX_ITEM - 1; k < items.size(); k++) {
					gridItems.add(items.get(k));
				}
				break;
			} else {
				bottomItems.add(items.get(i));
			}
		}

		// 底部条目
		ViewGroup container = (ViewGroup) getView().findViewById(R.id.container);
		// Clears old cells so a rebuild from onSubLimb does not stack a second set.
		container.removeAllViews();
		for (Object item : bottomItems) {
			View v = getLayoutInflater(getArguments()).inflate(com.test.R.layout.view_pic_list_three_big_content_part, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Equal weights give every cell the same share of the bar width.
			params.weight = 1;
			v.setLayoutParams(params);

			ImageView iconIv = (ImageView) v.findViewById(R.id.icon);
			TextView nameTv = (TextView) v.findViewById(R.id.name);
			String title = "";
			String iconUrl = "";
			IconEntity iconEntity = new IconEntity();
			// Limbs rest on their normal icon, while the other types rest on their selected icon.
			// The highlight code below reverses this for web app, home and more entries.
			if (item instanceof HomeEntity) {
				HomeEntity entity = (HomeEntity) item;
				title = entity.title;
				iconUrl = entity.icon.selectedUrl;
				iconEntity = entity.icon;
			} else if (item instanceof LimbEntity) {
				LimbEntity entity = (LimbEntity) item;
				title = entity.title;
				iconUrl = entity.icon.normalUrl;
				iconEntity = entity.icon;
			} else if (item instanceof WebAppEntity) {
				WebAppEntity entity = (WebAppEntity) item;
				title = entity.title;
				iconUrl = entity.icon.selectedUrl;
				iconEntity = entity.icon;
			} else if (item instanceof MoreEntity) {
				MoreEntity entity = (MoreEntity) item;
				title = entity.title;
				iconUrl = entity.icon.selectedUrl;
				iconEntity = entity.icon;
			} else if (item instanceof SubEntity) {
				SubEntity entity = (SubEntity) item;
				title = entity.title;
				iconUrl = entity.icon.selectedUrl;
				iconEntity = entity.icon;
			} else if (item instanceof AppDataManager.CustomBarEntity) {
				AppDataManager.CustomBarEntity entity = (AppDataManager.CustomBarEntity) item;
				title = entity.title;
				iconUrl = entity.icon.selectedUrl;
				iconEntity = entity.icon;
			}
			// Stores the IconEntity so highlight code can swap icons without knowing the entry
			// type.
			iconIv.setTag(iconEntity);
			imageLoader.displayImage(iconUrl, iconIv, options);
			nameTv.setText(title);
			v.setTag(item);
			v.setOnClickListener(new BottomItemClick() {
				@Override
				public void onClick(View v) {
					super.onClick(v);
					showContent(v.getTag());
					// Tapping a regular bar cell clears the remembered panel selection; tapping
					// "more" keeps it so the popup can show it.
					if (!(v.getTag() instanceof MoreEntity)) {
						vpLastIndex = -1;
						itemLastSelected = -1;
					}
				}
			});
			container.addView(v);
		}

		HomeEntity home = AppDataManager.getInstance(getActivity().getApplicationContext()).getAppEntity().home;
		// Example: a home limb at grid position 12 gives page 12 / 10 = 1.
		if (home.kind.equals("limb")) {
			LimbEntity limb = AppDataManager.getInstance(getActivity()).getLimbById(home.addr);
			int position = gridItems.indexOf(limb);
			if (position != -1) {
				vpLastIndex = position / MAX_ITEM_ON_PANEL;
				int gap = vpLastIndex * MAX_ITEM_ON_PANEL;
				itemLastSelected = (position % MAX_ITEM_ON_PANEL) + gap;
			}

			// A home limb shown on the bar gets the cell highlight right away.
			position = bottomItems.indexOf(limb);
			if (position != -1) {
				View iv = container.getChildAt(position);
				iv.setBackgroundColor(itemBg);
				((TextView) iv.findViewById(R.id.name)).setTextColor(Color.WHITE);
				IconEntity entity = (IconEntity) iv.findViewById(R.id.icon).getTag();
				imageLoader.displayImage(entity.selectedUrl, (ImageView) iv.findViewById(R.id.icon), options);
			}
		} else if (home.kind.equals("stand")) {
			View iv = container.getChildAt(0);
			iv.setBackgroundColor(itemBg);
			IconEntity entity = (IconEntity) iv.findViewById(R.id.icon).getTag();
			((TextView) iv.findViewById(R.id.name)).setTextColor(Color.WHITE);
			imageLoader.displayImage(entity.selectedUrl, (ImageView) iv.findViewById(R.id.icon), options);
		}
	}

	@Override
	public void onSubLimb() {
		super.onSubLimb();
		// Rebuilds the bar and grid from the items just refreshed by initData.
		init();
	}

	// 条目点击事件
	private abstract class BottomItemClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 重置
			ViewGroup container = (ViewGroup) getView().findViewById(R.id.container);
			for (int i = 0; i < container.getChildCount(); i++) {
				View iv = container.getChildAt(i);
				iv.setBackgroundColor(Color.TRANSPARENT);
				((TextView) iv.findViewById(R.id.name)).setTextColor(Color.BLACK);
				IconEntity entity = (IconEntity) iv.findViewById(R.id.icon).getTag();
				imageLoader.displayImage(entity.normalUrl, (ImageView) iv.findViewById(R.id.icon), options);
				if (iv.getTag() instanceof WebAppEntity || iv.getTag() instanceof HomeEntity || iv.getTag() instanceof MoreEntity) {
					// Replaces the normal icon just requested, for the types that rest on their
					// selected icon.
					imageLoader.displayImage(entity.selectedUrl, (ImageView) iv.findViewById(R.id.icon), options);
				}
			}
			// 选中
			v.setBackgroundColor(itemBg);
			((TextView) v.findViewById(R.id.name)).setTextColor(Color.WHITE);
			IconEntity entity = (IconEntity) v.findViewById(R.id.icon).getTag();
			imageLoader.displayImage(entity.selectedUrl, (ImageView) v.findViewById(R.id.icon), options);
			if (v.getTag() instanceof WebAppEntity || v.getTag() instanceof HomeEntity || v.getTag() instanceof MoreEntity) {
				imageLoader.displayImage(entity.normalUrl, (ImageView) v.findViewById(R.id.icon), options);
			}
		}
	}

	@Override
	protected void showContent(Object item) {
		super.showContent(item);
		// The base class has no branch for MoreEntity, so only the popup opens for it.
		if (item instanceof MoreEntity) {
			openPanel();
		}
	}

	// 主题九宫格框
	private void openPanel() {
		View v = getLayoutInflater(getArguments()).inflate(R.layout.view_bottom_bar_panel, null);
		panelVp = (ViewPager) v.findViewById(R.id.vp);
		panelVp.setAdapter(new PanelViewPagerAdapter());
		CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		indicator.setFillColor(itemBg);
		indicator.setViewPager(panelVp, vpLastIndex);
		if (panelVp.getAdapter().getCount() == 1) {
			indicator.setVisibility(View.INVISIBLE);
		} else {
			indicator.setVisibility(View.VISIBLE);
		}
		v.findViewById(R.id.shadow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panelWnd.isShowing()) {
					panelWnd.dismiss();
				}
			}
		});
		v.findViewById(com.test.R.dimen.default_line_indicator_line_width).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panelWnd.isShowing()) {
					panelWnd.dismiss();
				}
			}
		});
		panelWnd = new PopupWindow(v);
		panelWnd.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		panelWnd.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		panelWnd.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		panelWnd.setFocusable(true);
		panelWnd.setOutsideTouchable(true);
		// Full-screen, focusable popup; tapping the shadow area dismisses it.
		panelWnd.showAtLocation(getView(), Gravity.CENTER, 0, 0);
	}

	// 主题九宫格框tab适配器
	private class PanelViewPagerAdapter extends PagerAdapter {
		private List<View> items = new ArrayList<View>();
		private int itemCount = 0;

		public PanelViewPagerAdapter() {
			if (gridItems.size() % MAX_ITEM_ON_PANEL == 0) {
				itemCount = gridItems.size() / MAX_ITEM_ON_PANEL;
			} else {
				itemCount = (gridItems.size() / MAX_ITEM_ON_PANEL) + 1;
			}
			for (int i = 0; i < itemCount; i++) {
				List<Object> tempItems = new ArrayList<Object>();
				if (gridItems.size() <= 0) {
					continue;
				}
				for (int k = i * MAX_ITEM_ON_PANEL; k < i * MAX_ITEM_ON_PANEL + 10; k++) {
					if (k >= gridItems.size()) {
						continue;
					}
					tempItems.add(gridItems.get(k));
				}

				View v = getLayoutInflater(getArguments()).inflate(R.layout.view_bottom_panel_limb_gridview, null);
				int selectedIndex = -1;
				// Only the remembered page receives a selection index; the others get -1.
				if (i == vpLastIndex) {
					selectedIndex = itemLastSelected;
				}

				PanelGridItemAdapter adapter = new PanelGridItemAdapter(tempItems, selectedIndex);
				GridView grid = (GridView) v.findViewById(R.id.grid);
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
						// Remembers the position within the page and the current page, closes the
						// popup, then opens the entry.
						itemLastSelected = position;
						vpLastIndex = panelVp.getCurrentItem();
						if (panelWnd.isShowing()) {
							panelWnd.dismiss();
						}
						showContent(parent.getAdapter().getItem(position));
					};
				});
				grid.setAdapter(adapter);
				items.add(v);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the pager but keeps it in the list for later reuse.
			container.removeView(items.get(position));
		}

		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(items.get(position));
			return items.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's object is its view.
			return arg0 == arg1;
		}

	}

	/**
	 * Caches a grid cell's child views to avoid repeated lookups when cells are recycled.
	 */
	static class ViewHolder {
		TextView title;
		ImageView icon;
	}

	// 主题九宫格框适配器
	private class PanelGridItemAdapter extends BaseAdapter {
		private List<Object> datas = new ArrayList<Object>();
		private int selectedIndex = -1;

		public PanelGridItemAdapter(List<Object> dataList, int selectedIndex) {
			this.datas.addAll(dataList);
			this.selectedIndex = selectedIndex;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			// Reuses recycled cells when the grid supplies one.
			if (v == null) {
				v = getLayoutInflater(getArguments()).inflate(com.test.R.layout.view_pic_list_three_small_content_part, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.title = (TextView) v.findViewById(R.id.name);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			Object item = datas.get(position);
			// Types not listed below get an empty title and a blank icon entity.
			IconEntity iconEntity = new IconEntity();
			String title = "";
			if (item instanceof LimbEntity) {
				title = ((LimbEntity) item).title;
				iconEntity = ((LimbEntity) item).icon;
			} else if (item instanceof WebAppEntity) {
				title = ((WebAppEntity) item).title;
				iconEntity = ((WebAppEntity) item).icon;
			} else if (item instanceof SubEntity) {
				title = ((SubEntity) item).title;
				iconEntity = ((SubEntity) item).icon;
			} else if (item instanceof AppDataManager.CustomBarEntity) {
				title = ((AppDataManager.CustomBarEntity) item).title;
				iconEntity = ((AppDataManager.CustomBarEntity) item).icon;
			}
			holder.title.setText(title);

			// Web apps use the same inverted icons as on the bar.
			String iconUrl = iconEntity.normalUrl;
			if (item instanceof WebAppEntity) {
				iconUrl = iconEntity.selectedUrl;
			}
			// The highlighted cell gets padding, a rounded background tinted with itemBg, tinted
			// text, and the swapped icon.
			if (position == selectedIndex) {
				int padding = (int) getResources().getDimension(R.dimen.daniel_6dp);
				holder.icon.setPadding(padding, padding, padding, padding);
				GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(com.melvalor.kaoke.a287.R.drawable.bottom_bar_item_selected);
				drawable.setColor(itemBg);
				holder.icon.setBackgroundDrawable(drawable);
				holder.title.setTextColor(itemBg);
				iconUrl = iconEntity.selectedUrl;
				if (item instanceof WebAppEntity) {
					iconUrl = iconEntity.normalUrl;
				}
			} else {
				// Reset is needed because recycled cells may carry a previous highlight.
				holder.icon.setPadding(0, 0, 0, 0);
				holder.icon.setBackgroundColor(Color.TRANSPARENT);
				holder.title.setTextColor(Color.BLACK);
			}

			// The subscription entry uses fixed resources instead of the image loader.
			if (item instanceof SubEntity) {
				if (position == selectedIndex)
					holder.icon.setImageResource(com.test.R.drawable.ic_contact);
				else
					holder.icon.setImageResource(com.test.R.drawable.ic_comment_white);
			} else
				imageLoader.displayImage(iconUrl, holder.icon, options);

			return v;
		}

		/**
		 * Changes the highlighted position and redraws the grid.
		 */
		public void notifyDataSetChanged(int selected) {
			this.selectedIndex = selected;
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Overflow cell placed as the fifth bar cell; only this class's showContent acts on it, by
	 * opening the panel.
	 */
	protected class MoreEntity {
		public String title = "更多";
		public IconEntity icon = null;

		public MoreEntity() {
			icon = new IconEntity();
			icon.selectedUrl = "drawable://2130837602";
			icon.normalUrl = "drawable://2130837603";
		}
	}

}
