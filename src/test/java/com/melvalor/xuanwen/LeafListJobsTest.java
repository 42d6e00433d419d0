/*
 * Tests a section's publication list against the stub server. It covers paging with a banner,
 * refresh, each list style's page size, empty and failing loads, distance sorting from a location
 * given through system properties, a section as the home, and the bottom bar's overflow panel.
 * Each test seeds sections and publications through the inherited helpers and StubServer, then
 * opens the list screen. It reads the list through its BaseIrregularListFragment, the
 * pull-to-refresh ListView and its adapter, and waits for asynchronous loads before asserting.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.ui.WebDisplayActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.adapter.BaseIrregularListAdapter;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A section's list (LeafFragment over BaseIrregularListFragment). */
public class LeafListJobsTest extends ContentJobs
{
	@Test
	public void theListShowsTheFirstPageAndTheBannerPagesOnAtTheEndAndRefreshes() throws Exception
	{
		String[] leaf = newLeaf("翻页", "putong");
		// Twenty-one publications a minute apart. The list is newest first, so a first page of 20
		// leaves the oldest, 翻页第1条, for the second page.
		for (int i = 1; i <= 21; i++)
		{
			newPub(leaf[1], "翻页第" + i + "条", 1, String.format("2016-01-01 10:%02d:00", i));
		}
		// A leaftops row gives the section a banner that links to the site's home address, checked
		// through the started intent's extra_data.
		StubServer.save("leaftops", "{\"leaf\":\"" + leaf[1] + "\",\"idx\":1,\"descr\":\"翻页横幅\",\"pid\":\"\",\"link\":\"http://app.appserver.example/site/home/\",\"img_url\":\"http://cdn.example/static/img/8e24aa.png\"}");
		Activity activity = openLeaf(leaf);
		BaseIrregularListFragment list = list(activity);
		ListView view = list.getListView().getRefreshableView();
		String shown = texts(view);
		assertTrue(shown, shown.contains("翻页横幅") && shown.contains("翻页第21条") && !shown.contains("翻页第1条"));
		// The adapter counts the 20 publication rows plus four other rows; 21 + 4 after the next
		// page shows the four stay fixed.
		assertEquals(20 + 4, view.getAdapter().getCount());
		CustomPageJobsTest.widget(view, "翻页横幅").performClick();
		Intent banner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebDisplayActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals("http://app.appserver.example/site/home/", banner.getStringExtra("extra_data"));

		// Calling onLastItemVisible acts as scrolling to the bottom: it loads the next page, which
		// adds the one remaining publication.
		list.onLastItemVisible();
		waitFor(() -> view.getAdapter().getCount() == 21 + 4);
		// The newly loaded row sits at position 22 and is the oldest publication.
		assertEquals("翻页第1条", ((PubEntity) view.getAdapter().getItem(21 + 1)).article.title);

		// the list's footer and pull header show none of the shop list's or the splash's views
		View shopBack = null;
		// Scans the adapter rows backward from the last until one contains a back view, the
		// footer's. The loop has no lower bound, so such a row must exist.
		for (int i = view.getAdapter().getCount() - 1; shopBack == null; i--)
		{
			shopBack = view.getAdapter().getView(i, null, view).findViewById(R.id.back);
		}
		// That back view's parent, and the enter view's parent in the pull header, must both be
		// hidden in a section list.
		assertEquals(View.GONE, ((View) shopBack.getParent()).getVisibility());
		assertEquals(View.GONE, ((View) list.getListView().findViewById(R.id.enter).getParent()).getVisibility());

		newPub(leaf[1], "翻页新稿", 1, "2016-01-02 10:00:00");
		// setRefreshing(true) starts a pull-to-refresh load, which picks up the publication added
		// after the list opened.
		list.getListView().setRefreshing(true);
		waitFor(() -> texts(view).contains("翻页新稿"));
		assertTrue(texts(view).contains("翻页新稿"));
	}

