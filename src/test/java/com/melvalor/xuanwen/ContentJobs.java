package com.melvalor.xuanwen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the content jobs' tests: each test starts as a fresh process after the app's boot, and
 * leaves the server as seeded; helpers for the server's sections and publications, and waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class ContentJobs
{
	/** The region the app chooses on its first start (the seed's first filter, 北京). */
	static final int REGION = 2;

	@Before
	public void freshProcess() throws Exception
	{
		// The process state is reset before boot, so each test's boot runs as a first start.
		FreshProcess.reset();
		boot();
	}

	@After
	public void reseed()
	{
		// Restarting the server puts the seed back for the next test.
		StubServer.stop();
		StubServer.start();
	}

	/** Runs the app's boot (guest session, app data, templates) until it opens its next screen. */
	static void boot() throws Exception
	{
		StubServer.start();
		StartApp.run(StartApp.open(StartApp.launcher()));
	}

	/** Starts the app from its launcher to its main screen. */
	static Activity startToMain() throws Exception
	{
		StubServer.start();
		return StartApp.toMain();
	}

	/** A new section (limb) of the seed app with one leaf of the given list style; answers {limb, leaf}. */
	static String[] newLeaf(String title, String style)
	{
		// Title and style go into the JSON as they are, so they must not hold quotes or
		// backslashes.
		int limb = StubServer.save("limbs", "{\"app\":1,\"title\":\"" + title + "\",\"descr\":\"\",\"shopstore_id\":\"\"}");
		// The content type id is 300 plus the limb id, e.g. limb 7 gives 307, so each new leaf
		// gets a type id of its own.
		int leaf = StubServer.save("leafs", "{\"limb\":" + limb + ",\"title\":\"" + title + "\",\"descr\":\"\",\"readonly\":false,\"ctype\":{\"id\":" + (300 + limb) + ",\"title\":\"" + title + "\",\"systitle\":\"" + style + "\"}}");
		// Ids are returned as strings because openLeaf passes them as intent extras.
		return new String[] { "" + limb, "" + leaf };
	}

	/** A new article of admin (ctype 1 hunpai .. 5 biaodan) published in the leaf at the given time; answers the publication id. */
	static int newPub(String leaf, String title, int ctype, String time)
	{
		return newPub(leaf, title, ctype, time, "");
	}

	/** As above, with more fields of the article (JSON members after a comma, or ""). */
	static int newPub(String leaf, String title, int ctype, String time, String more)
	{
		int article = StubServer.save("articles", "{\"owner\":1,\"title\":\"" + title + "\",\"descr\":\"" + title + "\",\"content\":\"<p>" + title + "</p>\",\"ctype\":" + ctype
				+ ",\"source\":\"考客\"" + (more.contains("\"coord\"") ? "" : ",\"coord\":\"116.31,39.98\"") + ",\"enable_comment\":true,\"ctime\":\"" + time + "\"" + more + "}");
		// The publication is approved and filed under REGION. Its idx, ctime and utime all take
		// the given time.
		return StubServer.save("pubs", "{\"article\":" + article + ",\"leaf\":" + leaf + ",\"publisher\":1,\"push\":false,\"approve\":1,\"structuralid\":" + REGION
				+ ",\"idx\":\"" + time + "\",\"ctime\":\"" + time + "\",\"utime\":\"" + time + "\"}");
	}

	/** The server's row of the table with the id. */
	static JSONObject row(String table, int id)
	{
		try
		{
			for (String row : StubServer.held(table))
			{
				if (new JSONObject(row).getInt("id") == id)
				{
					return new JSONObject(row);
				}
			}
		}
		catch (JSONException e)
		{
			// A broken seed row is a test setup failure, so the checked JSONException is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		return null;
	}

	static Activity openLeaf(String[] limbAndLeaf) throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IrregularListContainerFragmentActivity.class)
				.putExtra("limb_id", limbAndLeaf[0]).putExtra("leaf_id", limbAndLeaf[1]);
		Activity activity = StartApp.open(intent);
		// Waits until the visible leaf's list has more than four rows in its adapter.
		waitFor(() -> list(activity) != null && list(activity).getListView().getRefreshableView().getAdapter().getCount() > 4);
		return activity;
	}

	/** Opens the leaf and taps the row showing the title; answers the screen that opens. */
	static Activity tapRow(String[] leaf, String title) throws Exception
	{
		ListView list = list(openLeaf(leaf)).getListView().getRefreshableView();
		// Every shown row holding the title is clicked, not only the first. Rows that are not laid
		// out are not searched.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (texts(list.getChildAt(i)).contains(title))
			{
				list.getChildAt(i).performClick();
			}
		}
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity activity = StartApp.open(next);
		WebView web = (WebView) activity.findViewById(R.id.content);
		waitFor(() -> web == null || activity.isFinishing() || String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("index.html"));
		if (web != null && !activity.isFinishing())
		{
			// the device's web view has loaded the template page
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
			// A condition that already holds skips the loop, so this only runs the main looper
			// once more, after the page-finished call.
			waitFor(() -> true);
		}
		return activity;
	}

	/** The shown leaf's list fragment. */
	static BaseIrregularListFragment list(Activity activity)
	{
		for (Fragment leaf : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
		{
			// getFragments() may be null, so it is checked before every use.
			for (int i = 0; leaf.getChildFragmentManager().getFragments() != null && i < leaf.getChildFragmentManager().getFragments().size(); i++)
			{
				Fragment f = leaf.getChildFragmentManager().getFragments().get(i);
				// Only the child with the user-visible hint counts, since other list fragments may
				// also be attached.
				if (f instanceof BaseIrregularListFragment && f.getUserVisibleHint())
				{
					return (BaseIrregularListFragment) f;
				}
			}
		}
		return null;
	}

	static String texts(View view)
	{
		return StartApp.texts(view).toString();
	}

	/** Runs the main looper and the app's threads until the condition holds (at most 15 s). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// At most 150 rounds of 100 ms of looper time, or 15 s. The real 20 ms sleep gives
		// background threads time to run. A timeout does not fail here; the caller's next
		// assertion does.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// The looper is idled once more, even when the condition held from the start.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
