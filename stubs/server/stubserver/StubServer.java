/*
 * Stub server: a small working replacement for the app's backend, which can't be had here. It
 * serves the IAPI (/iapi/...) and WAPI (/wapi/...) endpoints, the article template zips, uploaded
 * and placeholder files and the 360 weather API over HTTP on 127.0.0.1:80 and HTTPS on
 * 127.0.0.1:443 (key stubs/stubserver.p12), under every host name of stubs/hosts. Its state lives
 * in memory, seeded from stubs/seed.json (see Backend). Started once per JVM by
 * StubServer.start(), from the tests and the start; a test may also read the outbox (SMS codes,
 * mails), mark a phone paid for a fee product, or set the phone the carrier reports.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer
{
	/** Where the running server is kept, JVM-wide (Robolectric may load this class more than once). */
	private static final String RUNNING = "stubserver.running";
	private static final String KEY_STORE = "stubs/stubserver.p12";
	private static final char[] KEY_PASSWORD = "stubpass".toCharArray();

	private final Backend backend;
	private final HttpServer http;
	private final HttpsServer https;

	private StubServer() throws Exception
	{
		backend = new Backend("stubs/seed.json");
		// the address that stubs/hosts gives the app's host names (127.0.0.1)
		InetAddress address = InetAddress.getByName("api.service.example");
		http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		http.createContext("/", this::handle);
		https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE))
		{
			keys.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD);
		// The first provider's TLS: under Robolectric that is Conscrypt, whose presence breaks the
		// JDK's own TLS engine.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		http.start();
		https.start();
	}

	/** Starts the server unless it already runs in this JVM. */
	public static void start()
	{
		synchronized (System.getProperties())
		{
			if (System.getProperties().get(RUNNING) != null)
			{
				return;
			}
			try
			{
				System.getProperties().put(RUNNING, new StubServer());
			}
			catch (Exception e)
			{
				throw new IllegalStateException("stub server did not start", e);
			}
		}
	}

	/** Stops the server, as if it were down; the next start() brings up a new one from the seed. */
	public static void stop()
	{
		synchronized (System.getProperties())
		{
			Object server = System.getProperties().remove(RUNNING);
			if (server != null)
			{
				invoke(server, "shutdown");
			}
		}
	}

	private void shutdown()
	{
		http.stop(0);
		https.stop(0);
	}

	/** What the server would have sent by SMS or mail, oldest first. */
	@SuppressWarnings("unchecked")
	public static List<String> outbox()
	{
		return (List<String>) call("sent");
	}

	/** Marks a phone as having paid for a fee product (the billing stand-in never does). */
	public static void markPaid(String phone, String productCode)
	{
		call("paid", phone + "|" + productCode);
	}

	/** Sets the phone number that /iapi/fee/userphone/ reports (none until a test sets one). */
	public static void setCarrierPhone(String phone)
	{
		call("carrierPhone", phone);
	}

	/** Sets a value (JSON text) in the seed app under a dotted path, e.g. "permissions.users.bob". */
	public static void setAppValue(String path, String json)
	{
		call("appValue", path, json);
	}

	/** The rows the server holds in a table (users, messages, orders...), as JSON texts. */
	@SuppressWarnings("unchecked")
	public static List<String> held(String table)
	{
		return (List<String>) call("rowsOf", table);
	}

	private static Object call(String name, Object... args)
	{
		start();
		return invoke(System.getProperties().get(RUNNING), name, args);
	}

	/** Calls the server through reflection, since Robolectric may load this class twice. */
	private static Object invoke(Object server, String name, Object... args)
	{
		try
		{
			for (Method m : server.getClass().getDeclaredMethods())
			{
				if (m.getName().equals(name))
				{
					m.setAccessible(true);
					return m.invoke(server, args);
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException(name);
	}

	private List<String> sent()
	{
		synchronized (backend)
		{
			return new ArrayList<String>(backend.outbox);
		}
	}

	private void paid(String phoneAndProduct)
	{
		synchronized (backend)
		{
			backend.paid.add(phoneAndProduct);
		}
	}

	private void carrierPhone(String phone)
	{
		synchronized (backend)
		{
			backend.carrierPhone = phone;
		}
	}

	private void appValue(String path, String json) throws Exception
	{
		synchronized (backend)
		{
			backend.setAppValue(path, json);
		}
	}

	private List<String> rowsOf(String table)
	{
		synchronized (backend)
		{
			return backend.rowsOf(table);
		}
	}

	private void handle(HttpExchange exchange)
	{
		try
		{
			Req req = new Req(exchange);
			Reply reply;
			synchronized (backend)
			{
				reply = backend.serve(req);
			}
			if (req.newSession != null)
			{
				String domain = req.host.endsWith(".example") ? "; Domain=.example" : "";
				exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + req.newSession + domain + "; Path=/");
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			exchange.close();
		}
	}

	/** One request: method, host, decoded path, parameters of query and body, uploaded files, session. */
	static final class Req
	{
		final String method;
		final String host;
		final String path;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		final Map<String, String> fileNames = new LinkedHashMap<String, String>();
		String session;
		/** A session id to hand to the client (set by a login). */
		String newSession;

		Req(HttpExchange exchange) throws Exception
		{
			method = exchange.getRequestMethod();
			String h = exchange.getRequestHeaders().getFirst("Host");
			host = h == null ? "localhost" : h.replaceAll(":\\d+$", "");
			path = exchange.getRequestURI().getPath();
			form(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
			{
				multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			}
			else if (body.length > 0)
			{
				form(new String(body, StandardCharsets.UTF_8));
			}
			// The cookie of the session, as the IAPI client sends it or as WAPIHttp passes it on.
			for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
			{
				for (String cookie : cookies.split(";"))
				{
					String[] kv = cookie.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("sessionid"))
					{
						session = kv[1];
					}
				}
			}
		}

		String p(String name)
		{
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}

		List<String> all(String name)
		{
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		private void add(String name, String value)
		{
			params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}

		private void form(String text) throws Exception
		{
			if (text == null || text.isEmpty())
			{
				return;
			}
			for (String pair : text.split("&"))
			{
				String[] kv = pair.split("=", 2);
				add(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}

		/** Splits a multipart/form-data body into string fields and files. */
		private void multipart(byte[] body, String boundary)
		{
			byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, mark, 0);
			while (at >= 0)
			{
				int start = at + mark.length + 2;
				int next = indexOf(body, mark, start);
				if (next < 0 || start >= body.length)
				{
					break;
				}
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
				String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
				if (head.contains("filename="))
				{
					files.put(name, content);
					fileNames.put(name, head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
				}
				else
				{
					add(name, new String(content, StandardCharsets.UTF_8));
				}
				at = next;
			}
		}

		private static int indexOf(byte[] data, byte[] part, int from)
		{
			outer: for (int i = from; i <= data.length - part.length; i++)
			{
				for (int j = 0; j < part.length; j++)
				{
					if (data[i + j] != part[j])
					{
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	/** One answer: status, content type and body. */
	static final class Reply
	{
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Reply(int status, String type, String text)
		{
			this(status, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Merges a JSON object's fields into the row of its id in a table, or adds it as a new row; answers the id. */
	public static int save(String table, String json)
	{
		return (Integer) call("saveTo", table, json);
	}

	private int saveTo(String table, String json) throws Exception
	{
		synchronized (backend)
		{
			return backend.saveRow(table, json);
		}
	}

	/** Adds an entry (JSON) to a list of the seed app (its "pages", "webapps" ...), as its admin would. */
	public static void addToApp(String list, String json)
	{
		call("appendToApp", list, json);
	}

	private void appendToApp(String list, String json) throws Exception
	{
		synchronized (backend)
		{
			backend.appendToApp(list, json);
		}
	}
}
