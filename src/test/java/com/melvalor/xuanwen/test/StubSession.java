/*
 * Starts StubServer and signs in a brand new user through APIHttp, so each test gets its own
 * account; map builds request parameters from alternating keys and values.
 */
package com.melvalor.xuanwen.test;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

import stubserver.StubServer;

/** Test helper: starts the stub server and signs in through the app's APIHttp. */
final class StubSession
{
	private StubSession()
	{
	}

	/** Registers a new device user and logs it in; answers its username. */
	static String signIn(Context context) throws Exception
	{
		StubServer.start();
		// A random device id makes each auto registration a new user.
		HashMap<String, String> device = map("type", "auto", "reg_ver", "1", "device", UUID.randomUUID().toString());
		String username = new JSONObject((String) APIHttp.post("http://api.service.example/iapi/user/register/auto/", device, context).getData()).getString("username");
		logIn(context, username, "1234");
		return username;
	}

	static void logIn(Context context, String username, String password)
	{
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/login/", map("username", username, "password", password), context)));
	}

	static HashMap<String, String> map(String... keysAndValues)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// Entries are read two at a time, so map("a", "1", "b", "2") gives {a=1, b=2}; an odd
		// count fails on the missing value, and a repeated key keeps its last value.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
