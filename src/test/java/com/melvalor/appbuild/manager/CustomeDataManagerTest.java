/*
 * Checks that a new CustomeDataManager reports no article template, that refreshTemplate fetches
 * and unpacks the templates from the stub server, and that the unpacked page defines the script
 * functions the article view calls.
 */
package com.melvalor.appbuild.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wgf.manager.ResultManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The article templates: listed by the stub server, downloaded as zips and unpacked. */
@RunWith(RobolectricTestRunner.class)
public class CustomeDataManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theTemplatesAreDownloadedAndHoldTheFunctionsTheArticleViewCalls() throws Exception
	{
		StubServer.start();
		CustomeDataManager manager = new CustomeDataManager(context);
		// A new application has unpacked nothing yet, so this must be false before the refresh.
		assertFalse(manager.isTemplateAvailable());
		assertTrue(ResultManager.isOk(manager.refreshTemplate()));
		assertTrue(manager.isTemplateAvailable());
		// getTemplatePath gives a file URI, not a plain path, so it is turned into a Path through
		// URI.create.
		String html = new String(Files.readAllBytes(Paths.get(URI.create(manager.getTemplatePath(CustomeDataManager.ZHUANTI)))), StandardCharsets.UTF_8);
		assertTrue(html.contains("function insertContent(") && html.contains("function GoBack("));
	}
}
