/*
 * Robolectric tests that drive article sharing through the managers against a stub server. In the
 * first test one account signs in, creates an article and shares it with a phone number. Then a
 * second account logs in and finds the share among its unread shares. It opens the share, reshares
 * it, and deletes it. The second test checks that sharing to a phone with SMS enabled adds exactly
 * one message to the stub outbox.
 */
package com.melvalor.xuanwen.test;

import static com.melvalor.xuanwen.test.StubSession.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UnReadShareEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** An article shared to a registered phone: the friend's unread share, reshare and delete. */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fetches all events and asserts the fetch succeeded before scanning the unread shares for the
	 * id. It returns null when no unread share matches, which the test uses to prove a share was
	 * marked read.
	 */
	private ShareEntity unread(String shareId)
	{
		EventManager events = EventManager.getInstance(context);
		assertTrue(ResultManager.isOk(events.getAllEvent()));
		for (UnReadShareEntity unread : events.getUnreadShares())
		{
			if (unread.share.id.equals(shareId))
			{
				return unread.share;
			}
		}
		return null;
	}

	@Test
	public void theFriendReadsResharesAndDeletesTheShare() throws Exception
	{
		StubSession.signIn(context);
		ResultData article = ArticleManager.getInstance(context).createChild(map("title", "分享给张三", "content", "<p>你好</p>", "ctype", "1"));
		String articleId = new JSONObject((String) article.getData()).getString("id");
		ShareManager shares = ShareManager.getInstance(context);
		ResultData shared = shares.createChild(map("article_id", articleId, "enable_sms", "False", "ckfriends", "13800000001"));
		// Only one friend was chosen, so the first entry of the returned shares array is the share
		// under test.
		String shareId = new JSONObject((String) shared.getData()).getJSONArray("shares").getJSONObject(0).getString("id");

		// From here on, every manager call runs as the recipient.
		StubSession.logIn(context, "zhangsan", "zhangsan123");
		assertEquals("分享给张三", unread(shareId).article.title);
		assertTrue(ResultManager.isOk(shares.getChildById(shareId)));
		// Opening the share by id removed it from the unread list.
		assertNull(unread(shareId));

		Map<String, Object> none = new HashMap<String, Object>();
		none.put("enable_sms", "False");
		assertEquals("请选择要分享的好友", shares.createReShare(shareId, none).getMessage());
		Map<String, Object> admin = new HashMap<String, Object>(none);
		// Here ckfriends is a list, while createChild above took a plain string.
		admin.put("ckfriends", Arrays.asList("13800000000"));
		assertTrue(ResultManager.isOk(shares.createReShare(shareId, admin)));

		assertTrue(ResultManager.isOk(shares.deleteChild(shareId)));
		ResultData gone = shares.getChildById(shareId);
		assertFalse(ResultManager.isOk(gone));
		assertEquals("分享不存在", gone.getMessage());
	}

	@Test
	public void aShareToAnUnregisteredPhoneGoesBySmsWhenAllowed() throws Exception
	{
		StubSession.signIn(context);
		ResultData article = ArticleManager.getInstance(context).createChild(map("title", "短信分享", "content", "<p>你好</p>", "ctype", "1"));
		ContactEntity friend = new ContactEntity();
		friend.phone = "13911112222";
		// Counting the outbox first lets the check demand exactly one new message, whatever
		// earlier tests sent.
		int sent = StubServer.outbox().size();
		ResultData shared = com.melvalor.manager.ShareManager.getInstance(context).createShare(new JSONObject((String) article.getData()).getString("id"), Arrays.asList(friend), true);
		assertTrue(shared.getMessage(), ResultManager.isOk(shared));
		assertEquals(sent + 1, StubServer.outbox().size());
	}
}
