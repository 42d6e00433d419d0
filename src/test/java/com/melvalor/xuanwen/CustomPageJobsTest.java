/*
 * Tests that a custom page built from the stub server's page JSON shows its banner, grid modules
 * and section content, and that clicking each widget starts the screen its action names. A second
 * test makes such a page the home and finds it on the main screen. Each test seeds the server,
 * opens a screen, then walks its view tree: module writes one grid cell's JSON, and widget finds
 * the clickable view to click.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.ui.CustomPageContainerActivity;
import com.melvalor.appbuild.ui.WebDisplayActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A custom page (CustomPageFragment in CustomPageContainerActivity) and its widgets. */
public class CustomPageJobsTest extends ContentJobs
{
	/**
	 * Builds one Module control for a one-row grid. The id is reused as its action id, column
	 * picks its cell (row 0, spans of 1), and click and value become the action. For example,
	 * module(905, 0, "看稿件", "open_pub", "12") puts a widget in the first cell that opens
	 * publication 12. Text is pasted in unescaped, so it must hold no quote or backslash.
	 */
	static String module(int id, int column, String text, String click, String value)
	{
		return "{\"id\":" + id + ",\"type\":\"Module\",\"text\":\"" + text + "\",\"font_size\":14,\"font_color\":\"#333333\",\"grid_position\":{\"row\":0,\"row_span\":1,\"column\":" + column
				+ ",\"column_span\":1},\"action\":{\"id\":" + id + ",\"click\":\"" + click + "\",\"value\":\"" + value + "\",\"arg\":\"\"}}";
	}

	/** The innermost clickable view showing the text (its widget). */
	static View widget(View view, String text)
	{
		// Depth-first search that tries the children before the view itself, so the deepest
		// matching clickable view wins over a clickable ancestor that also holds the text; a view
		// that is not a group skips the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = widget(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		// Answers null when neither this view nor any descendant matches; callers click the result
		// directly.
		return view.isClickable() && texts(view).contains(text) ? view : null;
	}

	@Test
	public void aCustomPageShowsItsWidgetsAndEachOpensItsTarget() throws Exception
	{
		String[] leaf = newLeaf("页面栏目", "putong");
		int pub = newPub(leaf[1], "页面里的稿件", 1, "2016-07-01 10:00:00");
		// Page 901 spans five columns. A banner fills rows 0–1. A five-module grid in row 2 opens
		// a publication, the section, web app 6, page 901 itself and the recommend screen. A grid
		// in rows 3–4 holds the section's content, which is why the publication's title appears on
		// the page.
		StubServer.addToApp("pages", "{\"id\":901,\"type\":\"Page\",\"column\":5,\"text\":\"我的页面\",\"is_home\":false,\"bg_color\":\"#ffffff\",\"bg_img\":\"\",\"controls\":["
				+ "{\"id\":902,\"type\":\"Banner\",\"interval\":3,\"position\":{\"height\":2,\"width\":5,\"top\":0,\"left\":0},\"items\":[{\"id\":903,\"type\":\"BannerItem\",\"descr\":\"页面横幅\",\"bg_img\":\"http://cdn.example/static/img/ef6c00.png\",\"action\":{\"id\":903,\"click\":\"open_link\",\"value\":\"http://app.appserver.example/site/banner/\",\"arg\":\"\"}}]},"
				+ "{\"id\":904,\"type\":\"Grid\",\"rows\":1,\"columns\":5,\"position\":{\"height\":1,\"width\":5,\"top\":2,\"left\":0},\"controls\":["
				+ module(905, 0, "看稿件", "open_pub", "" + pub) + "," + module(906, 1, "看栏目", "open_leaf", leaf[1]) + "," + module(907, 2, "看表单", "open_web_app", "6") + ","
				+ module(908, 3, "看页面", "open_diy_page", "901") + "," + module(909, 4, "去推荐", "open_base", "recommend") + "]},"
				+ "{\"id\":910,\"type\":\"Grid\",\"rows\":1,\"columns\":1,\"position\":{\"height\":2,\"width\":5,\"top\":3,\"left\":0},\"controls\":[{\"id\":911,\"type\":\"LeafContent\",\"grid_position\":{\"row\":0,\"row_span\":1,\"column\":0,\"column_span\":1},\"leaf\":{\"id\":" + leaf[1] + "}}]}]}");
		boot();
		Activity page = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), CustomPageContainerActivity.class).putExtra("page_id", 901));
		View root = page.getWindow().getDecorView();
		// Waits until the publication title from the embedded section content appears before
		// checking the whole page's texts.
		waitFor(() -> texts(root).contains("页面里的稿件"));
		String shown = texts(root);
		assertTrue(shown, shown.contains("我的页面") && shown.contains("页面横幅") && shown.contains("看栏目") && shown.contains("页面里的稿件"));

		// Each pair is a widget's text and the activity class its click must start; the last two
		// are the banner item and the publication row inside the section content.
		String[][] targets = { { "看稿件", ArticleViewActivity.class.getName() }, { "看栏目", IrregularListContainerFragmentActivity.class.getName() },
				{ "看表单", WebAppActivity.class.getName() }, { "看页面", CustomPageContainerActivity.class.getName() }, { "去推荐", WebRecommendActivity.class.getName() },
				{ "页面横幅", WebDisplayActivity.class.getName() }, { "页面里的稿件", ArticleViewActivity.class.getName() } };
		for (String[] target : targets)
		{
			widget(root, target[0]).performClick();
			// getNextStartedActivity below consumes the intent, so this peek waits for the current
			// click's own start rather than one left by the previous target.
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			assertEquals(target[0], target[1], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aCustomHomePageShowsOnTheMainScreen() throws Exception
	{
		StubServer.addToApp("pages", "{\"id\":920,\"type\":\"Page\",\"column\":2,\"text\":\"首页页面\",\"is_home\":true,\"bg_color\":\"#ffffff\",\"bg_img\":\"\",\"controls\":["
				+ "{\"id\":921,\"type\":\"Grid\",\"rows\":1,\"columns\":2,\"position\":{\"height\":1,\"width\":2,\"top\":0,\"left\":0},\"controls\":["
				+ module(922, 0, "首页模块", "open_leaf", "1") + "]}]}");
		// Home kind diypage makes the main screen show the page flagged is_home, here page 920
		// with its single module.
		StubServer.setAppValue("home", "{\"id\":1,\"title\":\"首页\",\"kind\":\"diypage\",\"addr\":\"\",\"params\":\"\"}");
		View root = startToMain().getWindow().getDecorView();
		assertTrue(texts(root), texts(root).contains("首页模块"));
		widget(root, "首页模块").performClick();
		// Checked without waiting, so the open_leaf click must start the section screen during
		// performClick.
		assertEquals(IrregularListContainerFragmentActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
