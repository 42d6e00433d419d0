/*
 * Runs the app's start under Robolectric twice. With the stub server up, it follows the launcher
 * to the main screen. With the server stopped, the boot screen must toast and finish without
 * starting another screen.
 */
package com.melvalor.appbuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvalor.appbuild.ui.BootActivity;
import com.melvalor.xuanwen.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The app's start, from its launcher, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest
{
	@Before
	public void freshProcess() throws Exception
	{
		// The singletons are static and would otherwise keep the previous test's application and
		// stored data.
		FreshProcess.reset();
	}

	@Test
	public void theStartReachesTheMainScreenWithTheSeedAppsSections() throws Exception
	{
		StubServer.start();
		// toMain opens each started intent in turn until a MainActivity is reached or nothing more
		// starts.
		Activity activity = StartApp.toMain();
		assertTrue(activity instanceof MainActivity);
		// Only shown views count, so the section title must be visible on the main screen, not
		// merely inflated.
		assertTrue(StartApp.texts(activity.getWindow().getDecorView()).contains("新闻"));
	}

	@Test
	public void withTheServerDownTheBootSaysSoAndCloses() throws Exception
	{
		StubServer.stop();
		try
		{
			Activity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
			// null here means the boot started no other screen within the quiet time that run
			// allows.
			assertNull(StartApp.run(boot));
			assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
			assertTrue(boot.isFinishing());
		}
		finally
		{
			// Restarts in finally so that later tests in the same JVM find the server up even when
			// an assertion fails.
			StubServer.start();
		}
	}
}
