/*
 * Exercises posting, photo posting, submission to sections and the personal collection, building
 * each screen with Robolectric and signing in different users through JobUser. Points are granted
 * through UserPointHelper before a post; results are read back from the server with JobUser.list
 * and APIHttp. A file picked on a screen reaches it in two steps: pick() writes the file's path
 * into the static Gallery.path, then answers the screen's pending request with a media URI. The
 * screen's query on that URI returns the path. picture() and file() create those files in the
 * mounted external storage that setup prepares.
 */
package com.melvalor.xuanwen;

import static com.melvalor.xuanwen.JobUser.app;
import static com.melvalor.xuanwen.JobUser.dialog;
import static com.melvalor.xuanwen.JobUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.http.APIHttp;
import com.wgf.entity.ResultData;
import com.melvalor.xuanwen.test.ArticleManager;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.manager.UserPointHelper;
import com.melvalor.kaoke.a287.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** Contribute posts, submit to sections, my collection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContributeJobsTest
{
	/** The gallery: one picture, its file path in the DATA column. */
	public static class Gallery extends Steps.DeviceProvider
	{
		/**
		 * Static because Robolectric creates the provider instance itself; pick() sets it just
		 * before each result is delivered.
		 */
		public static String path;

		/**
		 * Ignores the URI, projection and selection and always answers one row with id 1 and the
		 * current path.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
			cursor.addRow(new Object[] { 1, path });
			return cursor;
		}

		/**
		 * Answers image/png for every URI, including picked audio and video files.
		 */
		@Override
		public String getType(Uri uri)
		{
			return "image/png";
		}
	}

	/**
	 * External storage is marked mounted so picture() and file() can write there, and the provider
	 * is registered under "media" to match the URI that pick() delivers.
	 */
	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Gallery.class, "media");
	}

	/**
	 * Writes a square PNG of size by size pixels; the nanoTime in the name keeps repeated calls
	 * from sharing a file.
	 */
	static String picture(int size) throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), "pic" + System.nanoTime() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/**
	 * Creates a file of exactly the given length via setLength, e.g. 10 * 1024 * 1024 = 10485760
	 * bytes for the oversized video; its content does not matter.
	 */
	static String file(String name, long length) throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), System.nanoTime() + name);
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.setLength(length);
		out.close();
		return file.getPath();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Measures and lays out the window at 720 by 1280 pixels, i.e. 360dp by 640dp at xhdpi's
	 * factor of 2, so list rows exist before their texts are collected.
	 */
	static List<String> texts(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		return JobUser.texts(activity.getWindow().getDecorView());
	}

	/** The user picks the gallery's picture (or file) for the screen's last request. */
	static void pick(Activity activity, String path)
	{
		Gallery.path = path;
		// Answers the screen's last started-for-result request with RESULT_OK and media id 1, the
		// only row Gallery returns.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	static JSONObject article(String title, String group) throws Exception
	{
		// Creates an article of ctype 1 through ArticleManager in the given group and answers the
		// server's JSON for it.
		return new JSONObject((String) ArticleManager.getInstance(app()).createChild(JobUser.map("title", title, "content", "<p>" + title + "</p>", "descr", title, "ctype", "1", "group", group)).getData());
	}

	/**
	 * A user with points posts from a section with a photo and a recording, then the publication
	 * and the balance are checked on the server.
	 */
	@Test
	public void aUserContributesAPostWithAPhotoToASection() throws Exception
	{
		JobUser.signIn("writer");
		UserPointHelper.postUserPoint(app(), "register");
		Activity section = Robolectric.buildActivity(IrregularListContainerFragmentActivity.class,
				new Intent().putExtra("limb_id", "1").putExtra("leaf_id", "1")).setup().get();
		until(() -> texts(section).contains("考客上线了"));
		section.findViewById(R.id.right_pub).performClick();
		// Confirms the dialog that states the 2-point cost; the post screen is then started from
		// the section.
		assertEquals("投稿需要花费2积分", dialog(true));
		NewMsgActivity post = Robolectric.buildActivity(NewMsgActivity.class, shadowOf(section).getNextStartedActivity()).setup().get();
		assertTrue(until(() -> text(post, R.id.group).equals("我的收藏")));
		((EditText) post.findViewById(R.id.name)).setText("春游");
		((EditText) post.findViewById(R.id.content)).setText("去公园看花");
		post.findViewById(R.id.photo).performClick();
		pick(post, picture(64));
		post.findViewById(R.id.record).performClick();
		pick(post, file("a.amr", 2000));
		// One row per attachment: the photo and the recording.
		assertEquals(2, ((ViewGroup) post.findViewById(R.id.upload_files)).getChildCount());
		post.findViewById(R.id.ok_btn).performClick();
		assertTrue(until(() -> post.isFinishing()));
		assertEquals("投稿成功:-2", ShadowToast.getTextOfLatestToast());
		assertTrue(until(() -> texts(section).contains("春游")));
		JSONObject pub = JobUser.list("http://iapi.appbuild.example/iapi/app/1/publication/1/1/0/0/").getJSONObject(0);
		assertEquals("春游", pub.getJSONObject("article").getString("title"));
		assertEquals(1, pub.getJSONObject("article").getJSONArray("images").length());
		assertEquals(1, pub.getJSONObject("article").getJSONArray("audios").length());
		// 8 is the balance expected after the 2-point cost reported in the toast.
		assertEquals(8, new JSONObject((String) APIHttp.get("http://api.service.example/iapi/ee/user/point/", app()).getData()).getInt("point"));
	}

	@Test
	public void aPostNeedsContentPointsAndSmallFilesAndBackAsks() throws Exception
	{
		JobUser.signIn("poor");
		NewMsgActivity post = Robolectric.buildActivity(NewMsgActivity.class, new Intent().putExtra("leaf_id", "1")).setup().get();
		// With no points the post screen closes itself at once with the insufficient-points toast.
		assertTrue(until(() -> post.isFinishing()));
		assertEquals("您的积分不足", ShadowToast.getTextOfLatestToast());

		UserPointHelper.postUserPoint(app(), "register");
		NewMsgActivity next = Robolectric.buildActivity(NewMsgActivity.class, new Intent().putExtra("leaf_id", "1")).setup().get();
		assertTrue(until(() -> text(next, R.id.group).length() > 0));
		((EditText) next.findViewById(R.id.name)).setText("只有标题");
		next.findViewById(R.id.ok_btn).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		next.findViewById(R.id.video).performClick();
		// The dialog shown after the video tap is closed with its cancel button; the screen's
		// pending request is still answered by pick().
		dialogCancel();
		pick(next, file("big.mp4", 10 * 1024 * 1024));
		assertEquals("文件过大", ShadowToast.getTextOfLatestToast());
		// The oversized file is refused with a toast and adds no attachment row.
		assertEquals(0, ((ViewGroup) next.findViewById(R.id.upload_files)).getChildCount());
		next.onBackPressed();
		// Back asks for confirmation; confirming closes the screen.
		assertEquals("确定退出新建?", dialog(true));
		assertTrue(next.isFinishing());
	}

	@Test
	public void aGuestIsAskedToLogInAndAUserWithoutTheRightIsRefused() throws Exception
	{
		// A guest tapping publish is asked to log in, and confirming starts LoginActivity.
		JobUser.signIn(null);
		Activity section = Robolectric.buildActivity(IrregularListContainerFragmentActivity.class,
				new Intent().putExtra("limb_id", "1").putExtra("leaf_id", "1")).setup().get();
		until(() -> section.findViewById(R.id.right_pub).isShown());
		section.findViewById(R.id.right_pub).performClick();
		assertEquals("使用此功能需登录", dialog(true));
		assertEquals(LoginActivity.class.getName(), shadowOf(section).getNextStartedActivity().getComponent().getClassName());

		JobUser.signIn("lisi");
		section.findViewById(R.id.right_pub).performClick();
		// A signed-in user without the right gets a refusal toast and no screen is started.
		assertEquals("对不起，您尚无权限使用此功能，请联系管理员", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(section).getNextStartedActivity());
	}

	@Test
	public void aPhotoPostGoesToTheLeafUnlessItIsReadOnly() throws Exception
	{
		JobUser.signIn("photographer");
		UserPointHelper.postUserPoint(app(), "register");
		TakePhotoActivity take = Robolectric.buildActivity(TakePhotoActivity.class, new Intent().putExtra("leaf_id", "4")).setup().get();
		take.findViewById(R.id.take_photo).performClick();
		dialog(true);
		pick(take, picture(48));
		// The photo screen passes the leaf id and the picture's path on to the next screen.
		Intent next = shadowOf(take).getNextStartedActivity();
		assertEquals("4", next.getStringExtra("leaf_id"));
		assertTrue(new File(next.getStringExtra("imgpath")).exists());
		// NewTakePhotoActivity is assigned to NewMsgActivity here, so it is that type; it opens
		// with the photo already attached.
		NewMsgActivity post = Robolectric.buildActivity(NewTakePhotoActivity.class, next).setup().get();
		assertEquals(1, ((ViewGroup) post.findViewById(R.id.upload_files)).getChildCount());
		assertTrue(until(() -> text(post, R.id.group).equals("我的收藏")));
		((EditText) post.findViewById(R.id.name)).setText("街景");
		post.findViewById(R.id.ok_btn).performClick();
		assertTrue(until(() -> post.isFinishing()));
		assertEquals("投稿成功:-2", ShadowToast.getTextOfLatestToast());
		JSONObject pub = JobUser.list("http://iapi.appbuild.example/iapi/app/4/publication/1/1/0/0/").getJSONObject(0);
		assertEquals("街景", pub.getJSONObject("article").getString("title"));
		assertEquals(1, pub.getJSONObject("article").getJSONArray("images").length());

		// Leaf 6 refuses a photo post with a toast as soon as take_photo is tapped.
		TakePhotoActivity readOnly = Robolectric.buildActivity(TakePhotoActivity.class, new Intent().putExtra("leaf_id", "6")).setup().get();
		readOnly.findViewById(R.id.take_photo).performClick();
		assertEquals("该频道不允许投稿", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anArticleIsSubmittedToSectionsAndARecordDeleted() throws Exception
	{
		JobUser.signIn("editor");
		String id = article("投稿文章", "").getString("id");
		// The article is offered to sections of the hunpai type; 头条 is listed and 精选 is not.
		LeafSelectActivity select = Robolectric.buildActivity(LeafSelectActivity.class, new Intent().putExtra("article_id", id).putExtra("article_type", "hunpai")).setup().get();
		assertTrue(until(() -> texts(select).contains("头条")));
		assertFalse(texts(select).contains("精选"));
		ExpandableListView lv = (ExpandableListView) select.findViewById(R.id.lv);
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		select.findViewById(R.id.ok_btn).performClick();
		assertTrue(until(() -> "投稿成功".equals(ShadowToast.getTextOfLatestToast())));
		Intent records = shadowOf(select).getNextStartedActivity();
		assertEquals("头条", JobUser.list("http://iapi.appbuild.example/iapi/app/publication/" + id + "/record/").getJSONObject(0).getJSONObject("leaf").getString("title"));
		// A second pick of the same section is refused because a record for it already exists.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals("该频道已投稿", ShadowToast.getTextOfLatestToast());

		// Opens the records screen with the intent the select screen started after submitting.
		PubRecordActivity record = Robolectric.buildActivity(PubRecordActivity.class, records).setup().get();
		assertTrue(until(() -> texts(record).contains("头条")));
		ListView list = (ListView) record.findViewById(R.id.lv);
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		assertEquals("确定删除投稿?", dialog(true));
		assertTrue(until(() -> !texts(record).contains("头条")));
		assertEquals(0, JobUser.list("http://iapi.appbuild.example/iapi/app/publication/" + id + "/record/").length());
	}

	@Test
	public void myCollectionIsSearchedMovedDeletedAndAddedTo() throws Exception
	{
		JobUser.signIn("collector");
		article("红烧肉", "");
		String stew = article("清炖鸡", "").getString("id");
		ArticleManager.getInstance(app()).createGroup(JobUser.map("title", "菜谱"));
		MsgListActivity list = Robolectric.buildActivity(MsgListActivity.class).setup().get();
		assertTrue(until(() -> texts(list).contains("红烧肉") && texts(list).contains("清炖鸡")));
		list.findViewById(R.id.search_btn).performClick();
		((EditText) list.findViewById(R.id.search_box)).setText("红烧");
		// Search narrows the list to titles containing the text; tapping search_btn again clears
		// it and shows both articles.
		assertTrue(until(() -> !texts(list).contains("清炖鸡") && texts(list).contains("红烧肉")));
		list.findViewById(R.id.search_btn).performClick();
		assertTrue(until(() -> texts(list).contains("清炖鸡")));

		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
		// Long click then item click selects position 1, then regroup opens a popup of groups in
		// which position 1 is chosen.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		lv.performItemClick(null, 1, 0);
		list.findViewById(R.id.regroup).performClick();
		ListView groups = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv);
		groups.performItemClick(null, 1, 1);
		assertTrue(until(() -> "移动收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		JSONArray mine = JobUser.list("http://api.server.example/iapi/article/group/");
		// `mine` is fetched once and reused after the delete below; articles() only needs each
		// group's id and fetches its articles afresh.
		assertEquals(stew, articles(mine.getJSONObject(1)).getJSONObject(0).getString("id"));

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		lv.performItemClick(null, 1, 0);
		list.findViewById(R.id.delete).performClick();
		assertEquals("确定删除收藏?", dialog(true));
		assertTrue(until(() -> !texts(list).contains("红烧肉")));
		assertEquals(0, articles(mine.getJSONObject(0)).length());

		list.findViewById(R.id.new_article).performClick();
		NewMsgActivity post = Robolectric.buildActivity(NewMsgActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertTrue(until(() -> text(post, R.id.group).length() > 0));
		((EditText) post.findViewById(R.id.name)).setText("糖醋鱼");
		((EditText) post.findViewById(R.id.content)).setText("先炸后烧");
		post.findViewById(R.id.ok_btn).performClick();
		assertTrue(until(() -> post.isFinishing()));
		assertEquals("新建成功", ShadowToast.getTextOfLatestToast());
		assertTrue(until(() -> texts(list).contains("糖醋鱼")));
		// a screen left in search mode does not hold the next one in it
		list.findViewById(R.id.search_btn).performClick();
		MsgListActivity again = Robolectric.buildActivity(MsgListActivity.class).setup().get();
		assertTrue(until(() -> texts(again).contains("糖醋鱼")));
	}

	/**
	 * First page, 20 per page, of the group's articles, taken from the "articles" member of the
	 * answer.
	 */
	static JSONArray articles(JSONObject group) throws Exception
	{
		ResultData page = APIHttp.get("http://api.server.example/iapi/article/group/" + group.getString("id") + "/1/20/", app());
		return new JSONObject((String) page.getData()).getJSONArray("articles");
	}

	@Test
	public void collectionGroupsAreCreatedRenamedAndDeletedButNotTheDefault() throws Exception
	{
		JobUser.signIn("sorter");
		ArticleManager.getInstance(app()).createGroup(JobUser.map("title", "旧名"));
		ArticleManager.getInstance(app()).createGroup(JobUser.map("title", "待删"));
		MsgGroupEditActivity edit = Robolectric.buildActivity(MsgGroupEditActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.content);
		// Four rows: the default group, 旧名, 待删 and the create row.
		assertTrue(until(() -> rows.getChildCount() == 4));
		rows.getChildAt(0).findViewById(R.id.edit).performClick();
		assertEquals("无法更改默认分组", ShadowToast.getTextOfLatestToast());
		((EditText) rows.getChildAt(1).findViewById(R.id.name)).setText("新名");
		rows.getChildAt(2).findViewById(R.id.edit).performClick();
		assertEquals("确定要删除吗？", dialog(true));
		// After 待删 is removed the create row sits at index 2; tapping it adds an empty row there
		// for the new name.
		rows.getChildAt(2).performClick();
		((EditText) rows.getChildAt(2).findViewById(R.id.name)).setText("美食");
		edit.findViewById(R.id.ok_btn).performClick();
		assertTrue(until(() -> edit.isFinishing()));
		JSONArray groups = JobUser.list("http://api.server.example/iapi/article/group/");
		assertEquals("[我的收藏, 新名, 美食]", titles(groups));
	}

	/**
	 * List.toString gives the form "[a, b, c]", which the test compares against a literal string.
	 */
	static String titles(JSONArray rows) throws Exception
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++)
		{
			titles.add(rows.getJSONObject(i).getString("title"));
		}
		return titles.toString();
	}

	static void dialogCancel()
	{
		// Taps the cancel button inside the latest dialog's own view, not a standard dialog
		// button.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.cancel).performClick();
	}
}
