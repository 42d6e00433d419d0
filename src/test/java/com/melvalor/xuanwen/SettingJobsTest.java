/*
 * Robolectric tests for the settings screen and the crash report, each starting from a fresh
 * guest. Logging out after the confirm dialog must leave a temporary device user and stop
 * MainService and MsgChatService. The push switches are checked to persist into a new settings
 * screen. The cache clear, the help guide and the recommend page are driven in turn. The crash
 * test runs CrashingApp under JUnit in a separate JVM and counts the reports the stub server
 * holds.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.UserPointHelper;
import com.melvalor.appbuild.service.MsgChatService;
import com.melvalor.appbuild.ui.BootJobsTest;
import com.melvalor.appbuild.ui.WelcomePageActivity;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.kaoke.a287.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Settings (log out, push switches, help, version, recommend) and the crash report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingJobsTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception
	{
		Steps.freshGuest();
	}

	@Test
	public void logOutAfterConfirmingLeavesADeviceUserAndStopsTheServices() throws Exception
	{
		// A signed-up user is needed, since a guest's settings screen hides the logout button.
		AccessJobsTest.signUp(null);

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.logout).getVisibility());
		setting.findViewById(R.id.logout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定注销?", ((TextView) confirm.findViewById(R.id.info)).getText().toString());
		confirm.findViewById(R.id.ok).performClick();
		// After the confirm, the next started activity is the login screen.
		assertEquals(LoginActivity.class.getName(), BootJobsTest.next().getComponent().getClassName());

		UserManager users = UserManager.getInstance(app);
		// The signed-out app keeps a logged-in temporary user named kaoke….
		assertTrue(users.isTempUser() && users.isLogged() && users.getUser().username.startsWith("kaoke"));
		List<String> stopped = new ArrayList<String>();
		// Every stopped-service intent is drained, since MainService and MsgChatService may stop
		// in either order.
		for (Intent service; (service = shadowOf(app).getNextStoppedService()) != null;)
		{
			stopped.add(service.getComponent().getClassName());
		}
		assertTrue(stopped.contains(MainService.class.getName()) && stopped.contains(MsgChatService.class.getName()));
		assertTrue(setting.isFinishing());
	}

	@Test
	public void switchesAreKeptAndHelpVersionAndRecommendWork() throws Exception
	{
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.GONE, setting.findViewById(R.id.logout).getVisibility());
		// A guest sees 未登录 as the user name.
		assertEquals("未登录", ((TextView) setting.findViewById(R.id.username)).getText().toString());
		assertEquals("v1.0.0", ((TextView) setting.findViewById(R.id.about_version)).getText().toString());
		((ToggleButton) setting.findViewById(R.id.push_btn)).performClick();
		((ToggleButton) setting.findViewById(R.id.push_sound_btn)).performClick();
		// The default passed is true, so each assertion holds only if the click stored false.
		assertFalse(app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("is_push", true));
		assertFalse(app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("is_push_sound", true));
		// A new settings screen must show both switches off, read from the stored preferences.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((ToggleButton) again.findViewById(R.id.push_btn)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.push_sound_btn)).isChecked());

		// A cache entry is written so the clear can be seen to remove it.
		MsgCache.get(app).put("article_groups", "[]");
		again.findViewById(R.id.clear_cache).performClick();
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		assertNull(MsgCache.get(app).getAsString("article_groups"));
		// Waits until UserPointHelper.getPointList returns a list, so nothing started by the clear
		// is still running when the test ends.
		Steps.waitFor(() -> UserPointHelper.getPointList(app) != null);

		// the guide again, even once seen
		for (int i = 0; i < 2; i++)
		{
			again.findViewById(R.id.help).performClick();
			Intent help = BootJobsTest.next();
			// The help intent marks that the guide was not opened from boot.
			assertFalse(help.getBooleanExtra("is_from_boot", true));
			WelcomePageActivity guide = Robolectric.buildActivity(WelcomePageActivity.class, help).setup().get();
			assertTrue(((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewPager);
		}

		again.findViewById(R.id.recommend).performClick();
		Intent recommend = BootJobsTest.next();
		assertEquals(WebRecommendActivity.class.getName(), recommend.getComponent().getClassName());
		WebRecommendActivity page = Robolectric.buildActivity(WebRecommendActivity.class, recommend).setup().get();
		page.findViewById(R.id.recommend_bar).performClick();
		Intent sms = BootJobsTest.next();
		// Recommending starts an SMS intent whose body holds the app's page url.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains("http://app.appserver.example/site/app/1/"));
		// From here Robolectric fails activity starts that nothing resolves, so the second tap
		// hits the no-SMS path and shows a toast.
		shadowOf(app).checkActivities(true);
		page.findViewById(R.id.recommend_bar).performClick();
		assertEquals("此设备无短信功能", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUncaughtExceptionSendsTheCrashReportAndEndsTheProcess() throws Exception
	{
		// The report count before the run; the test expects exactly one more after it.
		int before = new JSONArray(StubServer.held("crashes").toString()).length();
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// These JVM properties are passed to the child, so it uses the same Robolectric jars,
		// hosts file and trust store.
		for (String property : new String[] { "robolectric.usePreinstrumentedJars", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" })
		{
			command.add("-D" + property + "=" + System.getProperty(property));
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("org.junit.runner.JUnitCore");
		command.add(CrashingApp.class.getName());
		// The child's output and errors both go to target/crashing-app.log.
		Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/crashing-app.log")).start();
		// The child must exit with code 10 after its uncaught exception.
		assertEquals(10, child.waitFor());
		JSONArray crashes = new JSONArray(StubServer.held("crashes").toString());
		assertEquals(before + 1, crashes.length());
		String report = crashes.getJSONObject(before).getString("content");
		// The new report must name the app version and the exception with CrashingApp's message.
		assertTrue(report.contains("app_version=1.0.0") && report.contains("IllegalStateException: " + CrashingApp.MESSAGE));
		assertEquals("android", crashes.getJSONObject(before).getString("platform"));
	}
}
