/*
 * Builds the right drawer as a scrolling column made in code. On top is a user row that opens
 * PersonalCenterActivity, and below it one text row per TITLES entry, each opening the SCREENS
 * entry at the same index. Every row carries its target activity class as its view tag, and the
 * single onClick reads it back. onResume refreshes the name and avatar from UserManager and shows
 * a temp user as signed out. onClick sends a temp user to the login screen or a dialog for the
 * guarded targets; otherwise it closes the menu and opens the target.
 */
package com.melvalor.xuanwen.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.ContactListActivity;
import com.melvalor.xuanwen.LoginActivity;
import com.melvalor.xuanwen.MainActivity;
import com.melvalor.xuanwen.MessageCenterActivity;
import com.melvalor.xuanwen.MsgListActivity;
import com.melvalor.xuanwen.PersonalCenterActivity;
import com.melvalor.xuanwen.SettingActivity;
import com.melvalor.xuanwen.ShareListActivity;
import com.melvalor.xuanwen.WeatherActivity;
import com.melvalor.xuanwen.WebAppListActivity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wgf.fragment.BaseFragment;
import com.wgf.util.CommonUtil;

import java.util.Arrays;

/**
 * 右侧滑：用户面板
 */
public class RightDrawerFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * TITLES and SCREENS are parallel arrays: the row showing TITLES[i] opens SCREENS[i], so both
	 * must keep the same length and order.
	 */
	private static final String[] TITLES = { "消息中心", "收到分享", "我的收藏", "通讯录", "天气", "微应用", "设置" };
	private static final Class<?>[] SCREENS = { MessageCenterActivity.class, ShareListActivity.class, MsgListActivity.class,
			ContactListActivity.class, WeatherActivity.class, WebAppListActivity.class, SettingActivity.class };
	// 前几项（和个人中心）需登录
	private static final int USER_ONLY = 4;

	private ImageView head = null;
	private TextView name = null;
	private DisplayImageOptions options = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty URI and a failed load both show the same topic drawable, which gives the
		// signed-out state its avatar.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.showImageForEmptyUri(com.test.R.drawable.ic_topic_normal).showImageOnFail(com.test.R.drawable.ic_topic_normal).build();
		ScrollView sv = new ScrollView(getActivity());
		sv.setBackgroundColor(Color.WHITE);
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		sv.addView(root);

		// 头像和昵称
		View user = inflater.inflate(com.test.R.layout.row_sub_limb_item, root, false);
		head = (ImageView) user.findViewById(R.id.icon);
		name = (TextView) user.findViewById(R.id.name);
		// The tag is the Class that onClick opens; this class is not in SCREENS.
		user.setTag(PersonalCenterActivity.class);
		user.setOnClickListener(this);
		root.addView(user);

		// 12 dp converted to pixels for this screen's density.
		int padding = CommonUtil.dip2px(getActivity(), 12);
		for (int i = 0; i < TITLES.length; i++) {
			TextView entry = new TextView(getActivity());
			entry.setText(TITLES[i]);
			entry.setTextSize(16);
			entry.setTextColor(Color.BLACK);
			entry.setPadding(padding, padding, padding, padding);
			entry.setTag(SCREENS[i]);
			entry.setOnClickListener(this);
			root.addView(entry);
		}
		return sv;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 登录或注销后回到这里时刷新
		UserManager um = UserManager.getInstance(getActivity());
		// A temp user is shown the same as no user at all.
		UserEntity user = um.isTempUser() ? null : um.getUser();
		if (user == null) {
			name.setText("未登录");
			// The empty URI makes the loader show the showImageForEmptyUri drawable set in
			// onCreateView.
			ImageLoader.getInstance().displayImage("", head, options);
		} else {
			name.setText(user.firstname);
			ImageLoader.getInstance().displayImage(user.profile.head.head100, head, options);
		}
	}

	@Override
	public void onClick(View v) {
		Class<?> screen = (Class<?>) v.getTag();
		int index = Arrays.asList(SCREENS).indexOf(screen);// 个人中心为-1
		// Example: a temp user tapping 通讯录 (index 3) gets the temp-user dialog, while tapping the
		// user row (index -1) goes to LoginActivity with flag TEMP_INTENT.
		if (UserManager.getInstance(getActivity()).isTempUser() && index < USER_ONLY) {
			if (screen == PersonalCenterActivity.class) {
				Bundle bundle = new Bundle();
				bundle.putString("flag", LoginActivity.TEMP_INTENT);
				openActivity(LoginActivity.class, bundle);
				getActivity().overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
			} else {
				DialogManager.createTempUserDialog(getActivity());
			}
			return;
		}
		((MainActivity) getActivity()).getSlidingMenu().showContent();
		openActivity(screen);
		getActivity().overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
	}
}
