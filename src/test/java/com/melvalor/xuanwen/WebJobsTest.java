/*
 * Robolectric tests, built on ContentJobs' helpers, of what happens when a content row is tapped
 * or a web app is picked. Depending on the case, the row opens the browser screen, the media
 * player or WebAppActivity, finishes with a toast, or shows a dialog that asks for login or for a
 * bound phone or mail. The helpers newLeaf, newPub and tapRow create publications on the stub
 * server and tap them. The tests then check the URL the screen's WebView last loaded, or the
 * intent the tap started. In the last test, the server's settings change between boots, so each
 * round has to boot and log in again.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.MediaPlayerActivity;
import com.melvalor.appbuild.ui.WebDisplayActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.test.ApplicationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Web links (WebDisplayActivity) and web apps (WebAppActivityWithContent, WebAppActivity). */
public class WebJobsTest extends ContentJobs
{
	/**
	 * The result begins with a comma so it can be appended inside a publication's JSON. url is
	 * inserted as it is, so it must not contain quotes or backslashes. For example, link("") gives
	 * ,"weblinks":[{"id":1,"descr":"链接","url":""}].
	 */
	static String link(String url)
	{
		return ",\"weblinks\":[{\"id\":1,\"descr\":\"链接\",\"url\":\"" + url + "\"}]";
	}

	/** The first web view in the view tree. */
	static WebView web(View view)
	{
		// Searches from the given view down, so a WebView anywhere in the screen's tree is found.
		return (WebView) StartApp.find(view, WebView.class::isInstance);
	}

	@Test
	public void aLinkOpensInTheBrowserScreenABlankOneSaysSoAndAMediaLinkGoesToThePlayer() throws Exception
	{
		String[] leaf = newLeaf("链接", "putong");
		newPub(leaf[1], "打开链接", 4, "2016-05-01 10:00:00", link("http://app.appserver.example/site/link/"));
		newPub(leaf[1], "失效链接", 4, "2016-05-01 09:00:00", link(""));
		newPub(leaf[1], "视频链接", 4, "2016-05-01 08:00:00", link("http://cdn.example/static/media/clip.mp4"));
		Activity browser = tapRow(leaf, "打开链接");
		assertTrue(browser instanceof WebDisplayActivity);
		WebView page = web(browser.getWindow().getDecorView());
		// The page loads after the screen opens, so the loaded URL is polled before it is
		// asserted.
		waitFor(() -> "http://app.appserver.example/site/link/".equals(shadowOf(page).getLastLoadedUrl()));
		assertEquals("http://app.appserver.example/site/link/", shadowOf(page).getLastLoadedUrl());

		Activity blank = tapRow(leaf, "失效链接");
		// An empty link opens nothing: the row's screen finishes and shows a toast.
		waitFor(() -> blank.isFinishing());
		assertEquals("链接已失效", ShadowToast.getTextOfLatestToast());

		Activity media = tapRow(leaf, "视频链接");
		waitFor(() -> media.isFinishing());
		// The started intent is read from the application's shadow, which still holds the player
		// intent after the starting screen has finished.
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
		// The media URL reaches the player unchanged in the "extra_data" extra.
		assertEquals("http://cdn.example/static/media/clip.mp4", player.getStringExtra("extra_data"));
	}

