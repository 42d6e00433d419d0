/*
 * Tests the login permission and restricted sections, each driven by a per-user permissions JSON
 * written into the stub server's seed app before the app boots. It also holds helpers the other
 * suites import. signUp registers through the API, stores the permissions and logs in through
 * UserManager, and boot follows the launcher to MainActivity. until, idle, the dialog and row
 * helpers move the looper and UI, and messagesFrom reads the permission requests back from the
 * stub server.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;
import com.wgf.manager.ResultManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The login permission and restricted sections (auth_client in the seed). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccessJobsTest
{
	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
	}

	@Test
	public void withoutLoginPermissionTheUserAppliesAndTheAppCloses() throws Exception
	{
		// login false with no leaves makes boot stop at the no-permission dialog.
		String name = signUp("{\"login\":\"false\",\"leafs\":[]}");
		MainActivity main = boot();
		assertEquals("对不起，您无权限登录客户端", dialogText(R.id.info));
		assertEquals("马上申请权限", dialogText(R.id.ok));
		// Its ok button sends the request and closes the app; the request must reach the server
		// under this user as sender, and no next screen is left in StartApp.next.
		click(R.id.ok);
		assertTrue(main.isFinishing());
		until(() -> messagesFrom(name).contains("该用户向您申请登录权限，请及时受理。"));
		assertNull(StartApp.next);
	}

	@Test
	public void switchingAccountOpensLoginAndAPermittedUserGoesStraightOn() throws Exception
	{
		signUp("{\"login\":\"false\",\"leafs\":[]}");
		MainActivity main = boot();
		// Cancel finishes MainActivity and opens LoginActivity.
		click(R.id.cancel);
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// A second reset in the same test, so the permitted user boots from a fresh state.
		FreshProcess.reset();
		signUp("{\"login\":\"true\",\"leafs\":[]}");
		main = boot();
		assertFalse(main.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A permitted user must see no dialog, or none still showing.
		assertTrue(dialog == null || !dialog.isShowing());
	}

	@Test
	public void aRestrictedSectionShowsTheTipAndTappingItSendsTheRequest() throws Exception
	{
		// Leaf 2 is marked apply and leaf 3 hide; the tab list is expected to hold two titles.
		String name = signUp("{\"login\":\"true\",\"leafs\":[{\"leaf_id\":\"2\",\"status\":\"apply\"},{\"leaf_id\":\"3\",\"status\":\"hide\"}]}");
		MainActivity main = boot();
		main.findViewById(R.id.left_Btn).performClick();
		idle();
		tapRow(main.findViewById(R.id.left_container), "新闻");
		// The tabs load after the section opens, so the test waits for the second one.
		until(() -> StartApp.texts(main.findViewById(R.id.title_vpi)).contains("橱窗"));
		List<String> tabs = StartApp.texts(main.findViewById(R.id.title_vpi));
		assertEquals("[头条, 橱窗]", tabs.toString());
		// the user swipes on to the restricted leaf
		((android.support.v4.view.ViewPager) main.findViewById(R.id.vp)).setCurrentItem(1);
		idle();
		// The tip is found by its exact text, line break included.
		TextView tip = (TextView) find(main.findViewById(R.id.vp), "您无权限查看该频道！\n获取权限请点击申请权限");
		tip.performClick();
		assertEquals("已发送权限申请", ShadowToast.getTextOfLatestToast());
		until(() -> messagesFrom(name).contains("该用户向您申请二级频道 橱窗 的查看权限，请及时受理。"));
	}

	@Test
	public void aPublicationOfALimitedLeafIsRefused() throws Exception
	{
		signUp("{\"login\":\"true\",\"leafs\":[{\"leaf_id\":\"2\",\"status\":\"apply\"}]}");
		MainActivity main = boot();
		// The content screen opens first and must finish after the refusal toast.
		new OpenContentHelper(main).open("7", 300);
		Activity content = StartApp.open(shadowOf(main).getNextStartedActivity());
		until(() -> "您当前无权限访问该内容".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(content.isFinishing());
	}

	// ---- helpers shared by the tests ----

	/** Registers a new user with these permissions in the seed app, and signs in as it on the device. */
	public static String signUp(String permissions) throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// A random 8-character suffix keeps the name unique on the stub server across tests.
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		register(name, "pw1234");
		// With null the seed's permissions for users stay as they are.
		if (permissions != null)
		{
			StubServer.setAppValue("permissions.users." + name, permissions);
		}
		// The device login must succeed, or the test fails here.
		assertTrue(ResultManager.isOk(UserManager.getInstance(app).login(name, "pw1234")));
		return name;
	}

	/** Registers a user on the stub server (the app is not told). */
	public static void register(String name, String password)
	{
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("username", name);
		form.put("password1", password);
		form.put("password2", password);
		form.put("agreement", "true");
		// Both password fields carry the same value and the agreement is accepted, as the register
		// endpoint's form needs.
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/register/", form, RuntimeEnvironment.getApplication())));
	}

	/** Starts the app from its launcher and follows it to MainActivity. */
	public static MainActivity boot() throws Exception
	{
		return (MainActivity) StartApp.toMain();
	}

	/** Runs the looper and the app's threads until the condition holds (or fails after 30 s). */
	public static void until(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 600 rounds, each with 50 ms of real sleep, which gives the 30 s; the looper also
		// advances 100 ms per round.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(50);
		}
		// The condition is asked once more, so a timeout shows as a failed assertion.
		assertTrue(condition.getAsBoolean());
	}

	public static void idle()
	{
		// Advances the main looper by 100 ms, running the tasks due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public static String dialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must still be showing before its text is read.
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	public static void click(int id)
	{
		// Clicks a view in the latest dialog, then runs the looper so the click's effects happen.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	/** The shown view whose text is this. */
	public static View find(View view, String text)
	{
		// Only views that are shown count, so hidden copies of the same text are passed over.
		return StartApp.find(view, v -> v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	/** Taps the list row that shows this text. */
	public static void tapRow(View root, String text)
	{
		View row = find(root, text);
		assertNotNull(text, row);
		// The row is the ancestor whose parent is the AdapterView; the click uses that row's
		// position and item id, like a real tap.
		while (!(row.getParent() instanceof AdapterView))
		{
			row = (View) row.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The titles and contents of the messages the server holds from this user. */
	static String messagesFrom(String name)
	{
		try
		{
			// Stays -1 if no user has this name; if several records match, the last one's id is
			// used.
			int id = -1;
			for (String user : StubServer.held("users"))
			{
				id = new JSONObject(user).optString("username").equals(name) ? new JSONObject(user).getInt("id") : id;
			}
			StringBuilder out = new StringBuilder();
			for (String message : StubServer.held("messages"))
			{
				JSONObject m = new JSONObject(message);
				// Title and content are joined with no separator across all matching messages, so
				// callers check them with contains.
				out.append(m.optInt("sender") == id ? m.getString("title") + m.getString("content") : "");
			}
			return out.toString();
		}
		catch (JSONException e)
		{
			// JSON errors are turned into an unchecked exception, so callers inside lambdas need
			// no try.
			throw new IllegalStateException(e);
		}
	}
}
