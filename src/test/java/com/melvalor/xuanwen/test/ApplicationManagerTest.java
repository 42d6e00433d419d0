/*
 * Tests that ApplicationManager fetches update info and the misc domain for the channel named in
 * the manifest's meta-data. setChannel changes that meta-data in place, which switches the app the
 * server answers for. With an unknown channel, the update check fails with 404, while a domain
 * stored by an earlier call still lets initMiscDomain count as OK.
 */
package com.melvalor.xuanwen.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The update check and the misc domain, fetched for the manifest's channel from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final ApplicationManager manager = ApplicationManager.getInstance(context);

	@Before
	public void startServer()
	{
		StubServer.start();
	}

	private void setChannel(String channel)
	{
		// Edits the "channel" meta-data of the package info in place, so later calls in the same
		// test read the new channel.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData.putString("channel", channel);
	}

	@Test
	public void updateInfoAndMiscDomainComeFromTheChannelsApp() throws Exception
	{
		ResultData update = manager.getUpdateInfo();
		assertTrue(ResultManager.isOk(update));
		assertEquals("1.0.0", new JSONObject((String) update.getData()).getString("version"));

		assertTrue(ResultManager.isOk(manager.initMiscDomain()));
		assertEquals("http://app.appserver.example/site/share/", manager.getMiscDomain());
	}

	@Test
	public void anUnknownChannelFailsButAStoredDomainStillPasses()
	{
		// Run first, so a domain is stored before the channel is switched.
		assertTrue(ResultManager.isOk(manager.initMiscDomain()));
		setChannel("999");
		ResultData update = manager.getUpdateInfo();
		assertFalse(ResultManager.isOk(update));
		assertEquals(404, update.getHttpCode());
		assertEquals("应用不存在", update.getMessage());

		// The server still answers 404 for the unknown channel, but the result counts as OK
		// because a domain was stored earlier.
		ResultData stored = manager.initMiscDomain();
		assertEquals(404, stored.getHttpCode());
		assertTrue(ResultManager.isOk(stored));
	}
}
