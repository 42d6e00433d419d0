/*
 * Covers the boot screen's jobs on the stub server. An update record newer than the app brings a
 * dialog: an optional one can be declined or sent to the browser, while either button of a forced
 * one finishes the boot. The first start registers a device user and shows the guide; after a
 * simulated new process, the stored user logs in again, no user is added, and the splash leads to
 * the main screen.
 */
package com.melvalor.appbuild.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The update check, the guest session and the guide at the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BootJobsTest
{
	@Before
	public void freshProcess() throws Exception
	{
		// Reset comes first, so the managers built during the test are fresh before the server is
		// started.
		FreshProcess.reset();
		StubServer.start();
	}

	/** Runs the main looper and the app's threads until the condition holds (at most 30 s). */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Checked once before running anything, so a condition that already holds costs no time.
		boolean holds = condition.getAsBoolean();
		// Up to 1000 rounds of 50 ms looper time and 30 ms real sleep, so the background threads
		// can finish their requests.
		for (int i = 0; i < 1000 && !holds; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
			holds = condition.getAsBoolean();
		}
		// Fails the test rather than returning when the condition never came true.
		assertTrue(holds);
	}

	/** The next screen the app starts, once it starts one. */
	public static Intent next() throws InterruptedException
	{
		// A one-element array, because the lambda may only write through an effectively final
		// holder.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call of next gives a new
		// screen.
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Kept in a field so that, after a button press, the test can check whether this boot activity
	 * is finishing.
	 */
	private Activity boot;

	private AlertDialog updateDialog(String version, boolean forced) throws Exception
	{
		// The app record the stub server serves at start, with the update offer the boot checks
		// against.
		StubServer.save("apps", "{\"id\":1,\"update\":{\"version\":\"" + version + "\",\"url\":\"http://app.appserver.example/site/download/\",\"forced\":" + forced + "}}");
		// The latest dialog survives across activities, so the wait is for a different one from
		// this.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != last);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void aNewerVersionAsksToUpgradeAndAForcedOneClosesTheApp() throws Exception
	{
		try
		{
			AlertDialog optional = updateDialog("1.2.0", false);
			assertEquals("检测到新版本 v1.2.0 是否升级?", message(optional));
			// Declining an optional update lets the boot carry on to the welcome screen.
			optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Intent next = next();
			assertEquals(WelcomePageActivity.class.getName(), next.getComponent().getClassName());

			AlertDialog upgrade = updateDialog("1.2.0", false);
			upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent browser = next();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://app.appserver.example/site/download/", browser.getDataString());

			// On a forced update, both the positive and the negative button must close the boot.
			for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
			{
				AlertDialog forced = updateDialog("2.0", true);
				assertEquals("检测到新版本 v2.0 请升级", message(forced));
				forced.getButton(button).performClick();
				// Runs the work posted by the click before the finishing state is read.
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue(boot.isFinishing());
			}
		}
		finally
		{
			// Runs even when an assertion fails, so the forced 2.0 offer does not reach later
			// tests.
			StubServer.save("apps", "{\"id\":1,\"update\":{\"version\":\"1.0.0\",\"url\":\"http://app.appserver.example/site/download/\",\"forced\":false}}");
		}
	}

	@Test
	public void theFirstStartMakesADeviceUserTheNextLogsIntoItAndTheGuideShowsOncePerVersion() throws Exception
	{
		// The first start: the boot registers a device user and then hands on to the welcome
		// screen.
		StartApp.open(StartApp.launcher());
		Intent welcome = next();
		String username = UserManager.getInstance(RuntimeEnvironment.getApplication()).getUser().username;
		assertTrue(username.startsWith("kaoke"));
		JSONArray users = new JSONArray(StubServer.held("users").toString());
		boolean found = false;
		for (int i = 0; i < users.length(); i++)
		{
			// The server must hold the stored username with password 1234; the |= keeps any
			// earlier match.
			found |= users.getJSONObject(i).getString("username").equals(username) && users.getJSONObject(i).getString("password").equals("1234");
		}
		assertTrue(found);
		Activity guide = StartApp.open(welcome);
		// The guide is a ViewPager filling the content view.
		assertTrue(((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewPager);

		// Clears the singletons as a new process would; the saved user is kept, since later
		// asserts find it.
		FreshProcess.reset();
		StartApp.open(StartApp.launcher());
		// The second run passes the welcome screen straight to the splash, as the guide was
		// already shown for this version.
		StartApp.open(next());
		Intent splash = next();
		assertEquals(AdsViewSplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals(username, UserManager.getInstance(RuntimeEnvironment.getApplication()).getUser().username);
		// The same count of users shows that the second start logged in rather than registering
		// again.
		assertEquals(users.length(), new JSONArray(StubServer.held("users").toString()).length());
		StartApp.open(splash);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}
}
