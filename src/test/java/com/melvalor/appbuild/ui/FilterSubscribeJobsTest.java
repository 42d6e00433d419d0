/*
 * Covers the region filter and channel subscription under Robolectric against the stub server,
 * which is started again after a process reset for each test. The tests boot the app with
 * AccessJobsTest.boot and move between screens by opening each started intent with StartApp.open.
 * They check FilterManager's stored id and title, the filter_changed broadcast, the section
 * cache's preferences and the user records the stub server holds. The subscription test changes
 * the seed app's sidebar and funcbar values on the stub server and restores them in finally.
 */
package com.melvalor.appbuild.ui;

import static com.melvalor.xuanwen.AccessJobsTest.boot;
import static com.melvalor.xuanwen.AccessJobsTest.dialogText;
import static com.melvalor.xuanwen.AccessJobsTest.idle;
import static com.melvalor.xuanwen.AccessJobsTest.signUp;
import static com.melvalor.xuanwen.AccessJobsTest.tapRow;
import static com.melvalor.xuanwen.AccessJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** The region filter and the subscribed channels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FilterSubscribeJobsTest
{
	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
	}

	@Test
	public void onTheFirstRunTheUserPicksARegionAndTheListsFollowIt() throws Exception
	{
		MainActivity main = boot();
		// the first run: subscriptions (closed at once, the seed app has none), then the region
		Activity sub = StartApp.open(StartApp.next);
		Activity top = StartApp.open(shadowOf(sub).getNextStartedActivity());
		assertTrue(sub.isFinishing());
		// The top filter list's region row leads to the region list.
		tapRow(top.findViewById(R.id.list), "地区");
		FilterActivity regions = (FilterActivity) StartApp.open(shadowOf(top).getNextStartedActivity());
		((EditText) regions.findViewById(R.id.search_box)).setText("上");
		idle();
		// The location row stays first and the search narrows the regions to the one match.
		assertEquals("[未匹配到您的位置, 上海]", rows(regions).toString());
		// Picking a region must finish the screen, start MainActivity, store filter id 3 and
		// broadcast filter_changed.
		tapRow(regions.findViewById(R.id.list), "上海");
		assertTrue(regions.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(regions).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, FilterManager.getInstance(RuntimeEnvironment.getApplication()).getFilterId());
		assertTrue(sent("filter_changed"));

		// A new MainActivity is opened so its title shows the stored region.
		main = (MainActivity) StartApp.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		assertEquals("上海", ((android.widget.TextView) main.findViewById(R.id.filter_title)).getText().toString());
		// An effectively final copy, so the lambda below can read it.
		final MainActivity shown = main;
		main.findViewById(R.id.left_Btn).performClick();
		idle();
		tapRow(main.findViewById(R.id.left_container), "新闻");
		// the section's list drops its cache and asks for the chosen region's publications
		until(() -> shown.getSharedPreferences("cache_leaf_1", 0).getInt("last_filter", -1) == 3);
	}

	@Test
	public void theGpsRowPicksTheMatchingRegionOrSaysThereIsNone() throws Exception
	{
		MainActivity main = boot();
		main.findViewById(R.id.filter_container).performClick();
		FilterActivity top = (FilterActivity) StartApp.open(shadowOf(main).getNextStartedActivity());
		// With no location set, the top list shows the row for an unmatched location.
		until(() -> rows(top).contains("未匹配到您的位置"));
		tapRow(top.findViewById(R.id.list), "地区");
		// The properties are set before the region screen opens and cleared in finally, so they do
		// not leak into later tests in the same JVM.
		System.setProperty("baidu.location.latitude", "39.9");
		System.setProperty("baidu.location.longitude", "116.4");
		System.setProperty("baidu.location.province", "北京市");
		try
		{
			FilterActivity regions = (FilterActivity) StartApp.open(shadowOf(top).getNextStartedActivity());
			// The first row must become the matched region.
			until(() -> rows(regions).get(0).equals("北京"));
			((ListView) regions.findViewById(R.id.list)).getChildAt(0).performClick();
			assertTrue(regions.isFinishing());
			assertEquals("北京", FilterManager.getInstance(RuntimeEnvironment.getApplication()).getFilterTitle());
			assertEquals(2, FilterManager.getInstance(RuntimeEnvironment.getApplication()).getFilterId());
			assertTrue(sent("filter_changed"));
		}
		finally
		{
			System.clearProperty("baidu.location.latitude");
			System.clearProperty("baidu.location.longitude");
			System.clearProperty("baidu.location.province");
		}
	}

	@Test
	public void theUserChoosesChannelsWithinTheLimitAndTheMenuFollows() throws Exception
	{
		// The seed app as first held is kept, so its sidebar and funcbar can be put back
		// afterwards.
		JSONObject app = new JSONObject(StubServer.held("apps").get(0));
		StubServer.setAppValue("sidebar.sub", "true");
		// Subscription is turned on in the sidebar with a limit of one channel.
		StubServer.setAppValue("sidebar.sub_count", "1");
		JSONArray items = new JSONArray(app.getJSONObject("funcbar").getJSONArray("items").toString());
		// A copy of the first funcbar item is added with id 5 and value "2"; that value is what
		// the saved subscription is checked for below.
		items.put(new JSONObject(items.getJSONObject(0).toString()).put("id", 5).put("title", "生活").put("value", "2"));
		StubServer.setAppValue("funcbar.items", items.toString());
		try
		{
			String name = signUp(null);
			MainActivity main = boot();
			assertEquals(SubLimbActivity.class.getName(), StartApp.next.getComponent().getClassName());
			assertTrue(StartApp.next.getBooleanExtra("first_open_key", false));
			main.findViewById(R.id.left_Btn).performClick();
			idle();
			tapRow(main.findViewById(R.id.left_container), "订阅");
			SubLimbActivity sub = (SubLimbActivity) StartApp.open(shadowOf(main).getNextStartedActivity());
			assertEquals("[返回, 订阅管理, 完成, 新闻, 生活]", StartApp.texts(sub.getWindow().getDecorView()).toString());
			// The steps toggle rows: after the first tap the limit toast shows, after two more
			// taps the at-least-one dialog shows, and after the last only the added channel is
			// chosen and the screen closes.
			tapRow(sub.findViewById(R.id.list), "生活");
			sub.findViewById(R.id.ok_btn).performClick();
			assertEquals("您只能订阅1个频道", ShadowToast.getTextOfLatestToast());
			tapRow(sub.findViewById(R.id.list), "新闻");
			tapRow(sub.findViewById(R.id.list), "生活");
			sub.findViewById(R.id.ok_btn).performClick();
			assertEquals("请至少订阅一项", dialogText(R.id.info));
			tapRow(sub.findViewById(R.id.list), "生活");
			sub.findViewById(R.id.ok_btn).performClick();
			assertTrue(sub.isFinishing());
			// The stub server must hold this user with subscribed_limbs set to "2", the added
			// item's value.
			until(() -> StubServer.held("users").toString().contains("\"username\":\"" + name + "\",") && userRow(name).contains("\"subscribed_limbs\":\"2\""));
			idle();
			main.findViewById(R.id.left_Btn).performClick();
			idle();
			List<String> menu = StartApp.texts(main.findViewById(R.id.left_container));
			// The menu must list the subscribed channel and no longer the other.
			assertTrue(menu.toString(), menu.contains("生活") && !menu.contains("新闻"));
		}
		finally
		{
			// The saved values are restored even when an assertion fails, so other tests see the
			// seed app unchanged.
			StubServer.setAppValue("sidebar", app.getJSONObject("sidebar").toString());
			StubServer.setAppValue("funcbar", app.getJSONObject("funcbar").toString());
		}
	}

	/**
	 * The texts shown in the activity's list view.
	 */
	private static List<String> rows(Activity activity)
	{
		return StartApp.texts(activity.findViewById(R.id.list));
	}

	/**
	 * True if any broadcast sent through the application had this action.
	 */
	private static boolean sent(String action)
	{
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first held user record for this name, or "" when none matches, so a contains
	 * check on it fails.
	 */
	private static String userRow(String name)
	{
		for (String user : StubServer.held("users"))
		{
			if (user.contains("\"username\":\"" + name + "\""))
			{
				return user;
			}
		}
		return "";
	}
}
