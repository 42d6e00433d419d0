package com.melvalor.xuanwen;

import com.melvalor.appbuild.http.APIHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Run in a child JVM by SettingJobsTest (not by surefire): the app starts, a thread of it dies of
 * an uncaught exception, and the app's crash handler reports it and ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CrashingApp
{
	static final String MESSAGE = "crash for the report";

	@Test
	public void crash() throws Exception
	{
		// the app has been at work (its HTTP client warm) when one of its threads dies
		APIHttp.get("http://api.server.example/iapi/misc/domain/", RuntimeEnvironment.getApplication());
		// The exception is thrown on a new thread, not the test thread, so JUnit can't catch it
		// and it reaches the app's handler uncaught.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				throw new IllegalStateException(MESSAGE);
			}
		}).start();
		// The test must not return before the crash handler ends the process; the 30 s sleep keeps
		// the JVM alive until it does.
		Thread.sleep(30000);
	}
}
