/*
 * Robolectric tests drive the login, personal-edit, article and Weibo share screens through
 * third-party sign-in, binding, unbinding and sharing. weibo() and wechat() put a fresh identity
 * into WeiboService.STATE or WechatService.STATE. Screens that sign in to Weibo start
 * SinaWeiBoAuthActivity, and weiboAuth() runs that screen and hands its result back to the caller
 * by hand. The app then talks to the API at api.service.example, and user() and profileJson() read
 * back what it stored. Before any identity is set, an attempt is expected to fail with a toast, so
 * each test tries once without one first.
 */
package com.melvalor.xuanwen;

import static com.melvalor.xuanwen.AccountJobsTest.app;
import static com.melvalor.xuanwen.AccountJobsTest.await;
import static com.melvalor.xuanwen.AccountJobsTest.awaitToast;
import static com.melvalor.xuanwen.AccountJobsTest.logIn;
import static com.melvalor.xuanwen.JobUser.map;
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
import android.app.Application;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.ReSettingUserAfterDebindActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiBoAuthActivity;
import com.sina.weibo.sdk.WeiboService;
import com.tencent.mm.sdk.WechatService;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

/** Sign in, bind and share with Sina Weibo, QQ and WeChat (stand-ins). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThirdPartyJobsTest
{
	/**
	 * Uses the same per-test reset that AccountJobsTest uses, so both classes start from one
	 * setup.
	 */
	@Before
	public void freshProcess() throws Exception
	{
		AccountJobsTest.fresh();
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

		// No identity has been set yet, so this first sign-in is expected to end in the failure
		// toast below.
		login.findViewById(R.id.third_sina).performClick();
		weiboAuth(login);
		awaitToast("认证失败");

		// A new uid is set on each call, so the second attempt signs in a Weibo user the server
		// has not seen before and registers a new account.
		String uid = weibo();
		login.findViewById(R.id.third_sina).performClick();
		weiboAuth(login);
		await(login::isFinishing);
		// weiboAuth already took the auth screen's intent off the started queue, so the next
		// started activity here is the main screen.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		String name = user().username;
		// Only the character at index 1 of the generated username is checked; the rest of the name
		// is not fixed.
		assertEquals('@', name.charAt(1));
		UserProfileEntity profile = user().profile;
		assertEquals("微博小王", profile.first_name);
		// These values come from the profile JSON set in weibo(): gender "f" is stored as "false",
		// and the location "陕西 西安" is split at the space into province and city.
		assertEquals("false", profile.gender);
		assertEquals("陕西", profile.prov);
		assertEquals("西安", profile.city);
		assertEquals(uid, profile.sinaId);
		// The avatar_hd URL is not kept as given; the stored head URL points into the server's
		// media path.
		assertTrue(profile.head.head100.contains("/media/"));

		// next time, as a guest again, the same Weibo user logs into the same account
		FreshProcess.reset();
		UserManager.getInstance(app()).autoLogin();
		assertNotEquals(name, user().username);
		Activity again = open(new Intent(app(), LoginActivity.class));
		again.findViewById(R.id.third_sina).performClick();
		weiboAuth(again);
		await(again::isFinishing);
		// The same uid maps back to the account that was registered the first time.
		assertEquals(name, user().username);
	}

	@Test
	public void theWechatLogInBehindTheEntryTheKeysHideRegistersWithTheWechatProfileThenLogsInAgain() throws Exception
	{
		start();
		ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
		// The WeChat entry is GONE, but performClick still runs its listener, so the hidden path
		// can be tested.
		first.get().findViewById(R.id.third_wechat).performClick();
		awaitToast("授权失败");

		String openid = wechat();
		first.get().findViewById(R.id.third_wechat).performClick();
		await(first.get()::isFinishing);
		// The controller is destroyed once the screen finishes, so this login screen does not
		// linger into the second round.
		first.destroy();
		String name = user().username;
		UserProfileEntity profile = user().profile;
		assertEquals("微信小李", profile.first_name);
		// From wechat(): "sex" "1" is stored as gender "true", and province and city are copied as
		// they are.
		assertEquals("true", profile.gender);
		assertEquals("广东", profile.prov);
		assertEquals("深圳", profile.city);
		assertEquals(openid, profile.wxOpenid);

		FreshProcess.reset();
		UserManager.getInstance(app()).autoLogin();
		Activity again = open(new Intent(app(), LoginActivity.class));
		again.findViewById(R.id.third_wechat).performClick();
		await(again::isFinishing);
		assertEquals(name, user().username);
	}

	@Test
	public void aUserBindsAndUnbindsWeiboInThePersonalEditScreen() throws Exception
	{
		// newUser registers an account with this password and returns the phone that logIn uses
		// below.
		String phone = newUser("bindme");
		start();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		logIn(login.get(), phone, "bindme");
		await(login.get()::isFinishing);
		login.destroy();
		Activity edit = open(new Intent(app(), PersonalEditActivity.class));
		assertEquals(View.GONE, edit.findViewById(R.id.change_tencent).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.change_wechat).getVisibility());
		// The QQ and WeChat rows are hidden for the configured keys; only the Weibo row starts out
		// showing the unbound label.
		assertEquals("未绑定", text(edit, R.id.weibo_bind_text));

		String uid = weibo();
		edit.findViewById(R.id.change_weibo).performClick();
		weiboAuth(edit);
		await(() -> "已绑定".equals(text(edit, R.id.weibo_bind_text)));
		// The server-side profile, not just the label, must carry the uid after binding and lose
		// it after unbinding.
		assertTrue(profileJson().contains(uid));

		// A second tap on a bound row asks for confirmation instead of signing in again; confirm()
		// checks the message and taps OK.
		edit.findViewById(R.id.change_weibo).performClick();
		confirm("解除绑定将不能进行分享等操作，要解除绑定么？");
		await(() -> "未绑定".equals(text(edit, R.id.weibo_bind_text)));
		assertTrue(!profileJson().contains(uid));

		// WeChat, behind the row the keys hide
		String openid = wechat();
		// WeChat binding starts no auth screen, so there is no weiboAuth step here.
		edit.findViewById(R.id.change_wechat).performClick();
		await(() -> "已绑定".equals(text(edit, R.id.wechat_bind_text)));
		assertTrue(profileJson().contains(openid));
		edit.findViewById(R.id.change_wechat).performClick();
		confirm("确定要解除绑定么？");
		await(() -> "未绑定".equals(text(edit, R.id.wechat_bind_text)));
		assertTrue(!profileJson().contains(openid));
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
		// Weibo is this account's only binding and there is no password, so unbinding opens the
		// reset screen first.
		Activity reset = next(edit);
		assertTrue(reset instanceof ReSettingUserAfterDebindActivity);
		// nanoTime % 100000 gives 0 to 99999, so the name is 6 to 11 characters long and passes
		// the 5-character minimum. For example, a time ending in 00042 gives "wbuser42".
		String name = "wbuser" + System.nanoTime() % 100000;
		// Each case fails one check, in the order the screen applies them: empty name, a
		// 4-character name, a 3-character password, then a mismatch. The last call passes them
		// all.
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
		// Robolectric does not route the reset screen's result back on its own, so the edit screen
		// receives RESULT_OK for its pending request here, and only then carries out the unbind.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		await(() -> "未绑定".equals(text(edit, R.id.weibo_bind_text)));
		assertEquals(name, user().username);
		assertTrue(!profileJson().contains(uid));
		// The new name and password must work as a plain login on the API after the binding is
		// gone.
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/login/", map("username", name, "password", "pass"), app())));
	}

	@Test
	@Config(shadows = PictureWebView.class)
	public void anArticleIsSharedToWeiboAndToWechatFromItsSharePanel() throws Exception
	{
		// The storage state is set before start(), so the app sees mounted external storage from
		// its first launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		Bundle extras = new Bundle();
		extras.putString("content_id", "1");
		extras.putInt("content_type", 300);
		// The article screen gets the same publication JSON that the API returns for id 1, passed
		// in as source_json.
		extras.putString("source_json", (String) APIHttp.get("http://api.service.example/iapi/app/publication/1/", app()).getData());
		Activity article = open(new Intent(app(), ArticleViewActivity.class).putExtras(extras));

		sharePanel(article).findViewById(R.id.sina).performClick();
		Activity weibo = next(article);
		String text = ((EditText) find(weibo, EditText.class)).getText().toString();
		assertTrue(text, text.startsWith("【考客上线了】 "));
		String picture = weibo.getIntent().getStringExtra("pic_file_path");
		// The picture file is written from the page capture, which PictureWebView makes non-empty.
		assertTrue(new File(picture).length() > 0);
		// not signed in to Weibo: the send asks for the sign-in first, and a refused one posts nothing
		find(weibo, Button.class).performClick();
		weiboAuth(weibo);
		assertTrue(WeiboService.STATE.records(app()).isEmpty());
		String uid = weibo();
		find(weibo, Button.class).performClick();
		weiboAuth(weibo);
		// After a successful sign-in the post goes out at once: toast, the screen finishing, and
		// one record with the same uid, text and picture path.
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(weibo.isFinishing());
		WeiboService.Post post = WeiboService.STATE.records(app()).get(0);
		assertEquals(uid, post.uid);
		assertEquals(text, post.text);
		assertEquals(picture, post.picPath);

		sharePanel(article).findViewById(R.id.wechat_friend).performClick();
		// The friend share needs no sign-in step and reports success right away.
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		sharePanel(article).findViewById(R.id.wechat_moment).performClick();
		List<WechatService.Share> shares = WechatService.STATE.records(app());
		assertEquals(2, shares.size());
		// Records keep their order: the friend share first, then the moments share.
		assertEquals(WechatService.SCENE_SESSION, shares.get(0).scene);
		assertEquals(WechatService.SCENE_TIMELINE, shares.get(1).scene);
		assertEquals("考客上线了", shares.get(1).title);
		assertTrue(shares.get(1).url.endsWith("/article/1/"));
	}

	/** The device's WebView draws the page into a picture (Robolectric's answers none). */
	@Implements(WebView.class)
	public static class PictureWebView extends ShadowWebView
	{
		/**
		 * Returns a 360 by 640 white picture, the same numbers as the test's dp qualifiers, so the
		 * share screen gets a real drawing to save.
		 */
		@Implementation
		protected Picture capturePicture()
		{
			Picture picture = new Picture();
			picture.beginRecording(360, 640).drawColor(Color.WHITE);
			picture.endRecording();
			return picture;
		}
	}

	/** Taps the article's share button, once its content is in, and answers the share panel. */
	private static View sharePanel(Activity article) throws Exception
	{
		Application app = (Application) app();
		// The share button does nothing useful until the article's content is loaded, so the tap
		// is repeated until a popup is showing.
		await(() -> {
			article.findViewById(R.id.share).performClick();
			PopupWindow panel = shadowOf(app).getLatestPopupWindow();
			return panel != null && panel.isShowing();
		});
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	private static View find(Activity activity, Class<?> type)
	{
		// Searches the whole window through the decor view, so it finds views inside any layout of
		// the screen.
		return StartApp.find(activity.getWindow().getDecorView(), type::isInstance);
	}

	/** Signs a new Weibo user in to the Weibo stand-in; answers the uid. */
	static String weibo() throws Exception
	{
		// nanoTime makes each call a new Weibo user. The token is "token-" plus the uid, with
		// "3600" as its lifetime, and the JSON is the profile the app reads on sign-in.
		String uid = "wb" + System.nanoTime();
		WeiboService.STATE.setIdentity(app(), uid, "token-" + uid, "3600", new JSONObject(map("screen_name", "微博小王", "gender", "f",
				"location", "陕西 西安", "description", "你好", "avatar_hd", "http://api.service.example/static/img/ff0000.png")).toString());
		return uid;
	}

	/** Signs a new WeChat user in to the WeChat stand-in; answers the openid. */
	static String wechat() throws Exception
	{
		// Works like weibo(), with a "7200" lifetime and WeChat's field names: nickname, sex,
		// province, city and headimgurl.
		String openid = "wx" + System.nanoTime();
		WechatService.STATE.setIdentity(app(), openid, "token-" + openid, "7200", new JSONObject(map("nickname", "微信小李", "sex", "1",
				"province", "广东", "city", "深圳", "headimgurl", "http://api.service.example/static/img/00ff00.png")).toString());
		return openid;
	}

	private static void fix(Activity reset, String name, String password, String confirm)
	{
		// All three fields are overwritten on each call, so earlier failed input does not carry
		// over before OK is tapped.
		type(reset, R.id.username, name);
		type(reset, R.id.password, password);
		type(reset, R.id.confirm_password, confirm);
		reset.findViewById(R.id.ok_btn).performClick();
	}

	/** Runs the Weibo sign-in screen the caller started and hands its result back. */
	private static void weiboAuth(Activity caller) throws Exception
	{
		// Takes the pending request from the for-result queue. The same start is also on the plain
		// started queue, so the next line drops it there; otherwise a later getNextStartedActivity
		// would return this auth screen again.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).getNextStartedActivity();
		assertEquals(SinaWeiBoAuthActivity.class.getName(), request.intent.getComponent().getClassName());
		Activity auth = open(request.intent);
		await(auth::isFinishing);
		// The caller receives exactly the code and intent the auth screen finished with, success
		// or refusal, the same way a real screen result would arrive.
		shadowOf(caller).receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	private static void confirm(String info)
	{
		// Checks that the latest dialog shows this message, then taps its OK button.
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
		// Returns the signed-in user's profile as the raw JSON text the API gives, so binding
		// checks can test for a uid or openid anywhere in it.
		return (String) APIHttp.get("http://api.service.example/iapi/ee/user/profile/", app()).getData();
	}
}
