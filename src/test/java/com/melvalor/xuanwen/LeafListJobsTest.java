package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Job 1: a section's list (LeafFragment over BaseIrregularListFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeafListJobsTest
{
	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
		ContentJobs.boot();
	}

	@Test
	public void theListShowsTheFirstPageAndTheBannerPagesOnAtTheEndAndRefreshes() throws Exception
	{
		String[] leaf = ContentJobs.newLeaf("翻页", "putong");
		for (int i = 1; i <= 21; i++)
		{
			ContentJobs.newPub(leaf[1], "翻页第" + i + "条", 1, String.format("2016-01-01 10:%02d:00", i));
		}
		StubServer.insert("leaftops", "{\"leaf\":\"" + leaf[1] + "\",\"idx\":1,\"descr\":\"翻页横幅\",\"pid\":\"\",\"link\":\"http://app.appserver.example/site/home/\",\"img_url\":\"http://cdn.example/static/img/8e24aa.png\"}");
		Activity activity = ContentJobs.openLeaf(leaf);
		BaseIrregularListFragment list = ContentJobs.list(activity);
		ListView view = list.getListView().getRefreshableView();
		String shown = ContentJobs.texts(view);
		assertTrue(shown, shown.contains("翻页横幅") && shown.contains("翻页第21条") && !shown.contains("翻页第1条"));
		assertEquals(20 + 4, view.getAdapter().getCount());

		list.onLastItemVisible();
		ContentJobs.waitFor(() -> view.getAdapter().getCount() == 21 + 4);
		assertEquals("翻页第1条", ((com.melvalor.xuanwen.entity.PubEntity) view.getAdapter().getItem(21 + 1)).article.title);

		ContentJobs.newPub(leaf[1], "翻页新稿", 1, "2016-01-02 10:00:00");
		list.getListView().setRefreshing(true);
		ContentJobs.waitFor(() -> ContentJobs.texts(view).contains("翻页新稿"));
		assertTrue(ContentJobs.texts(view).contains("翻页新稿"));
	}
}
