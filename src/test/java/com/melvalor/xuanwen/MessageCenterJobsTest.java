/*
 * Robolectric tests that drive the message centre screen and the background MainService against
 * the stub server. Setup resets the process, signs up a new user, and looks up that user's server
 * id. It then saves one message addressed to that id and sets the is_push preference to false. One
 * test opens the centre from the drawer and pulls the list to refresh it. The other starts
 * MainService and waits for its notifications. Each started service is kept in a list so the
 * @After step can destroy it.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.core.MsgcopyApplication;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.BootJobsTest;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.MessageEntity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The message centre, its notification and the polled message box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageCenterJobsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Services started by a test; stop() destroys each one after the test so none keeps running
	 * into the next test.
	 */
	private final List<ServiceController<MainService>> services = new ArrayList<ServiceController<MainService>>();
	/**
	 * Holds the signed-up name, so the title matches only this test's message; row() looks it up
	 * by this title.
	 */
	private String title;
	/**
	 * Server id of the signed-up user, used as the message receiver and the share master; it stays
	 * 0 if no stored user has the name.
	 */
	private int me;

	@Before
	public void signedInUserWithAMessage() throws Exception
	{
		// The process is reset before the stub server starts and the user signs up, so no state
		// from an earlier test leaks in.
		FreshProcess.reset();
		StubServer.start();
		// signUp returns the new username, which is used below to find this user's id among the
		// stored users.
		String name = AccessJobsTest.signUp(null);
		AppDataManager.getInstance(app).refresh();
		PermissionManager.getInstance(app).refresh();
		JSONArray users = new JSONArray(StubServer.held("users").toString());
		for (int i = 0; i < users.length(); i++)
		{
			// A row with another name keeps the earlier value, so a matching row sets me and later
			// rows leave it alone.
			me = name.equals(users.getJSONObject(i).getString("username")) ? users.getJSONObject(i).getInt("id") : me;
		}
		title = "通知" + name;
		// The content field is itself JSON, escaped inside this JSON string: the text 明天开会, a
		// pub_id of "2" and a pub_title, which the link test below checks.
		StubServer.save("messages", "{\"title\":\"" + title + "\",\"content\":\"{\\\"content\\\":\\\"明天开会\\\",\\\"pub_id\\\":\\\"2\\\",\\\"pub_title\\\":\\\"春天的图集\\\"}\",\"link\":\"\",\"sender\":1,\"receiver\":" + me + ",\"isadmin\":true,\"isclient\":false,\"isall\":false}");
		// commit() writes at once, so the flag is stored before any activity or service started
		// later reads it.
		app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("is_push", false).commit();
	}

	@After
	public void stop()
	{
		for (ServiceController<MainService> service : services)
		{
			service.destroy();
		}
	}

	/** The user's pull down from the top of the list. */
	private static void pull(View view)
	{
		// The main looper runs 500 ms of queued work first, so the list is laid out before the
		// gesture reaches it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		long t = SystemClock.uptimeMillis();
		// One gesture: down at y 20, ten moves, then up, all sharing the down time t.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int i = 1; i <= 10; i++)
		{
			// Each move is 20 ms and 60 px after the last, so y runs 80, 140 … 620: a 600 px drag
			// down over 200 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 20 + i * 60, 0));
		}
		// The up comes at y 620, where the last move ended, 40 ms after it.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 100, 620, 0));
	}

	/** The position in the list of the message with this title, or -1. */
	private static int row(ListView list, String title)
	{
		// The adapter can hold rows that are not MessageEntity; the instanceof check skips them.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MessageEntity && ((MessageEntity) item).title.equals(title))
			{
				return i;
			}
		}
		return -1;
	}

	@Test
	public void fromTheDrawerMessagesRefreshOpenTheirLinkAndDelete() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Earlier starts are cleared so the next started activity is the one the drawer entry
		// opens.
		shadowOf(app).clearNextStartedActivities();
		MainScreenJobsTest.entry(main.getSupportFragmentManager().findFragmentById(R.id.right_container).getView(), "消息中心").performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageCenterActivity.class.getName(), open.getComponent().getClassName());
		MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class, open).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) centre.findViewById(R.id.list);
		ListView list = pull.getRefreshableView();
		// Before any refresh the new message is not in the list.
		assertEquals(-1, row(list, title));
		pull(pull);
		// await polls until the pull's refresh has loaded the message.
		BootJobsTest.await(() -> row(list, title) >= 0);
		assertTrue(row(list, "欢迎使用考客") >= 0);

		int at = row(list, title);
		// The row view is built straight from the adapter, so its text and spans can be read
		// without scrolling the list.
		View view = list.getAdapter().getView(at, null, list);
		TextView content = (TextView) view.findViewById(R.id.content);
		// The shown text is the content followed by a link phrase made from pub_title.
		assertTrue(content.getText().toString().startsWith("明天开会点击 春天的图集 查看详情。"));
		ClickableSpan[] links = ((Spannable) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
		// The first clickable span opens the publication, and the started intent carries pub_id
		// "2" as content_id.
		links[0].onClick(content);
		Intent pub = shadowOf(app).getNextStartedActivity();
		assertEquals(ArticleViewActivity.class.getName(), pub.getComponent().getClassName());
		assertEquals("2", pub.getStringExtra("content_id"));

		// The item id passed is the position itself.
		list.getOnItemLongClickListener().onItemLongClick(list, view, at, at);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定删除消息？", ((TextView) confirm.findViewById(R.id.info)).getText().toString());
		confirm.findViewById(R.id.ok).performClick();
		// There is no await here, so the row must be gone from the adapter as soon as the dialog's
		// ok is clicked; the welcome message stays.
		assertEquals(-1, row(list, title));
		assertTrue(row(list, "欢迎使用考客") >= 0);

		((MsgcopyApplication) app).getCookieStore().clear();
		// With the session cookies cleared, a refresh makes the app show the sign-in toast.
		pull(pull);
		BootJobsTest.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newMessagesAndUnreadSharesNotifyAndALostSessionLogsTheDeviceUserIn() throws Exception
	{
		// An unread share (empty readtime) whose master is this user, so the share notification
		// has something to count.
		StubServer.save("shares", "{\"article\":1,\"master\":" + me + ",\"op_master\":1,\"readtime\":\"\"}");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		services.add(Robolectric.buildService(MainService.class).create().startCommand(0, 1));
		// Two notifications are awaited: id 2 for messages and id 1, whose text is checked below.
		BootJobsTest.await(() -> notifications.getNotification(2) != null && notifications.getNotification(1) != null);
		Notification messages = notifications.getNotification(2);
		assertEquals("消息中心", messages.extras.getString(Notification.EXTRA_TITLE));
		// The count's first digit must be 2 to 9, so "您有2条新消息" or "您有35条新消息" match but 1 or 12 do
		// not.
		assertTrue(messages.extras.getString(Notification.EXTRA_TEXT).matches("您有[2-9]\\d*条新消息"));
		assertEquals(MessageCenterActivity.class.getName(), shadowOf(messages.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT).matches("您有[1-9]\\d*条新消息"));

		((MsgcopyApplication) app).getCookieStore().clear();
		// A second service starts after the cookies are cleared. The user manager must then end up
		// with a temporary user whose name starts with kaoke, and with fresh cookies.
		services.add(Robolectric.buildService(MainService.class).create().startCommand(0, 1));
		UserManager users = UserManager.getInstance(app);
		BootJobsTest.await(() -> users.isTempUser() && users.getUser().username.startsWith("kaoke"));
		assertFalse(((MsgcopyApplication) app).getCookieStore().getCookies().isEmpty());
	}
}
