/*
 * Covers the shop list and shop detail, the daily sign-in and its points, and the weather screen
 * with its city picker. Only a process reset runs before each test. The weather test starts the
 * stub server at its top, and the failure cases stop it and start it again in finally so later
 * tests still have it. openWebApp turns an app id into the intent the app would start. points()
 * reads the signed-in user's point total from the server.
 */
package com.melvalor.xuanwen;

import static com.melvalor.xuanwen.JobUser.app;
import static com.melvalor.xuanwen.JobUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.ui.ShopDetailActivity;
import com.melvalor.appbuild.ui.ShopListContainerActivity;
import com.melvalor.appbuild.ui.SignInActivity;
import com.melvalor.kaoke.a287.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/** Shops, daily sign-in and weather. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopSignInWeatherJobsTest
{
	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
	}

	static List<String> texts(Activity activity)
	{
		return ContributeJobsTest.texts(activity);
	}

	/** The web app of the given id, opened as the menus and the desktop open it. */
	static Intent openWebApp(String id)
	{
		// A bare activity is enough to host OpenContentHelper; Robolectric records the activity it
		// starts instead of running it, so the next started intent can be read back.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new OpenContentHelper(host).openWebApp(id);
		return shadowOf(host).getNextStartedActivity();
	}

	static int points() throws Exception
	{
		// Reads the "point" field of the user's point record; getInt throws if the field is
		// missing.
		return new JSONObject((String) APIHttp.get("http://api.service.example/iapi/ee/user/point/", app()).getData()).getInt("point");
	}

	@Test
	public void aUserBrowsesTheShopsAShopAndItsItemsSubChannelAndAddress() throws Exception
	{
		JobUser.signIn("shopper");
		Intent intent = openWebApp("2");
		assertEquals(ShopListContainerActivity.class.getName(), intent.getComponent().getClassName());
		Activity shops = Robolectric.buildActivity(ShopListContainerActivity.class, intent).setup().get();
		assertTrue(until(() -> texts(shops).contains("考客小店")));
		ListView list = ((PullToRefreshListView) shops.findViewById(R.id.list)).getRefreshableView();
		// Position 1 is expected to open the shop with id "1".
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(shops).getNextStartedActivity();
		assertEquals("1", detail.getStringExtra("extra_shop_id"));
		Activity shop = Robolectric.buildActivity(ShopDetailActivity.class, detail).setup().get();
		assertTrue(until(() -> texts(shop).contains("新品") && texts(shop).contains("热卖")));
		assertTrue(texts(shop).toString(), texts(shop).contains("本地好物") && texts(shop).contains("今日推荐"));

		ListView items = ((PullToRefreshListView) shop.findViewById(R.id.list)).getRefreshableView();
		int firstPage = items.getAdapter().getCount();
		((ShopDetailActivity) shop).onLastItemVisible();
		assertTrue(until(() -> items.getAdapter().getCount() == firstPage + 1));
		shop.findViewById(R.id.top_left).performClick();
		Intent item = shadowOf(shop).getNextStartedActivity();
		assertEquals(ArticleViewActivity.class.getName(), item.getComponent().getClassName());
		// The top-left block opens the viewer for content "13".
		assertEquals("13", item.getStringExtra(OpenContentHelper.CONTENT_ID));

		GridView channels = (GridView) shop.findViewById(R.id.grid);
		channels.performItemClick(channels.getChildAt(0), 0, 0);
		Intent channel = shadowOf(shop).getNextStartedActivity();
		assertEquals(IrregularListContainerFragmentActivity.class.getName(), channel.getComponent().getClassName());
		// The first channel in the grid opens the irregular list with limb_id "2".
		assertEquals("2", channel.getStringExtra("limb_id"));

		shop.findViewById(R.id.container).performClick();
		Intent map = shadowOf(shop).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), map.getComponent().getClassName());
		// The address opens a web app given the shop's coordinates as JSON strings.
		assertEquals("{\"y\":\"39.98\",\"x\":\"116.31\"}", map.getStringExtra("data"));
	}

	@Test
	public void theShopListRefreshesAndSaysSoWhenTheServerFails() throws Exception
	{
		JobUser.signIn("browser");
		Activity shops = Robolectric.buildActivity(ShopListContainerActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) shops.findViewById(R.id.list);
		// The cached shop JSON is removed so the refresh must fetch from the server.
		app().getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().remove("app_shop_json_key").commit();
		list.setRefreshing(true);
		assertTrue(until(() -> !list.isRefreshing() && texts(shops).contains("考客小店")));
		StubServer.stop();
		try
		{
			list.setRefreshing(true);
			assertTrue(until(() -> !list.isRefreshing()));
			// With the server down but a list already shown, the refresh ends quietly: the shops
			// stay and no toast appears.
			assertTrue(texts(shops).contains("考客小店"));
			assertNull(ShadowToast.getTextOfLatestToast());
			// With the cache removed again, the failed refresh must show the network toast and
			// stop refreshing.
			app().getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().remove("app_shop_json_key").commit();
			list.setRefreshing(true);
			assertTrue(until(() -> "网络不给力".equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(list.isRefreshing());
		}
		finally
		{
			StubServer.start();
		}
	}

	@Test
	public void aUserSignsInOnceADay() throws Exception
	{
		String name = JobUser.signIn("signer");
		Intent intent = openWebApp("1");
		assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
		SignInActivity sign = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
		sign.findViewById(R.id.sign).performClick();
		// A sign-in shows "+5", closes the screen and adds 5 points. The date of today is kept
		// under last_sign_time in a preference file named after the user.
		assertTrue(until(() -> "+5".equals(((TextView) sign.findViewById(R.id.tip)).getText().toString())));
		assertTrue(until(() -> sign.isFinishing()));
		assertEquals(5, points());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, app().getSharedPreferences("sp_signin_" + name, Context.MODE_PRIVATE).getString("last_sign_time", ""));

		SignInActivity again = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
		again.findViewById(R.id.sign).performClick();
		// The condition never holds, so this waits out until's full wait, letting any background
		// work finish.
		until(() -> false);
		// A second sign-in on the same day must leave the screen open and the points at 5.
		assertFalse(again.isFinishing());
		assertEquals(5, points());
	}

	@Test
	public void aSignInTheServerAlreadyCountedIsKeptAndAFailureSaysSo() throws Exception
	{
		String name = JobUser.signIn("twice");
		Context app = app();
		// The server counts the day's sign-in before the screen is used.
		com.melvalor.appbuild.manager.UserPointHelper.postUserPoint(app, "signin");
		SignInActivity sign = Robolectric.buildActivity(SignInActivity.class).setup().get();
		sign.findViewById(R.id.sign).performClick();
		// The app still records the day locally, with no toast, the screen left open and the
		// points not doubled.
		until(() -> !app.getSharedPreferences("sp_signin_" + name, Context.MODE_PRIVATE).getString("last_sign_time", "").isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(sign.isFinishing());
		assertEquals(5, points());

		// The local record is cleared so the next sign-in must reach the server, which is stopped.
		app.getSharedPreferences("sp_signin_" + name, Context.MODE_PRIVATE).edit().clear().commit();
		StubServer.stop();
		try
		{
			SignInActivity down = Robolectric.buildActivity(SignInActivity.class).setup().get();
			down.findViewById(R.id.sign).performClick();
			assertTrue(until(() -> "网络不给力".equals(ShadowToast.getTextOfLatestToast())));
			// A failed sign-in shows the network toast and leaves no date recorded.
			assertEquals("", app.getSharedPreferences("sp_signin_" + name, Context.MODE_PRIVATE).getString("last_sign_time", ""));
		}
		finally
		{
			StubServer.start();
		}
	}

	@Test
	public void theWeatherOfTheKeptCityThenOfAChosenOneAndFromTheCacheWhenTheServiceFails() throws Exception
	{
		StubServer.start();
		WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		assertEquals("正在更新天气信息...", ShadowToast.getTextOfLatestToast());
		// The kept city's weather is shown once PM2.5 80 appears; the wind text is two lines.
		assertTrue(until(() -> texts(weather).contains("PM2.5 80")));
		assertTrue(texts(weather).toString(), texts(weather).contains("南京"));
		assertEquals("东风\n微风", ((TextView) weather.findViewById(R.id.weather_extra)).getText().toString());

		weather.findViewById(R.id.gps).performClick();
		Activity cities = Robolectric.buildActivity(CityListActivity.class, shadowOf(weather).getNextStartedActivity()).setup().get();
		assertTrue(until(() -> texts(cities).contains("热门城市") && texts(cities).contains("全部")));
		ListView lv = (ListView) cities.findViewById(R.id.lv);
		// Clicks at positions 0 and 5 of the full list must leave the picker open.
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 5, 5);
		assertFalse(cities.isFinishing());
		cities.findViewById(R.id.search_btn).performClick();
		((EditText) cities.findViewById(R.id.search_box)).setText("上");
		assertTrue(until(() -> texts(cities).contains("上海") && !texts(cities).contains("北京")));
		lv.performItemClick(null, 0, 0);
		assertTrue(cities.isFinishing());
		// A picker reopened with the same intent shows the full list again, not the search.
		Activity again = Robolectric.buildActivity(CityListActivity.class, cities.getIntent()).setup().get();
		assertTrue(until(() -> texts(again).contains("热门城市") && texts(again).contains("全部")));
		// The weather screen switches to the chosen city.
		assertTrue(until(() -> texts(weather).contains("上海") && texts(weather).contains("PM2.5 60")));

		StubServer.stop();
		try
		{
			WeatherActivity cached = Robolectric.buildActivity(WeatherActivity.class).setup().get();
			assertEquals("正在更新天气信息...", ShadowToast.getTextOfLatestToast());
			until(() -> false);
			// With the service down, a new weather screen still shows the chosen city from its
			// cache after the wait.
			assertTrue(texts(cached).contains("上海") && texts(cached).contains("PM2.5 60"));
		}
		finally
		{
			StubServer.start();
		}
	}
}
