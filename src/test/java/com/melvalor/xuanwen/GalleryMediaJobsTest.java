/*
 * Tests the image-set viewer and the media player against the stub server. The picture test signs
 * in and opens an image-set publication from its section list. It then checks paging, saving a
 * picture with storage mounted and removed, liking and collecting. It also checks that opening a
 * collected copy's comments clears only that copy's unread mark among the events. The media test
 * checks the video source given to the VideoView, the toast when playback fails, and that a .mov
 * address is refused and closes the player.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.ui.MediaPlayerActivity;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.GalleryActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.test.EventManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** An image set (GalleryActivity) and video and audio (MediaPlayerActivity). */
public class GalleryMediaJobsTest extends ContentJobs
{
	/**
	 * JSON appended to a publication: an image set of three pictures, the third pointing at an
	 * image the stub server does not serve, so it never finishes loading.
	 */
	static final String IMAGE_SET = ",\"imageset\":{\"id\":9,\"title\":\"秋天\",\"descr\":\"秋天的照片\",\"images\":["
			+ "{\"id\":1,\"descr\":\"红叶\",\"obj\":{\"title\":\"红叶\",\"url\":\"http://cdn.example/static/img/e53935.png\"}},"
			+ "{\"id\":2,\"descr\":\"金黄\",\"obj\":{\"title\":\"金黄\",\"url\":\"http://cdn.example/static/img/fff176.png\"}},"
			+ "{\"id\":3,\"descr\":\"落叶\",\"obj\":{\"title\":\"落叶\",\"url\":\"http://cdn.example/static/img/none.png\"}}]}";

	@Test
	public void aReaderSwipesLikesSavesAndDownloadsAPicture() throws Exception
	{
		// The like and the collection made below are recorded under this signed-in user.
		UserManager.getInstance(RuntimeEnvironment.getApplication()).login("zhangsan", "zhangsan123");
		String[] leaf = newLeaf("图集", "putong");
		int pub = newPub(leaf[1], "秋天的图集", 2, "2016-06-01 10:00:00", IMAGE_SET);
		Activity gallery = tapRow(leaf, "秋天的图集");
		assertTrue(gallery instanceof GalleryActivity);
		// Storage must read as mounted for the download to save; switching it to removed later
		// gives the other toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((ViewPager) gallery.findViewById(R.id.vp_gallery)).setCurrentItem(1);
		// Moving the pager to item 1 changes the counter to 2/3 and the description to the second
		// picture's text; the counter updates asynchronously, hence the wait.
		waitFor(() -> ((TextView) gallery.findViewById(R.id.page)).getText().toString().equals("2/3"));
		assertEquals("2/3", ((TextView) gallery.findViewById(R.id.page)).getText().toString());
		assertEquals("金黄", ((TextView) gallery.findViewById(R.id.descr)).getText().toString());

		// once the picture has loaded
		waitFor(() -> gallery.findViewById(R.id.download).performClick() && ShadowToast.getTextOfLatestToast().startsWith("图片保存至"));
		// The toast is the five-character prefix 图片保存至 followed by the file path, so substring(5)
		// gives the saved file, which must be non-empty.
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, saved.startsWith("图片保存至") && new File(saved.substring(5)).length() > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		gallery.findViewById(R.id.download).performClick();
		assertEquals("SDcard不可用", ShadowToast.getTextOfLatestToast());

		// a picture that has not loaded (the server has none) can't be saved yet
		((ViewPager) gallery.findViewById(R.id.vp_gallery)).setCurrentItem(2);
		gallery.findViewById(R.id.download).performClick();
		assertEquals("图片加载中", ShadowToast.getTextOfLatestToast());

		gallery.findViewById(R.id.like).performClick();
		// A like is stored on the publication's article row, not on the publication, so the
		// article id is looked up first; its likes list then holds the liker's id, 2.
		int article = row("pubs", pub).getInt("article");
		waitFor(() -> row("articles", article).has("likes"));
		assertEquals("[2]", row("articles", article).getJSONArray("likes").toString());
		// Collecting the image set shows 加入收藏成功 once the server has answered.
		gallery.findViewById(R.id.save).performClick();
		waitFor(() -> "加入收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加入收藏成功", ShadowToast.getTextOfLatestToast());

		// someone comments on the saved copy and on an article shared with me; opening the copy's
		// comments from my collection clears its mark only
		StubServer.save("shares", "{\"article\":1,\"master\":2,\"op_master\":1,\"readtime\":\"\"}");
		// A comment on article 1, the shared article, so it counts among the unread share
		// comments.
		StubServer.save("comments", "{\"article\":1,\"owner\":1,\"content\":\"看看\",\"reads\":{}}");
		// Finds the collected copy: an articles row owned by user 2 that carries the image set.
		// The last such row wins, and copy stays 0 if none matches.
		int copy = 0;
		for (String row : StubServer.held("articles"))
		{
			copy = row.contains("\"owner\":2") && row.contains("\"imageset\"") ? new JSONObject(row).getInt("id") : copy;
		}
		StubServer.save("comments", "{\"article\":" + copy + ",\"owner\":1,\"content\":\"好看\",\"reads\":{}}");
		EventManager events = EventManager.getInstance(RuntimeEnvironment.getApplication());
		// getAllEvent loads the events before the unread lists are read; one unread comment is
		// expected on the copy and one on the shared article.
		events.getAllEvent();
		assertEquals(1, events.getUnreadArticleComments().size());
		assertEquals(1, events.getUnreadShareComments().size());
		// Opens the copy directly by its id, as an entry in the collection would, and waits for
		// its first page.
		Activity mine = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
				.putExtra("content_id", "" + copy).putExtra("content_type", 100).putExtra("source_json", "").putExtra("extra_data", ""));
		waitFor(() -> ((TextView) mine.findViewById(R.id.page)).getText().toString().equals("1/3"));
		mine.findViewById(R.id.comment).performClick();
		assertEquals(CommentListActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		// Opening the copy's comment list clears only that copy's mark; the shared article's
		// comment stays unread.
		assertEquals(0, events.getUnreadArticleComments().size());
		assertEquals(1, events.getUnreadShareComments().size());
	}

	@Test
	public void aVideoPlaysItsSourceAMovIsRefusedAndAFailingSourceSaysSo() throws Exception
	{
		String[] leaf = newLeaf("视频", "putong");
		// The publication refers to video 4, whose source the player resolves to the stub server's
		// spring.mp4 address.
		newPub(leaf[1], "春天的视频", 3, "2016-06-02 10:00:00", ",\"videos\":[4]");
		Activity player = tapRow(leaf, "春天的视频");
		assertTrue(player instanceof MediaPlayerActivity);
		VideoView video = (VideoView) player.findViewById(R.id.videoview);
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		assertEquals("http://cdn.example/static/media/spring.mp4", shadowOf(video).getVideoPath());
		// the device's player fails on the source
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("无法播放", ShadowToast.getTextOfLatestToast());

		// A player opened straight on a .mov address in extra_data toasts that the format is
		// unsupported and finishes without playing.
		Activity mov = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
				.putExtra("content_id", "").putExtra("content_type", 300).putExtra("source_json", "").putExtra("extra_data", "http://cdn.example/static/media/clip.mov"));
		assertEquals("该视频格式不受支持", ShadowToast.getTextOfLatestToast());
		assertTrue(mov.isFinishing());
	}
}
