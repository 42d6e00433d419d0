/*
 * Drives the comment screens under Robolectric against a stub server. Each test starts from a
 * reset process, with Rows providers registered under the media and contacts authorities so picker
 * results resolve to local test files. Tests boot the app, sign in a fresh user and open the
 * comment list. They drive its web template by calling the JavaScript interface with js() and read
 * the app's replies from the last loaded URL with script(). Server state is checked with GETs
 * through server(), and asynchronous results with waitFor(), whose failure message carries the
 * latest toast and dialog text.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.UserInfoPreviewActivity;
import com.melvalor.kaoke.a287.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Comments: the list in the comment template, posting text, emoticons and attachments, one comment and its author. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentJobsTest
{
	/**
	 * Taken once when the class loads and shared by the helpers that need a Context.
	 */
	static final Context CONTEXT = RuntimeEnvironment.getApplication();

	/** Rows a content provider answers (the gallery's or the phone's contacts), given by the test. */
	public static class Rows extends Steps.DeviceProvider
	{
		/**
		 * Static and set by pick() before each result, so every provider instance answers the same
		 * rows.
		 */
		static MatrixCursor rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Rewinds to before the first row so each query reads from the start, even if an
			// earlier reader moved the cursor. The uri, projection and selection are ignored.
			rows.moveToPosition(-1);
			return rows;
		}
	}

	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
		// One Rows provider per authority: media serves the picked files and com.android.contacts
		// answers contacts lookups.
		Robolectric.buildContentProvider(Rows.class).create("media");
		Robolectric.buildContentProvider(Rows.class).create("com.android.contacts");
	}

	/** The start up to the guide: the boot signs the device in and loads the app's data. */
	static void boot() throws Exception
	{
		Activity boot = StartApp.open(StartApp.launcher());
		Intent i = null;
		// StartApp.run is tried up to 4 times, stopping once it returns an intent. A null after
		// every try fails with the latest toast and dialog text.
		for (int n = 0; n < 4 && i == null; n++)
		{
			i = StartApp.run(boot);
		}
		assertNotNull("boot: " + ShadowToast.getTextOfLatestToast() + " " + dialogText(), i);
	}

	/** A registered user (not a device one), signed in through the app's UserManager. */
	static String signIn(String password)
	{
		// A random 8-character suffix keeps user names distinct across tests and runs.
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		AccessJobsTest.register(name, password);
		assertTrue(ResultManager.isOk(UserManager.getInstance(CONTEXT).login(name, password)));
		return name;
	}

	static Object server(String url) throws Exception
	{
		ResultData r = APIHttp.get(url, CONTEXT);
		assertTrue(r.getMessage(), ResultManager.isOk(r));
		String data = (String) r.getData();
		// Parsed as a JSON array when the data starts with "[", and as an object otherwise.
		// Callers cast the result to the shape they expect.
		return data.startsWith("[") ? new JSONArray(data) : new JSONObject(data);
	}

	/** Runs the looper and the app's threads until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + " dialog: " + dialogText(), condition.getAsBoolean());
	}

	/** The user's points on the server (a browse and a comment each add one). */
	static int point()
	{
		// Checked exceptions are wrapped so that point() can be called inside waitFor's
		// BooleanSupplier lambdas.
		try
		{
			return ((JSONObject) server("http://iapi.backend.example/iapi/ee/user/point/")).getInt("point");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Intent started(Activity activity)
	{
		// Consumes the intent, so a second call returns an earlier intent or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	static String dialogText()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Empty when no dialog is showing, which lets tests assert that a click opened none. Texts
		// are joined with "|", so a login dialog reads as its message followed by its two buttons.
		return dialog != null && dialog.isShowing() ? String.join("|", StartApp.texts(dialog.getWindow().getDecorView())) : "";
	}

	static void clickDialog(int id)
	{
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static WebView page(Activity list)
	{
		return ((PullToRefreshWebView) list.findViewById(R.id.comment_list)).getRefreshableView();
	}

	/** What the comment template calls through window.external. */
	private static void js(Activity list, String method, Object... args) throws Exception
	{
		// Every public method with the given name is invoked with the same arguments. The main
		// looper is then idled so that work the call posted runs before the test checks the
		// script.
		Object external = shadowOf(page(list)).getJavascriptInterface("external");
		for (java.lang.reflect.Method m : external.getClass().getMethods())
		{
			if (m.getName().equals(method))
			{
				m.setAccessible(true);
				m.invoke(external, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String script(Activity list)
	{
		String url = shadowOf(page(list)).getLastLoadedUrl();
		// The URL is null until the page loads anything. It is mapped to "" so startsWith checks
		// do not throw.
		return url == null ? "" : url;
	}

	private static File file(String name, int bytes) throws Exception
	{
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (RandomAccessFile out = new RandomAccessFile(f, "rw"))
		{
			// setLength gives a file of the exact size without writing data, which is enough for
			// size checks such as the refused 10485760-byte video.
			out.setLength(bytes);
		}
		return f;
	}

	/** The gallery or recorder gives back the file as a media row. */
	private static void pick(Activity list, File f) throws Exception
	{
		Intent request = started(list);
		Rows.rows = new MatrixCursor(new String[] { "_data" });
		Rows.rows.addRow(new Object[] { f.getPath() });
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/1")));
	}

	private static Activity openList(String articleId, boolean enabled) throws Exception
	{
		Intent intent = new Intent(CONTEXT, CommentListActivity.class).putExtra("id", articleId).putExtra("enable_comment", enabled);
		return StartApp.open(intent);
	}

	private static String postAs(String user, String password, String articleId, String content) throws Exception
	{
		// Logs the app in as this user, so the app's later calls act as that user until the next
		// login.
		assertTrue(ResultManager.isOk(UserManager.getInstance(CONTEXT).login(user, password)));
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("content", content);
		return new JSONObject((String) APIHttp.post("http://api.server.example/iapi/article/" + articleId + "/comment/", form, CONTEXT).getData()).getString("id");
	}

	@Test
	public void aUserReadsTheCommentsPostsOneWithAnEmoticonGetsAPointAndOpensAnAuthor() throws Exception
	{
		boot();
		String other = "沙发" + UUID.randomUUID().toString().substring(0, 4);
		// The other user's comment is posted before signIn because postAs switches the app's
		// login. The fresh user, signed in last, is the one who reads and comments.
		postAs("zhangsan", "zhangsan123", "1", other);
		signIn("pw123456");
		int points = point();

		Activity article = StartApp.open(new Intent(CONTEXT, ArticleViewActivity.class).putExtra("content_id", "1").putExtra("content_type", 300));
		waitFor(() -> article.findViewById(R.id.like_container).getVisibility() == View.VISIBLE);
		// Opening the article adds one point. This is the base for the total of two after
		// commenting.
		waitFor(() -> point() == points + 1);
		article.findViewById(R.id.comment).performClick();
		Intent next = started(article);
		assertEquals(CommentListActivity.class.getName(), next.getComponent().getClassName());

		Activity list = StartApp.open(next);
		assertEquals("file:///android_asset/comment_template/templates/cool_comment.html", script(list));
		// Called by hand because the shadow WebView loads no page. It makes the screen push the
		// article's comments into the template.
		js(list, "onPageFinished");
		waitFor(() -> script(list).startsWith("javascript:LoadArticleComment("));
		assertTrue(script(list).contains(other));

		list.findViewById(R.id.add_extra1).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.emotion).getVisibility());
		ViewPager emotions = (ViewPager) list.findViewById(R.id.emotion);
		// The pager's first page is built directly through its adapter to reach its grid. Clicking
		// item 0 puts its tag into the input.
		GridView grid = (GridView) ((View) emotions.getAdapter().instantiateItem(emotions, 0)).findViewById(R.id.emotion_grid);
		grid.performItemClick(null, 0, 0);
		EditText content = (EditText) list.findViewById(R.id.comment_content);
		assertEquals("[微笑]", content.getText().toString());
		content.append("好文章");
		list.findViewById(R.id.send_comment).performClick();
		// After the send, the new comment is pushed to the page, the input is emptied and the
		// server lists the comment.
		waitFor(() -> script(list).startsWith("javascript:LoadComment("));
		assertTrue(script(list).contains("[微笑]好文章"));
		assertEquals("", content.getText().toString());
		assertTrue(server("http://api.server.example/iapi/article/1/comment/").toString().contains("[微笑]好文章"));
		waitFor(() -> point() == points + 2);

		js(list, "show_user", "zhangsan");
		next = started(list);
		assertEquals(UserInfoPreviewActivity.class.getName(), next.getComponent().getClassName());
		Activity author = StartApp.open(next);
		waitFor(() -> StartApp.texts(author.getWindow().getDecorView()).contains("北京  北京"));
		assertTrue(StartApp.texts(author.getWindow().getDecorView()).contains("zhangsan"));
	}

	@Test
	public void aCommentCarriesAPhotoAnAudioAndAVideoAndItsViewShowsThem() throws Exception
	{
		boot();
		signIn("pw123456");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity list = openList("1", true);
		list.findViewById(R.id.add_extra).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.comment_extra).getVisibility());

		File photo = new File(CONTEXT.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		list.findViewById(R.id.photo).performClick();
		pick(list, photo);
		list.findViewById(R.id.record).performClick();
		pick(list, file("voice.amr", 2000));
		list.findViewById(R.id.video).performClick();
		clickDialog(R.id.cancel);
		// This 10485760-byte video is refused with the too-large toast and adds nothing. The three
		// accepted files are therefore the photo, the voice clip and the 3000-byte video.
		pick(list, file("big.mp4", 10 * 1024 * 1024));
		assertEquals("文件过大", ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.video).performClick();
		clickDialog(R.id.cancel);
		pick(list, file("clip.mp4", 3000));
		ViewGroup files = (ViewGroup) list.findViewById(R.id.upload_files);
		assertEquals(3, files.getChildCount());

		list.findViewById(R.id.send_comment).performClick();
		waitFor(() -> script(list).startsWith("javascript:LoadComment("));
		// LoadComment's argument is the sent comment as JSON. The prefix and the closing
		// parenthesis are cut off to parse it and read its id.
		JSONObject sent = new JSONObject(script(list).substring("javascript:LoadComment(".length(), script(list).length() - 1));
		JSONObject held = (JSONObject) server("http://api.server.example/iapi/article/comment/" + sent.getString("id") + "/");
		for (String type : new String[] { "images", "audios", "videos" })
		{
			assertEquals(type, 1, held.getJSONArray(type).length());
			assertTrue(held.getJSONArray(type).getJSONObject(0).getJSONObject("obj").getString("url").contains("/media/"));
		}
		// A successful send also clears the list of pending attachments.
		assertEquals(0, files.getChildCount());

		js(list, "onPageFinished");
		waitFor(() -> script(list).startsWith("javascript:LoadArticleComment("));
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
		// Index of the last data row before the footers. For example, 5 adapter items with 1
		// footer give 3.
		int last = rows.getAdapter().getCount() - rows.getFooterViewsCount() - 1;
		rows.performItemClick(null, last, last);
		Intent next = started(list);
		assertEquals(CommentViewActivity.class.getName(), next.getComponent().getClassName());
		Activity view = StartApp.open(next);
		// The comment's file list holds four children, and the video flag shows on the fourth.
		assertEquals(4, ((ViewGroup) view.findViewById(R.id.comment_files)).getChildCount());
		assertEquals(View.VISIBLE, ((ViewGroup) view.findViewById(R.id.comment_files)).getChildAt(3).findViewById(R.id.video_flag).getVisibility());
	}

	@Test
	public void guestsEmptyCommentsAndClosedArticlesSendNothing() throws Exception
	{
		boot();
		Activity list = openList("1", true);
		// The comment count before any attempt, compared at the end to show nothing was posted.
		int before = ((JSONArray) server("http://api.server.example/iapi/article/1/comment/")).length();
		list.findViewById(R.id.send_comment).performClick();
		// A guest's send opens the login dialog, and OK starts LoginActivity. The attachment panel
		// stays hidden for a guest.
		assertEquals("使用此功能需登录|登录|取消", dialogText());
		clickDialog(R.id.ok);
		assertEquals(LoginActivity.class.getName(), started(list).getComponent().getClassName());
		list.findViewById(R.id.add_extra).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.comment_extra).getVisibility());

		signIn("pw123456");
		// Clearing dialogs makes dialogText empty unless one of the sends below opens a new one.
		ShadowDialog.reset();
		list = openList("1", true);
		// Sends with an empty input, then with only spaces. Neither opens a dialog or adds a
		// comment.
		list.findViewById(R.id.send_comment).performClick();
		((EditText) list.findViewById(R.id.comment_content)).setText("   ");
		list.findViewById(R.id.send_comment).performClick();
		assertEquals("", dialogText());
		assertEquals(before, ((JSONArray) server("http://api.server.example/iapi/article/1/comment/")).length());

		list = openList("1", false);
		// With comments disabled the input area is hidden, yet a send made through the button is
		// still refused with the closed toast and never reaches the server.
		assertEquals(View.GONE, list.findViewById(R.id.comment_area).getVisibility());
		((EditText) list.findViewById(R.id.comment_content)).setText("关了吗");
		list.findViewById(R.id.send_comment).performClick();
		assertEquals("评论已关闭", ShadowToast.getTextOfLatestToast());
		assertFalse(server("http://api.server.example/iapi/article/1/comment/").toString().contains("关了吗"));
	}
}
