/*
 * Uploads a small file through UploadFileManager, first with no session and then signed in, and
 * fetches it back by its media URL. It then attaches the upload as an image resource to a new
 * article and reads the article's images. Both managers are process singletons, so each test
 * resets them first.
 */
package com.melvalor.xuanwen.test;

import static com.melvalor.xuanwen.test.StubSession.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvalor.appbuild.http.Http;
import com.melvalor.xuanwen.entity.UploadFileEntity;
import com.melvalor.xuanwen.entity.WrapUploadFileEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/** Multipart uploads through APIHttp.postFile: a media file, then an article resource made of it. */
@RunWith(RobolectricTestRunner.class)
public class UploadFileManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** The managers are singletons of the process: upload with this test's application and cookies. */
	@Before
	public void newProcess()
	{
		// Clearing m_instance makes the next getInstance build a manager with this test's
		// application instead of one left from an earlier test.
		ReflectionHelpers.setStaticField(ArticleManager.class, "m_instance", null);
		ReflectionHelpers.setStaticField(UploadFileManager.class, "m_instance", null);
	}

	@Test
	public void anUploadNeedsASessionAndIsServedBackAsAnArticleImage() throws Exception
	{
		// Only the server is started here, with no sign-in, so the first upload must be refused
		// with 401.
		StubServer.start();
		File file = new File(context.getCacheDir(), "photo.png");
		// The bytes are text rather than an image, and the download below must give back exactly
		// this text.
		Files.write(file.toPath(), "not really a png".getBytes(StandardCharsets.UTF_8));
		UploadFileEntity upload = new UploadFileEntity();
		upload.upload_file = file;
		upload.title = "photo";
		upload.ftype = UploadFileEntity.FTYPE_IMAGE;
		UploadFileManager manager = UploadFileManager.getInstance(context);
		ResultData refused = manager.uploadFile(upload);
		assertFalse(ResultManager.isOk(refused));
		assertEquals(401, refused.getHttpCode());

		StubSession.signIn(context);
		assertTrue(ResultManager.isOk(manager.uploadFile(upload)));
		// A successful upload fills upload.mediaDetail, and fetching its url returns the uploaded
		// bytes as text.
		assertEquals("not really a png", Http.get(upload.mediaDetail.url).getData());

		ArticleManager articles = ArticleManager.getInstance(context);
		String articleId = new JSONObject((String) articles.createChild(map("title", "带图的文章", "content", "", "ctype", "1")).getData()).getString("id");
		WrapUploadFileEntity image = new WrapUploadFileEntity();
		image.upload_file = upload;
		image.type = WrapUploadFileEntity.TYPE_IMAGE;
		// The test relies on addArticleResouce giving image its id, which updateArticleResource
		// then links to the article by type.
		assertTrue(ResultManager.isOk(articles.addArticleResouce(image)));
		assertTrue(ResultManager.isOk(articles.updateArticleResource(articleId, image.id, image.type)));
		JSONObject article = new JSONObject((String) articles.getChildById(articleId).getData());
		assertEquals(upload.mediaDetail.url, article.getJSONArray("images").getJSONObject(0).getJSONObject("obj").getString("url"));
	}
}
