/*
 * Robolectric tests for the personal centre, the profile editor, avatar upload from the gallery or
 * the camera, system avatars, and phone and e-mail binding. Each test starts a fresh process and
 * signs in a new user. It then drives the screens with the Steps helpers click, type, open and
 * waitFor. Results are checked on the stub server: profile() reads the stored profile back with a
 * GET, and the server's outbox holds the SMS and mail it sent. bindPhone and mailsTo read codes
 * and links out of that outbox, the way a user would read a text or a mail.
 */
package com.melvalor.xuanwen;

import static com.melvalor.xuanwen.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Personal centre, profile, avatar, phone and e-mail, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PersonalJobsTest
{
	/**
	 * The application context, used to build intents and reach UserManager.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception
	{
		Steps.freshProcess();
	}

	@Test
	public void theDrawersHeadOpensThePersonalCentreWhereTheAvatarChangesFromTheGallery() throws Exception
	{
		signInNewUser();
		// fromDrawer opens the personal centre from the drawer of a freshly booted main screen.
		Activity centre = fromDrawer(boot(), PersonalCenterActivity.class);
		// The centre fills in its rows only after the profile loads, so the test waits for the 手机
		// row first.
		waitFor(() -> texts(centre).contains("手机"));
		// The list of texts is the failure message, so a missing row shows what the screen held.
		assertTrue(texts(centre).toString(), texts(centre).containsAll(List.of("未绑定", "群聊", "在线客服")));

		click(centre.findViewById(R.id.head));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));// 从相册选择
		IntentForResult pick = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picker answers with a content uri of a gallery image, and the centre follows with a
		// crop request.
		shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop asks for a 320 px output.
		assertEquals(320, crop.intent.getIntExtra("outputX", 0));
		// The crop result carries the bitmap in the data extra, and the centre then uploads it.
		shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
		// The upload is done once the server profile has a head50 url; the 320 and 100 sizes must
		// be there too.
		waitFor(() -> profile().optJSONObject("head").optString("head50").endsWith("head50.png"));
		JSONObject head = profile().getJSONObject("head");
		assertTrue(head.getString("head320").endsWith("head320.png"));
		assertTrue(head.getString("head100").endsWith("head100.png"));
		// the centre reloads the profile with the new head
		waitFor(() -> head.optString("head320").equals(UserManager.getInstance(context).getUser().profile.head.head320));

		// The web-app rows are scanned, and the one whose text includes 在线客服 is clicked; the
		// started WebAppActivity must get id "4".
		for (View row : children(centre.findViewById(R.id.webapp_container)))
		{
			if (texts(row).contains("在线客服"))
			{
				click(row);
			}
		}
		Intent webApp = shadowOf(centre).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), webApp.getComponent().getClassName());
		assertEquals("4", webApp.getStringExtra("id"));
	}

	@Test
	public void aCameraPhotoWhoseUploadFailsSaysSo() throws Exception
	{
		signInNewUser();
		// Registers the fake media store under the real authority so the camera's output file can
		// be scanned.
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		// The controller is kept so the activity can be recreated while the camera is open.
		ActivityController<PersonalCenterActivity> screen = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
		waitFor(() -> texts(screen.get()).contains("手机"));
		click(screen.get().findViewById(R.id.head));
		// The dialog's cancel button starts the camera, not a dismiss.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));// 拍照
		IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the centre is made again (the screen turned) while the camera is open
		Activity centre = screen.recreate().get();
		// The result goes to the recreated instance with no data intent. The crop that follows
		// must still point at a file uri for the photo.
		shadowOf(centre).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals("file", crop.intent.getData().getScheme());
		// The server is stopped so the upload fails; the finally block starts it again so later
		// tests have a server.
		StubServer.stop();
		try
		{
			shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
			waitFor(() -> "头像上传失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		finally
		{
			StubServer.start();
		}
	}

	@Test
	public void theProfileEditSavesGenderBirthdayProvinceAndCity() throws Exception
	{
		signInNewUser();
		Activity edit = openEdit();
		// The gender before the change is read so the expected stored value can be worked out.
		boolean male = ((ToggleButton) edit.findViewById(R.id.gender_toggle)).isChecked();
		click(edit.findViewById(R.id.change_gender));
		click(edit.findViewById(R.id.change_birth));
		View birthDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((DatePicker) birthDialog.findViewById(R.id.datePicker)).updateDate(1990, 4, 6);
		click(birthDialog.findViewById(R.id.ok));
		click(edit.findViewById(R.id.prov_edit));
		// Picking a province resets the city to that province's first city, 南京 for 江苏, before a
		// city is picked.
		pickFromPopup("江苏");
		assertEquals("南京", ((TextView) edit.findViewById(R.id.city_edit)).getText().toString());
		click(edit.findViewById(R.id.city_edit));
		pickFromPopup("苏州");
		click(edit.findViewById(R.id.ok_btn));
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful save finishes the edit screen.
		assertTrue(edit.isFinishing());
		JSONObject profile = profile();
		// Gender is stored as the string "true" or "false", the opposite of the toggle's state
		// before the click.
		assertEquals(male ? "false" : "true", profile.getString("gender"));
		// DatePicker months count from 0, so month 4 is May; the server stores the date without
		// padding, as 1990-5-6.
		assertEquals("1990-5-6", profile.getString("birthday"));
		assertEquals("江苏", profile.getString("prov"));
		assertEquals("苏州", profile.getString("city"));
	}

	@Test
	public void theNicknameAndTheSignatureAreCheckedThenSaved() throws Exception
	{
		signInNewUser();
		Activity edit = openEdit();
		click(edit.findViewById(R.id.change_nickname));
		Activity nick = open(shadowOf(edit).getNextStartedActivity());
		// With the text left as it was, ok only finishes the screen.
		click(nick.findViewById(R.id.ok_btn));// unchanged
		assertTrue(nick.isFinishing());
		// The nickname screen is opened again with the same intent for the checks below.
		nick = open(nick.getIntent());
		// Each pair is an input and its toast: a lone space is empty and "abc" has 3 characters,
		// so the 4-character "新的昵称" below is the shortest accepted.
		for (String[] typed : new String[][] { { " ", "昵称不能为空" }, { "abc", "昵称不能少于4个字符" } })
		{
			type(nick, R.id.edit, typed[0]);
			click(nick.findViewById(R.id.ok_btn));
			// These checks run before any request, so their toasts appear without waiting.
			assertEquals(typed[1], ShadowToast.getTextOfLatestToast());
		}
		type(nick, R.id.edit, "新的昵称");
		click(nick.findViewById(R.id.ok_btn));
		waitFor(() -> "修改昵称成功".equals(ShadowToast.getTextOfLatestToast()));
		// The nickname is stored in the profile's first_name.
		assertEquals("新的昵称", profile().getString("first_name"));

		click(edit.findViewById(R.id.change_mood));
		Activity mood = open(shadowOf(edit).getNextStartedActivity());
		type(mood, R.id.edit, " ");
		click(mood.findViewById(R.id.ok_btn));
		assertEquals("签名不能为空", ShadowToast.getTextOfLatestToast());
		type(mood, R.id.edit, "天天向上");
		click(mood.findViewById(R.id.ok_btn));
		waitFor(() -> "修改签名成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("天天向上", profile().getString("mood"));
	}

	@Test
	public void aSystemAvatarIsPickedFromTheServersHeads() throws Exception
	{
		signInNewUser();
		Activity edit = openEdit();
		click(edit.findViewById(R.id.change_sys_head));
		Activity heads = open(shadowOf(edit).getNextStartedActivity());
		GridView grid = heads.findViewById(R.id.head_grid);
		// The stub server has three system heads; the grid fills once they load.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// Position 1 is the second head, whose id on the server is 2.
		grid.performItemClick(null, 1, 1);
		waitFor(heads::isFinishing);
		assertEquals(2, profile().getJSONObject("head").getInt("id"));
	}

	@Test
	public void aPhoneIsBoundWithTheTextedCodeAndReboundAfterTheOldOneIsConfirmed() throws Exception
	{
		signInNewUser();
		String phone = newPhone();
		Activity edit = openEdit();
		click(edit.findViewById(R.id.change_phone));
		Intent first = shadowOf(edit).getNextStartedActivity();
		// With no phone bound yet, the first binding screen gets no extras and hides the old-phone
		// row.
		assertNull(first.getExtras());
		Activity bind = open(first);
		assertFalse(bind.findViewById(R.id.r1).isShown());
		bindPhone(bind, phone);
		waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		// The bound phone is stored in the profile's last_name.
		assertEquals(phone, profile().getString("last_name"));

		edit = openEdit();
		// The shown number keeps the first 3 and the last 4 digits, e.g. 13912345678 becomes
		// 139****5678.
		assertTrue(texts(edit).contains(phone.substring(0, 3) + "****" + phone.substring(7)));
		click(edit.findViewById(R.id.change_phone));
		Activity rebind = open(shadowOf(edit).getNextStartedActivity());
		String other = newPhone();
		type(rebind, R.id.source_phone, "13999999999");
		type(rebind, R.id.bind_phone, other);
		click(rebind.findViewById(R.id.get_code));
		// A wrong old phone is rejected before any code is sent.
		assertEquals("原手机号不匹配", ShadowToast.getTextOfLatestToast());
		type(rebind, R.id.source_phone, phone);
		bindPhone(rebind, other);
		waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(other, profile().getString("last_name"));
	}

	@Test
	public void thePhoneBindingChecksItsInputsAndTheResendWaitsAMinute() throws Exception
	{
		signInNewUser();
		Activity bind = open(new Intent(context, BindPhoneActivity.class));
		// Seven digits fail the format check before any code is requested.
		type(bind, R.id.bind_phone, "1380000");
		click(bind.findViewById(R.id.get_code));
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.bind_phone, newPhone());
		// Submitting with an empty code field is rejected at once.
		click(bind.findViewById(R.id.ok));
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		TextView resend = bind.findViewById(R.id.get_code);
		click(resend);
		// After a code is requested the button counts down, starting at (59), and stays disabled.
		waitFor(() -> resend.getText().toString().equals("(59)重新获取"));
		assertFalse(resend.isEnabled());
		Activity again = open(new Intent(context, BindPhoneActivity.class));
		// A newly opened binding screen is still disabled, so the wait carries over to other
		// screen instances.
		assertFalse(again.findViewById(R.id.get_code).isEnabled());
	}

	@Test
	public void anEmailIsBoundByItsActivationMailWhichCanBeSentAgain() throws Exception
	{
		signInNewUser();
		// The nanoTime prefix makes the address new for each run, so mailsTo sees only this test's
		// mails.
		String mail = "m" + System.nanoTime() + "@mail.example";
		Activity edit = openEdit();
		click(edit.findViewById(R.id.change_email));
		Activity bind = open(shadowOf(edit).getNextStartedActivity());
		// With no e-mail bound, the old-address field is hidden.
		assertFalse(bind.findViewById(R.id.pre_email).isShown());
		type(bind, R.id.email, "not-a-mail");
		click(bind.findViewById(R.id.submit));
		assertEquals("邮箱地址格式不正确", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.email, mail);
		click(bind.findViewById(R.id.submit));
		// A valid address finishes the screen and opens the result screen, which carries the
		// address.
		waitFor(bind::isFinishing);
		Intent sent = shadowOf(bind).getNextStartedActivity();
		assertEquals(mail, sent.getStringExtra("email"));
		Activity result = open(sent);
		click(result.findViewById(R.id.resend_tip));
		waitFor(() -> "激活信息发送成功".equals(ShadowToast.getTextOfLatestToast()));
		List<String> mails = mailsTo(mail);
		// Two mails: one from the submit and one from the resend.
		assertEquals(2, mails.size());

		// the user follows the link in the mail; the e-mail is then bound
		String link = mails.get(1).replaceAll(".*(http://\\S+/).*", "$1");
		// The regex keeps the http url in the second mail up to its last slash; fetching it binds
		// the e-mail.
		body(call("GET", link));
		assertEquals(mail, profile().getString("email"));
		Activity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		waitFor(() -> texts(centre).contains("已绑定"));
		Activity change = open(new Intent(context, BindEmailActivity.class));
		// Once an e-mail is bound, a change needs the old address, and a wrong one is rejected.
		type(change, R.id.pre_email, "other@mail.example");
		type(change, R.id.email, "n" + mail);
		click(change.findViewById(R.id.submit));
		assertEquals("原邮箱地址不匹配", ShadowToast.getTextOfLatestToast());
	}

	/** The device's media store, which scans the camera's output file (the app targets SDK 19). */
	public static class DeviceMediaStore extends Steps.DeviceProvider
	{
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// Whatever method is called, it answers a bundle whose EXTRA_STREAM is one fixed image
			// uri.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
	}

	private static String newPhone()
	{
		// 139 plus the last 8 digits of nanoTime, zero-padded, gives 11 digits: a remainder of
		// 1234 gives 13900001234.
		return "139" + String.format("%08d", System.nanoTime() % 100000000);
	}

	private static Activity openEdit() throws Exception
	{
		// Opens the centre, waits for its profile rows, taps edit and opens the editor it started.
		Activity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		waitFor(() -> texts(centre).contains("手机"));
		click(centre.findViewById(R.id.edit));
		return open(shadowOf(centre).getNextStartedActivity());
	}

	private static void bindPhone(Activity bind, String phone) throws Exception
	{
		type(bind, R.id.bind_phone, phone);
		// The outbox size is taken before the request, so the wait below ends only on a new
		// message.
		int before = StubServer.outbox().size();
		click(bind.findViewById(R.id.get_code));
		waitFor(() -> StubServer.outbox().size() > before);
		String sms = StubServer.outbox().get(StubServer.outbox().size() - 1);
		assertTrue(sms.startsWith("sms to " + phone));
		// The digits after 验证码 in the text are typed in as the code.
		type(bind, R.id.code, sms.replaceAll(".*验证码 (\\d+).*", "$1"));
		click(bind.findViewById(R.id.ok));
	}

	private static List<String> mailsTo(String mail)
	{
		List<String> out = new ArrayList<String>();
		for (String sent : StubServer.outbox())
		{
			// The colon after the address stops a longer address that starts the same way from
			// matching.
			if (sent.startsWith("mail to " + mail + ":"))
			{
				out.add(sent);
			}
		}
		return out;
	}

	private static JSONObject profile()
	{
		try
		{
			return new JSONObject(body(call("GET", "http://api.service.example/iapi/ee/user/profile/")));
		}
		catch (JSONException e)
		{
			// A body that is not JSON becomes an AssertionError, so profile() can be called inside
			// waitFor lambdas without a checked exception.
			throw new AssertionError(e);
		}
	}
}
