/*
 * Builds the shared list of menu entries that side and bottom bar subclasses draw, and routes a
 * tapped entry to what it opens. onCreateView fills items through initData, then registers a
 * receiver for "sub_limb_action" that rebuilds items and calls the onSubLimb hook so a subclass
 * can redraw. items, itemBg and openContentHelper are shared with subclasses and are only ready
 * after onCreateView has run. showContent picks its action from the entry's runtime type, so a new
 * entry type needs a branch there as well as in each subclass's drawing code.
 */
package com.melvalor.xuanwen.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.ui.SubLimbActivity;
import com.melvalor.xuanwen.MainActivity;
import com.melvalor.xuanwen.entity.HomeEntity;
import com.melvalor.xuanwen.entity.IconEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.SideBarEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.fragment.BaseFragment;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑和底部栏的基类
 */
public abstract class AbsMenuFragment extends BaseFragment {

	/**
	 * Display order of the menu; entries are of mixed types and are rebuilt in place by initData.
	 */
	protected List<Object> items = new ArrayList<Object>();
	/**
	 * Starts as the side bar color and is replaced by the custom color when the custom bar web app
	 * exists.
	 */
	protected int itemBg;// 条目背景颜色（侧滑和底部）
	/**
	 * Stays null until onCreateView runs, which is why onDestroy checks it before unregistering.
	 */
	private SubLimbBroadcastReceiver receiver = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = null;
	protected OpenContentHelper openContentHelper = null;

	/**
	 * Fixed subscription entry whose icon comes from two built-in drawable URLs; showContent opens
	 * SubLimbActivity for it.
	 */
	protected class SubEntity {
		public String title = "订阅";
		public IconEntity icon = null;

		public SubEntity() {
			icon = new IconEntity();
			icon.normalUrl = "drawable://2130837624";
			icon.selectedUrl = "drawable://2130837623";
		}
	}

	/**
	 * Clears first, so repeated calls from the receiver do not duplicate entries. Example: limbs
	 * [A, B] and type-0 web apps [W, shopstore] give [A, B, W, shopstore], then [shopstore, A, B,
	 * W], then [home, shopstore, A, B, W].
	 */
	private void initData() {
		items.clear();
		SideBarEntity sideBarEntity = AppDataManager.getInstance(getActivity()).getAppEntity().sideBar;
		if (!sideBarEntity.isHideLimb) {
			List<LimbEntity> limbs = AppDataManager.getInstance(getActivity()).getLimbs();
			// Limbs are added only when the side bar does not hide them and showShop is false.
			if (!AppDataManager.getInstance(getActivity()).getAppEntity().showShop)
				items.addAll(limbs);
		}
		List<WebAppEntity> webApps = WebAppManager.getInstance(getActivity()).getWebAppListByType(0);
		items.addAll(webApps);
		// shopstore 排在最前
		for (WebAppEntity item : webApps) {
			// Only the first shopstore entry is moved; the loop stops after it.
			if (item.systitle.equals("shopstore")) {
				items.remove(item);
				items.add(0, item);
				break;
			}
		}
		// 侧滑背景颜色
		itemBg = Color.parseColor(sideBarEntity.itemBgColor);
		// 桌面
		HomeEntity home = AppDataManager.getInstance(getActivity()).getAppEntity().home;
		// A home page of kind "limb" is already one of the limbs, so it gets no entry of its own.
		if (!home.kind.equals("limb"))
			items.add(0, home);

		// 自定义条目
		if (WebAppManager.getInstance(getActivity()).hasWebapp("diyfuncbar")) {

			itemBg = Color.parseColor(AppDataManager.getInstance(getActivity().getApplicationContext()).customeItemBgColor);
			// Built in the order given by the custom item config; at the end it replaces items
			// completely.
			List<Object> customItems = new ArrayList<Object>();

			for (AppDataManager.CustomBarEntity entity : AppDataManager.getInstance(getActivity()).getCustomItems()) {

				String type = entity.type;

				if (type.equals("limb")) {
					// limb
					for (Object item : items) {
						// A limb is matched by id only among entries already in items; a custom
						// limb with no match is dropped. The title is always overwritten, but the
						// icon only when a selected icon URL is given. These are the shared entity
						// objects, so the changes persist.
						if (item instanceof LimbEntity && ((LimbEntity) item).id.equals(entity.value)) {
							((LimbEntity) item).title = entity.title;
							if (!CommonUtil.isBlank(entity.icon.selectedUrl)) {
								((LimbEntity) item).icon = entity.icon;
							}
							customItems.add(item);
							break;
						}
					}

				} else if (type.equals("webapp")) {
					// webapp
					boolean add = false;
					for (Object item : items) {
						if (item instanceof WebAppEntity && ((WebAppEntity) item).id.equals(entity.value)) {
							((WebAppEntity) item).title = entity.title;
							if (!CommonUtil.isBlank(entity.icon.selectedUrl)) {
								((WebAppEntity) item).icon = entity.icon;
							}
							customItems.add(item);
							add = true;
							break;
						}
					}
					// A web app not already in items, such as one of another type, is looked up by
					// id; an unknown id is skipped.
					if (!add) {
						WebAppEntity webAppEntity = WebAppManager.getInstance(getActivity()).getWebAppById(entity.value);
						if (webAppEntity != null) {
							webAppEntity.title = entity.title;
							if (!CommonUtil.isBlank(entity.icon.selectedUrl)) {
								webAppEntity.icon = entity.icon;
							}
							customItems.add(webAppEntity);
						}
					}

				} else if (type.equals("home")) {

					// home
					HomeEntity homeEntity = AppDataManager.getInstance(getActivity()).getAppEntity().home;
					// Title and icon are overridden only when non-blank. The home entry always
					// goes to the front, wherever it appears in the custom order.
					if (!CommonUtil.isBlank(entity.icon.selectedUrl)) {
						homeEntity.icon = entity.icon;
					}
					if (!CommonUtil.isBlank(entity.title)) {
						homeEntity.title = entity.title;
					} 
					if (!homeEntity.kind.equals("limb"))
						customItems.add(0, homeEntity);

				} else {
					// Types such as pub, custompage, link and base stay as raw config entries and
					// are resolved in showContent.
					customItems.add(entity);
				}
			}
			
			// Entries not named in the custom config disappear from the menu.
			items.clear();
			items.addAll(customItems);
		}
	}

