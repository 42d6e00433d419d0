package com.melvalor.xuanwen;

import static com.melvalor.xuanwen.AccountJobsTest.app;
import static com.melvalor.xuanwen.AccountJobsTest.await;
import static com.melvalor.xuanwen.AccountJobsTest.awaitToast;
import static com.melvalor.xuanwen.AccountJobsTest.logIn;
import static com.melvalor.xuanwen.AccountJobsTest.map;
import static com.melvalor.xuanwen.AccountJobsTest.newUser;
import static com.melvalor.xuanwen.AccountJobsTest.next;
import static com.melvalor.xuanwen.AccountJobsTest.open;
import static com.melvalor.xuanwen.AccountJobsTest.start;
import static com.melvalor.xuanwen.AccountJobsTest.type;
import static com.melvalor.xuanwen.AccountJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.ui.ReSettingUserAfterDebindActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiBoAuthActivity;
import com.sina.weibo.sdk.WeiboService;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue 9: sign in, bind and share with Sina Weibo, QQ and WeChat (stand-ins). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThirdPartyJobsTest
{
	@Before
	public void freshProcess() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
	}

	@Test
	public void weiboLogInRegistersTheFirstTimeWithTheWeiboProfileAndLogsInTheSameAccountNextTime() throws Exception
	{
		start();
		Activity login = open(new Intent(app(), LoginActivity.class));
		// the configured keys: Weibo only (the QQ app id and the WeChat secret are "null")
		assertEquals(View.VISIBLE, login.findViewById(R.id.third_sina).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.third_qq).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.third_wechat).getVisibility());

		login.findViewById(R.id.third_sina).performClick();
		weiboAuth(login);
		awaitToast("认证失败");

		String uid = weibo();
		login.findViewById(R.id.third_sina).performClick();
		weiboAuth(login);
		await(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		String name = user().username;
		assertEquals('@', name.charAt(1));
		UserProfileEntity profile = user().profile;
		assertEquals("微博小王", profile.first_name);
		assertEquals("false", profile.gender);
		assertEquals("陕西", profile.prov);
		assertEquals("西安", profile.city);
		assertEquals(uid, profile.sinaId);
		assertTrue(profile.head.head100.contains("/media/"));

		// next time, as a guest again, the same Weibo user logs into the same account
		FreshProcess.reset();
		com.melvalor.appbuild.manager.UserManager.getInstance(app()).autoLogin();
		assertNotEquals(name, user().username);
		Activity again = open(new Intent(app(), LoginActivity.class));
		again.findViewById(R.id.third_sina).performClick();
		weiboAuth(again);
		await(again::isFinishing);
		assertEquals(name, user().username);
	}

	@Test
	public void aUserBindsAndUnbindsWeiboInThePersonalEditScreen() throws Exception
	{
		String phone = newUser("bindme");
		start();
		Activity login = open(new Intent(app(), LoginActivity.class));
		logIn(login, phone, "bindme");
		await(login::isFinishing);
		Activity edit = open(new Intent(app(), PersonalEditActivity.class));
		assertEquals(View.GONE, edit.findViewById(R.id.change_tencent).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.change_wechat).getVisibility());
		assertEquals("未绑定", text(edit, R.id.weibo_bind_text));

		String uid = weibo();
		edit.findViewById(R.id.change_weibo).performClick();
		weiboAuth(edit);
		await(() -> "已绑定".equals(text(edit, R.id.weibo_bind_text)));
		assertTrue(profileJson().contains(uid));

		edit.findViewById(R.id.change_weibo).performClick();
		confirm("解除绑定将不能进行分享等操作，要解除绑定么？");
		await(() -> "未绑定".equals(text(edit, R.id.weibo_bind_text)));
		assertTrue(!profileJson().contains(uid));
	}

	@Test
	public void aWeiboMadeAccountSetsANameAndPasswordBeforeItsOnlyBindingGoes() throws Exception
	{
		start();
		String uid = weibo();
		Activity login = open(new Intent(app(), LoginActivity.class));
		login.findViewById(R.id.third_sina).performClick();
		weiboAuth(login);
		await(login::isFinishing);

		Activity edit = open(new Intent(app(), PersonalEditActivity.class));
		edit.findViewById(R.id.change_weibo).performClick();
		Activity reset = next(edit);
		assertTrue(reset instanceof ReSettingUserAfterDebindActivity);
		String name = "wbuser" + System.nanoTime() % 100000;
		fix(reset, "", "pass", "pass");
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		fix(reset, "abcd", "pass", "pass");
		assertEquals("用户名长度不能小于5位", ShadowToast.getTextOfLatestToast());
		fix(reset, name, "abc", "abc");
		assertEquals("密码长度不能小于4位", ShadowToast.getTextOfLatestToast());
		fix(reset, name, "pass", "pasd");
		assertEquals("两次输入的密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		fix(reset, name, "pass", "pass");
		await(reset::isFinishing);
		ShadowActivity shadow = shadowOf(reset);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		await(() -> "未绑定".equals(text(edit, R.id.weibo_bind_text)));
		assertEquals(name, user().username);
		assertTrue(!profileJson().contains(uid));
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/login/", map("username", name, "password", "pass"), app())));
	}

	/** Signs a new Weibo user in to the Weibo stand-in; answers the uid. */
	static String weibo() throws Exception
	{
		String uid = "wb" + System.nanoTime();
		WeiboService.setIdentity(app(), uid, "token-" + uid, "3600", new JSONObject(map("screen_name", "微博小王", "gender", "f",
				"location", "陕西 西安", "description", "你好", "avatar_hd", "http://api.service.example/static/img/ff0000.png")).toString());
		return uid;
	}

	private static void fix(Activity reset, String name, String password, String confirm)
	{
		type(reset, R.id.username, name);
		type(reset, R.id.password, password);
		type(reset, R.id.confirm_password, confirm);
		reset.findViewById(R.id.ok_btn).performClick();
	}

	/** Runs the Weibo sign-in screen the caller started and hands its result back. */
	private static void weiboAuth(Activity caller) throws Exception
	{
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).getNextStartedActivity();
		assertEquals(SinaWeiBoAuthActivity.class.getName(), request.intent.getComponent().getClassName());
		Activity auth = open(request.intent);
		await(auth::isFinishing);
		shadowOf(caller).receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	private static void confirm(String info)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(info, ((TextView) dialog.findViewById(R.id.info)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String profileJson()
	{
		return (String) APIHttp.get("http://api.service.example/iapi/ee/user/profile/", app()).getData();
	}
}
