/*
 * Drives APIHttp's register, login and get calls against the stub server. The first test checks
 * that a login made over an HTTP host is still honoured on HTTPS hosts, and that the channel_id
 * APIHttp appends is what lets the server find the app. The second test checks the 401 answers for
 * a missing session and a refused login.
 */
package com.melvalor.appbuild.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** APIHttp against the stub server: HTTP and HTTPS hosts, the appended channel_id, one session. */
@RunWith(RobolectricTestRunner.class)
public class APIHttpServerTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer()
	{
		StubServer.start();
	}

	/**
	 * Form fields for the login call; the caller decides whether the password is right.
	 */
	private static Map<String, String> login(String username, String password)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		return params;
	}

	@Test
	public void theSessionOfAnHttpLoginHoldsOnHttpsHostsAndTheChannelNamesTheApp() throws Exception
	{
		Map<String, String> device = new HashMap<String, String>();
		device.put("type", "auto");
		device.put("reg_ver", "1");
		device.put("device", "api-http-server-test");
		// The auto-register answer carries its JSON as a string in data, so it is parsed again
		// here.
		ResultData registered = APIHttp.post("http://api.service.example/iapi/user/register/auto/", device, context);
		String username = new JSONObject((String) registered.getData()).getString("username");
		assertTrue(username.startsWith("kaoke"));
		// 1234 is the password the stub server holds for auto-registered users.
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/login/", login(username, "1234"), context)));

		// A different host and scheme from the login; a 200 with the same username shows the
		// session was reused.
		ResultData me = APIHttp.get("https://iapi.appbuild.example/iapi/user/login/", context);
		assertEquals(200, me.getHttpCode());
		assertEquals(username, new JSONObject((String) me.getData()).getString("username"));

		ResultData app = APIHttp.get("https://api.example/iapi/app/start/", context);
		assertEquals(1, new JSONObject((String) app.getData()).getInt("id"));
		// Plain Http adds no channel_id, so the same URL draws a 404 and the server's own message.
		ResultData noChannel = Http.get("https://api.example/iapi/app/start/");
		assertEquals(404, noChannel.getHttpCode());
		assertEquals("应用不存在", noChannel.getMessage());
	}

	@Test
	public void withoutSessionOrWithAWrongPasswordTheServerRefuses()
	{
		ResultData anonymous = APIHttp.get("http://api.service.example/iapi/user/login/", context);
		assertEquals(401, anonymous.getHttpCode());

		// A refused login must not leave a session behind: the next authenticated call is still
		// 401.
		ResultData wrong = APIHttp.post("https://iapi.appbuild.example/iapi/user/login/", login("admin", "wrong"), context);
		assertFalse(ResultManager.isOk(wrong));
		assertEquals("用户名或密码错误", wrong.getMessage());
		assertEquals(401, APIHttp.get("https://iapi.appbuild.example/iapi/user/login/", context).getHttpCode());
	}
}
