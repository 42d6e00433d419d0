/*
 * Tests the article reading screen against the stub server. Helpers inherited from ContentJobs
 * create sections and publications, open one by tapping its row, read stub rows and wait on
 * conditions. The first test takes a logged-in reader through like, save and deleting the saved
 * copy. The others cover a guest on a shop article, related publications supplied through the
 * page's JavaScript interface, and a reader whose role forbids reading.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Reading an article (ArticleViewActivity) opened from a section's list. */
public class ArticleJobsTest extends ContentJobs
{
	@Test
	public void aReaderReadsLikesAndSavesAnArticleThenDeletesTheSavedCopy() throws Exception
	{
		// Logs in through UserManager directly, not the login screen, so the article opens for a
		// registered user.
		assertTrue(UserManager.getInstance(RuntimeEnvironment.getApplication()).login("zhangsan", "zhangsan123").getCode() == 200);
		String[] leaf = newLeaf("阅读", "putong");
		int pub = newPub(leaf[1], "读一篇文章", 1, "2016-04-01 10:00:00");
		Activity article = tapRow(leaf, "读一篇文章");
		WebView web = (WebView) article.findViewById(R.id.content);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("读一篇文章"));

		article.findViewById(R.id.like).performClick();
		// The publication row points to its article row through the article field. The like is
		// stored on that article as a likes array.
		int articleId = row("pubs", pub).getInt("article");
		waitFor(() -> row("articles", articleId).has("likes"));
		assertEquals("[2]", row("articles", articleId).getJSONArray("likes").toString());
		// The JSON fragment a browse or like action for this publication carries in the server's
		// held actions. Both ops must appear.
		String read = "\"pub_id\":\"" + pub + "\",\"pub_title\":\"读一篇文章\",\"op\":";
		waitFor(() -> StubServer.held("actions").toString().contains(read + "\"browse\"") && StubServer.held("actions").toString().contains(read + "\"like\""));
		String actions = StubServer.held("actions").toString();
		assertTrue(actions, actions.contains(read + "\"browse\"") && actions.contains(read + "\"like\""));

		article.findViewById(R.id.save).performClick();
		waitFor(() -> "加入收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加入收藏成功", ShadowToast.getTextOfLatestToast());
		// Scans every held article row and keeps the id of the last copy with owner 2 and this
		// title. The value stays 0 if no copy was made.
		int saved = 0;
		for (String row : StubServer.held("articles"))
		{
			JSONObject copy = new JSONObject(row);
			saved = copy.getInt("owner") == 2 && copy.getString("title").equals("读一篇文章") ? copy.getInt("id") : saved;
		}
		assertTrue(saved > 0);

		// the saved copy, opened from my collection, can be set larger, described and deleted
		Activity mine = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), ArticleViewActivity.class)
				.putExtra("content_id", "" + saved).putExtra("content_type", 100).putExtra("source_json", "").putExtra("extra_data", ""));
		WebView page = (WebView) mine.findViewById(R.id.content);
		waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("index.html"));
		// The shadow WebView does not finish pages by itself, so the test fires onPageFinished
		// before using the menu, which makes the screen treat the page as ready.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		mine.findViewById(R.id.more).performClick();
		View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		panel.findViewById(R.id.size_add).performClick();
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("javascript:changeFontSize("));
		SeekBar bright = (SeekBar) panel.findViewById(R.id.bright);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called by hand.
		// A progress of 40 ends as a window brightness of 0.4.
		bright.setProgress(40);
		shadowOf(bright).getOnSeekBarChangeListener().onStopTrackingTouch(bright);
		assertEquals(0.4f, mine.getWindow().getAttributes().screenBrightness, 0.001f);
		panel.findViewById(R.id.detail).performClick();
		assertTrue(texts(panel), texts(panel).contains("标题:读一篇文章"));
		panel.findViewById(R.id.delete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定删除?"));
		confirm.findViewById(R.id.ok).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(mine.isFinishing());
		// After deletion the copy's row is gone from the stub.
		assertEquals(null, row("articles", saved));
	}

	@Test
	public void aGuestLikesAShopArticleFromItsTopBarAndIsAskedToLogInToSaveIt() throws Exception
	{
		// A ctypes row is saved first, and its returned id goes into the publication where the
		// other tests pass 1.
		int shop = StubServer.save("ctypes", "{\"title\":\"电商\",\"systitle\":\"dianshang\"}");
		String[] leaf = newLeaf("游客", "putong");
		newPub(leaf[1], "游客读商品", shop, "2016-04-02 10:00:00");
		Activity article = tapRow(leaf, "游客读商品");
		article.findViewById(R.id.topbar_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.like).performClick();
		// A guest's like answers with its toast at once. Saving needs a login and shows the login
		// dialog instead.
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());

		article.findViewById(R.id.topbar_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.save).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(texts(login.getWindow().getDecorView()).contains("使用此功能需登录"));
		login.findViewById(R.id.ok).performClick();
		// The login intent is read from the application's shadow, not from the article activity's.
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theArticlesPageGetsItsRelatedPublications() throws Exception
	{
		// the seed's first publication, related to the image set and the video
		Activity article = tapRow(new String[] { "1", "1" }, "考客上线了");
		WebView web = (WebView) article.findViewById(R.id.content);
		Object page = shadowOf(web).getJavascriptInterface("external");
		// the page asks again (getPubRel) while the list is still loading, and is answered an empty list before it has come
		for (int i = 0; i < 3 && !shadowOf(web).getLastLoadedUrl().contains("春天的图集"); i++)
		{
			// Calls the interface's web_get_pubrel by reflection, passing the callback name the
			// page would pass.
			page.getClass().getMethod("web_get_pubrel", String.class).invoke(page, "showRel");
			waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("春天的图集"));
		}
		String rel = shadowOf(web).getLastLoadedUrl();
		assertTrue(rel, rel.contains("春天的图集") && rel.contains("一段视频"));
	}

	@Test
	public void aReaderWithoutPermissionIsTurnedAway() throws Exception
	{
		String guest = UserManager.getInstance(RuntimeEnvironment.getApplication()).getUser().username;
		// A permission row for the guest's username, with every flag false, is stored before
		// boot() so it is in place when the app starts.
		StubServer.save("rolepermissions", "{\"app\":1,\"user\":\"" + guest + "\",\"systitle\":\"pub_base\",\"descr\":\"稿件\",\"pread\":false,\"pcreate\":false,\"pupdate\":false,\"pdelete\":false}");
		boot();
		String[] leaf = newLeaf("无权", "putong");
		newPub(leaf[1], "无权读文章", 1, "2016-04-03 10:00:00");
		Activity article = tapRow(leaf, "无权读文章");
		// The refusal toast and the finishing screen are both asserted without waiting.
		assertEquals("对不起，您尚无权限查看此内容，请联系管理员", ShadowToast.getTextOfLatestToast());
		assertTrue(article.isFinishing());
	}
}
