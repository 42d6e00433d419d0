/*
 * Tests how the main screen assembles itself from the app's settings. It checks which fragments
 * fill the bottom-bar, drawer and centre containers for each side-bar and home kind, what each
 * left-drawer entry opens, and how Back behaves. Before each test the process is reset, the stub
 * server started, the first apps row kept as a seed and a user logged in automatically. main()
 * writes an edited copy of the seed to the server, reloads the app data and builds MainActivity.
 * After each test the seed is saved back, so edits don't leak into later tests.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.fragment.CustomPageFragment;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.CustomPageContainerActivity;
import com.melvalor.appbuild.ui.WebDisplayActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.fragment.BottomBarFragment;
import com.melvalor.xuanwen.fragment.DesktopFragment;
import com.melvalor.xuanwen.fragment.LeafFragment;
import com.melvalor.xuanwen.fragment.LeftDrawerFragment;
import com.melvalor.xuanwen.fragment.RightDrawerFragment;
import com.melvalor.xuanwen.fragment.WebAppFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The main screen by side-bar and home kind, its drawers and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenJobsTest
{
	/**
	 * JSON of the first apps row as the server held it before the test; main() edits copies of it,
	 * and seedAppBack writes it back.
	 */
	private String seedApp;

	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
		seedApp = new JSONArray(StubServer.held("apps").toString()).getJSONObject(0).toString();
		UserManager.getInstance(RuntimeEnvironment.getApplication()).autoLogin();
	}

	@After
	public void seedAppBack()
	{
		StubServer.save("apps", seedApp);
	}

	/** The main screen of the seed app with the given side-bar kind and home, after the start's data download. */
	private MainActivity main(String sideBar, String homeKind, String homeAddr) throws Exception
	{
		// Every call starts from the unedited seed, so settings from an earlier main() in the same
		// test don't carry over.
		JSONObject app = new JSONObject(seedApp);
		app.getJSONObject("sidebar").put("kind", sideBar);
		app.getJSONObject("home").put("kind", homeKind).put("addr", homeAddr);
		// The first page is made the home, which a diypage home shows; funcbar item 1 becomes web
		// app 7 titled 活动, which the drawer test opens.
		app.getJSONArray("pages").getJSONObject(0).put("is_home", true);
		app.getJSONObject("funcbar").getJSONArray("items").getJSONObject(1).put("title", "活动").put("value", "7");
		StubServer.save("apps", app.toString());
		Application context = RuntimeEnvironment.getApplication();
		// The data refresh must succeed so the activity sees the edited app; the permission
		// refresh's result is not checked.
		assertTrue(com.wgf.manager.ResultManager.isOk(AppDataManager.getInstance(context).refresh()));
		PermissionManager.getInstance(context).refresh();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling lets posted fragment work finish. Clearing the started activities drops any
		// launched during setup, so pick() and the tests see only intents from their own clicks.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(context).clearNextStartedActivities();
		return main;
	}

	/**
	 * Answers the fragment in that container, or null when the side-bar kind adds none there.
	 */
	private static Fragment in(MainActivity main, int container)
	{
		return main.getSupportFragmentManager().findFragmentById(container);
	}

	@Test
	public void eachSideBarAndHomeKindGetsItsDrawersAndCentre() throws Exception
	{
		// bottom gives a bottom bar, a right drawer and no left button; the limb home adds a
		// LeafFragment tagged with its addr, 2.
		MainActivity bottom = main("bottom", "limb", "2");
		assertTrue(in(bottom, R.id.bottom_bar_container) instanceof BottomBarFragment);
		assertTrue(in(bottom, R.id.right_container) instanceof RightDrawerFragment);
		assertEquals(View.GONE, bottom.findViewById(R.id.left_Btn).getVisibility());
		assertTrue(bottom.getSupportFragmentManager().findFragmentByTag("2") instanceof LeafFragment);

		// bare gets no bottom bar and no left drawer, and a webapp home puts a WebAppFragment in
		// the centre.
		MainActivity bare = main("bare", "webapp", "5");
		assertNull(in(bare, R.id.bottom_bar_container));
		assertNull(in(bare, R.id.left_container));
		assertTrue(in(bare, R.id.right_container) instanceof RightDrawerFragment);
		assertTrue(in(bare, R.id.desktop_container) instanceof WebAppFragment);

		MainActivity left = main("left", "diypage", "");
		assertTrue(in(left, R.id.left_container) instanceof LeftDrawerFragment);
		assertTrue(in(left, R.id.right_container) instanceof RightDrawerFragment);
		assertEquals(View.VISIBLE, left.findViewById(R.id.left_Btn).getVisibility());
		assertTrue(in(left, R.id.desktop_container) instanceof CustomPageFragment);

		// Side-bar kind other with home stand shows the DesktopFragment.
		assertTrue(in(main("other", "stand", ""), R.id.desktop_container) instanceof DesktopFragment);
	}

	/** Clicks the left drawer's entry with this title; answers the screen it starts, if any. */
	private static Intent pick(MainActivity main, String title)
	{
		// Rows are built through the adapter's getView rather than read from the laid-out list, so
		// entries past the visible area are found too.
		ListView menu = (ListView) in(main, R.id.left_container).getView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
		{
			View row = menu.getAdapter().getView(i, null, menu);
			if (title.equals(((TextView) row.findViewById(R.id.name)).getText().toString()))
			{
				menu.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				// Returns null when the entry changes the screen in place instead of starting an
				// activity, as a section does.
				return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	@Test
	public void theDrawersOpenSectionsPagesLinksAndScreensAndBackTwiceExits() throws Exception
	{
		MainActivity main = main("left", "stand", "");
		// The 新闻 entry is a section: it swaps in a LeafFragment tagged 1 instead of starting an
		// activity.
		assertNull(pick(main, "新闻"));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("1") instanceof LeafFragment);
		Intent webApp = pick(main, "活动");
		assertEquals(WebAppActivity.class.getName(), webApp.getComponent().getClassName());
		// 活动 is the funcbar item edited in main(), so it starts web app 7.
		assertEquals("7", webApp.getStringExtra("id"));
		Intent topic = pick(main, "专题");
		assertEquals(CustomPageContainerActivity.class.getName(), topic.getComponent().getClassName());
		// the page's widgets are laid out in its columns, within the screen
		View page = StartApp.open(topic).getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).idle();
		// The widget for 新闻 must lie within the page's height, with a y coordinate above zero.
		int[] at = new int[2];
		entry(page, "新闻").getLocationInWindow(at);
		assertTrue(at[1] > 0 && at[1] < page.getHeight());
		Intent link = pick(main, "官网");
		assertEquals(WebDisplayActivity.class.getName(), link.getComponent().getClassName());

		// The right drawer's settings entry starts SettingActivity.
		entry(in(main, R.id.right_container).getView(), "设置").performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// The first Back only toasts the exit prompt with the app's name and keeps the activity; a
		// second Back right after finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出" + main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	/** The view in a tree showing this text. */
	static View entry(View view, String text)
	{
		// Exact text match among TextViews; StartApp.find does the tree walk.
		return StartApp.find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}
}
