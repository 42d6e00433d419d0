/*
 * Starts a local HttpServer per test with four fixed answers and checks how Http and APIHttp turn
 * each into a ResultData. On success, data is the raw body and httpCode is the status. On failure,
 * message comes from the body's JSON detail field, otherwise from plain body text, and otherwise
 * it falls back to the network message; a refused connection gives httpCode 0.
 */
package com.melvalor.appbuild.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The results that Http and APIHttp hand back, filled by HttpResponseHandler. */
@RunWith(RobolectricTestRunner.class)
public class HttpResponseHandlerTest
{
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 asks the system for a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with the query string alone, so a test can see exactly which parameters reached
		// the server.
		server.createContext("/echo/", exchange -> reply(exchange, 200, exchange.getRequestURI().getQuery()));
		server.createContext("/json-error/", exchange -> reply(exchange, 401, "{\"detail\":\"请先登录\"}"));
		server.createContext("/text-error/", exchange -> reply(exchange, 400, "验证码错误"));
		server.createContext("/empty-error/", exchange -> reply(exchange, 404, ""));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException
	{
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		// For HttpServer, a length of -1 means no body, so the empty-error case sends none at all.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	@Test
	public void successGivesTheBodyAndTheManifestsChannel()
	{
		ResultData data = APIHttp.get(base + "/echo/?a=1", RuntimeEnvironment.getApplication());
		assertTrue(ResultManager.isOk(data));
		assertEquals(200, data.getHttpCode());
		// The channel is appended after the query the caller gave, keeping its own parameter
		// first.
		assertEquals("a=1&channel_id=287", data.getData());
	}

	@Test
	public void failureTakesTheServersMessage()
	{
		ResultData json = Http.get(base + "/json-error/");
		assertFalse(ResultManager.isOk(json));
		assertEquals(401, json.getHttpCode());
		// For a JSON error body, the message is its detail field rather than the whole text.
		assertEquals("请先登录", json.getMessage());

		ResultData text = Http.get(base + "/text-error/");
		assertEquals(400, text.getHttpCode());
		// A body that is not JSON is used whole as the message.
		assertEquals("验证码错误", text.getMessage());
	}

	@Test
	public void failureWithoutTextOrServerSaysTheNetworkIsPoor()
	{
		ResultData empty = Http.get(base + "/empty-error/");
		assertFalse(ResultManager.isOk(empty));
		assertEquals(404, empty.getHttpCode());
		assertEquals("网络不给力", empty.getMessage());

		// Stopping the server first turns the next call into a refused connection rather than an
		// HTTP error.
		server.stop(0);
		ResultData refused = Http.get(base + "/echo/");
		assertFalse(ResultManager.isOk(refused));
		// With no response at all, there is no status to report, so httpCode stays 0.
		assertEquals(0, refused.getHttpCode());
		assertEquals("网络不给力", refused.getMessage());
	}
}
