/*
 * Tests ArticleManager against the stub server as a signed-in user: groups and articles are
 * created, commented on and liked, and a publication is copied into the user's own articles.
 * Before each test, StubSession.signIn signs in and manager.clear() empties the manager. Responses
 * are read through json(), which parses the raw data string of a ResultData. The second test also
 * checks that the server refuses to comment on or delete articles the user may not change.
 */
package com.melvalor.xuanwen.test;

import static com.melvalor.xuanwen.test.StubSession.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in user's article groups, articles, comments and likes on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ArticleManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final ArticleManager manager = ArticleManager.getInstance(context);

	@Before
	public void signIn() throws Exception
	{
		StubSession.signIn(context);
		// clear() runs after sign-in, so each test starts from an empty manager under a signed-in
		// session.
		manager.clear();
	}

	private static JSONObject json(ResultData data) throws Exception
	{
		return new JSONObject((String) data.getData());
	}

	@Test
	public void anArticleInAGroupGetsCommentsAndOneLikePerUser() throws Exception
	{
		// The new group's id is read from the create response and used as the article's group.
		String group = json(manager.createGroup(map("title", "草稿"))).getString("id");
		String id = json(manager.createChild(map("group", group, "title", "我的文章", "content", "<p>正文</p>", "thumbnail", "", "descr", "正文", "ctype", "1"))).getString("id");
		assertTrue(ResultManager.isOk(manager.addComment(id, "第一条评论")));
		assertEquals("第一条评论", new JSONArray((String) manager.getCommentById(id).getData()).getJSONObject(0).getString("content"));
		assertTrue(ResultManager.isOk(manager.like(id)));
		// Likes are counted once per user: the second like gets this message instead, and the
		// count below stays at 1.
		assertEquals("您已经赞过了", manager.like(id).getMessage());

		JSONObject article = json(manager.getChildById(id));
		assertEquals(1, article.getInt("comment_count"));
		assertEquals(1, article.getInt("like"));
		assertEquals(group, article.getJSONObject("group").getString("id"));
		// The ctype is sent as id "1", and the article comes back with the full type object, whose
		// systitle is "hunpai".
		assertEquals("hunpai", article.getJSONObject("ctype").getString("systitle"));
	}

	@Test
	public void aPublishedArticleIsSavedAsOwnCopyButStaysClosedToOthers() throws Exception
	{
		JSONObject copy = json(manager.savePubToArticle("1", "收藏的文章"));
		assertEquals("收藏的文章", copy.getString("title"));
		// A saved copy takes the given title and goes into the user's default group.
		assertTrue(copy.getJSONObject("group").getBoolean("is_default"));

		ResultData comment = manager.addComment("6", "评论");
		// Commenting on article 6 fails, and the message says the article does not allow comments.
		assertFalse(ResultManager.isOk(comment));
		assertEquals("该文章不允许评论", comment.getMessage());
		ResultData delete = manager.deleteChild("1");
		// Deleting article 1 answers 403 with a message that only one's own articles can be
		// changed.
		assertEquals(403, delete.getHttpCode());
		assertEquals("只能操作自己的文章", delete.getMessage());
	}
}
