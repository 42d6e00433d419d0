/*
 * The stub server's backend (see StubServer): one routing table of the app's endpoints, working on
 * state in memory that stubs/seed.json seeds. Users, sessions, profiles, heads, uploads, article
 * groups, articles and their resources, likes, comments, shares, contacts, publications, clicks,
 * messages, points and memberships all change as the app calls it. Successes answer 200 with the
 * bare JSON the app parses; failures answer 4xx with {"message": the text the app shows}.
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps every table in memory as a list of JSONObject rows. Each request goes through serve, which
 * finds the first registered route whose pattern and method match and runs its handler. The
 * handler reads or changes rows through the helpers below, and its result is rendered into the
 * JSON the app parses.
 */
final class Backend
{
	/**
	 * Content type of every JSON answer, including the {"message": ...} failures that serve
	 * builds.
	 */
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	/**
	 * Each name here must also be a key of the seed's "templates" object, or readme's getString
	 * throws and the template list answers 500.
	 */
	private static final String[] TEMPLATES = { "hunpai", "zhuanti", "dianshang" };
	/**
	 * Each pair gives the path segment of a third party's login and bind routes and the user field
	 * that holds that account's id. routes() registers three routes for each pair, and profileJson
	 * echoes these same fields.
	 */
	private static final String[][] THIRD_PARTIES = { { "sina", "uid" }, { "qq", "openid" }, { "weixin", "wx_openid" } };

	/** A failure: its status and the message the app shows. */
	static final class Fail extends RuntimeException
	{
		/**
		 * The HTTP status that serve answers with; the exception's message becomes the "message"
		 * field.
		 */
		final int status;

