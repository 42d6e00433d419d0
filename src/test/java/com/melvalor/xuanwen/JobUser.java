package com.melvalor.xuanwen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Test helper: a user signed in as the boot or the login screen does it, with the app's data loaded. */
final class JobUser
{
	private JobUser()
	{
	}

	static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Registers a new user (or, with name null, a device guest), logs it in and loads the app's data. */
	static String signIn(String name) throws Exception
	{
		StubServer.start();
		Context app = app();
		String password = "pw123456";
		if (name == null)
		{
			// A guest is registered with a random device id. The server picks the username, and a
			// guest's password is "1234".
			name = new org.json.JSONObject((String) APIHttp.post("http://api.service.example/iapi/user/register/auto/", map("type", "auto", "reg_ver", "1", "device", UUID.randomUUID().toString()), app).getData()).getString("username");
			password = "1234";
		}
		else if (!name.equals("lisi"))
		{
			// A random 8-character suffix gives each run a fresh name on the same server. Only
			// "lisi" is used as given, with its own password, so it must already exist.
			name = name + UUID.randomUUID().toString().substring(0, 8);
			assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/register/", map("username", name, "password1", password, "password2", password, "agreement", "true"), app)));
		}
		else
		{
			password = "lisi123";
		}
		// Login comes first, so the later requests run as this user, and every step must succeed.
		assertTrue(ResultManager.isOk(UserManager.getInstance(app).login(name, password)));
		assertTrue(ResultManager.isOk(ApplicationManager.getInstance(app).initMiscDomain()));
		assertTrue(ResultManager.isOk(AppDataManager.getInstance(app).refresh()));
		assertTrue(ResultManager.isOk(PermissionManager.getInstance(app).refresh()));
		return name;
	}

	/** GET on the server as the signed-in user. */
	static JSONArray list(String url) throws Exception
	{
		ResultData result = APIHttp.get(url, app());
		assertTrue(result.getMessage(), ResultManager.isOk(result));
		return new JSONArray((String) result.getData());
	}

	/** Runs the looper and the app's threads until the condition holds (at most 10 s). */
	static boolean until(BooleanSupplier condition) throws InterruptedException
	{
		// There are at most 200 rounds of 50 ms looper time plus a 50 ms real sleep, which lets
		// background threads run; that is about 10 s. On timeout it returns false rather than
		// failing, so callers must assert.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
			{
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The text of the latest DialogManager dialog; clicks its OK when ok is set. */
	static String dialog(boolean ok)
	{
		// This is null if no dialog has been shown, and then the next line throws.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		String info = ((TextView) root.findViewById(com.melvalor.kaoke.a287.R.id.info)).getText().toString();
		if (ok)
		{
			root.findViewById(com.melvalor.kaoke.a287.R.id.ok).performClick();
		}
		return info;
	}

	static HashMap<String, String> map(String... keysAndValues)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// An odd number of arguments throws on the last key. A repeated key keeps its later value.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** The texts shown in the view and its children. */
	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		// Hidden views and their whole subtrees are skipped, as are empty texts; the order is the
		// view before its children.
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
