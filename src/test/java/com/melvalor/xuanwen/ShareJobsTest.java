/*
 * Drives the article viewer, the contact picker, the share-record list and the received-share list
 * against the stub server, one user story per test. Each test creates an article through the API
 * and acts on the screens. It then checks toasts, the SMS messages in the stub server's outbox,
 * and the share records read back from the server. Contacts on the device are rows of a
 * MatrixCursor served through the contacts authority. The helpers chain in a fixed order: viewer
 * opens the content, shareSelect goes through the share pop-up to the picker, pickChild marks
 * contacts, and share confirms and returns the next screen's intent.
 */
package com.melvalor.xuanwen;

import static com.melvalor.xuanwen.CommentJobsTest.CONTEXT;
import static com.melvalor.xuanwen.CommentJobsTest.boot;
import static com.melvalor.xuanwen.CommentJobsTest.clickDialog;
import static com.melvalor.xuanwen.CommentJobsTest.dialogText;
import static com.melvalor.xuanwen.CommentJobsTest.server;
import static com.melvalor.xuanwen.CommentJobsTest.signIn;
import static com.melvalor.xuanwen.CommentJobsTest.started;
import static com.melvalor.xuanwen.CommentJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;
import com.wgf.manager.ResultManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** Sharing an article with contacts, the share records, resharing and the shares received. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareJobsTest
{
	/**
	 * Before each test: a reset process, a running stub server and a new, empty cursor for the
	 * device contacts, so each test sees only the phone contacts it adds itself.
	 */
	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
		// Registers Rows under the contacts authority; the tests then add name and number rows to
		// Rows.rows before opening the picker.
		Robolectric.buildContentProvider(CommentJobsTest.Rows.class).create("com.android.contacts");
		// The columns are display_name and data1, so each added row is given as a name followed by
		// a number.
		CommentJobsTest.Rows.rows = new MatrixCursor(new String[] { "display_name", "data1" });
	}

	/**
	 * Posts the key/value pairs with the app's HTTP client, parses the body as JSON and returns
	 * its "id"; optString gives an empty string when the body has no id.
	 */
	private static String post(String url, String... keysAndValues) throws Exception
	{
		return new JSONObject((String) APIHttp.post(url, JobUser.map(keysAndValues), CONTEXT).getData()).optString("id");
	}

	private static String texts(Activity activity)
	{
		// Idles the main looper for 100 ms first so updates from finished loads are drawn before
		// the texts are read; joining with "|" lets a check match neighbouring texts, such as a
		// group title followed by its count, "手机通讯录|0/2".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return String.join("|", StartApp.texts(activity.getWindow().getDecorView()));
	}

	/** The viewer of an article (100) or of a received share (200), loaded. */
	private static Activity viewer(String id, int type) throws Exception
	{
		Activity article = StartApp.open(new Intent(CONTEXT, ArticleViewActivity.class).putExtra("content_id", id).putExtra("content_type", type));
		// The progress view turning GONE marks the content as loaded.
		waitFor(() -> article.findViewById(R.id.progress).getVisibility() == View.GONE);
		return article;
	}

	/** The share panel's "share" opens ShareSelectActivity; answers it with its contacts loaded. */
	private static Activity shareSelect(Activity article) throws Exception
	{
		article.findViewById(R.id.share).performClick();
		// The share panel is a pop-up window, so its own share button is found in the latest
		// pop-up's content view, not in the activity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share).performClick();
		Intent next = started(article);
		assertEquals(ShareSelectActivity.class.getName(), next.getComponent().getClassName());
		// The picker is opened from the intent the viewer started, so its extras, such as
		// share_flag, carry over.
		Activity select = StartApp.open(next);
		waitFor(() -> select.findViewById(R.id.progress).getVisibility() == View.GONE);
		return select;
	}

	private static void pickChild(Activity select, int group, int child)
	{
		ExpandableListView lv = (ExpandableListView) select.findViewById(R.id.lv);
		// The group is expanded before its flat position is read: a child in a collapsed group has
		// no list row. For example, with group 0 expanded and holding one child, group 1 child 0
		// sits at flat position 3 (0 header, 1 child, 2 header, 3 child).
		lv.expandGroup(group);
		int position = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		lv.performItemClick(null, position, child);
	}

	/** OK, then the SMS question answered yes (R.id.ok) or no (R.id.cancel); answers the next screen. */
	private static Intent share(Activity select, int smsAnswer) throws Exception
	{
		select.findViewById(R.id.ok).performClick();
		assertTrue(dialogText().startsWith("是否增加短信提醒?"));
		clickDialog(smsAnswer);
		// Waits for the dialog to close before reading the started intent, because the share runs
		// after the answer.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return started(select);
	}

	private static JSONArray records(String articleId) throws Exception
	{
		// The share records of the article as the server keeps them, read as a JSON array.
		return (JSONArray) server("http://api.example/iapi/article/" + articleId + "/share/");
	}

	@Test
	public void aUserSharesWithContactsPhoneContactsAndAStrangerSeesTheRecordsAndDeletesOne() throws Exception
	{
		boot();
		String me = signIn("pw123456");
		// The title carries the user's name so each run's article is told apart.
		String articleId = post("http://api.server.example/iapi/article/", "title", "分享的文章" + me, "content", "<p>内容</p>", "ctype", "1");
		// Adds a contact on the server under the signed-in account; the phone contacts are added
		// to the device cursor below.
		post("http://iapi.appserver.example/iapi/contact/", "title", "张三", "phone", "13800000001");
		CommentJobsTest.Rows.rows.addRow(new Object[] { "小编", "+86138-0000-0000" });
		CommentJobsTest.Rows.rows.addRow(new Object[] { "李四", "13912345678" });
		CommentJobsTest.Rows.rows.addRow(new Object[] { "座机", "010-12345678" });

		Activity select = shareSelect(viewer(articleId, 100));
		// Three device rows are added, yet the phone group's header is expected to read 0/2.
		assertTrue(texts(select).contains("手机通讯录|0/2"));
		select.findViewById(R.id.ok).performClick();
		// Pressing OK with nothing picked must not bring up the SMS question; the dialog text read
		// back is empty.
		assertEquals("", dialogText());
		pickChild(select, 0, 0);
		pickChild(select, 1, 0);
		pickChild(select, 1, 1);
		((EditText) select.findViewById(R.id.search_box)).setText("13700001111");
		((ListView) select.findViewById(R.id.search_lv)).performItemClick(null, 0, 0);
		((EditText) select.findViewById(R.id.search_box)).setText("");
		// The number typed into the search box matches no contact; its search row is picked as a
		// stranger. Clearing the box returns to the groups, where the stranger group reads 1/1.
		assertTrue(texts(select), texts(select).contains("陌生人|1/1"));
		// Outbox size before sharing, so only the messages this share sends are counted.
		int sent = StubServer.outbox().size();
		Intent next = share(select, R.id.ok);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		List<String> sms = StubServer.outbox().subList(sent, StubServer.outbox().size());
		// Exactly two messages are expected, to the phone contact and to the stranger; the other
		// picks get no SMS.
		assertEquals(sms.toString(), 2, sms.size());
		assertTrue(sms.toString(), sms.toString().contains("sms to 13912345678: ") && sms.toString().contains("sms to 13700001111: "));
		JSONArray held = records(articleId);
		assertEquals(2, held.length());
		// Another account opens the first record's share, then the sharer signs back in; the list
		// below expects one read row and one unread row.
		assertTrue(ResultManager.isOk(UserManager.getInstance(CONTEXT).login("zhangsan", "zhangsan123")));
		server("http://iapi.app.example/iapi/article/share/" + held.getJSONObject(0).getString("id") + "/");
		assertTrue(ResultManager.isOk(UserManager.getInstance(CONTEXT).login(me, "pw123456")));

		assertEquals(ShareRecordListActivity.class.getName(), next.getComponent().getClassName());
		Activity list = StartApp.open(next);
		ListView rows = (ListView) list.findViewById(R.id.lv);
		waitFor(() -> rows.getAdapter() != null);
		assertTrue(texts(list), texts(list).contains("zhangsan|") && texts(list).contains("|阅读:") && texts(list).contains("admin|") && texts(list).contains("|未阅读"));
		// Row 0's delete button asks for confirmation first; the list and the server must both
		// drop to one record.
		rows.getChildAt(0).findViewById(R.id.delete).performClick();
		assertTrue(dialogText().startsWith("确定删除分享?"));
		clickDialog(R.id.ok);
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(1, records(articleId).length());
	}

	@Test
	public void withoutSmsOnlyRegisteredFriendsGetTheShare() throws Exception
	{
		boot();
		String me = signIn("pw123456");
		String articleId = post("http://api.server.example/iapi/article/", "title", "不发短信" + me, "content", "<p>内容</p>", "ctype", "1");
		CommentJobsTest.Rows.rows.addRow(new Object[] { "李四", "13912345678" });
		CommentJobsTest.Rows.rows.addRow(new Object[] { "张三", "13800000001" });
		Activity select = shareSelect(viewer(articleId, 100));
		// One phone contact picked with the SMS question answered no: the share must be refused
		// with a toast saying the pick is not registered.
		pickChild(select, 1, 0);
		int sent = StubServer.outbox().size();
		share(select, R.id.cancel);
		assertEquals("所选好友尚未注册，请选择短信通知", ShadowToast.getTextOfLatestToast());
		// Adding the second phone contact, whose number belongs to a registered account, lets the
		// same no-SMS share go through without sending any SMS.
		pickChild(select, 1, 1);
		share(select, R.id.cancel);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, StubServer.outbox().size());
		assertEquals("zhangsan", records(articleId).getJSONObject(0).getJSONObject("master").getString("username"));
	}

	@Test
	public void aSecondUserSeesPagesOfSharesReadsResharesSavesAndDeletesOne() throws Exception
	{
		boot();
		String friend = signIn("pw123456");
		String sender = signIn("pw123456");
		String articleId = post("http://api.server.example/iapi/article/", "title", "收到的文章" + sender, "content", "<p>内容</p>", "ctype", "1");
		// 21 shares to the friend make two pages, as the lists are paged 20 at a time, so the end
		// of the list must load a 21st row.
		for (int i = 0; i < 21; i++)
		{
			APIHttp.post("http://api.server.example/iapi/article/" + articleId + "/share/", JobUser.map("enable_sms", "False", "ckfriends", friend), CONTEXT);
		}
		// The friend signs in to see the shares received.
		assertTrue(ResultManager.isOk(UserManager.getInstance(CONTEXT).login(friend, "pw123456")));

		Activity shares = StartApp.open(new Intent(CONTEXT, ShareListActivity.class));
		PullToRefreshListView ptr = (PullToRefreshListView) shares.findViewById(R.id.list);
		ListView rows = ptr.getRefreshableView();
		// The adapter's count includes the list's header and footer views, so they are added to
		// the expected 20.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 20 + rows.getHeaderViewsCount() + rows.getFooterViewsCount());
		// the user scrolls to the end of the list
		Field last = ptr.getClass().getSuperclass().getDeclaredField("mOnLastItemVisibleListener");
		// The pull-to-refresh listener sits in a private field of the superclass; calling it
		// stands in for the user scrolling to the end.
		last.setAccessible(true);
		((PullToRefreshBase.OnLastItemVisibleListener) last.get(ptr)).onLastItemVisible();
		waitFor(() -> rows.getAdapter().getCount() == 21 + rows.getHeaderViewsCount() + rows.getFooterViewsCount());

		// The first data row comes after the header views.
		int first = rows.getHeaderViewsCount();
		rows.performItemClick(null, first, 0);
		Intent next = started(shares);
		assertEquals(ArticleViewActivity.class.getName(), next.getComponent().getClassName());
		// A received share opens the viewer with content_type 200 and the share's own id.
		assertEquals(200, next.getIntExtra("content_type", 0));
		String shareId = next.getStringExtra("content_id");
		Activity article = StartApp.open(next);
		waitFor(() -> article.findViewById(R.id.progress).getVisibility() == View.GONE);
		// After the share is opened, the first page of received shares lists it first with a
		// non-empty readtime.
		JSONObject read = new JSONObject((String) APIHttp.get("http://iapi.app.example/iapi/article/share/1/20/", CONTEXT).getData()).getJSONArray("articles").getJSONObject(0);
		assertEquals(shareId, read.getString("id"));
		assertFalse(read.getString("readtime").isEmpty());

		Activity select = shareSelect(article);
		// Sharing from a received share marks the picker as a reshare.
		assertEquals("reshare", select.getIntent().getStringExtra("share_flag"));
		((EditText) select.findViewById(R.id.search_box)).setText("13800000001");
		((ListView) select.findViewById(R.id.search_lv)).performItemClick(null, 0, 0);
		assertEquals(ShareRecordListActivity.class.getName(), share(select, R.id.cancel).getComponent().getClassName());
		// The reshare to a number is recorded under the original article, addressed to the account
		// that owns that number.
		assertEquals("zhangsan", records(articleId).getJSONObject(0).getJSONObject("master").getString("username"));

		// A long click starts selection, and the click picks the first row; regroup saves it into
		// the user's first article group on the server.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, first, 0);
		rows.performItemClick(null, first, 0);
		shares.findViewById(R.id.regroup).performClick();
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		String group = ((JSONArray) server("http://api.server.example/iapi/article/group/")).getJSONObject(0).getString("id");
		assertTrue(server("http://api.server.example/iapi/article/group/" + group + "/1/20/").toString().contains("收到的文章" + sender));

		// Selection is started again for the delete; afterwards the list is back to 20 rows and
		// the share can no longer be fetched.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, first, 0);
		rows.performItemClick(null, first, 0);
		shares.findViewById(R.id.delete).performClick();
		assertTrue(dialogText().startsWith("确定删除分享?"));
		clickDialog(R.id.ok);
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20 + rows.getHeaderViewsCount() + rows.getFooterViewsCount(), rows.getAdapter().getCount());
		assertFalse(ResultManager.isOk(APIHttp.get("http://iapi.app.example/iapi/article/share/" + shareId + "/", CONTEXT)));

		// a screen left in search mode does not hold the next one in it
		shares.findViewById(R.id.search_btn).performClick();
		ListView again = ((PullToRefreshListView) StartApp.open(new Intent(CONTEXT, ShareListActivity.class)).findViewById(R.id.list)).getRefreshableView();
		// The new screen must load as many rows as the unfiltered list, not a search result.
		waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == rows.getAdapter().getCount());
	}
}
