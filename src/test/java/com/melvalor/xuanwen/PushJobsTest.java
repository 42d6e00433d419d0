/*
 * Tests that publications saved on the stub server with push set reach the device as notifications
 * from MainService. Each test saves publications dated a minute back. It fakes the local hour by
 * changing the default time zone. Then push() clears the push preferences, starts the service, and
 * waits until the service writes last_time. A notification is looked up under the publication's
 * id, and a null answer means none was posted. After each test the services are destroyed and the
 * original time zone is restored.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/** Publications pushed on the server reach the device as notifications (MainService). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushJobsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default zone at the start, restored in stop() because hour() changes it for the whole
	 * JVM.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final List<ServiceController<MainService>> services = new ArrayList<ServiceController<MainService>>();

	@Before
	public void freshProcess() throws Exception
	{
		Steps.freshGuest();
		PermissionManager.getInstance(app).refresh();
		// the message centre was just read, so only pushes notify here
		app.getSharedPreferences("msg_center_data", Context.MODE_PRIVATE).edit().putString(UserManager.getInstance(app).getUser().username, "2999-01-01 00:00:00").commit();
	}

	@After
	public void stop()
	{
		for (ServiceController<MainService> service : services)
		{
			service.destroy();
		}
		TimeZone.setDefault(zone);
	}

	/** Local time is now this hour of the day. */
	private static void hour(int hour)
	{
		// The offset is (hour − UTC hour + 36) mod 24 − 12, which falls in −12…11. For hour 12 at
		// 03 UTC that is 45 mod 24 − 12 = 9, and UTC+9 is 12:00.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12)));
	}

	/** A publication of the article in the leaf, pushed a minute ago; answers its id. */
	private static int pushed(int article, int leaf)
	{
		// SimpleDateFormat uses the default zone, so ctime is written in the faked local time, one
		// minute before now.
		String ctime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() - 60000));
		// The stub server's save answers the new record's id, which is also the notification id
		// push() looks for.
		return StubServer.save("pubs", "{\"article\":" + article + ",\"leaf\":" + leaf + ",\"publisher\":1,\"push\":true,\"approve\":1,\"structuralid\":0,\"ctime\":\"" + ctime + "\"}");
	}

	/** Starts the service again (its push check runs at once, from midnight); answers the notification of this publication once the check is done. */
	private Notification push(int pub, boolean expected) throws Exception
	{
		SharedPreferences checked = app.getSharedPreferences("push", Context.MODE_PRIVATE);
		// last_time is removed so its return marks that this service's check has finished.
		checked.edit().clear().commit();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		services.add(Robolectric.buildService(MainService.class).create().startCommand(0, 1));
		// At most 300 rounds, or 60 when no notification is expected; each round runs the main
		// looper 50 ms ahead and sleeps 30 ms so the service's threads can work.
		for (int i = 0; i < (expected ? 300 : 60) && !checked.contains("last_time"); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
		return notifications.getNotification(pub);
	}

	@Test
	public void aPushedPublicationNotifiesAndOpensInItsViewerWhoseBackGoesHome() throws Exception
	{
		hour(12);
		int link = pushed(4, 2);
		Notification notification = push(link, true);
		assertEquals("考客官网", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PushWebDisplayActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(link), open.getStringExtra("content_id"));
		// The viewer's intent carries the publication id as content_id and 300 as content_type.
		assertEquals(300, open.getIntExtra("content_type", 0));

		PushWebDisplayActivity viewer = Robolectric.buildActivity(PushWebDisplayActivity.class, open).setup().get();
		viewer.onBackPressed();
		// Back from the viewer opens the main screen and finishes the viewer.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void eachKindHasItsViewerAndTheSwitchesNightAndLimitedLeavesAreObeyed() throws Exception
	{
		hour(15);
		// Articles 1, 2 and 3 are expected to open different viewers; the leaf 6 publication must
		// post nothing.
		int article = pushed(1, 2), gallery = pushed(2, 2), media = pushed(3, 2), limited = pushed(1, 6);
		Notification withSound = push(article, true);
		assertEquals(PushArticleViewActivity.class.getName(), shadowOf(withSound.contentIntent).getSavedIntent().getComponent().getClassName());
		// With the sound switch untouched, the notification has a sound.
		assertNotNull(withSound.sound);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(PushGalleryActivity.class.getName(), shadowOf(notifications.getNotification(gallery).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(PushMediaPlayerActivity.class.getName(), shadowOf(notifications.getNotification(media).contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(notifications.getNotification(limited));

		app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("is_push_sound", false).commit();
		assertNull(push(pushed(1, 2), true).sound);

		app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("is_push", false).commit();
		// With is_push off, no notification is posted, so the shorter wait is used.
		assertNull(push(pushed(1, 2), false));

		app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("is_push", true).commit();
		// With is_push back on, hours 22 and 8 must still post nothing.
		for (int night : new int[] { 22, 8 })
		{
			hour(night);
			assertNull(push(pushed(1, 2), false));
		}
	}
}