	/**
	 * Order matters: the helper must exist before any tap and the data before the subclass builds
	 * views. Subclasses call this first and then inflate their own layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		openContentHelper = new OpenContentHelper(getActivity());
		initData();
		receiver = new SubLimbBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("sub_limb_action");
		getActivity().registerReceiver(receiver, filter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	/**
	 * Casts the host to MainActivity, so only that activity can host these fragments. Entry types
	 * or custom types not listed here do nothing.
	 */
	protected void showContent(Object item) {
		MainActivity ma = (MainActivity) getActivity();
		if (item instanceof LimbEntity) {
			LimbEntity limb = (LimbEntity) item;
			ma.showDeatilFragment(LeafFragment.newInstance(limb.id, ""), limb.id);
		} else if (item instanceof WebAppEntity) {
			WebAppEntity webEntity = (WebAppEntity) item;
			openContentHelper.openWebApp(webEntity.id);
		} else if (item instanceof SubEntity) {
			openActivity(SubLimbActivity.class);
		} else if (item instanceof HomeEntity) {
			ma.showDesktop();
		} else if (item instanceof AppDataManager.CustomBarEntity) {
			AppDataManager.CustomBarEntity barEntity = (AppDataManager.CustomBarEntity) item;
			String type = barEntity.type;
			String value = barEntity.value;
			if (type.equals("pub")) {
				openContentHelper.open(value, 300);
				getActivity().overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			} else if (type.equals("custompage")) {
				// Integer.valueOf throws NumberFormatException if the value is not a whole number.
				openContentHelper.openCustomPage(Integer.valueOf(value));
			} else if (type.equals("link")) {
				openContentHelper.openWebLink(value);
				getActivity().overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			} else if (type.equals("base")) {
				openContentHelper.openBase(value);
			}
		}
	}

	private class SubLimbBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("sub_limb_action")) {
				// 重新生成条目集合
				initData();
				// Runs after initData so the subclass redraws from the rebuilt items.
				onSubLimb();
			}
		}
	}

	/**
	 * No-op hook; BottomBarFragment overrides it to rebuild its bar.
	 */
	public void onSubLimb() {

	}

}