		Fail(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	/**
	 * Receives the request and the path segments that "{}" captured, in order. A returned Reply
	 * goes out unchanged; anything else goes out as a 200 with its toString as JSON.
	 */
	interface Handler
	{
		Object run(Req r, String[] a) throws Exception;
	}

	/** What would have gone out by SMS or mail. */
	final List<String> outbox = new ArrayList<String>();
	/** "phone|productCode" pairs a test marked paid. */
	final Set<String> paid = new HashSet<String>();
	/** The phone the carrier reports, once a test sets one. */
	String carrierPhone;

	/**
	 * Maps a table name to its rows, in seed order and then insert order, which is the order first
	 * and where scan. A table is made on first use by t, so an unknown name reads as empty.
	 */
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	/**
	 * The highest id used per table. It is seeded with the largest seed id, so ids handed out
	 * later never collide with seed rows.
	 */
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();
	/**
	 * Maps a session token to a user id. login adds tokens and nothing here removes them, so an
	 * earlier token stays valid after a new login.
	 */
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/**
	 * Uploaded bytes keyed by their "/media/..." path; serve answers a GET for these paths before
	 * trying any route.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Each entry is {method, compiled Pattern, Handler}. Registration order decides which route
	 * wins when several patterns match one path.
	 */
	private final List<Object[]> routes = new ArrayList<Object[]>();
	/**
	 * Weather per city code, from the seed; the weather route copies an entry before filling in
	 * dates.
	 */
	private final JSONObject weather;
	/**
	 * Template name to version string, served in readme; the zip route also uses it to check that
	 * a name exists.
	 */
	private final JSONObject templates;
	/**
	 * Read from template.html next to the seed file; "{{name}}" is replaced by the template name
	 * when a zip is built.
	 */
	private final String templateHtml;
	/**
	 * Source of the six-digit SMS codes.
	 */
	private final Random random = new Random();

	Backend(String seedFile) throws Exception
	{
		// Every top-level array of the seed becomes a table of the same name; non-array values
		// such as "weather" and "templates" are read directly instead.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		templateHtml = new String(Files.readAllBytes(Paths.get(seedFile).resolveSibling("template.html")), StandardCharsets.UTF_8);
		weather = seed.getJSONObject("weather");
		templates = seed.getJSONObject("templates");
		// One timestamp shared by all seed rows that lack a ctime, so they sort as made together.
		String loaded = now();
		for (Iterator<String> names = seed.keys(); names.hasNext();)
		{
			String name = names.next();
			// optJSONArray gives null for non-array entries, and the loop condition then skips
			// them.
			JSONArray rows = seed.optJSONArray(name);
			for (int i = 0; rows != null && i < rows.length(); i++)
			{
				JSONObject row = rows.getJSONObject(i);
				// Seed rows without a time were made when the server started.
				if (!row.has("ctime"))
				{
					row.put("ctime", loaded);
				}
				t(name).add(row);
				// A row without an id counts as 0. Example: seed users with ids 1, 2 and 5 leave
				// lastIds at 5, so the next inserted user gets 6.
				lastIds.put(name, Math.max(row.optInt("id"), lastIds.getOrDefault(name, 0)));
			}
		}
		// Every seed user gets the default article and contact groups unless it already owns an
		// article group; article creation and moves rely on those defaults.
		for (JSONObject user : t("users"))
		{
			defaultGroups(user);
		}
		// Routes are registered once here, and their order is fixed for the life of the backend.
		routes();
	}

	Reply serve(Req r)
	{
		try
		{
			// Stored uploads take precedence, and only for GET; any other method on a media path
			// falls through to the routes.
			if (r.method.equals("GET") && files.containsKey(r.path))
			{
				return new Reply(200, typeOf(r.path), files.get(r.path));
			}
			// Set once any pattern matches the path, so a wrong method answers 405 while an
			// unknown path answers 404.
			boolean known = false;
			for (Object[] route : routes)
			{
				Matcher m = ((Pattern) route[1]).matcher(r.path);
				if (!m.matches())
				{
					continue;
				}
				known = true;
				// Patterns are tested in registration order, and the first match with the right
				// method handles the request. Example: GET "/iapi/article/share/" is registered
				// before GET "/iapi/article/{}/", so "share" is never taken as an article id.
				if (route[0].equals(r.method))
				{
					String[] a = new String[m.groupCount()];
					for (int i = 0; i < a.length; i++)
					{
						a[i] = m.group(i + 1);
					}
					Object out = ((Handler) route[2]).run(r, a);
					return out instanceof Reply ? (Reply) out : new Reply(200, JSON, out.toString());
				}
			}
			throw known ? new Fail(405, "不支持的请求方法") : new Fail(404, "页面不存在");
		}
		catch (NumberFormatException e)
		{
			return new Reply(400, JSON, "{\"message\":\"参数不正确\"}");
		}
		catch (Fail f)
		{
			return new Reply(f.status, JSON, "{\"message\":" + JSONObject.quote(f.getMessage()) + "}");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new Reply(500, JSON, "{\"message\":\"服务器错误\"}");
		}
	}

	/** Registers a route; "{}" stands for one path segment (handed to the handler in order), "**" for the rest. */
	private void on(String method, String path, Handler handler)
	{
		// Dots are escaped before "**" is replaced, so the dot that ".*" brings in stays a
		// wildcard. Example: "/static/tmpl/{}.zip" becomes "/static/tmpl/([^/]+)\.zip", and
		// "/static/tmpl/hunpai.zip" gives a[0] "hunpai". matches() requires the whole path to fit.
		routes.add(new Object[] { method, Pattern.compile(path.replace(".", "\\.").replace("{}", "([^/]+)").replace("**", ".*")), handler });
	}

	/**
	 * Literal paths must be registered before the "{}" routes that would also match them, such as
	 * "/iapi/article/thumbnail/" before "/iapi/article/{}/", and "/move/" and "/like/" before
	 * "/iapi/article/{}/{}/".
	 */
	private void routes()
	{
		// ---- users, sign-in, account ----
		on("GET", "/iapi/user/login/", (r, a) -> userJson(me(r)));
		on("POST", "/iapi/user/login/", (r, a) -> {
			// Username and password are compared as stored strings. A successful login puts a new
			// session token on r through login.
			JSONObject user = first("users", u -> u.optString("username").equals(r.p("username")));
			if (user == null || !user.optString("password").equals(r.p("password")))
			{
				throw new Fail(400, "用户名或密码错误");
			}
			login(r, user);
			return userJson(user);
		});
		// One account per device id: a repeated call answers the same user. It is named "kaoke"
		// plus its id (for example kaoke8 when the last user id was 7) with password 1234, and no
		// session is opened.
		on("POST", "/iapi/user/register/auto/", (r, a) -> {
			String device = required(r, "device", "缺少设备标识");
			JSONObject user = first("users", u -> device.equals(u.optString("device")));
			if (user == null)
			{
				user = newUser("kaoke", "1234");
				user.put("device", device);
			}
			return userJson(user);
		});
		on("POST", "/iapi/user/register/", (r, a) -> {
			String name = required(r, "username", "请输入用户名");
			String password = required(r, "password1", "请输入密码");
			// password1 is trimmed by required, but password2 is compared as sent.
			if (!password.equals(r.p("password2")))
			{
				throw new Fail(400, "两次输入的密码不一致");
			}
			if (!"true".equalsIgnoreCase(r.p("agreement")))
			{
				throw new Fail(400, "请先同意用户协议");
			}
			// Rejects names taken by any user and every name starting with "kaoke", which is kept
			// for device accounts.
			checkFreeName(name, null);
			// newUser with no prefix leaves the username empty, so it is set just after.
			JSONObject user = newUser(null, password);
			user.put("username", name);
			// a phone validated by SMS code just before becomes the new account's phone
			JSONObject phone = first("verifiedphones", v -> name.equals(v.optString("mobile")));
			// Happens only when the verified mobile equals the new username and no user already
			// holds that phone as last_name. The verified row is then consumed, so one validation
			// gives at most one account its phone.
			if (phone != null && first("users", u -> name.equals(u.optString("last_name"))) == null)
			{
				t("verifiedphones").remove(phone);
				user.put("last_name", name);
			}
			return userJson(user);
		});
		// an account made by a third-party login has '@' as its name's second character (PersonalEditActivity)
		on("POST", "/iapi/user/register/third/", (r, a) -> userJson(newUser("t@", "1234")));
		for (String[] third : THIRD_PARTIES)
		{
			// Copied into a local variable so the handlers created in this loop capture this
			// pair's field.
			String field = third[1];
			on("POST", "/iapi/user/login/" + third[0] + "/", (r, a) -> {
				String id = required(r, field, "缺少账号标识");
				// A third-party login never creates an account; an unbound id answers 404, and the
				// app must register and bind first.
				JSONObject user = first("users", u -> id.equals(u.optString(field)));
				if (user == null)
				{
					throw new Fail(404, "该账号尚未绑定");
				}
				login(r, user);
				return userJson(user);
			});
			on("POST", "/iapi/user/bind" + third[0] + "/", (r, a) -> {
				JSONObject user = me(r);
				String id = required(r, field, "缺少账号标识");
				JSONObject other = first("users", u -> id.equals(u.optString(field)));
				// Binding an id the same user already holds passes and just rewrites it.
				if (other != null && other != user)
				{
					throw new Fail(400, "该账号已绑定其他用户");
				}
				user.put(field, id);
				return profileJson(user);
			});
			on("DELETE", "/iapi/user/bind" + third[0] + "/{}/", (r, a) -> {
				JSONObject user = me(r);
				// The path segment must equal the bound id. The field is then emptied rather than
				// removed, so profileJson still answers it as "".
				if (!a[0].equals(user.optString(field)))
				{
					throw new Fail(404, "未绑定该账号");
				}
				user.put(field, "");
				return profileJson(user);
			});
		}
		on("GET", "/iapi/ee/user/profile/", (r, a) -> profileJson(me(r)));
		on("PUT", "/iapi/ee/user/profile/", (r, a) -> {
			JSONObject user = me(r);
			// Only parameters that are present change; absent ones keep their stored values.
			for (String key : new String[] { "mood", "gender", "birthday", "prov", "city", "company" })
			{
				if (r.p(key) != null)
				{
					user.put(key, r.p(key));
				}
			}
			if (r.p("head") != null)
			{
				JSONObject head = need("heads", r.p("head"), "头像不存在");
				// Only a system head or one this user uploaded may be chosen; profileJson later
				// resolves the stored id into the head's URLs.
				if (!head.optBoolean("sys") && head.optInt("owner") != user.getInt("id"))
				{
					throw new Fail(403, "不能使用他人的头像");
				}
				user.put("head", head.getInt("id"));
			}
			return profileJson(user);
		});
		on("GET", "/iapi/ee/user/profile/{}/", (r, a) -> {
			// Looks the user up by username or by phone (last_name); the first row that matches
			// either one wins.
			JSONObject user = first("users", u -> a[0].equals(u.optString("username")) || a[0].equals(u.optString("last_name")));
			if (user == null)
			{
				throw new Fail(404, "用户不存在");
			}
			return profileJson(user);
		});
		// put returns the user itself, so the answer shows the new nickname.
		on("PUT", "/iapi/user/sign/", (r, a) -> userJson(me(r).put("first_name", required(r, "first_name", "请输入昵称"))));
		on("POST", "/iapi/user/head/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject head = o("owner", user.getInt("id"), "sys", false);
			// All three sizes are required. Files already stored for earlier sizes stay in files
			// when a later size is missing and the request fails.
			for (String size : new String[] { "50", "100", "320" })
			{
				if (!r.files.containsKey("s" + size))
				{
					throw new Fail(400, "请选择头像");
				}
				head.put("head" + size, store(r, r.files.get("s" + size), "head" + size + ".png"));
			}
			return headJson(insert("heads", head));
		});
		on("GET", "/iapi/user/head/sys/", (r, a) -> list(where("heads", h -> h.optBoolean("sys")), this::headJson));
		on("PUT", "/iapi/user/bindemail/", (r, a) -> {
			JSONObject user = me(r);
			String email = required(r, "email", "请输入邮箱");
			// A loose shape check: one "@" and a dot after it, with no spaces.
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			{
				throw new Fail(400, "邮箱格式不正确");
			}
			// The uniqueness check ignores case and skips the caller, so rebinding one's own
			// address passes.
			if (first("users", u -> email.equalsIgnoreCase(u.optString("email")) && u != user) != null)
			{
				throw new Fail(400, "该邮箱已被其他用户绑定");
			}
			// The email is not set here; it is set only when the link with this 32-character token
			// is opened.
			String token = UUID.randomUUID().toString().replace("-", "");
			insert("mails", o("user", user.getInt("id"), "email", email, "token", token));
			send("mail to " + email + ": 请打开 http://" + r.host + "/iapi/user/bindemail/" + token + "/ 激活邮箱");
			return o();
		});
		on("GET", "/iapi/user/bindemail/{}/", (r, a) -> {
			JSONObject mail = first("mails", m -> a[0].equals(m.optString("token")));
			if (mail == null)
			{
				throw new Fail(404, "激活链接已失效");
			}
			// Removing the row makes the link single-use, so a second visit answers 404.
			t("mails").remove(mail);
			need("users", mail.get("user"), "用户不存在").put("email", mail.getString("email"));
			// Answers an HTML page rather than JSON.
			return new Reply(200, HTML, "<html><body><p>邮箱 " + mail.getString("email") + " 已激活</p></body></html>");
		});
		on("POST", "/iapi/misc/smscode/", (r, a) -> {
			String mobile = mobile(r.p("mobile"));
			// Zero-padded to six digits; nextInt 4821 gives "004821".
			String code = String.format("%06d", random.nextInt(1000000));
			// Dropping earlier codes for this mobile leaves only the newest one valid.
			t("smscodes").removeIf(s -> s.optString("mobile").equals(mobile));
			insert("smscodes", o("mobile", mobile, "code", code, "time", System.currentTimeMillis()));
			send("sms to " + mobile + ": 验证码 " + code + "，5分钟内有效");
			return o();
		});
		on("GET", "/iapi/misc/smscode/validation/{}/{}/", (r, a) -> {
			// checkCode consumes the code. The verified phone row it leaves behind is what
			// register looks for.
			checkCode(a[0], a[1]);
			insert("verifiedphones", o("mobile", a[0]));
			return o();
		});
		on("PUT", "/iapi/user/bindphone/", (r, a) -> {
			JSONObject user = me(r);
			// The phone travels in the last_name parameter, the same field users keep it in.
			String mobile = mobile(r.p("last_name"));
			// The conflict check comes before checkCode, so a rejected phone does not use up the
			// code.
			if (first("users", u -> mobile.equals(u.optString("last_name")) && u != user) != null)
			{
				throw new Fail(400, "该手机号已被其他用户绑定");
			}
			checkCode(mobile, r.p("smscode"));
			return userJson(user.put("last_name", mobile));
		});
		on("PUT", "/iapi/user/password/change/", (r, a) -> {
			JSONObject user = me(r);
			// Passwords are compared as stored plain strings.
			if (!user.optString("password").equals(r.p("old_password")))
			{
				throw new Fail(400, "原密码错误");
			}
			user.put("password", newPassword(r));
			return o();
		});
		on("PUT", "/iapi/user/forget/password/", (r, a) -> {
			String mobile = mobile(r.p("mobile"));
			JSONObject user = first("users", u -> mobile.equals(u.optString("last_name")));
			if (user == null)
			{
				throw new Fail(404, "该手机号未绑定任何用户");
			}
			// Both new passwords are checked before checkCode, so a mismatch leaves the SMS code
			// usable for another try.
			String password = newPassword(r);
			checkCode(mobile, r.p("smscode"));
			user.put("password", password);
			return o();
		});
		on("PUT", "/iapi/user/fix/", (r, a) -> {
			JSONObject user = me(r);
			// Renames only the signed-in user, who must repeat the current username.
			if (!user.optString("username").equals(r.p("old_username")))
			{
				throw new Fail(403, "只能修改当前登录的用户");
			}
			String name = required(r, "new_username", "请输入用户名");
			// Passing the user as self lets them keep their own name, while other taken names and
			// the "kaoke" prefix fail.
			checkFreeName(name, user);
			user.put("password", required(r, "new_pwd", "请输入密码"));
			return userJson(user.put("username", name));
		});

		// ---- the app, its limbs, leafs and publications ----
		on("GET", "/iapi/app/start/", (r, a) -> appJson(app(r)));
		// The app is chosen by the channel_id parameter, as in every route that calls app(r).
		on("GET", "/iapi/misc/domain/", (r, a) -> o("third_share", app(r).optString("third_share")));
		on("GET", "/iapi/client/update/channel/", (r, a) -> {
			JSONObject update = app(r).optJSONObject("update");
			// Only an "android" platform gets the update object, and only when the app has one.
			if (update == null || !"android".equals(r.p("platform")))
			{
				throw new Fail(404, "没有可用的版本");
			}
			return update;
		});
		on("GET", "/iapi/web/app/", (r, a) -> app(r).getJSONArray("webapps"));
		on("GET", "/iapi/dp/page/", (r, a) -> {
			// Deep copy through text so expandLeafs fills in a copy; the stored pages keep bare
			// leaf ids and are expanded again on each request.
			JSONArray pages = new JSONArray(app(r).getJSONArray("pages").toString());
			for (int i = 0; i < pages.length(); i++)
			{
				expandLeafs(pages.getJSONObject(i));
			}
			return pages;
		});
		on("GET", "/iapi/app/publication/tmpl/", (r, a) -> {
			JSONObject out = o();
			for (String name : TEMPLATES)
			{
				out.put(name, readme(r, name));
			}
			return out;
		});
		on("GET", "/static/tmpl/{}.zip", (r, a) -> {
			// A name not in the seed's templates answers 404 before any zip is built.
			if (!templates.has(a[0]))
			{
				throw new Fail(404, "模板不存在");
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Closing the stream writes the zip's central directory, so toByteArray must come
			// after this block, or the archive is unreadable.
			try (ZipOutputStream zip = new ZipOutputStream(bytes))
			{
				zip.putNextEntry(new ZipEntry(a[0] + "/index.html"));
				zip.write(templateHtml.replace("{{name}}", a[0]).getBytes(StandardCharsets.UTF_8));
				zip.putNextEntry(new ZipEntry(a[0] + "/readme.txt"));
				zip.write(readme(r, a[0]).toString().getBytes(StandardCharsets.UTF_8));
			}
			return new Reply(200, "application/zip", bytes.toByteArray());
		});
		on("GET", "/iapi/app/{}/limb/", (r, a) -> {
			// The app is checked first (404 if missing). Its id is then compared as a string with
			// each limb's "app".
			String app = appById(a[0]).optString("id");
			return list(where("limbs", l -> l.optString("app").equals(app)), this::limbJson);
		});
		on("GET", "/iapi/app/{}/shopstore/", (r, a) -> {
			JSONArray out = new JSONArray();
			JSONArray shops = appById(a[0]).getJSONArray("shops");
			for (int i = 0; i < shops.length(); i++)
			{
				JSONObject shop = shops.getJSONObject(i);
				// Shops live inside the app row; each answer adds the master user resolved from
				// the users table.
				out.put(pick(shop, "id", "title", "descr", "ctime", "thumbnail", "streetaddr", "position").put("master", userJson(need("users", shop.get("master"), "用户不存在"))));
			}
			return out;
		});
		on("GET", "/iapi/app/shop/{}/{}/", (r, a) -> {
			JSONObject shop = null;
			for (JSONObject app : t("apps"))
			{
				JSONArray shops = app.getJSONArray("shops");
				for (int i = 0; i < shops.length(); i++)
				{
					// Searches the shops of every app. A later match replaces an earlier one, so
					// the last shop with that id wins.
					shop = a[0].equals(shops.getJSONObject(i).optString("id")) ? shops.getJSONObject(i) : shop;
				}
			}
			if (shop == null)
			{
				throw new Fail(404, "商铺不存在");
			}
			JSONArray items = shop.getJSONArray("items");
			JSONArray out = new JSONArray();
			int page = Integer.parseInt(a[1]);
			// Pages count from 0, ten items each. With 25 items, page 1 gives items 10 to 19, page
			// 2 gives 20 to 24, and page 3 gives an empty list.
			for (int i = page * 10; i < Math.min(items.length(), page * 10 + 10); i++)
			{
				JSONObject item = items.getJSONObject(i);
				JSONArray pubs = new JSONArray();
				for (int j = 0; j < item.getJSONArray("publications").length(); j++)
				{
					pubs.put(pubJson(need("pubs", item.getJSONArray("publications").get(j), "稿件不存在")));
				}
				out.put(o("id", item.get("id"), "title", item.getString("title"), "publications", pubs));
			}
			return out;
		});
		on("GET", "/iapi/app/limb/{}/leafs/", (r, a) -> limbJson(need("limbs", a[0], "板块不存在")));
		on("GET", "/iapi/app/limb/leaf/{}/only/", (r, a) -> leafJson(need("leafs", a[0], "栏目不存在"), true));
		on("GET", "/iapi/app/limb/leaf/{}/top/", (r, a) -> {
			JSONObject leaf = need("leafs", a[0], "栏目不存在");
			JSONArray out = new JSONArray();
			for (JSONObject top : where("leaftops", x -> x.optString("leaf").equals(a[0])))
			{
				// descr is URL-encoded as UTF-8, so spaces become "+". Each entry carries its leaf
				// without the limb.
				out.put(pick(top, "id", "idx", "pid", "link", "img_url").put("descr", URLEncoder.encode(top.optString("descr"), "UTF-8")).put("leaf", leafJson(leaf, false)));
			}
			return out;
		});
		// Increments the row's "clicks" (starting from 0 when absent) and answers an empty object.
		on("POST", "/iapi/app/limb/leaf/click/", (r, a) -> count(need("leafs", r.p("leaf"), "栏目不存在")));
		on("POST", "/iapi/app/publication/click/", (r, a) -> count(need("pubs", r.p("publication"), "稿件不存在")));
		// ctime is compared as text. This works because now() writes "yyyy-MM-dd HH:mm:ss", whose
		// text order is time order; the range includes a[0] and excludes a[1].
		on("GET", "/iapi/app/publication/push/{}/{}/", (r, a) -> list(sortedPubs(p -> p.optBoolean("push") && p.optString("ctime").compareTo(a[0]) >= 0 && p.optString("ctime").compareTo(a[1]) < 0), this::pubJson));
		on("POST", "/iapi/app/publication/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject article = ownArticle(user, r.p("article"));
			JSONObject leaf = need("leafs", r.p("leaf"), "栏目不存在");
			// A readonly leaf refuses contributions. An article may appear at most once per leaf,
			// though it may be published to several leafs.
			if (leaf.optBoolean("readonly"))
			{
				throw new Fail(403, "该栏目不接受投稿");
			}
			if (first("pubs", p -> p.optString("article").equals(article.optString("id")) && p.optString("leaf").equals(leaf.optString("id"))) != null)
			{
				throw new Fail(400, "已发布到该栏目");
			}
			String now = now();
			// idx and ctime both start as now, so a new publication sorts first. structuralid 0
			// means no filter category yet.
			return pubJson(insert("pubs", o("article", article.getInt("id"), "leaf", leaf.getInt("id"), "publisher", user.getInt("id"), "idx", now, "ctime", now, "utime", now, "push", false, "approve", 1, "structuralid", 0)));
		});
		on("GET", "/iapi/app/publication/{}/rel/", (r, a) -> {
			JSONArray rels = new JSONArray();
			JSONArray ids = need("pubs", a[0], "稿件不存在").optJSONArray("rel");
			// Ids in "rel" that no longer name a publication are skipped.
			for (int i = 0; ids != null && i < ids.length(); i++)
			{
				JSONObject pub = find("pubs", ids.get(i));
				if (pub != null)
				{
					rels.put(o("pub", pubJson(pub)));
				}
			}
			return o("pubrels", rels);
		});
		on("GET", "/iapi/app/publication/{}/record/", (r, a) -> {
			JSONArray out = new JSONArray();
			// The path segment is matched against each publication's article id, so this lists
			// every leaf an article is published in.
			for (JSONObject pub : where("pubs", p -> p.optString("article").equals(a[0])))
			{
				JSONObject leaf = need("leafs", pub.get("leaf"), "栏目不存在");
				out.put(o("id", pub.get("id"), "limb", need("limbs", leaf.get("limb"), "板块不存在").getString("title"), "leaf", o("id", leaf.getInt("id"), "title", leaf.getString("title")), "ctime", pub.getString("ctime"), "utime", pub.getString("utime")));
			}
			return out;
		});
		on("GET", "/iapi/app/publication/{}/", (r, a) -> pubJson(need("pubs", a[0], "稿件不存在")));
		on("DELETE", "/iapi/app/publication/{}/", (r, a) -> {
			// ownPub lets either the publisher or the article's owner delete.
			t("pubs").remove(ownPub(me(r), a[0]));
			return o();
		});
		// A non-numeric structuralid makes parseInt throw, which serve answers with 400.
		on("PUT", "/iapi/app/structuralid/publication/{}/", (r, a) -> pubJson(ownPub(me(r), a[0]).put("structuralid", Integer.parseInt(required(r, "structuralid", "请选择分类")))));
		// a[0] is the leaf and a[1] the filter category, "0" for all.
		on("GET", "/iapi/app/leaf/{}/publication/gf/{}/", (r, a) -> list(leafPubs(a[0], a[1]), this::pubJson));
		on("GET", "/iapi/app/{}/publication/{}/{}/{}/{}/", (r, a) -> {
			// mode 2 pages on from the cursor (the idx of the last item shown); else the newest
			List<JSONObject> page = new ArrayList<JSONObject>();
			for (JSONObject pub : leafPubs(a[0], a[4]))
			{
				// a[2] is the page size. In mode 2 only publications whose idx is below the cursor
				// a[3] count. Example: size 10, mode 2: the first ten in newest-first order that
				// are older than the cursor.
				if (page.size() < Integer.parseInt(a[2]) && (!a[1].equals("2") || pub.optString("idx").compareTo(a[3]) < 0))
				{
					page.add(pub);
				}
			}
			return list(page, this::pubJson);
		});
		on("GET", "/iapi/gfilterrelateapp/app/{}/type/quanguo/", (r, a) -> appById(a[0]).getJSONObject("filters"));
		on("POST", "/wapi/st_subscribe/app/{}/", (r, a) -> {
			JSONObject user = me(r);
			appById(a[0]);
			// The list of limbs is kept as the raw parameter text; an absent parameter stores "".
			user.put("subscribed_limbs", r.p("limbs") == null ? "" : r.p("limbs"));
			return o("limbs", user.getString("subscribed_limbs"));
		});

		// ---- statistics ----
		on("POST", "/iapi/ee/user/action/", (r, a) -> record("actions", r, "pub_id", "pub_title", "op"));
		// Like every record call, this saves the named parameters ("" when absent) with the
		// session's user id, or 0 without a session.
		on("POST", "/iapi/client/download/", (r, a) -> record("downloads", r, "os_version", "os_model", "type", "version"));
		on("POST", "/iapi/client/crash/", (r, a) -> record("crashes", r, "platform", "content"));

		// ---- article groups, articles, resources, comments, shares ----
		on("GET", "/iapi/article/group/", (r, a) -> list(where("articlegroups", ownedBy(me(r))), this::groupJson));
		// New groups are never default or system groups, so deleteGroup may remove them.
		on("POST", "/iapi/article/group/", (r, a) -> groupJson(insert("articlegroups", o("owner", me(r).getInt("id"), "title", required(r, "title", "请输入分组名称"), "is_default", false, "systype", false))));
		on("PUT", "/iapi/article/group/{}/", (r, a) -> groupJson(ownGroup("articlegroups", me(r), a[0], "分组不存在").put("title", required(r, "title", "请输入分组名称"))));
		on("DELETE", "/iapi/article/group/{}/", (r, a) -> deleteGroup("articlegroups", "articles", me(r), a[0]));
		// Ownership is checked before listing; articles are sorted by id, newest first, then paged
		// from 1.
		on("GET", "/iapi/article/group/{}/{}/{}/", (r, a) -> {
			ownGroup("articlegroups", me(r), a[0], "分组不存在");
			List<JSONObject> articles = where("articles", x -> x.optString("group").equals(a[0]));
			articles.sort((x, y) -> y.optInt("id") - x.optInt("id"));
			return page(articles, a[1], a[2], this::articleJson);
		});
		on("POST", "/iapi/article/thumbnail/", (r, a) -> {
			JSONObject media = upload(r, "请选择缩略图");
			// Answers only the id and URL, the pair an article's "thumbnail" later holds.
			return o("id", media.getInt("id"), "url", media.getString("url"));
		});
		// The type comes from a parameter here, while "/iapi/article/{}/" takes it from the path.
		on("POST", "/iapi/article/comment/resource/", (r, a) -> newResource(r, required(r, "type", "缺少资源类型")));
		on("GET", "/iapi/article/comment/{}/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject comment = need("comments", a[0], "评论不存在");
			// The comment is visible only if its article is readable by this user. Reading it
			// records this user's read time in the comment's "reads" map.
			readable(user, need("articles", comment.get("article"), "文章不存在"));
			comment.getJSONObject("reads").put(user.getString("id"), now());
			return commentJson(comment, user);
		});
		on("PUT", "/iapi/article/comment/{}/resource/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject comment = need("comments", a[0], "评论不存在");
			// Only the comment's author may attach, and only resources they own, of any of the
			// four types.
			if (comment.getInt("owner") != user.getInt("id"))
			{
				throw new Fail(403, "只能修改自己的评论");
			}
			attach(user, comment, r.p("obj"), "image", "video", "audio", "attach");
			return commentJson(comment, user);
		});
		on("GET", "/iapi/article/share/", (r, a) -> list(received(me(r)), this::shareJson));
		// the list carries no article content: opening a share fetches it, which marks it read
		on("GET", "/iapi/article/share/{}/{}/", (r, a) -> page(received(me(r)), a[0], a[1], s -> {
			JSONObject out = shareJson(s);
			// shareJson builds a fresh article object, so removing content here leaves the stored
			// article whole.
			out.getJSONObject("article").remove("content");
			return out;
		}));
		on("GET", "/iapi/article/share/{}/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject share = ownShare(user, a[0]);
			// Only the recipient's first open sets readtime; the sender opening it, or a later
			// open, changes nothing.
			if (share.getInt("master") == user.getInt("id") && share.optString("readtime").isEmpty())
			{
				share.put("readtime", now());
			}
			return shareJson(share);
		});
		on("DELETE", "/iapi/article/share/{}/", (r, a) -> {
			// Either the sender or the recipient may delete the share, which removes it for both.
			t("shares").remove(ownShare(me(r), a[0]));
			return o();
		});
		on("POST", "/iapi/article/reshare/{}/", (r, a) -> {
			JSONObject user = me(r);
			// Shares the same article again as this user; being sender or recipient of the share
			// is the only check.
			JSONObject share = ownShare(user, a[0]);
			return share(r, user, need("articles", share.get("article"), "文章不存在"));
		});
		// Both copy routes take an article id; copyArticle checks that it is readable and files
		// the copy in the user's default group.
		on("POST", "/iapi/share/{}/article/", (r, a) -> articleJson(copyArticle(r, a[0])));
		on("POST", "/iapi/share/{}/article/by_publication/", (r, a) -> articleJson(copyArticle(r, a[0])));
		on("POST", "/iapi/article/", (r, a) -> {
			JSONObject user = me(r);
			String title = required(r, "title", "请输入标题");
			// An empty or missing group means the user's default article group.
			JSONObject group = r.p("group") == null || r.p("group").isEmpty() ? defaultGroup("articlegroups", user) : ownGroup("articlegroups", user, r.p("group"), "分组不存在");
			// ctype defaults to 1 and must name a row of ctypes, or articleJson answers 404.
			// source is the author's nickname.
			JSONObject article = o("owner", user.getInt("id"), "group", group.getInt("id"), "title", title, "content", r.p("content") == null ? "" : r.p("content"), "descr", r.p("descr") == null ? "" : r.p("descr"), "ctype", r.p("ctype") == null ? 1 : Integer.parseInt(r.p("ctype")), "enable_comment", true, "source", user.optString("first_name"));
			if (r.p("thumbnail") != null && !r.p("thumbnail").isEmpty())
			{
				// The thumbnail parameter is a media id from an earlier upload, stored as its id
				// and URL.
				JSONObject media = need("media", r.p("thumbnail"), "缩略图不存在");
				article.put("thumbnail", o("id", media.getInt("id"), "url", media.getString("url")));
			}
			return articleJson(insert("articles", article.put("utime", now())));
		});
		// Registered after "/iapi/article/thumbnail/", so that path never reaches here as a type.
		on("POST", "/iapi/article/{}/", (r, a) -> newResource(r, a[0]));
		// Works without a session. readable then allows only articles with at least one
		// publication.
		on("GET", "/iapi/article/{}/", (r, a) -> articleJson(readable(meOrNull(r), need("articles", a[0], "文章不存在"))));
		on("DELETE", "/iapi/article/{}/", (r, a) -> {
			JSONObject article = ownArticle(me(r), a[0]);
			for (String table : new String[] { "pubs", "comments", "shares" })
			{
				// Publications, comments and shares of the article go with it; resource rows and
				// stored files stay.
				t(table).removeIf(x -> x.optString("article").equals(a[0]));
			}
			t("articles").remove(article);
			return o();
		});
		on("PUT", "/iapi/article/{}/move/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject article = ownArticle(user, a[0]);
			return articleJson(article.put("group", ownGroup("articlegroups", user, r.p("group"), "分组不存在").getInt("id")));
		});
		// The article must be readable; likes holds user ids, and articleJson answers their count.
		on("PUT", "/iapi/article/{}/like/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject article = readable(user, need("articles", a[0], "文章不存在"));
			JSONArray likes = article.optJSONArray("likes") == null ? new JSONArray() : article.getJSONArray("likes");
			for (int i = 0; i < likes.length(); i++)
			{
				// Each user may like an article once; a second like answers 400.
				if (likes.getInt(i) == user.getInt("id"))
				{
					throw new Fail(400, "您已经赞过了");
				}
			}
			// The array from optJSONArray is the stored one, so put adds to it in place.
			article.put("likes", likes.put(user.getInt("id")));
			return articleJson(article);
		});
		on("GET", "/iapi/article/{}/comment/", (r, a) -> {
			JSONObject user = me(r);
			readable(user, need("articles", a[0], "文章不存在"));
			JSONArray out = new JSONArray();
			for (JSONObject comment : where("comments", c -> c.optString("article").equals(a[0])))
			{
				// Rendered before the read is recorded, so readtime in the answer is the viewer's
				// previous read ("" the first time).
				out.put(commentJson(comment, user));
				comment.getJSONObject("reads").put(user.getString("id"), now());
			}
			return out;
		});
		on("POST", "/iapi/article/{}/comment/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject article = readable(user, need("articles", a[0], "文章不存在"));
			// Comments are allowed when enable_comment is absent.
			if (!article.optBoolean("enable_comment", true))
			{
				throw new Fail(403, "该文章不允许评论");
			}
			// a comment may be only its attachments, which are linked after it is made
			String content = r.p("content") == null ? "" : r.p("content");
			// The author counts as having read their own comment, so it never shows as unread to
			// them.
			JSONObject comment = insert("comments", o("article", article.getInt("id"), "owner", user.getInt("id"), "content", content, "reads", o(user.getString("id"), now())));
			return commentJson(comment, user);
		});
		on("GET", "/iapi/article/{}/share/", (r, a) -> {
			JSONObject user = me(r);
			// Lists only the shares of this article that this user sent.
			return list(where("shares", s -> s.optString("article").equals(a[0]) && s.optInt("op_master") == user.optInt("id")), this::shareJson);
		});
		on("POST", "/iapi/article/{}/share/", (r, a) -> {
			JSONObject user = me(r);
			return share(r, user, readable(user, need("articles", a[0], "文章不存在")));
		});
		// Reached only by second segments that no earlier route took, such as "image". attach
		// accepts only a resource of that exact type.
		on("PUT", "/iapi/article/{}/{}/", (r, a) -> {
			JSONObject user = me(r);
			JSONObject article = ownArticle(user, a[0]);
			attach(user, article, r.p("obj"), a[1]);
			return articleJson(article);
		});

		// ---- contacts ----
		on("GET", "/iapi/contact/group/", (r, a) -> list(where("contactgroups", ownedBy(me(r))), this::groupJson));
		// Contact groups follow the same rules as article groups, with the user's default "我的通讯录"
		// made by defaultGroups.
		on("POST", "/iapi/contact/group/", (r, a) -> groupJson(insert("contactgroups", o("owner", me(r).getInt("id"), "title", required(r, "title", "请输入分组名称"), "is_default", false, "systype", false))));
		on("PUT", "/iapi/contact/group/{}/", (r, a) -> groupJson(ownGroup("contactgroups", me(r), a[0], "分组不存在").put("title", required(r, "title", "请输入分组名称"))));
		on("DELETE", "/iapi/contact/group/{}/", (r, a) -> deleteGroup("contactgroups", "contacts", me(r), a[0]));
		// Each contact is answered with its whole group object.
		on("GET", "/iapi/contact/", (r, a) -> list(where("contacts", ownedBy(me(r))), this::contactJson));
		on("POST", "/iapi/contact/", (r, a) -> {
			JSONObject user = me(r);
			// New contacts start with empty profile fields; contactFields then fills in name,
			// phone and group.
			return contactJson(insert("contacts", contactFields(r, user, null, o("owner", user.getInt("id"), "gender", "", "prov", "", "city", "", "birthday", "", "tag_list", new JSONArray()))));
		});
		on("PUT", "/iapi/contact/{}/", (r, a) -> {
			JSONObject user = me(r);
			// ownGroup works for any owner-keyed table, so it checks the contact's owner here as
			// well.
			JSONObject contact = ownGroup("contacts", user, a[0], "联系人不存在");
			return contactJson(contactFields(r, user, contact, contact));
		});
		on("DELETE", "/iapi/contact/{}/", (r, a) -> {
			// Removes only the user's own contact; another user's id answers 404, the same as a
			// missing one.
			t("contacts").remove(ownGroup("contacts", me(r), a[0], "联系人不存在"));
			return o();
		});

		// ---- message center and message box ----
		on("GET", "/iapi/messagecenter/message/{}/", (r, a) -> {
			JSONObject user = me(r);
			// Answers messages to everyone or to this user with a ctime strictly after a[0],
			// compared as text.
			return list(where("messages", m -> (m.optBoolean("isall") || m.optInt("receiver") == user.optInt("id")) && m.optString("ctime").compareTo(a[0]) > 0), this::messageJson);
		});
		on("POST", "/iapi/messagecenter/message/admin/", (r, a) -> {
			JSONObject user = me(r);
			// The admin message goes to the master of the app picked by channel_id. Its content is
			// stored as JSON text holding one "content" field.
			JSONObject message = o("title", required(r, "title", "请输入标题"), "content", o("content", r.p("content") == null ? "" : r.p("content")).toString(), "link", "", "sender", user.getInt("id"), "receiver", app(r).getInt("master"), "isadmin", true, "isclient", true, "isall", false, "ctime", now());
			return messageJson(insert("messages", message));
		});
		on("GET", "/iapi/messagebox/list/", (r, a) -> {
			JSONObject user = me(r);
			int id = user.getInt("id");
			// True when the article has a comment by someone else whose reads map lacks this
			// user's id.
			Predicate<JSONObject> unreadComments = article -> first("comments", c -> c.optString("article").equals(article.optString("id")) && c.optInt("owner") != id && !c.optJSONObject("reads").has(String.valueOf(id))) != null;
			JSONArray shareComments = new JSONArray();
			// Shares this user sent or received, counted only when the article belongs to someone
			// else.
			for (JSONObject share : where("shares", s -> s.optInt("master") == id || s.optInt("op_master") == id))
			{
				JSONObject article = find("articles", share.get("article"));
				if (article != null && article.getInt("owner") != id && unreadComments.test(article))
				{
					shareComments.put(shareJson(share));
				}
			}
			// The three lists are: own articles with unread comments, shares with unread comments,
			// and received shares never opened.
			return o("unread_article_comment_list", list(where("articles", a2 -> a2.optInt("owner") == id && unreadComments.test(a2)), this::articleJson), "unread_share_comment_list", shareComments, "unread_share_list", list(where("shares", s -> s.optInt("master") == id && s.optString("readtime").isEmpty()), this::shareJson));
		});

		// ---- uploads ----
		on("POST", "/iapi/media/", (r, a) -> mediaJson(upload(r, "请选择文件")));

		// ---- points, permissions, web apps, UI configuration, chat lists ----
		on("GET", "/wapi/pointmanage/app/{}/", (r, a) -> appById(a[0]).getJSONArray("pointrules"));
		// Users with no "point" field answer 0.
		on("GET", "/iapi/ee/user/point/", (r, a) -> o("point", me(r).optInt("point")));
		on("POST", "/wapi/pointmanage/record/", (r, a) -> {
			// WAPI calls may come without a session, and then name the user by "username".
			JSONObject user = wapiUser(r);
			JSONObject app = appById(r.p("app"));
			String type = required(r, "content_type", "缺少积分类型");
			JSONObject rule = null;
			JSONArray rules = app.getJSONArray("pointrules");
			for (int i = 0; i < rules.length(); i++)
			{
				JSONObject x = rules.getJSONObject(i);
				// Among the rules of this content type that are both enabled and open, the last
				// one wins.
				rule = x.optString("content_type").equals(type) && x.optBoolean("status") && x.optBoolean("openstatus") ? x : rule;
			}
			if (rule == null)
			{
				throw new Fail(400, "该积分规则未开启");
			}
			// The first ten characters of now() are the day, which a signin record's ctime must
			// start with.
			String today = now().substring(0, 10);
			// register is granted once ever and signin once per day; any other type may be
			// recorded without limit.
			JSONObject done = first("pointrecords", p -> p.optInt("user") == user.optInt("id") && p.optString("content_type").equals(type) && (type.equals("register") || type.equals("signin") && p.optString("ctime").startsWith(today)));
			if (done != null)
			{
				throw new Fail(400, type.equals("signin") ? "今天的1次赠送次数已用完" : "注册积分已赠送");
			}
			// A "reduce" rule subtracts its points.
			int point = rule.optString("point_type").equals("reduce") ? -rule.optInt("point") : rule.optInt("point");
			// The balance never goes below zero. With 3 points and a reduce rule of 5, the result
			// would be -2, so the call fails and nothing is recorded.
			if (user.optInt("point") + point < 0)
			{
				throw new Fail(400, "积分不足");
			}
			user.put("point", user.optInt("point") + point);
			insert("pointrecords", o("user", user.getInt("id"), "app", app.getInt("id"), "content_type", type, "point", point));
			return o("point", user.getInt("point"));
		});
		on("GET", "/wapi/permission/client/user/{}/app/{}/", (r, a) -> {
			if (first("users", u -> u.optString("username").equals(a[0])) == null)
			{
				throw new Fail(404, "用户不存在");
			}
			JSONObject permissions = appById(a[1]).getJSONObject("permissions");
			// A per-username entry overrides the app's default permissions.
			JSONObject own = permissions.getJSONObject("users").optJSONObject(a[0]);
			return own != null ? own : permissions.getJSONObject("default");
		});
		on("GET", "/wapi/carousel/banner/app/{}/", (r, a) -> appById(a[0]).getJSONArray("carousels"));
		on("GET", "/wapi/diyfuncbar/app/{}/", (r, a) -> {
			// An app without a function bar answers 404.
			JSONObject bar = appById(a[0]).optJSONObject("funcbar");
			if (bar == null)
			{
				throw new Fail(404, "未设置功能栏");
			}
			return bar;
		});
		on("GET", "/wapi/customerservice/customerservice/csgroup/app/{}/", (r, a) -> appById(a[0]).getJSONArray("csgroups"));
		on("GET", "/wapi/groupchat/groupchat/app/{}/", (r, a) -> {
			JSONObject user = meOrNull(r);
			JSONArray groups = appById(a[0]).getJSONArray("groupchats");
			JSONArray out = new JSONArray();
			for (int i = 0; i < groups.length(); i++)
			{
				JSONObject group = groups.getJSONObject(i);
				// Without a session, or without a membership row, a group shows "apply".
				JSONObject member = user == null ? null : first("members", m -> m.optInt("user") == user.optInt("id") && m.optString("group").equals(group.optString("id")));
				out.put(pick(group, "id", "title", "roomname", "headphoto").put("groupstatus", member == null ? "apply" : member.getString("status")));
			}
			return out;
		});
		on("PUT", "/wapi/groupchat/user/groupchat/{}/", (r, a) -> {
			JSONObject user = wapiUser(r);
			JSONArray groups = appById(r.p("app")).getJSONArray("groupchats");
			JSONObject group = null;
			for (int i = 0; i < groups.length(); i++)
			{
				// A later group with the same id replaces an earlier match, as in the shop lookup.
				group = a[0].equals(groups.getJSONObject(i).optString("id")) ? groups.getJSONObject(i) : group;
			}
			if (group == null)
			{
				throw new Fail(404, "群组不存在");
			}
			String groupId = group.getString("id");
			// The user's existing membership row in this group is always removed first, so each
			// call leaves at most one row.
			t("members").removeIf(m -> m.optInt("user") == user.optInt("id") && m.optString("group").equals(groupId));
			if ("applying".equals(r.p("userstatus")))
			{
				// An open group admits at once; any other waits for its owner.
				String status = group.optBoolean("open") ? "applied" : "applying";
				insert("members", o("user", user.getInt("id"), "group", groupId, "status", status));
				return o("groupstatus", status);
			}
			// "apply" means leaving, which the removal above has already done.
			if (!"apply".equals(r.p("userstatus")))
			{
				throw new Fail(400, "状态不正确");
			}
			return o("groupstatus", "apply");
		});

		// ---- billing (unpaid unless a test marked it paid) ----
		on("GET", "/iapi/fee/userphone/", (r, a) -> {
			// carrierPhone stays null until a test sets it, and until then this answers 404.
			if (carrierPhone == null)
			{
				throw new Fail(404, "未能获取手机号码");
			}
			// The number is answered with the "86" country code in front.
			return o("mobile", "86" + carrierPhone);
		});
		// "0" means paid and "1" unpaid; the key is "phone|productCode", matched against what
		// tests put in paid.
		on("POST", "/iapi/fee/auth/", (r, a) -> o("result", paid.contains(r.p("phoneNumber") + "|" + r.p("productCode")) ? "0" : "1"));
		on("POST", "/iapi/fee/order/", (r, a) -> {
			// Every order is recorded, paid or not, and answers like the auth check.
			record("orders", r, "phoneNumber", "productCode", "operator");
			return o("result", paid.contains(r.p("phoneNumber") + "|" + r.p("productCode")) ? "0" : "1");
		});

		// ---- outside the backend: weather, placeholder images, the app's web pages ----
		on("GET", "/api_weather_info.php", (r, a) -> {
			// A missing code looks up "", which no city should use.
			JSONObject city = weather.optJSONObject(r.p("code") == null ? "" : r.p("code"));
			if (city == null)
			{
				throw new Fail(404, "城市不存在");
			}
			// Works on a copy so the dates filled in below never change the seed data.
			city = new JSONObject(city.toString());
			JSONArray days = city.getJSONArray("weather");
			for (int i = 0; i < days.length(); i++)
			{
				// Day i is dated today plus i days, in the server's local time zone.
				days.getJSONObject(i).put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + i * 86400000L)));
			}
			// JSONP: the body is the _jsonp callback name followed by the city in parentheses;
			// without a callback it is "(" + city + ")".
			return new Reply(200, "application/javascript; charset=utf-8", (r.p("_jsonp") == null ? "" : r.p("_jsonp")) + "(" + city + ")");
		});
		on("GET", "/static/img/{}.png", (r, a) -> {
			// Only six hex digits are accepted; anything else answers 404.
			if (!a[0].matches("[0-9a-fA-F]{6}"))
			{
				throw new Fail(404, "图片不存在");
			}
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			// The hex digits are the RGB value: "ff0000" fills the 64 by 64 image with red.
			g.setColor(new Color(Integer.parseInt(a[0], 16)));
			g.fillRect(0, 0, 64, 64);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return new Reply(200, "image/png", png.toByteArray());
		});
		// Any path under /site/ answers the same placeholder page, which echoes the path.
		on("GET", "/site/**", (r, a) -> new Reply(200, HTML, "<html><head><meta charset=\"utf-8\"></head><body><h1>考客</h1><p>" + r.path + "</p></body></html>"));

		// ---- role permissions (pub_base) of a user in an app ----
		on("GET", "/wapi/permissionmanage/userprofilepermission/app/{}/username/{}/", (r, a) -> list(where("rolepermissions", p -> p.optString("app").equals(appById(a[0]).optString("id")) && p.optString("user").equals(a[1])), this::rolePermissionJson));
	}

	// ---- tables ----

	private List<JSONObject> t(String name)
	{
		// Creates the table's list on first use, so reading an unknown table gives an empty list
		// rather than null.
		return tables.computeIfAbsent(name, k -> new ArrayList<JSONObject>());
	}

	private JSONObject find(String table, Object id)
	{
		// Ids are compared as text, so an int 3 and a path segment "3" match the same row.
		return first(table, x -> x.optString("id").equals(String.valueOf(id)));
	}

	private JSONObject need(String table, Object id, String message)
	{
		// A null id counts as not found. With a null message the caller gets null back instead of
		// a 404.
		JSONObject row = id == null ? null : find(table, id);
		if (row == null && message != null)
		{
			throw new Fail(404, message);
		}
		return row;
	}

	/**
	 * Returns the first row in table order that passes the test, or null.
	 */
	private JSONObject first(String table, Predicate<JSONObject> test)
	{
		for (JSONObject row : t(table))
		{
			if (test.test(row))
			{
				return row;
			}
		}
		return null;
	}

	/**
	 * Returns a new list, so callers may sort it without reordering the table.
	 */
	private List<JSONObject> where(String table, Predicate<JSONObject> test)
	{
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : t(table))
		{
			if (test.test(row))
			{
				rows.add(row);
			}
		}
		return rows;
	}

	private JSONObject insert(String table, JSONObject row) throws Exception
	{
		// Ids grow by one per table and are never reused after a delete. Any id already in the row
		// is overwritten.
		int id = lastIds.getOrDefault(table, 0) + 1;
		lastIds.put(table, id);
		row.put("id", id);
		// A ctime already present is kept, which is why copyArticle removes the source's before
		// inserting.
		if (!row.has("ctime"))
		{
			row.put("ctime", now());
		}
		t(table).add(row);
		return row;
	}

	/**
	 * Turns one row into what the app parses; list applies it to each row in order.
	 */
	private interface Render
	{
		Object of(JSONObject row) throws Exception;
	}

	private static JSONArray list(List<JSONObject> rows, Render render) throws Exception
	{
		JSONArray out = new JSONArray();
		for (JSONObject row : rows)
		{
			out.put(render.of(row));
		}
		return out;
	}

	/** Page {@code page} (from 1) of {@code count} rows: {"idx", "pagenum", "articles"}. */
	private static JSONObject page(List<JSONObject> rows, String page, String count, Render render) throws Exception
	{
		// page counts from 1, and values below 1 are treated as 1. Example: page "2" and count
		// "10" over 25 rows take rows 10 to 19, and pagenum is (25 + 9) / 10 = 3.
		int from = (Math.max(1, Integer.parseInt(page)) - 1) * Integer.parseInt(count);
		List<JSONObject> part = rows.subList(Math.min(rows.size(), from), Math.min(rows.size(), from + Integer.parseInt(count)));
		// idx echoes the page text as it was sent.
		return o("idx", page, "pagenum", (rows.size() + Integer.parseInt(count) - 1) / Integer.parseInt(count), "articles", list(part, render));
	}

	/**
	 * Arguments alternate key, value. org.json drops a key whose value is null, so such a pair
	 * adds nothing.
	 */
	private static JSONObject o(Object... keysAndValues) throws Exception
	{
		JSONObject out = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			out.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return out;
	}

	/**
	 * Copies only keys the row has. Nested objects are the row's own instances, so changing them
	 * in an answer would change the table.
	 */
	private static JSONObject pick(JSONObject from, String... keys) throws Exception
	{
		JSONObject out = new JSONObject();
		for (String key : keys)
		{
			if (from.has(key))
			{
				out.put(key, from.get(key));
			}
		}
		return out;
	}

	private static String now()
	{
		// Local time in a fixed-width format, so comparing these strings as text orders them by
		// time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private void send(String message)
	{
		// Kept in memory so tests can read what would have been sent.
		outbox.add(message);
		System.out.println("[stub server outbox] " + message);
	}

	private JSONObject record(String table, Req r, String... keys) throws Exception
	{
		JSONObject row = new JSONObject();
		for (String key : keys)
		{
			// Missing parameters are stored as "".
			row.put(key, r.p(key) == null ? "" : r.p(key));
		}
		JSONObject user = meOrNull(r);
		insert(table, row.put("user", user == null ? 0 : user.getInt("id")));
		return o();
	}

	private static JSONObject count(JSONObject row) throws Exception
	{
		// Starts from 0 when the row has no "clicks" field.
		row.put("clicks", row.optInt("clicks") + 1);
		return o();
	}

	private static String required(Req r, String name, String message)
	{
		String value = r.p(name);
		// Blank and missing are treated alike; the value is returned trimmed.
		if (value == null || value.trim().isEmpty())
		{
			throw new Fail(400, message);
		}
		return value.trim();
	}

	// ---- users and sessions ----

	private JSONObject meOrNull(Req r)
	{
		// No session token, or a token that login never handed out, gives null.
		Integer id = r.session == null ? null : sessions.get(r.session);
		return id == null ? null : find("users", id);
	}

	private JSONObject me(Req r)
	{
		JSONObject user = meOrNull(r);
		if (user == null)
		{
			// Answers 401 when no user is signed in.
			throw new Fail(401, "请先登录");
		}
		return user;
	}

	/** The user of a WAPI call: the session's, else the one its "username" names. */
	private JSONObject wapiUser(Req r)
	{
		// A session, when present, wins over the "username" parameter.
		JSONObject user = meOrNull(r);
		if (user == null)
		{
			user = first("users", u -> u.optString("username").equals(r.p("username")));
		}
		if (user == null)
		{
			throw new Fail(404, "用户不存在");
		}
		return user;
	}

	private void login(Req r, JSONObject user) throws Exception
	{
		// A new 32-character token on every login. It reaches the client through r.newSession, and
		// sessions maps it to the user.
		r.newSession = UUID.randomUUID().toString().replace("-", "");
		sessions.put(r.newSession, user.getInt("id"));
	}

	/** A new user; a name prefix (kaoke for device users) gets the user's id appended. */
	private JSONObject newUser(String prefix, String password) throws Exception
	{
		// New users get the first system head, or 0 if there is none.
		JSONObject head = first("heads", h -> h.optBoolean("sys"));
		JSONObject user = insert("users", o("password", password, "first_name", "", "last_name", "", "gender", "true", "mood", "", "birthday", "", "prov", "", "city", "", "company", "", "email", "", "point", 0, "head", head == null ? 0 : head.getInt("id")));
		// The id exists only after insert, so the prefix is joined here: prefix "t@" and id 12
		// give "t@12". A null prefix leaves the name for the caller to set.
		user.put("username", prefix == null ? "" : prefix + user.getInt("id"));
		// Every new user gets the default groups that article and contact creation fall back on.
		defaultGroups(user);
		return user;
	}

	private void defaultGroups(JSONObject user) throws Exception
	{
		// Only article groups are checked; when the user has none, both default groups are created
		// together.
		if (first("articlegroups", ownedBy(user)) == null)
		{
			insert("articlegroups", o("owner", user.getInt("id"), "title", "我的收藏", "is_default", true, "systype", true));
			insert("contactgroups", o("owner", user.getInt("id"), "title", "我的通讯录", "is_default", true, "systype", true));
		}
	}

	private void checkFreeName(String name, JSONObject self)
	{
		// self is skipped so a user may keep their own name.
		if (name.startsWith("kaoke") || first("users", u -> u.optString("username").equals(name) && u != self) != null)
		{
			throw new Fail(400, "用户名已存在");
		}
	}

	private static String mobile(String value)
	{
		// Accepts only 11 digits starting with 1, after trimming.
		if (value == null || !value.trim().matches("1\\d{10}"))
		{
			throw new Fail(400, "手机号码格式不正确");
		}
		return value.trim();
	}

	/** Takes a valid SMS code (sent to this mobile within 5 minutes), else fails. */
	private void checkCode(String mobile, String code)
	{
		// A code counts only for its mobile and for five minutes (300000 ms) after it was sent.
		JSONObject sms = first("smscodes", s -> s.optString("mobile").equals(mobile) && s.optString("code").equals(code) && System.currentTimeMillis() - s.optLong("time") < 5 * 60000);
		if (sms == null)
		{
			throw new Fail(400, "验证码错误");
		}
		// A used code is removed, so each code works once.
		t("smscodes").remove(sms);
	}

	private static String newPassword(Req r)
	{
		// new_password1 is trimmed by required, while new_password2 is compared as sent.
		String password = required(r, "new_password1", "请输入新密码");
		if (!password.equals(r.p("new_password2")))
		{
			throw new Fail(400, "两次输入的密码不一致");
		}
		return password;
	}

	// ---- ownership and access ----

	private static Predicate<JSONObject> ownedBy(JSONObject user)
	{
		// A row without an owner reads as 0, and no user has that id.
		return row -> row.optInt("owner") == user.optInt("id");
	}

	/** A row of a user-owned table (a group or a contact) that belongs to the user. */
	private JSONObject ownGroup(String table, JSONObject user, Object id, String message)
	{
		// Another user's row answers 404 with the same message as a missing one.
		JSONObject row = need(table, id, message);
		if (!ownedBy(user).test(row))
		{
			throw new Fail(404, message);
		}
		return row;
	}

	/** Deletes a group of the user's other than the default one, whose rows move to the default. */
	private JSONObject deleteGroup(String table, String rows, JSONObject user, String id) throws Exception
	{
		JSONObject group = ownGroup(table, user, id, "分组不存在");
		// The default group, made by defaultGroups, can never be deleted.
		if (group.optBoolean("is_default"))
		{
			throw new Fail(400, "默认分组不能删除");
		}
		for (JSONObject row : where(rows, x -> x.optString("group").equals(id)))
		{
			// For example, the articles of a deleted article group go to that user's "我的收藏" group.
			row.put("group", defaultGroup(table, user).getInt("id"));
		}
		t(table).remove(group);
		return o();
	}

	private JSONObject defaultGroup(String table, JSONObject user)
	{
		// The user's default group in the given table, or null.
		return first(table, g -> ownedBy(user).test(g) && g.optBoolean("is_default"));
	}

	private JSONObject ownArticle(JSONObject user, Object id)
	{
		// A missing article answers 404, while someone else's answers 403.
		JSONObject article = need("articles", id, "文章不存在");
		if (!ownedBy(user).test(article))
		{
			throw new Fail(403, "只能操作自己的文章");
		}
		return article;
	}

	private JSONObject ownPub(JSONObject user, String id)
	{
		JSONObject pub = need("pubs", id, "稿件不存在");
		JSONObject article = find("articles", pub.opt("article"));
		// Either the one who published it or the owner of its article may change it.
		if (pub.optInt("publisher") != user.optInt("id") && (article == null || !ownedBy(user).test(article)))
		{
			throw new Fail(403, "只能操作自己发布的稿件");
		}
		return pub;
	}

	/** A share the user sent or received. */
	private JSONObject ownShare(JSONObject user, String id)
	{
		JSONObject share = need("shares", id, "分享不存在");
		// Only the sender (op_master) or the recipient (master) may see the share; anyone else
		// gets 404.
		if (share.optInt("master") != user.optInt("id") && share.optInt("op_master") != user.optInt("id"))
		{
			throw new Fail(404, "分享不存在");
		}
		return share;
	}

	/** The article, if the user may read it: the owner's, published, or shared to the user. */
	private JSONObject readable(JSONObject user, JSONObject article)
	{
		String id = article.optString("id");
		int userId = user == null ? -1 : user.optInt("id");
		// Readable when the user owns the article, when it has any publication in any leaf, or
		// when it was shared to the user. A null user gets id -1, which matches no owner or
		// recipient, so only published articles pass.
		if (article.optInt("owner") != userId && first("pubs", p -> p.optString("article").equals(id)) == null
				&& first("shares", s -> s.optString("article").equals(id) && s.optInt("master") == userId) == null)
		{
			throw new Fail(404, "文章不存在");
		}
		return article;
	}

	private List<JSONObject> received(JSONObject user)
	{
		// Shares received by the user, newest first by id.
		List<JSONObject> shares = where("shares", s -> s.optInt("master") == user.optInt("id"));
		shares.sort((x, y) -> y.optInt("id") - x.optInt("id"));
		return shares;
	}

	// ---- articles, resources, shares, contacts ----

	/** Stores an uploaded file and answers its URL on the host that was called. */
	private String store(Req r, byte[] data, String name)
	{
		// files.size() + 1 gives each file its own folder, and characters outside letters, digits,
		// ".", "_" and "-" become "_". Example: the third stored file "my pic.png" gets
		// "/media/3/my_pic.png".
		String path = "/media/" + (files.size() + 1) + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(path, data);
		// The URL uses the host the request came in on, so the app fetches the file from the same
		// server.
		return "http://" + r.host + path;
	}

	private static String typeOf(String path)
	{
		// The text after the last dot, lowercased; a path without a dot ends with
		// "application/octet-stream".
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		return ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("gif") ? "image/gif" : ext.equals("mp4") ? "video/mp4" : ext.equals("amr") ? "audio/amr" : "application/octet-stream";
	}

	private JSONObject upload(Req r, String missing) throws Exception
	{
		JSONObject user = me(r);
		// The file must come in the "imgFile" field, whatever its kind.
		byte[] data = r.files.get("imgFile");
		if (data == null)
		{
			throw new Fail(400, missing);
		}
		String name = r.fileNames.get("imgFile");
		// The title defaults to the file name and ftype to "image"; size is the byte count.
		JSONObject media = o("owner", user.getInt("id"), "title", r.p("title") == null ? name : r.p("title"), "ftype", r.p("ftype") == null ? "image" : r.p("ftype"), "source", r.p("source") == null ? "" : r.p("source"), "size", data.length);
		return insert("media", media.put("url", store(r, data, name)));
	}

	private static JSONObject mediaJson(JSONObject media) throws Exception
	{
		String url = media.getString("url");
		// Images become an img tag and anything else a link titled with the media title. Size is
		// answered as text.
		String html = media.getString("ftype").equals("image") ? "<img src=\"" + url + "\"/>" : "<a href=\"" + url + "\">" + media.optString("title") + "</a>";
		return pick(media, "id", "ctime", "title", "ftype").put("mediaHtml", html).put("mediaDetail", o("url", url, "size", String.valueOf(media.getInt("size"))));
	}

	/** An article or comment resource (image, video, audio, attach) made of an uploaded file. */
	private JSONObject newResource(Req r, String type) throws Exception
	{
		JSONObject user = me(r);
		// An unknown type answers 404, which also covers a path like "/iapi/article/other/".
		if (!type.matches("image|video|audio|attach"))
		{
			throw new Fail(404, "资源类型不正确");
		}
		JSONObject media = need("media", r.p("obj"), "文件不存在");
		// An "imgFile" sent along becomes the resource's thumbnail; without one it is "".
		String thumbnail = r.files.containsKey("imgFile") ? store(r, r.files.get("imgFile"), r.fileNames.get("imgFile")) : "";
		JSONObject resource = insert("resources", o("owner", user.getInt("id"), "type", type, "descr", r.p("descr") == null ? "" : r.p("descr"), "thumbnail", thumbnail, "obj", o("url", media.getString("url"), "title", media.optString("title"))));
		return o("id", resource.getInt("id"));
	}

	/** Adds the user's resource to the lists of an article or a comment. */
	private void attach(JSONObject user, JSONObject target, String resourceId, String... types) throws Exception
	{
		JSONObject resource = need("resources", resourceId, "资源不存在");
		// The resource must be the user's own and of one of the allowed types.
		if (!ownedBy(user).test(resource) || !java.util.Arrays.asList(types).contains(resource.getString("type")))
		{
			throw new Fail(400, "资源不正确");
		}
		// The list is the type plus "s", so "image" goes to "images". The same id may be added
		// twice.
		String key = resource.getString("type") + "s";
		target.put(key, (target.optJSONArray(key) == null ? new JSONArray() : target.getJSONArray(key)).put(resource.getInt("id")));
	}

	/** Saves a copy of a readable article (shared or published) into the user's default group. */
	private JSONObject copyArticle(Req r, String articleId) throws Exception
	{
		JSONObject user = me(r);
		JSONObject source = readable(user, need("articles", articleId, "文章不存在"));
		// A deep copy through text. Resource lists still name the same resource rows as the
		// source.
		JSONObject copy = new JSONObject(source.toString());
		copy.remove("likes");
		// Without likes or ctime the copy starts unliked, and insert gives it a fresh id and
		// ctime.
		copy.remove("ctime");
		copy.put("owner", user.getInt("id")).put("group", defaultGroup("articlegroups", user).getInt("id")).put("utime", now());
		if (r.p("title") != null && !r.p("title").trim().isEmpty())
		{
			copy.put("title", r.p("title").trim());
		}
		return insert("articles", copy);
	}

	/** Shares an article to the users whose phones are among ckfriends; others get an SMS if asked. */
	private JSONObject share(Req r, JSONObject user, JSONObject article) throws Exception
	{
		// All values of "ckfriends". Each one is matched against a user's phone (last_name) or
		// username.
		List<String> phones = r.all("ckfriends");
		if (phones.isEmpty())
		{
			throw new Fail(400, "请选择要分享的好友");
		}
		JSONArray shares = new JSONArray();
		for (String phone : phones)
		{
			JSONObject friend = first("users", u -> phone.equals(u.optString("last_name")) || phone.equals(u.optString("username")));
			if (friend != null)
			{
				// Each registered friend gets a share row of their own, with an empty readtime
				// meaning unread.
				shares.put(shareJson(insert("shares", o("article", article.getInt("id"), "master", friend.getInt("id"), "op_master", user.getInt("id"), "readtime", ""))));
			}
			else if ("true".equalsIgnoreCase(r.p("enable_sms")))
			{
				send("sms to " + phone + ": " + nameOf(user) + " 与您分享了《" + article.optString("title") + "》");
			}
		}
		// Fails only when nobody was registered and SMS was not asked for. Example: two phones
		// with one registered give one share and no error.
		if (shares.length() == 0 && !"true".equalsIgnoreCase(r.p("enable_sms")))
		{
			throw new Fail(400, "所选好友尚未注册，请选择短信通知");
		}
		return o("shares", shares);
	}

	private JSONObject contactFields(Req r, JSONObject user, JSONObject self, JSONObject contact) throws Exception
	{
		String title = required(r, "title", "请输入联系人姓名");
		String phone = required(r, "phone", "请输入联系人电话");
		// A user may not keep two contacts with the same phone. self excludes the contact being
		// edited.
		if (first("contacts", c -> ownedBy(user).test(c) && c.optString("phone").equals(phone) && c != self) != null)
		{
			throw new Fail(400, "该联系人已存在");
		}
		// An empty or missing group means the user's default contact group.
		JSONObject group = r.p("group") == null || r.p("group").isEmpty() ? defaultGroup("contactgroups", user) : ownGroup("contactgroups", user, r.p("group"), "分组不存在");
		return contact.put("title", title).put("phone", phone).put("group", group.getInt("id"));
	}

	// ---- the app and its channel tree ----

	private JSONObject app(Req r)
	{
		// The app whose "channel" equals the channel_id parameter; the first match wins.
		JSONObject app = first("apps", x -> x.optString("channel").equals(r.p("channel_id")));
		if (app == null)
		{
			throw new Fail(404, "应用不存在");
		}
		return app;
	}

	private JSONObject appById(String id)
	{
		// Apps named by id in the path answer 404 when missing.
		return need("apps", id, "应用不存在");
	}

	private JSONObject appJson(JSONObject app) throws Exception
	{
		JSONObject out = pick(app, "id", "title", "app_url", "show_shop", "home", "sidebar", "registertype", "fee");
		// The master must exist in users, or the start call answers 404.
		out.put("master", userJson(need("users", app.get("master"), "用户不存在")));
		return out.put("limbs", list(where("limbs", l -> l.optString("app").equals(app.optString("id"))), this::limbJson));
	}

	private JSONObject limbJson(JSONObject limb) throws Exception
	{
		// A limb carries its leafs without their limb, so nothing is nested twice.
		return pick(limb, "id", "title", "descr", "shopstore_id", "icon").put("leafs", list(where("leafs", l -> l.optString("limb").equals(limb.optString("id"))), l -> leafJson(l, false)));
	}

	private JSONObject leafJson(JSONObject leaf, boolean withLimb) throws Exception
	{
		JSONObject out = pick(leaf, "id", "title", "descr", "readonly", "ctype", "placeholder", "fee");
		if (withLimb)
		{
			// The limb carries only its own fields, not its leafs.
			out.put("limb", pick(need("limbs", leaf.get("limb"), "板块不存在"), "id", "title", "descr", "shopstore_id", "icon"));
		}
		return out;
	}

	/** Publications of a leaf, newest first, of the filter if one is chosen (0 for none). */
	private List<JSONObject> leafPubs(String leafId, String filterId)
	{
		// An unknown leaf answers 404 even when the filter would match nothing.
		need("leafs", leafId, "栏目不存在");
		// structuralid is compared as text with the filter id, so 3 and "3" match.
		return sortedPubs(p -> p.optString("leaf").equals(leafId) && (filterId.equals("0") || p.optString("structuralid").equals(filterId)));
	}

	private List<JSONObject> sortedPubs(Predicate<JSONObject> test)
	{
		List<JSONObject> pubs = where("pubs", test);
		pubs.sort((x, y) -> {
			// Newest idx first, compared as text; publications with the same idx fall back to
			// higher id first.
			int byIdx = y.optString("idx").compareTo(x.optString("idx"));
			return byIdx != 0 ? byIdx : y.optInt("id") - x.optInt("id");
		});
		return pubs;
	}

	private JSONObject pubJson(JSONObject pub) throws Exception
	{
		JSONObject leaf = need("leafs", pub.get("leaf"), "栏目不存在");
		JSONObject out = pick(pub, "id", "descr", "push", "approve", "ctime");
		// Publications without idx or utime fall back to their ctime.
		out.put("idx", pub.optString("idx", pub.getString("ctime"))).put("utime", pub.optString("utime", pub.getString("ctime")));
		// leaf_id and limb_id are taken from the leaf row, not from the publication.
		out.put("approve_desc", pub.optString("approve_desc")).put("leaf_id", leaf.get("id")).put("limb_id", leaf.get("limb"));
		return out.put("article", articleJson(need("articles", pub.get("article"), "文章不存在")));
	}

	/** Puts the leaf itself in place of each LeafContent's leaf id of a custom page. */
	private void expandLeafs(JSONObject node) throws Exception
	{
		if (node.optJSONObject("leaf") != null)
		{
			// Each {"id": ...} leaf reference becomes the full leaf with its limb; an unknown id
			// makes the whole page request answer 404.
			node.put("leaf", leafJson(need("leafs", node.getJSONObject("leaf").opt("id"), "栏目不存在"), true));
		}
		// The tree is walked through both "controls" and "items", to any depth.
		JSONArray controls = node.optJSONArray("controls");
		for (int i = 0; controls != null && i < controls.length(); i++)
		{
			expandLeafs(controls.getJSONObject(i));
		}
		JSONArray items = node.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++)
		{
			expandLeafs(items.getJSONObject(i));
		}
	}

	private JSONObject readme(Req r, String name) throws Exception
	{
		// version is the seed's string for this name; the URL points at the zip route on the same
		// host.
		return o("version", templates.getString(name), "url", "http://" + r.host + "/static/tmpl/" + name + ".zip");
	}

	// ---- what the app parses ----

	private static String nameOf(JSONObject user)
	{
		// The nickname, or the username when the nickname is empty; used in share SMS texts.
		return user.optString("first_name").isEmpty() ? user.optString("username") : user.optString("first_name");
	}

	private JSONObject userJson(JSONObject user) throws Exception
	{
		// The user's three names, plus the full profile under "get_profile".
		return pick(user, "username", "first_name", "last_name").put("get_profile", profileJson(user));
	}

	private JSONObject profileJson(JSONObject user) throws Exception
	{
		// Includes each third-party id field the user has; password, point and device are never
		// answered.
		JSONObject out = pick(user, "username", "first_name", "last_name", "mood", "gender", "birthday", "prov", "city", "company", "email", "uid", "openid", "wx_openid");
		JSONObject head = find("heads", user.opt("head"));
		// A missing head becomes an empty object rather than null.
		return out.put("head", head == null ? o() : headJson(head));
	}

	private JSONObject headJson(JSONObject head) throws Exception
	{
		// Only the URLs of the three sizes and the id are answered; owner and sys stay on the
		// server.
		return pick(head, "id", "head50", "head100", "head320");
	}

	private JSONObject groupJson(JSONObject group) throws Exception
	{
		// The fields article and contact groups share in their answers.
		return pick(group, "id", "title", "ctime", "is_default", "systype");
	}

	private JSONObject contactJson(JSONObject contact) throws Exception
	{
		JSONObject out = pick(contact, "id", "title", "phone", "gender", "prov", "city", "birthday", "tag_list");
		// The group must exist, or the contact answers 404.
		return out.put("group", groupJson(need("contactgroups", contact.get("group"), "分组不存在")));
	}

	private JSONObject articleJson(JSONObject article) throws Exception
	{
		JSONObject out = pick(article, "id", "title", "descr", "content", "source", "ctime", "coord", "enable_comment", "thumbnail", "imageset", "weblinks");
		String id = article.optString("id");
		// utime falls back to ctime for rows that never set it.
		out.put("utime", article.optString("utime", article.getString("ctime")));
		out.put("like", article.optJSONArray("likes") == null ? 0 : article.getJSONArray("likes").length());
		out.put("comment_count", where("comments", c -> c.optString("article").equals(id)).size());
		// ctype is answered as the whole ctypes row; an unknown ctype makes the article answer
		// 404.
		out.put("ctype", need("ctypes", article.opt("ctype"), "内容类型不存在"));
		JSONObject master = find("users", article.opt("owner"));
		// An owner missing from users gives an empty master.
		out.put("master", master == null ? o() : pick(master, "username", "first_name", "last_name"));
		JSONObject group = find("articlegroups", article.opt("group"));
		if (group != null)
		{
			out.put("group", pick(group, "id", "title", "is_default"));
		}
		// Articles answer image, video and audio lists; attachments are answered only on comments.
		return resources(article, out, "image", "video", "audio");
	}

	private JSONObject resources(JSONObject from, JSONObject out, String... types) throws Exception
	{
		for (String type : types)
		{
			JSONArray ids = from.optJSONArray(type + "s");
			JSONArray list = new JSONArray();
			// Ids whose resource row is gone are skipped. Each type's list is always present,
			// empty when there is nothing.
			for (int i = 0; ids != null && i < ids.length(); i++)
			{
				JSONObject resource = find("resources", ids.get(i));
				if (resource != null)
				{
					list.put(pick(resource, "id", "type", "descr", "thumbnail", "obj"));
				}
			}
			out.put(type + "s", list);
		}
		return out;
	}

	private JSONObject commentJson(JSONObject comment, JSONObject viewer) throws Exception
	{
		JSONObject out = pick(comment, "id", "content", "ctime");
		// The viewer's own read time, or "" when they have never read the comment.
		out.put("readtime", comment.getJSONObject("reads").optString(viewer.getString("id")));
		out.put("master", userJson(need("users", comment.get("owner"), "用户不存在")));
		JSONObject article = find("articles", comment.get("article"));
		// A comment whose article is gone still answers, with an empty article.
		out.put("article", article == null ? o() : pick(article, "id", "title"));
		return resources(comment, out, "image", "video", "audio", "attach");
	}

	private JSONObject shareJson(JSONObject share) throws Exception
	{
		JSONObject out = pick(share, "id", "ctime", "readtime");
		// Both the recipient (master) and the sender (op_master) must exist, or the share answers
		// 404.
		out.put("master", userJson(need("users", share.get("master"), "用户不存在")));
		out.put("op_master", userJson(need("users", share.get("op_master"), "用户不存在")));
		return out.put("article", articleJson(need("articles", share.get("article"), "文章不存在")));
	}

	private JSONObject messageJson(JSONObject message) throws Exception
	{
		JSONObject out = pick(message, "id", "title", "link", "ctime", "isclient", "isadmin", "isall", "content");
		out.put("sender", userJson(need("users", message.get("sender"), "用户不存在")));
		JSONObject receiver = find("users", message.opt("receiver"));
		// Messages sent to everyone may have no receiver, which gives an empty object.
		return out.put("receiver", receiver == null ? o() : userJson(receiver));
	}

	/** Test-facing: sets a value (JSON text) in the first app under a dotted path. */
	void setAppValue(String path, String json) throws Exception
	{
		String[] keys = path.split("\\.");
		// Every key but the last must name an object; a missing one makes getJSONObject throw.
		JSONObject at = t("apps").get(0);
		for (int i = 0; i < keys.length - 1; i++)
		{
			at = at.getJSONObject(keys[i]);
		}
		// Wrapping the text as {"v": ...} lets any JSON value parse: a number, a string, an array
		// or an object.
		at.put(keys[keys.length - 1], new JSONObject("{\"v\":" + json + "}").get("v"));
	}

	/** Test-facing: the rows of a table as JSON texts. */
	List<String> rowsOf(String table)
	{
		// Snapshots of the rows as text, so a test cannot change the table through them.
		List<String> rows = new ArrayList<String>();
		for (JSONObject row : t(table))
		{
			rows.add(row.toString());
		}
		return rows;
	}

	/** Merges the fields of a JSON object into the row of its id, or inserts it as a new row; answers the id. */
	int saveRow(String table, String json) throws Exception
	{
		JSONObject fields = new JSONObject(json);
		// A given id that matches no row, like no id at all, leads to an insert.
		JSONObject row = fields.has("id") ? find(table, fields.get("id")) : null;
		if (row == null)
		{
			// insert replaces any id in the fields: saving {"id": 99} into a table whose last id
			// is 4 gives row 5.
			return insert(table, fields).getInt("id");
		}
		for (Iterator<String> keys = fields.keys(); keys.hasNext();)
		{
			String key = keys.next();
			// Only the given keys change; the row's other fields stay.
			row.put(key, fields.get(key));
		}
		return row.getInt("id");
	}

	private JSONObject rolePermissionJson(JSONObject permission) throws Exception
	{
		// The four flags are grouped under "permissionfunc", as the app reads them.
		return pick(permission, "systitle", "descr").put("permissionfunc", pick(permission, "pread", "pcreate", "pupdate", "pdelete"));
	}

	void appendToApp(String list, String json) throws Exception
	{
		// Always the first app, and the array named list must already exist.
		t("apps").get(0).getJSONArray(list).put(new JSONObject(json));
	}
}
