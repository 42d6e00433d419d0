/*
 * Drives the account screens end to end under Robolectric against a stub server. Each test first
 * resets the process and starts the stub server. Most tests then boot the app as a guest with
 * start(), open a screen with open() and follow the intents it starts with next(). Input goes
 * through type() and clicks through performClick. Results are read from toasts, from whether
 * activities are finishing, from the UserManager's user, and from direct APIHttp calls to the stub
 * server. Network replies arrive on the app's threads, so checks on them go through await() or
 * awaitToast(), which pump the main looper until the condition holds.
 */
package com.melvalor.xuanwen;

import static com.melvalor.xuanwen.JobUser.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.BootActivity;
import com.melvalor.appbuild.ui.WelcomePageActivity;
import com.melvalor.kaoke.a287.R;
import com.wgf.manager.ResultManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Log in, register, forgotten and changed password, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest
{
	/**
	 * Runs before every test, so each one begins from fresh() and not from whatever a previous
	 * test left behind.
	 */
	@Before
	public void freshProcess() throws Exception
	{
		fresh();
	}

	/** A new process, with the stub server running. */
	static void fresh() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
	}

	@Test
	public void aGuestLogsInFromTheLoginOnlyDialogAndStaysLoggedInAtTheNextStart() throws Exception
	{
		// The account is created over HTTP before the boot. The app therefore starts as a guest
		// and must log in through the screens.
		String phone = newUser("secret1");
		start();
		Activity settings = open(new Intent(app(), SettingActivity.class));
		// As a guest, change password shows a login-required dialog instead of the change screen.
		// Its OK button starts the login screen, which next() consumes and opens.
		settings.findViewById(R.id.change_pwd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("使用此功能需登录", ((TextView) dialog.findViewById(R.id.info)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		Activity login = next(settings);
		assertTrue(login instanceof LoginActivity);

		// Three attempts in order. The empty password is refused on the spot, so its toast is
		// asserted without waiting. The wrong password needs the server's answer, so it is
		// awaited. logIn clears toasts first, so a stale toast cannot satisfy the wait.
		logIn(login, phone, "");
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		logIn(login, phone, "wrong");
		awaitToast("用户名或密码错误");
		logIn(login, phone, "secret1");
		await(login::isFinishing);
		// Reached from the settings screen, a successful login only finishes and starts nothing,
		// unlike the direct case in the next test.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(phone, user().username);
		assertNotNull(user().profile.head);

		// the next start keeps the user
		FreshProcess.reset();
		// The second boot must find the logged-in user again instead of a guest.
		start();
		assertFalse(UserManager.getInstance(app()).isTempUser());
		assertEquals(phone, user().username);
	}

	@Test
	public void withoutACallingScreenTheLoginReturnsToTheMainScreen() throws Exception
	{
		String phone = newUser("secret2");
		start();
		Activity login = open(new Intent(app(), LoginActivity.class));
		logIn(login, phone, "secret2");
		await(login::isFinishing);
		// Opened directly with no calling screen, the login starts MainActivity on success.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewUserRegistersWithTheSmsCodeAndIsLoggedIn() throws Exception
	{
		// The phone is new here, and the account is created only through the register form and
		// then the phone binding screen.
		start();
		String phone = newPhone();
		Activity login = open(new Intent(app(), LoginActivity.class));
		login.findViewById(R.id.reg).performClick();
		Activity form = next(login);
		type(form, R.id.username, phone);
		type(form, R.id.password, "pass1");
		type(form, R.id.confirm_password, "pass1");
		form.findViewById(R.id.ok_btn).performClick();
		Activity bind = next(form);
		// The binding screen shows the username typed in the form as the phone to bind.
		assertEquals(phone, text(bind, R.id.bindphone));

		bind.findViewById(R.id.get_code).performClick();
		awaitToast("获取成功，验证码5分钟内有效");
		bind.findViewById(R.id.ok_btn).performClick();
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		// Types a code that surely differs from the last one sent: 111111 if the stub sent 000000,
		// otherwise 000000. The server must then answer that the code is wrong.
		type(bind, R.id.code, "000000".equals(code(phone)) ? "111111" : "000000");
		bind.findViewById(R.id.ok_btn).performClick();
		awaitToast("验证码错误");

		// A fresh code is requested before the right one is typed. code() returns the last match,
		// so it reads this newer code.
		bind.findViewById(R.id.get_code).performClick();
		awaitToast("获取成功，验证码5分钟内有效");
		type(bind, R.id.code, code(phone));
		bind.findViewById(R.id.ok_btn).performClick();
		await(bind::isFinishing);
		// Success finishes the binding, form and login screens together and starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
		assertTrue(form.isFinishing());
		assertTrue(login.isFinishing());
		assertEquals(phone, user().username);
		assertFalse(UserManager.getInstance(app()).isTempUser());
		// the server holds the account with its password and phone
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/login/", map("username", phone, "password", "pass1"), app())));
		assertTrue(APIHttp.get("http://api.service.example/iapi/ee/user/profile/", app()).getData().toString().contains(phone));
	}

	@Test
	public void aNumberThatIsNoPhoneIsRefusedBeforeAnyCodeIsSent() throws Exception
	{
		start();
		// Opens the binding screen directly with a username that is not a phone number. Requesting
		// a code and submitting with a code are both refused by the format check, and the toast is
		// asserted at once.
		Intent intent = new Intent(app(), BindPhoneAfterRegActivity.class).putExtra("username", "abcdef").putExtra("password", "pass1");
		Activity bind = open(intent);
		bind.findViewById(R.id.get_code).performClick();
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.code, "123456");
		bind.findViewById(R.id.ok_btn).performClick();
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCodeAndTheNewOneLogsIn() throws Exception
	{
		String phone = newUser("oldpass");
		start();
		Activity login = open(new Intent(app(), LoginActivity.class));
		login.findViewById(R.id.forget).performClick();
		Activity forget = next(login);
		type(forget, R.id.source_phone, phone);
		forget.findViewById(R.id.get_code).performClick();
		awaitToast("获取成功，验证码5分钟内有效");
		// After a code is sent, the button becomes a disabled countdown. The pattern accepts any
		// remaining count from 50 to 59 in parentheses, because the exact second depends on how
		// much looper time has passed.
		Button resend = (Button) forget.findViewById(R.id.get_code);
		await(() -> resend.getText().toString().matches("\\(5\\d\\)重新获取"));
		assertFalse(resend.isEnabled());
		type(forget, R.id.code, code(phone));
		type(forget, R.id.pass, "newpass");
		type(forget, R.id.pass2, "newpass");
		forget.findViewById(R.id.ok_btn).performClick();
		awaitToast("重置密码成功");
		assertTrue(forget.isFinishing());

		// The login screen under the reset screen is still alive, so the new password is tried on
		// it directly.
		logIn(login, phone, "newpass");
		await(login::isFinishing);
		assertEquals(phone, user().username);

		// within the 60 s a reopened screen still waits
		Activity again = open(new Intent(app(), ForgetPasswordActivity.class));
		assertFalse(again.findViewById(R.id.get_code).isEnabled());
	}

	@Test
	public void theForgottenPasswordFormChecksItsFields() throws Exception
	{
		// No boot or account is needed, since each check here is a field validation whose toast is
		// asserted at once. The order is: empty phone, malformed phone, empty phone on submit,
		// short password, unmatched confirmation.
		Activity forget = open(new Intent(app(), ForgetPasswordActivity.class));
		forget.findViewById(R.id.get_code).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.source_phone, "12345");
		forget.findViewById(R.id.get_code).performClick();
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.source_phone, "");
		forget.findViewById(R.id.ok_btn).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// A well-formed phone and a code let the submit reach the password rules. Three characters
		// are refused; four pass the length rule, and then the differing confirmation is refused.
		type(forget, R.id.source_phone, "13900000000");
		type(forget, R.id.code, "123456");
		type(forget, R.id.pass, "abc");
		forget.findViewById(R.id.ok_btn).performClick();
		assertEquals("密码不能小于4位", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.pass, "abcd");
		type(forget, R.id.pass2, "abce");
		forget.findViewById(R.id.ok_btn).performClick();
		assertEquals("二次确认密码不匹配", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoggedInUserChangesThePasswordFromTheSettings() throws Exception
	{
		String phone = newUser("first");
		start();
		Activity login = open(new Intent(app(), LoginActivity.class));
		logIn(login, phone, "first");
		await(login::isFinishing);

		Activity settings = open(new Intent(app(), SettingActivity.class));
		settings.findViewById(R.id.change_pwd).performClick();
		Activity change = next(settings);
		// Three bad inputs are asserted without waiting: a wrong old password, a three-character
		// new password, and the mismatch "secnod". Only the correct attempt waits for the server's
		// toast.
		changePwd(change, "wrong", "second", "second");
		assertEquals("旧密码填写错误", ShadowToast.getTextOfLatestToast());
		changePwd(change, "first", "abc", "abc");
		assertEquals("新密码不能小于4位", ShadowToast.getTextOfLatestToast());
		changePwd(change, "first", "second", "secnod");
		assertEquals("两次输入的新密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		changePwd(change, "first", "second", "second");
		awaitToast("密码修改成功");
		assertTrue(change.isFinishing());

		// the new password logs in, the old one no longer
		assertFalse(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/login/", map("username", phone, "password", "first"), app())));
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/login/", map("username", phone, "password", "second"), app())));
		// and the screen now knows the new one as the old
		changePwd(open(new Intent(app(), ChangePwdActivity.class)), "first", "third", "third");
		assertEquals("旧密码填写错误", ShadowToast.getTextOfLatestToast());
	}

	private static void changePwd(Activity change, String old, String new1, String new2)
	{
		type(change, R.id.old_pwd, old);
		type(change, R.id.new_pwd, new1);
		type(change, R.id.new_pwd2, new2);
		change.findViewById(R.id.ok_btn).performClick();
	}

	/** The app's start: boot as a guest until the welcome guide opens. */
	static void start() throws Exception
	{
		// setup() takes the boot activity through its lifecycle. Each poll consumes one started
		// intent, so intents other than the welcome guide are discarded until the guide appears.
		Activity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		await(() -> {
			Intent started = shadowOf(boot).getNextStartedActivity();
			return started != null && started.getComponent().getClassName().equals(WelcomePageActivity.class.getName());
		});
	}

	/** A user registered with a verified phone as its name, as the register screens do. */
	static String newUser(String password) throws Exception
	{
		// Uses the same server order as the register screens: request a code for the phone,
		// validate the code read from the stub's outbox, then register with the phone as username
		// and the password twice. Each step must succeed.
		String phone = newPhone();
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/misc/smscode/", map("mobile", phone), app())));
		assertTrue(ResultManager.isOk(APIHttp.get("http://api.service.example/iapi/misc/smscode/validation/" + phone + "/" + code(phone) + "/", app())));
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/register/", map("username", phone, "password1", password, "password2", password, "agreement", "true"), app())));
		return phone;
	}

	static String newPhone()
	{
		// Puts 139 before the last eight digits of the microsecond clock, zero padded, giving 11
		// digits. Example: a nanoTime of 123456789012345 is 123456789012 µs; modulo 100000000 that
		// is 56789012, so the result is 13956789012.
		return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
	}

	/** The last SMS code the server sent to the phone. */
	static String code(String phone)
	{
		String code = null;
		// Joins the stub server's outbox into one text and matches every message to this phone.
		// The loop keeps the last match, so after a resend the newest code wins; null is returned
		// when no code was sent.
		Matcher m = Pattern.compile("sms to " + phone + ": 验证码 (\\d+)").matcher(String.join("\n", StubServer.outbox()));
		while (m.find())
		{
			code = m.group(1);
		}
		return code;
	}

	static void logIn(Activity login, String username, String password)
	{
		// Clears toasts so that a wait on the result toast cannot be met by one from an earlier
		// attempt.
		ShadowToast.reset();
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		login.findViewById(R.id.ok_btn).performClick();
	}

	static Activity open(Intent intent) throws Exception
	{
		// The class is loaded from the intent's component name, so the same helper opens intents
		// built by a test and intents the app started. setup() takes the activity through create,
		// start and resume.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen the activity started last. */
	static Activity next(Activity from) throws Exception
	{
		// Consumes the most recent started intent, so a second call on the same activity gets an
		// earlier intent or fails the assertion.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return open(intent);
	}

	static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id)
	{
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	static void awaitToast(String toast) throws Exception
	{
		await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// Reset after the match, so a later wait for the same text needs a new toast.
		ShadowToast.reset();
	}

	/** Runs the main looper while the app's threads work, until the condition holds. */
	static void await(BooleanSupplier condition) throws Exception
	{
		// The condition is checked before any pumping, so one that already holds returns at once.
		// Otherwise the test fails after 30 s of wall time. Each round advances the main looper by
		// 50 ms of scheduled time and sleeps 20 ms so the app's threads can deliver results.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); )
		{
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static com.melvalor.xuanwen.entity.UserEntity user()
	{
		return UserManager.getInstance(app()).getUser();
	}
}
