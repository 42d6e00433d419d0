/*
 * Drives the app's XMPP chat end to end under Robolectric. Each test resets the process, runs the
 * stubs/xmpp start script and starts the stub server, then logs in a fresh user. Most tests also
 * start MsgChatService and wait for its authenticated connection. A second Smack connection from
 * connect plays the friend, the group member or the service staff. It takes the app's messages
 * through a PacketCollector or a joined room and sends replies built with ChatMessage. Assertions
 * read the chat screens' adapters, dialogs and toasts, and the chat_history and chat_recent tables
 * through DBHelper, while until advances the main looper so replies arriving on Smack threads
 * reach the UI.
 */
package com.melvalor.appbuild.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.entity.CustomServiceEntity;
import com.melvalor.appbuild.entity.IMGroupChatEntity;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.service.MsgChatService;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.AccessJobsTest;
import com.melvalor.xuanwen.ContributeJobsTest;
import com.melvalor.xuanwen.entity.ChatMessage;
import com.melvalor.xuanwen.test.DBHelper;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Chat over XMPP against the chat server stand-in (stubs/xmpp) and the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatJobsTest
{
	/**
	 * The Robolectric application, set before each test and used for the managers and for
	 * DBHelper.
	 */
	private Application app;
	/**
	 * Set only by chatting, so it stays null in tests that only log in, and stopChat then has
	 * nothing to destroy; JUnit makes a new instance per test, so it starts null each time.
	 */
	private ServiceController<MsgChatService> service;

	@Before
	public void freshProcess() throws Exception
	{
		// The order matters: the process is reset first, then the chat server script must exit
		// with status 0 or the test fails here before any app code runs.
		FreshProcess.reset();
		// inheritIO sends the script's output to the test log, and waitFor blocks until the script
		// has exited.
		assertEquals(0, new ProcessBuilder(new File("stubs/xmpp/start").getAbsolutePath()).inheritIO().start().waitFor());
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aChatWithNobodyClosesAndABlankTextIsNotSent() throws Exception
	{
		// Only a login is needed here; neither the empty-friend check nor the blank send uses the
		// chat service's connection.
		logIn();
		// chatWith("") gives an empty which_friend, and the screen is expected to toast and finish
		// during setup.
		IMChatActivity nobody = Robolectric.buildActivity(IMChatActivity.class, chatWith("")).setup().get();
		assertEquals("好友不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(nobody.isFinishing());
		IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class, chatWith("somebody")).setup().get();
		((EditText) chat.findViewById(R.id.chat_content)).setText("   ");
		// The text is whitespace only; messages counts adapter items minus header rows, so 0 means
		// no row was added.
		chat.findViewById(R.id.send).performClick();
		assertEquals(0, messages(chat.findViewById(R.id.chat_list)));
	}

	/** Stops the chat service, as the app's log-out does, so that no listener outlives its test. */
	@After
	public void stopChat() throws Exception
	{
		// Null when the test never called chatting, as in the blank-text test.
		if (service != null)
		{
			service.destroy();
			// Waiting for the manager's connection to clear keeps a stale connection from
			// satisfying the next test's non-null check in chatting; a timeout fails the test
			// here.
			until(() -> MsgChatManager.getInstance(app).getConnection() == null);
		}
	}

	@Test
	public void afterLoginTheChatServiceRegistersAndLogsInAndTheChatShowsWhenTheServerDropsIt() throws Exception
	{
		// Returns the logged-in name once the service's connection is authenticated.
		String me = chatting();
		IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class, chatWith("somebody")).setup().get();
		TextView tip = chat.findViewById(R.id.chat_state_tip);
		// The tip stays hidden while the app's session is up.
		assertEquals(View.GONE, tip.getVisibility());

		// A second client logs in as the app's own account (appId|name) without registering, since
		// that account already exists; the app's session should then be dropped and the tip shown.
		XMPPConnection other = connect(AppDataManager.getInstance(app).getAppEntity().id + "|" + me, false);
		until(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals("已断开连接，点击重连", tip.getText().toString());
		// Only the extra client is closed here; the app's service is stopped in stopChat.
		other.disconnect();
	}

	@Test
	public void aTextAndAPhotoGoToTheFriendAndTheRepliesShowAndStayInTheHistory() throws Exception
	{
		String me = chatting();
		String appId = AppDataManager.getInstance(app).getAppEntity().id;
		// An 8-character random suffix keeps each friend account distinct on the shared chat
		// server.
		String friend = "friend" + UUID.randomUUID().toString().substring(0, 8);
		// register=true creates the account, and an already existing one is tolerated inside
		// connect.
		XMPPConnection other = connect(appId + "|" + friend, true);
		// The collector is created before the chat screen opens, so no Message packet the app
		// sends to this client is missed.
		PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
		ActivityController<IMChatActivity> screen = Robolectric.buildActivity(IMChatActivity.class, chatWith(friend)).setup();
		IMChatActivity chat = screen.get();

		((EditText) chat.findViewById(R.id.chat_content)).setText("你好[e1]");
		chat.findViewById(R.id.send).performClick();
		// nextResult waits up to 15 s; the body is JSON whose content field carries the typed text
		// with the emoticon code unchanged.
		Message got = (Message) inbox.nextResult(15000);
		assertEquals("你好[e1]", new JSONObject(got.getBody()).getString("content"));

		ChatMessage reply = new ChatMessage();
		// The app's address on the server: appId|name followed by @SERVER_HOST.
		reply.setTo(appId + "|" + me + "@" + MsgChatManager.SERVER_HOST);
		reply.setType("chat");
		reply.setContent("收到");
		reply.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		reply.setUserName(friend);
		// creatMsgForSend turns the entity into the Smack packet that the friend's connection
		// sends.
		other.sendPacket(reply.creatMsgForSend());
		ListView list = chat.findViewById(R.id.chat_list);
		// 2 rows: the text sent above plus this reply.
		until(() -> messages(list) == 2);
		SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
		// Rows are scoped by username (the logged-in user) and match the friend on either side, so
		// 2 means one sent and one received message.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "chat_history", "username=? AND (msg_from=? OR msg_to=?)", new String[] { me, friend, friend }));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "chat_recent", "username=? AND msg_from=?", new String[] { me, friend }));

		// a reply that comes while the chat is hidden is marked read when it shows again
		screen.pause();
		reply.setContent("在吗");
		other.sendPacket(reply.creatMsgForSend());
		// The list still gains the reply while paused: 3 rows.
		until(() -> messages(list) == 3);
		screen.resume();
		// After resume, no message from the friend is left in any state other than read.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "chat_history", "username=? AND msg_from=? AND msg_state<>?", new String[] { me, friend, "read" }));

		// External storage is reported mounted before the photo and voice steps, and the recording
		// below is looked for under that storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(app.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		// A 64x48 PNG is written to the cache directory for the gallery provider to hand back.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		chat.findViewById(R.id.photo).performClick();
		// After the photo button's dialog is answered with its cancel view, a for-result start is
		// expected; it is answered below as the gallery pick.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		// A start for result is also queued as a plain started activity; taking it here keeps it
		// from being returned by the later check for the image viewer.
		shadowOf(chat).getNextStartedActivity();
		// Gallery.path points at the PNG, and the provider is registered under the media authority
		// that the returned content URI names.
		ContributeJobsTest.Gallery.path = photo.getPath();
		Robolectric.setupContentProvider(ContributeJobsTest.Gallery.class, "media");
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The next message the friend receives must be of type pic, with an http url from the
		// upload.
		JSONObject pic = new JSONObject(((Message) inbox.nextResult(15000)).getBody());
		assertEquals("pic", pic.getString("type"));
		assertTrue(pic.getString("url").startsWith("http"));
		// Running the looper lets the list lay out the new row before its last child is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The last visible row is the photo just sent; tapping its image must open
		// IMChatGalleryActivity with the same url.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.attach_img).performClick();
		Intent shown = shadowOf(chat).getNextStartedActivity();
		assertEquals(IMChatGalleryActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(pic.getString("url"), shown.getStringExtra("url"));

		View talk = chat.findViewById(R.id.send_sound);
		// Pressing the talk button starts a recording; 400 ms of looper time gives it time to
		// create the file.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The walk goes down from msgcopy, taking the first entry at each level and skipping .jpg
		// names below the top, until it reaches a file; an empty listing would throw here.
		File[] recording = new File(Environment.getExternalStorageDirectory(), "msgcopy").listFiles();
		while (recording[0].isDirectory())
		{
			recording = recording[0].listFiles((dir, name) -> !name.endsWith(".jpg"));
		}
		// The recording's contents are replaced with only the AMR header bytes before the button
		// is released.
		FileOutputStream voice = new FileOutputStream(recording[0]);
		voice.write("#!AMR\n".getBytes());
		voice.close();
		// Releasing the button ends the recording, and the next message received must be of type
		// audio with an http url.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject said = new JSONObject(((Message) inbox.nextResult(15000)).getBody());
		assertEquals("audio", said.getString("type"));
		assertTrue(said.getString("url").startsWith("http"));
		other.disconnect();
	}

	@Test
	public void aUserJoinsAnOpenGroupChatsInItsRoomAndLeavesIt() throws Exception
	{
		// The name is not needed; the group is found by its title and the room by its address.
		chatting();
		String appId = AppDataManager.getInstance(app).getAppEntity().id;
		XMPPConnection other = connect(appId + "|member" + UUID.randomUUID().toString().substring(0, 8), true);
		// The member joins kaoke1 on the conference service, so room.nextMessage sees what the app
		// posts there.
		MultiUserChat room = new MultiUserChat(other, "kaoke1@conference." + MsgChatManager.SERVER_HOST);
		room.join("member");
		IMFindGroupListActivity find = Robolectric.buildActivity(IMFindGroupListActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) find.findViewById(R.id.list)).getRefreshableView();

		// Tapping a group the user has not joined asks for confirmation in a dialog.
		rows.performItemClick(null, row(rows, "考客交流群"), 0);
		assertEquals("申请加入该群?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// group reads the row again on each poll, so the wait sees the status the list reloads.
		until(() -> "applied".equals(group(rows, "考客交流群").status));
		// Once applied, tapping the group starts the chat screen, which is built from the started
		// intent.
		rows.performItemClick(null, row(rows, "考客交流群"), 0);
		IMChatActivity chat = (IMChatActivity) Robolectric.buildActivity(IMChatActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
		((EditText) chat.findViewById(R.id.chat_content)).setText("大家好");
		chat.findViewById(R.id.send).performClick();
		Message said = room.nextMessage(15000);
		// Room messages without a body are skipped until the app's text arrives; each wait lasts
		// up to 15 s, and a null result would throw.
		while (said.getBody() == null)
		{
			said = room.nextMessage(15000);
		}
		assertEquals("大家好", new JSONObject(said.getBody()).getString("content"));
		ChatMessage welcome = new ChatMessage();
		// The welcome is addressed to the room's address and typed groupchat.
		welcome.setTo(room.getRoom());
		welcome.setType("groupchat");
		welcome.setContent("欢迎");
		welcome.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		welcome.setUserName("member");
		room.sendMessage(welcome.creatMsgForSend());
		ListView list = chat.findViewById(R.id.chat_list);
		until(() -> StartApp.texts(list).contains("欢迎"));
		// 2 rows: the app's own text and the welcome.
		assertEquals(2, messages(list));

		// The long-click listener is called directly with a null view; only the position is used
		// to pick the group.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, row(rows, "考客交流群"), 0);
		assertEquals("是否决定退出该群?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Leaving the group returns its status to apply.
		until(() -> "apply".equals(group(rows, "考客交流群").status));

		rows.performItemClick(null, row(rows, "编辑部"), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// This group goes to applying rather than applied, and tapping it then starts no activity.
		until(() -> "applying".equals(group(rows, "编辑部").status));
		rows.performItemClick(null, row(rows, "编辑部"), 0);
		assertNull(shadowOf(find).getNextStartedActivity());
		other.disconnect();
	}

	@Test
	public void aUserChatsWithTheCustomerServiceAndDeletesTheConversation() throws Exception
	{
		String me = chatting();
		String appId = AppDataManager.getInstance(app).getAppEntity().id;
		// The staff side logs in as the admin account of the same app.
		XMPPConnection staff = connect(appId + "|admin", true);
		PacketCollector inbox = staff.createPacketCollector(new PacketTypeFilter(Message.class));
		// which_fragment selects the customer service tab; the same intent reopens the screen
		// later.
		Intent service = new Intent(app, IMActivity.class).putExtra("which_fragment", "custom_service");
		IMActivity services = Robolectric.buildActivity(IMActivity.class, service).setup().get();
		// The first PullToRefreshListView in the decor view holds the service list.
		ListView rows = ((PullToRefreshListView) StartApp.find(services.getWindow().getDecorView(), PullToRefreshListView.class::isInstance)).getRefreshableView();
		until(() -> StartApp.texts(rows).contains("小考"));
		// service gives the position of the first CustomServiceEntity row.
		rows.performItemClick(null, service(rows, CustomServiceEntity.class), 0);
		IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class, shadowOf(services).getNextStartedActivity()).setup().get();
		((EditText) chat.findViewById(R.id.chat_content)).setText("请问");
		chat.findViewById(R.id.send).performClick();
		JSONObject asked = new JSONObject(((Message) inbox.nextResult(15000)).getBody());
		// Content and usage_type are checked together; the app must tag the message with usage
		// type service.
		assertEquals("请问 service", asked.getString("content") + " " + asked.getString("usage_type"));

		ChatMessage answer = new ChatMessage();
		answer.setTo(appId + "|" + me + "@" + MsgChatManager.SERVER_HOST);
		answer.setType("chat");
		// The answer is sent as a service message, matching the usage type the app sent.
		answer.setUsageType("service");
		answer.setContent("您好");
		answer.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		staff.sendPacket(answer.creatMsgForSend());
		ListView conversation = chat.findViewById(R.id.chat_list);
		until(() -> messages(conversation) == 2);
		staff.disconnect();
		// The same answer object is sent again from a second account, kefu2, after the first staff
		// client disconnects.
		XMPPConnection colleague = connect(appId + "|kefu2", true);
		answer.setContent("稍等");
		colleague.sendPacket(answer.creatMsgForSend());
		// chat_recent must gain exactly one row from kefu2.
		until(() -> DatabaseUtils.queryNumEntries(new DBHelper(app).getReadableDatabase(), "chat_recent", "msg_from='kefu2'") == 1);
		colleague.disconnect();

		// The screen is opened again with the same intent, so its recent list is built from the
		// stored rows.
		IMActivity again = Robolectric.buildActivity(IMActivity.class, service).setup().get();
		ListView recent = ((PullToRefreshListView) StartApp.find(again.getWindow().getDecorView(), PullToRefreshListView.class::isInstance)).getRefreshableView();
		until(() -> StartApp.texts(recent).contains("稍等"));
		// service with ChatMessage.class finds the first row that holds a stored conversation
		// instead of a service entry.
		recent.getOnItemLongClickListener().onItemLongClick(recent, null, service(recent, ChatMessage.class), 0);
		assertEquals("删除记录?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(StartApp.texts(recent).contains("稍等"));
		// The delete must remove both the row shown and the stored chat_recent row for this user.
		assertEquals(0, DatabaseUtils.queryNumEntries(new DBHelper(app).getReadableDatabase(), "chat_recent", "username=? AND msg_from='kefu2'", new String[] { me }));
	}


	/**
	 * Returns the first list position whose item is an instance of type; positions include any
	 * header rows, as getItemAtPosition does, and a missing match fails the test.
	 */
	private static int service(ListView rows, Class<?> type)
	{
		for (int i = 0; i < rows.getCount(); i++)
		{
			if (type.isInstance(rows.getItemAtPosition(i)))
			{
				return i;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Header rows are subtracted: for example 1 header and 2 messages give an adapter count of 3,
	 * and this returns 2.
	 */
	private static int messages(ListView chat)
	{
		return chat.getAdapter().getCount() - chat.getHeaderViewsCount();
	}

	/**
	 * Returns the position of the first IMGroupChatEntity with this exact title, or fails the
	 * test.
	 */
	private static int row(ListView rows, String title)
	{
		for (int i = 0; i < rows.getCount(); i++)
		{
			if (rows.getItemAtPosition(i) instanceof IMGroupChatEntity && ((IMGroupChatEntity) rows.getItemAtPosition(i)).title.equals(title))
			{
				return i;
			}
		}
		throw new AssertionError("no group " + title);
	}

	/**
	 * The row is looked up again on each call, so a reloaded list gives the current entity.
	 */
	private static IMGroupChatEntity group(ListView rows, String title)
	{
		return (IMGroupChatEntity) rows.getItemAtPosition(row(rows, title));
	}

	/**
	 * A one-to-one chat of normal usage, with the nickname equal to the account name.
	 */
	private static Intent chatWith(String friend)
	{
		return new Intent().putExtra("which_friend", friend).putExtra("chat_type", "chat").putExtra("friend_nickname", friend).putExtra("chat_usage_type", "normal");
	}

	/** A user logged in, whose chat service has connected; answers its name. */
	private String chatting() throws Exception
	{
		String me = logIn();
		// startCommand is called with flags 0 and start id 1.
		service = Robolectric.buildService(MsgChatService.class).create().startCommand(0, 1);
		// A connection alone is not enough; it must also be authenticated before the chat screens
		// are used.
		until(() -> MsgChatManager.getInstance(app).getConnection() != null && MsgChatManager.getInstance(app).getConnection().isAuthenticated());
		return me;
	}

	/** Registers a user on the stub server and logs in through the app; answers its name. */
	private String logIn() throws Exception
	{
		// null keeps the seed's permissions for the new user.
		String name = AccessJobsTest.signUp(null);
		AppDataManager.getInstance(app).refresh();
		return name;
	}

	/** A second chat client, as another device would be: the app's connection listeners are not its own. */
	@SuppressWarnings("unchecked")
	private static XMPPConnection connect(String account, boolean register) throws Exception
	{
		XMPPTCPConnection connection = new XMPPTCPConnection(new ConnectionConfiguration(MsgChatManager.SERVER_HOST, 5222));
		// The listener set is read from a static field (get(null)), copied and cleared for the
		// duration of connect, so the app's creation listeners do not run for this client.
		Field field = XMPPConnection.class.getDeclaredField("connectionEstablishedListeners");
		field.setAccessible(true);
		Set<ConnectionCreationListener> listeners = (Set<ConnectionCreationListener>) field.get(null);
		Set<ConnectionCreationListener> apps = new HashSet<ConnectionCreationListener>(listeners);
		listeners.clear();
		try
		{
			connection.connect();
		}
		finally
		{
			// The copy is put back in finally, so the app's listeners are restored even when
			// connect throws.
			listeners.addAll(apps);
		}
		if (register)
		{
			try
			{
				// An error from createAccount is taken to mean the account already exists, and
				// login goes ahead.
				AccountManager.getInstance(connection).createAccount(account, MsgChatManager.DEFAULT_PWD);
			}
			catch (XMPPException.XMPPErrorException registeredBefore)
			{
			}
		}
		// Every account, registered here or by the app, uses the shared DEFAULT_PWD.
		connection.login(account, MsgChatManager.DEFAULT_PWD, "Smack");
		return connection;
	}

	private static void until(Callable<Boolean> condition) throws Exception
	{
		// The deadline is 15 s of wall time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call())
		{
			// The deadline is checked only after the condition has been false, so a condition that
			// holds on the first call passes at once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round advances the looper by 50 ms and then sleeps 50 ms of real time, so the
			// Smack threads can deliver packets in between.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
