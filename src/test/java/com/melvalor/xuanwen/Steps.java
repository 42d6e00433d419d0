package com.melvalor.xuanwen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What a user does on the app's screens, for the job tests. */
final class Steps
{
	private Steps()
	{
	}

	/** A new process, with the stub server running. */
	static void freshProcess() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
	}

	/** A new process, with the stub server running and, as after the app's boot, a guest signed in and the app's data loaded. */
	static void freshGuest() throws Exception
	{
		freshProcess();
		UserManager.getInstance(RuntimeEnvironment.getApplication()).autoLogin();
		AppDataManager.getInstance(RuntimeEnvironment.getApplication()).refresh();
	}

	/** Registers a new user on the server and logs in with it through the app. */
	static String signInNewUser()
	{
		// "u" plus up to nine digits of nanoTime, such as "u123456789", so users registered in one
		// run get different names.
		String name = "u" + System.nanoTime() % 1000000000;
		assertTrue(ResultManager.isOk(call("POST", "http://api.service.example/iapi/user/register/", "username", name, "password1", "1234", "password2", "1234", "agreement", "true")));
		assertTrue(ResultManager.isOk(UserManager.getInstance(RuntimeEnvironment.getApplication()).login(name, "1234")));
		return name;
	}

	/** A request to the server in the signed-in session. */
	static ResultData call(String method, String url, String... keysAndValues)
	{
		// keysAndValues holds key, value pairs. An odd count throws on the last key, and a
		// repeated key keeps its last value.
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Any method other than GET or POST is sent as PUT.
		return method.equals("GET") ? APIHttp.get(url, RuntimeEnvironment.getApplication())
				: method.equals("POST") ? APIHttp.post(url, params, RuntimeEnvironment.getApplication())
				: APIHttp.put(url, params, RuntimeEnvironment.getApplication());
	}

	/** The answer's body. */
	static String body(ResultData result)
	{
		// A failed answer fails the test with the server's message.
		assertTrue(result.getMessage(), ResultManager.isOk(result));
		return (String) result.getData();
	}

	/** The server's JSON list at the URL. */
	static List<JSONObject> list(String url)
	{
		try
		{
			JSONArray array = new JSONArray(body(call("GET", url)));
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++)
			{
				out.add(array.getJSONObject(i));
			}
			return out;
		}
		catch (JSONException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Boots the app from its launcher, as the start does, to the main screen. */
	static Activity boot() throws Exception
	{
		Intent next = StartApp.launcher();
		// Returns only when MainActivity is reached. Each other screen is run to get the intent it
		// starts next.
		while (true)
		{
			Activity activity = StartApp.open(next);
			if (activity instanceof MainActivity)
			{
				idle(500);
				return activity;
			}
			next = StartApp.run(activity);
			// A screen that has not started its next screen yet is run up to three more times.
			for (int i = 0; next == null && i < 3; i++)
			{
				next = StartApp.run(activity);
			}
		}
	}

	/** Opens the screen of the right drawer's entry (its head for the personal centre). */
	static Activity fromDrawer(Activity main, Class<?> screen) throws Exception
	{
		// Drawer entries are found by a tag equal to their screen's class.
		click(withTag(main.getWindow().getDecorView(), screen));
		return open(shadowOf(main).getNextStartedActivity());
	}

	static Activity open(Intent intent) throws Exception
	{
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(View view) throws Exception
	{
		// performClick returns true only when a click listener ran, so a view without one fails
		// the test.
		assertTrue(view.performClick());
		idle(0);
	}

	/** Taps the item of the latest pop-up list that shows the text. */
	static void pickFromPopup(String item) throws Exception
	{
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Builds each row afresh to read its texts, since rows off screen have no child view
			// in the list.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(item))
			{
				list.performItemClick(row, i, i);
				idle(0);
				return;
			}
		}
		throw new AssertionError(item + " not listed");
	}

	static void idle(long millis) throws InterruptedException
	{
		// Runs the looper in 50 ms steps from 0 up to millis inclusive. For example, 500 gives 11
		// steps and 0 gives one step. The real 20 ms sleep between steps is skipped for 0.
		for (long t = 0; t <= millis; t += 50)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(millis == 0 ? 0 : 20);
		}
	}

	/** Lets the main looper and the app's threads run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Up to 300 tries of 50 ms looper time and 30 ms real sleep, about 9 s of real time,
		// before failing with "timed out".
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static View withTag(View view, Object tag)
	{
		// The tag must not be null. Views without a tag are skipped because equals is called on
		// the tag.
		return StartApp.find(view, v -> tag.equals(v.getTag()));
	}

	static List<View> children(View view)
	{
		List<View> out = new ArrayList<View>();
		// A view that is not a ViewGroup has no children, so the list is empty.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			out.add(((ViewGroup) view).getChildAt(i));
		}
		return out;
	}

	static List<String> texts(Activity activity)
	{
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts shown in the view and its children. */
	static List<String> texts(View view)
	{
		List<String> out = new ArrayList<String>();
		// Only visible TextViews with text count, typed EditText content included. A hidden view
		// also hides everything beneath it.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			out.add(((TextView) view).getText().toString());
		}
		for (View child : view.getVisibility() == View.VISIBLE ? children(view) : new ArrayList<View>())
		{
			out.addAll(texts(child));
		}
		return out;
	}

	/** A device content provider the tests fill: the media store, the contacts. */
	abstract static class DeviceProvider extends ContentProvider
	{
		public boolean onCreate()
		{
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			return null;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}
}