	@Test
	public void eachListStyleShowsItsPublicationsAndTheNineGridTakesPagesOf21() throws Exception
	{
		for (String style : new String[] { "chuchuang", "jiugong", "liebiao", "dianshang1", "dianshang2" })
		{
			String[] leaf = newLeaf("样式" + style, style);
			// Twenty-two publications exceed either page size, so the first page is full whichever
			// size the style uses.
			for (int i = 1; i <= 22; i++)
			{
				newPub(leaf[1], style + "稿" + i, 1, String.format("2016-02-01 10:%02d:00", i));
			}
			Activity activity = openLeaf(leaf);
			BaseIrregularListFragment list = list(activity);
			String shown = texts(list.getListView());
			// The list's adapter is wrapped in a HeaderViewListAdapter, so the wrapped adapter is
			// taken for the row count and the loaded data.
			BaseIrregularListAdapter adapter = (BaseIrregularListAdapter) ((HeaderViewListAdapter) list.getListView().getRefreshableView().getAdapter()).getWrappedAdapter();
			// the nine-grid shows pictures three to a row, the others titles
			assertTrue(style + ": " + shown, style.equals("jiugong") ? adapter.getCount() == 7 : shown.contains(style + "稿22"));
			// The nine-grid loads pages of 21, a multiple of three, while every other style here
			// loads 20.
			assertEquals(style, style.equals("jiugong") ? 21 : 20, adapter.getData().size());
			activity.finish();
		}
	}

