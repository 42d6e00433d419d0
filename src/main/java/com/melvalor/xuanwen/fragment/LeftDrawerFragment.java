/*
 * Builds the left drawer as a ListView made in code over rows, which is a copy of the inherited
 * items plus a SubEntity entry when the app's sideBar.sub flag is on. init fills rows and picks
 * the highlighted row: the home entry, or the limb that the home page points at. It runs when the
 * view is created and again after onSubLimb. A tap moves the highlight only for limbs and home,
 * then closes the menu and hands the entry to the inherited showContent. MenuAdapter draws each
 * row from rows and selected, and the highlighted row gets its own icon URL, background and text
 * colour.
 */
package com.melvalor.xuanwen.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.MainActivity;
import com.melvalor.xuanwen.entity.HomeEntity;
import com.melvalor.xuanwen.entity.IconEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 左侧滑菜单
 */
public class LeftDrawerFragment extends AbsMenuFragment {
	// 菜单条目：基类的条目，订阅时加上"订阅"
	private List<Object> rows = new ArrayList<Object>();
	/**
	 * Created in onCreateView before init runs, because init ends by calling notifyDataSetChanged
	 * on it.
	 */
	private MenuAdapter adapter = null;
	// 选中项（板块或首页）
	private int selected = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Stored in the inherited options field, which getView passes to the image loader; icons
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		ListView lv = new ListView(getActivity());
		lv.setBackgroundColor(Color.WHITE);
		adapter = new MenuAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes rows directly, because the list has no header views.
				Object item = rows.get(position);
				// Only limbs and home change the centre; the other entries open a screen of their own.
				if (item instanceof LimbEntity || item instanceof HomeEntity) {
					selected = position;
					adapter.notifyDataSetChanged();
				}
				((MainActivity) getActivity()).getSlidingMenu().showContent();
				showContent(item);
			}
		});
		// Runs after the adapter is set, so the rows it fills reach the list through that adapter.
		init();
		return lv;
	}

	private void init() {
		rows.clear();
		// rows is cleared before it is refilled, so a repeat call from onSubLimb does not
		// duplicate entries.
		rows.addAll(items);
		if (AppDataManager.getInstance(getActivity()).getAppEntity().sideBar.sub) {
			rows.add(new SubEntity());
		}
		// 首页开始时选中（首页为板块时选中该板块）
		HomeEntity home = AppDataManager.getInstance(getActivity()).getAppEntity().home;
		// The first match in list order wins. For example, rows [limb a, limb b] with home kind
		// LIMB and addr "b" gives selected 1; with no HomeEntity and no matching limb, selected
		// stays -1.
		selected = -1;
		for (int i = 0; i < rows.size(); i++) {
			Object item = rows.get(i);
			if (item instanceof HomeEntity || (item instanceof LimbEntity && home.kind.equals(HomeEntity.LIMB) && ((LimbEntity) item).id.equals(home.addr))) {
				selected = i;
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSubLimb() {
		super.onSubLimb();
		// init runs after super.onSubLimb, so it copies items as the base class has left them and
		// recomputes the highlight from the home setting.
		init();
	}

	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// The layout is inflated only when there is no recycled row. Title, icon,
				// background and text colour are all set again below, so a recycled row keeps
				// nothing of its old entry.
				v = getLayoutInflater(getArguments()).inflate(com.test.R.layout.row_sub_limb_item, parent, false);
			}
			ImageView iconIv = (ImageView) v.findViewById(R.id.icon);
			TextView nameTv = (TextView) v.findViewById(R.id.name);

			Object item = rows.get(position);
			String title = "";
			// Defaults for an entry of none of the listed types: an empty title and an empty
			// IconEntity.
			IconEntity icon = new IconEntity();
			if (item instanceof HomeEntity) {
				title = ((HomeEntity) item).title;
				icon = ((HomeEntity) item).icon;
			} else if (item instanceof LimbEntity) {
				title = ((LimbEntity) item).title;
				icon = ((LimbEntity) item).icon;
			} else if (item instanceof WebAppEntity) {
				title = ((WebAppEntity) item).title;
				icon = ((WebAppEntity) item).icon;
			} else if (item instanceof SubEntity) {
				title = ((SubEntity) item).title;
				icon = ((SubEntity) item).icon;
			} else if (item instanceof AppDataManager.CustomBarEntity) {
				title = ((AppDataManager.CustomBarEntity) item).title;
				icon = ((AppDataManager.CustomBarEntity) item).icon;
			}
			nameTv.setText(title);

			// As on the bottom bar: limbs show normalUrl at rest, the other entries selectedUrl,
			// and the other way round when selected.
			boolean isSelected = position == selected;
			boolean isLimb = item instanceof LimbEntity;
			imageLoader.displayImage(isLimb != isSelected ? icon.normalUrl : icon.selectedUrl, iconIv, options);
			v.setBackgroundColor(isSelected ? itemBg : Color.TRANSPARENT);
			nameTv.setTextColor(isSelected ? Color.WHITE : Color.BLACK);
			return v;
		}
	}
}