	@Test
	public void aFormOpensItsWebAppWithTheContentAsData() throws Exception
	{
		String[] leaf = newLeaf("表单", "putong");
		newPub(leaf[1], "报名表", 5, "2016-05-02 10:00:00");
		Activity content = tapRow(leaf, "报名表");
		waitFor(() -> content.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), next.getComponent().getClassName());
		Activity app = StartApp.open(next);
		WebView page = web(app.getWindow().getDecorView());
		String channel = ApplicationManager.getInstance(app).getMetaData("channel");
		// The URL is built as the app's form address, then channel_id from the manifest's
		// "channel" meta-data, then the percent-encoded data parameter.
		assertEquals("http://app.appserver.example/site/webapp/form/?channel_id=" + channel + "&data=%3Cp%3E%E6%8A%A5%E5%90%8D%E8%A1%A8%3C%2Fp%3E", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void theWebAppListOpensAWebAppForAUserAndAsksAGuestToLogIn() throws Exception
	{
		Activity list = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), WebAppListActivity.class));
		// The list fills in after loading, so it is polled until a known app title shows.
		waitFor(() -> texts(list.getWindow().getDecorView()).contains("每日签到"));
		assertTrue(texts(list.getWindow().getDecorView()).contains("每日签到"));
		ListView apps = (ListView) list.findViewById(R.id.lv).findViewById(android.R.id.list);
		// Clicks position 6 with id 6; as a guest this shows the login dialog instead of starting
		// the app.
		apps.performItemClick(null, 6, 6);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("使用此功能需登录"));

		UserManager.getInstance(RuntimeEnvironment.getApplication()).login("zhangsan", "zhangsan123");
		apps.performItemClick(null, 6, 6);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), next.getComponent().getClassName());
		// Once logged in, the same click starts WebAppActivity, and the clicked id reaches it as
		// the "id" extra.
		assertEquals("6", next.getStringExtra("id"));
	}

	/** The texts of the dialog the screen shows. */
	static String dialog() throws Exception
	{
		// Waits for the dialog to be both present and showing, then returns every text in its
		// window.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void webAppContentNeedsItsAppAndALoggedInUserWithTheBindingsTheAppSignsInBy() throws Exception
	{
		// App 95 is added before boot() so the booted app already has it in its list of web apps,
		// with requirelogin true.
		StubServer.addToApp("webapps", "{\"id\":95,\"title\":\"优惠券\",\"systitle\":\"coupon\",\"url\":\"http://app.appserver.example/site/webapp/coupon/?from=app\",\"requirelogin\":true}");
		boot();
		int lottery = StubServer.save("ctypes", "{\"title\":\"抽奖\",\"systitle\":\"choujiang\"}");
		int coupon = StubServer.save("ctypes", "{\"title\":\"优惠券\",\"systitle\":\"youhuiquan\"}");
		String[] leaf = newLeaf("优惠", "putong");
		newPub(leaf[1], "抽奖活动", lottery, "2016-05-04 11:00:00");
		newPub(leaf[1], "领优惠券", coupon, "2016-05-04 10:00:00");
		Activity content = tapRow(leaf, "抽奖活动");
		waitFor(() -> content.isFinishing());
		// The lottery content ends with this toast, and its screen finishes instead of opening a
		// web app.
		assertEquals("该应用不存在", ShadowToast.getTextOfLatestToast());

		Activity guest = tapRow(leaf, "领优惠券");
		assertTrue(dialog().contains("使用此功能需登录"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The login screen is started with the "temp_intent" flag, and the content screen finishes
		// behind it.
		assertEquals("temp_intent", next.getStringExtra("flag"));
		assertTrue(guest.isFinishing());

		UserManager.getInstance(RuntimeEnvironment.getApplication()).login("zhangsan", "zhangsan123");
		Activity user = tapRow(leaf, "领优惠券");
		waitFor(() -> user.isFinishing());
		Activity app = StartApp.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		String channel = ApplicationManager.getInstance(app).getMetaData("channel");
		// The app's own query "?from=app" is kept, and channel_id and data are joined to it with
		// "&".
		assertEquals("http://app.appserver.example/site/webapp/coupon/?from=app&channel_id=" + channel + "&data=%3Cp%3E%E9%A2%86%E4%BC%98%E6%83%A0%E5%88%B8%3C%2Fp%3E",
				shadowOf(web(app.getWindow().getDecorView())).getLastLoadedUrl());

		// a user with neither phone nor mail bound, where the app signs in by phone or mail
		String name = "lisi" + System.nanoTime() % 1000000;
		StubServer.save("users", "{\"username\":\"" + name + "\",\"password\":\"lisi123\",\"first_name\":\"李四\",\"last_name\":\"\",\"email\":\"\",\"head\":1}");
		// Each pair holds a registertype value and the dialog text it should produce for a user
		// with neither phone nor mail bound.
		String[][] rules = { { "[\"phone\"]", "验证手机才能使用此功能，请到个人中心完成绑定" }, { "[\"email\"]", "激活邮箱才能使用此功能，请到个人中心完成激活" },
				{ "[\"email\",\"phone\"]", "验证手机或激活邮箱才能使用此功能，请到个人中心完成绑定或激活" } };
		for (String[] rule : rules)
		{
			// The setting is changed on the server, and the boot that follows makes the app read
			// it. The login repeats after each boot.
			StubServer.setAppValue("registertype", rule[0]);
			boot();
			UserManager.getInstance(RuntimeEnvironment.getApplication()).login(name, "lisi123");
			Activity bound = tapRow(leaf, "领优惠券");
			assertTrue(rule[0], dialog().contains(rule[1]));
			ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
			// Tapping OK on any of these dialogs finishes the content screen without opening the
			// app.
			assertTrue(bound.isFinishing());
		}
	}
}