	@Test
	public void anEmptySectionAndFailuresSaySo() throws Exception
	{
		// A new limb with no leaf under it, opened with an empty leaf_id, must toast 内容为空.
		int limb = StubServer.save("limbs", "{\"app\":1,\"title\":\"空板块\",\"descr\":\"\",\"shopstore_id\":\"\"}");
		Activity empty = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), IrregularListContainerFragmentActivity.class).putExtra("limb_id", "" + limb).putExtra("leaf_id", ""));
		waitFor(() -> "内容为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("内容为空", ShadowToast.getTextOfLatestToast());

		String[] leaf = newLeaf("断网", "putong");
		newPub(leaf[1], "断网前", 1, "2016-03-01 10:00:00");
		BaseIrregularListFragment list = list(openLeaf(leaf));
		// Stopping the server makes the next refresh fail; the finally block restarts it so later
		// tests find it running.
		StubServer.stop();
		try
		{
			list.getListView().setRefreshing(true);
			waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
			// A failed refresh keeps the rows already shown.
			assertTrue(texts(list.getListView()).contains("断网前"));

			// With the server still down, opening a list that has nothing loaded gives 网络不给力, a
			// different toast from the failed refresh's.
			StartApp.open(new Intent(RuntimeEnvironment.getApplication(), IrregularListContainerFragmentActivity.class).putExtra("limb_id", "99").putExtra("leaf_id", "99"));
			waitFor(() -> "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			StubServer.start();
		}
	}

	@Test
	public void sortingByDistanceUsesTheDevicesLocation() throws Exception
	{
		// Registers the pub_sort and map web apps, with ids 98 and 93 from app.length() + 90,
		// before boot so the app's data includes them.
		for (String app : new String[] { "pub_sort", "map" })
		{
			StubServer.addToApp("webapps", "{\"id\":" + (app.length() + 90) + ",\"title\":\"" + app + "\",\"systitle\":\"" + app + "\",\"descr\":\"\",\"url\":\"http://app.appserver.example/site/webapp/" + app + "/\",\"requirelogin\":false}");
		}
		boot();
		// The location, latitude 39.90 and longitude 116.40, is given through system properties
		// and cleared in finally so no other test sees it.
		System.setProperty("baidu.location.latitude", "39.90");
		System.setProperty("baidu.location.longitude", "116.40");
		try
		{
			String[] leaf = newLeaf("附近", "liebiao");
			// coord lists longitude then latitude, so this shop lies far from the set location,
			// while the next, at 116.39,39.90, lies close to it.
			newPub(leaf[1], "上海的店", 1, "2016-08-01 10:00:00", ",\"coord\":\"121.47,31.23\"");
			newPub(leaf[1], "天安门的店", 1, "2016-08-01 09:00:00", ",\"coord\":\"116.39,39.90\"");
			// a sortable section opens nearest first
			Activity activity = openLeaf(leaf);
			ListView view = list(activity).getListView().getRefreshableView();
			// The distance labels appear once the list has loaded and sorted; the near shop shows
			// in metres, the far one in kilometres.
			waitFor(() -> texts(view).contains("855.2 m"));
			// The nearest shop leads at position 2 although it was published earlier than the
			// other.
			assertEquals("天安门的店", ((PubEntity) view.getAdapter().getItem(2)).article.title);
			String shown = texts(view);
			assertTrue(shown, shown.contains("855.2 m") && shown.contains("1065.6 km"));

			// The down arrow opens the sort choices in a popup; picking its first entry brings
			// 上海的店 to the top.
			activity.findViewById(R.id.down_arrow).performClick();
			ListView sorts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			sorts.performItemClick(null, 0, 0);
			waitFor(() -> ((PubEntity) view.getAdapter().getItem(2)).article.title.equals("上海的店"));
			assertEquals("上海的店", ((PubEntity) view.getAdapter().getItem(2)).article.title);
		}
		finally
		{
			System.clearProperty("baidu.location.latitude");
			System.clearProperty("baidu.location.longitude");
		}
	}

	@Test
	public void aSectionAsTheHomeShowsItsListOnTheMainScreen() throws Exception
	{
		String[] leaf = newLeaf("首页板块", "putong");
		newPub(leaf[1], "首页上的稿件", 1, "2016-09-01 10:00:00");
		// Home kind limb with addr set to leaf[0] makes the main screen show that section's list.
		StubServer.setAppValue("home", "{\"id\":1,\"title\":\"首页\",\"kind\":\"limb\",\"addr\":\"" + leaf[0] + "\",\"params\":\"\"}");
		View root = startToMain().getWindow().getDecorView();
		waitFor(() -> texts(root).contains("首页上的稿件"));
		assertTrue(texts(root), texts(root).contains("首页上的稿件"));
	}

	@Test
	public void theBottomBarsMorePanelMarksTheItemLastChosen() throws Exception
	{
		// A bottom side bar with six items. Each item's value alternates between 2 and 1 (i % 2 +
		// 1), so item 6 gets 1.
		StubServer.setAppValue("sidebar", "{\"id\":1,\"kind\":\"bottom\",\"sub\":false,\"hide_limb\":false,\"selected_bgcolor\":\"#1e88e5\",\"sub_count\":0}");
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= 6; i++)
		{
			items.append(i == 1 ? "" : ",").append("{\"id\":" + i + ",\"title\":\"板块" + i + "\",\"type\":\"limb\",\"value\":\"" + (i % 2 + 1) + "\",\"icon\":{\"id\":2" + i + ",\"normal_url\":\"http://cdn.example/static/img/1e88e5.png\",\"selected_url\":\"http://cdn.example/static/img/1e88e5.png\"}}");
		}
		StubServer.setAppValue("funcbar", "{\"background_color\":\"#1e88e5\",\"items\":[" + items + "]}");
		Activity main = startToMain();
		View bar = main.findViewById(R.id.bottom_bar_container);
		for (int open = 0; open < 2; open++)
		{
			// The panel is opened twice: on the first pass no cell is marked, on the second the
			// cell clicked on the first pass is.
			CustomPageJobsTest.widget(bar, "更多").performClick();
			// the device shows the panel's first page
			ViewPager pages = (ViewPager) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.vp);
			GridView grid = (GridView) ((View) pages.getAdapter().instantiateItem(pages, 0)).findViewById(R.id.grid);
			// The second cell is built through the grid's adapter rather than read from laid-out
			// views; it must be 板块6.
			View second = grid.getAdapter().getView(1, null, grid);
			assertEquals("板块6", ((TextView) second.findViewById(R.id.name)).getText().toString());
			// the item chosen last time is marked with a round background in the bar's colour
			assertEquals(open == 1, second.findViewById(R.id.icon).getBackground() instanceof GradientDrawable);
			// Clicking the cell records it as the last choice, and the always-true waitFor gives
			// the click's pending work a turn before the next pass.
			grid.performItemClick(second, 1, 1);
			waitFor(() -> true);
		}
	}
}
