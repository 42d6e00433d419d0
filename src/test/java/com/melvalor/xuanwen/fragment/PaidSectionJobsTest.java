/*
 * Robolectric tests of the paid leaf's access rules and of the carrier account made at boot.
 * opens() calls the leaf fragment's click handler directly and counts a content screen as opened,
 * or a login screen, or nothing, as refused. Each kind of user gets three opens; after that, the
 * dialog depends on the user. A guest is sent to login, a user without a carrier phone is refused,
 * and a user whose phone the stub server reports as the carrier's is offered an order, which
 * succeeds only once the server marks it paid. The carrier phone is server state, so @After clears
 * it.
 */
package com.melvalor.xuanwen.fragment;

import static com.melvalor.xuanwen.AccessJobsTest.boot;
import static com.melvalor.xuanwen.AccessJobsTest.click;
import static com.melvalor.xuanwen.AccessJobsTest.dialogText;
import static com.melvalor.xuanwen.AccessJobsTest.idle;
import static com.melvalor.xuanwen.AccessJobsTest.register;
import static com.melvalor.xuanwen.AccessJobsTest.signUp;
import static com.melvalor.xuanwen.AccessJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.StartApp;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UnicomManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.IrregularListContainerFragmentActivity;
import com.melvalor.xuanwen.LoginActivity;
import com.melvalor.xuanwen.MainActivity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import stubserver.StubServer;

/** The paid section (leaf 7, fee P0001 in the seed) and the carrier account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaidSectionJobsTest
{
	/**
	 * An 11-character number: "139" plus eight zero-padded digits. For example, nextInt 4521 gives
	 * "13900004521".
	 */
	private final String phone = "139" + String.format("%08d", new Random().nextInt(100000000));

	@Before
	public void freshProcess() throws Exception
	{
		// Each test resets the app process and starts the stub server, so free-open counts and
		// logins do not carry over from one test to the next.
		FreshProcess.reset();
		StubServer.start();
	}

	@After
	public void noCarrier()
	{
		// Clears the carrier phone so a later test does not boot as that carrier's user.
		StubServer.setCarrierPhone(null);
	}

	@Test
	public void aCarrierUserWithABoundPhoneOrdersAndReadsOncePaid() throws Exception
	{
		// the user's account is the phone, which is bound to it
		Context app = RuntimeEnvironment.getApplication();
		register(phone, "1234");
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("username", phone);
		form.put("password", "1234");
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/user/login/", form, app)));
		// The map is cleared and reused; from here it holds mobile, and then also last_name and
		// smscode for the bind request.
		form.clear();
		form.put("mobile", phone);
		assertTrue(ResultManager.isOk(APIHttp.post("http://api.service.example/iapi/misc/smscode/", form, app)));
		List<String> sent = StubServer.outbox();
		form.put("last_name", phone);
		// The SMS code is the run of digits after "验证码 " in the last outbox message; the regex
		// replaces the whole message with that capture.
		form.put("smscode", sent.get(sent.size() - 1).replaceAll(".*验证码 (\\d+).*", "$1"));
		assertTrue(ResultManager.isOk(APIHttp.put("http://api.service.example/iapi/user/bindphone/", form, app)));
		// The carrier phone is set only after binding, so the account is already tied to the phone
		// when the app boots.
		StubServer.setCarrierPhone(phone);

		LeafFragment paid = openPaidLeaf(boot());
		for (int i = 0; i < 3; i++)
		{
			assertTrue(opens(paid));
		}
		// The fourth open is refused and shows the price dialog instead.
		assertFalse(opens(paid));
		assertEquals("付费栏目 2元/月", dialogText(R.id.info));
		click(R.id.ok);
		// The order is sent but fails because the phone is not yet marked paid; the server still
		// holds the order with the phone and the product code.
		until(() -> "订购失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StubServer.held("orders").toString().contains("\"phoneNumber\":\"" + phone + "\",\"productCode\":\"P0001\""));
		// A failed order gives no access: the open is refused again and the dialog comes back for
		// the next OK.
		assertFalse(opens(paid));

		StubServer.markPaid(phone, "P0001");
		click(R.id.ok);
		until(() -> "订购成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(opens(paid));
	}

	@Test
	public void afterTheFreeOpensAGuestMustLogInAndOthersAreRefused() throws Exception
	{
		LeafFragment paid = openPaidLeaf(boot());
		for (int i = 0; i < 3; i++)
		{
			assertTrue(opens(paid));
		}
		assertFalse(opens(paid));
		assertEquals("会员区请登录浏览", dialogText(R.id.info));
		click(R.id.ok);
		// The guest's OK starts the login screen and finishes the list screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(paid.getActivity()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(paid.getActivity().isFinishing());

		// a signed-in user without a carrier phone
		FreshProcess.reset();
		// The reset drops the guest state; signUp(null) signs in a user with no carrier phone.
		signUp(null);
		paid = openPaidLeaf(boot());
		for (int i = 0; i < 3; i++)
		{
			assertTrue(opens(paid));
		}
		assertFalse(opens(paid));
		assertEquals("非会员无法浏览", dialogText(R.id.info));
		click(R.id.ok);
		assertTrue(paid.getActivity().isFinishing());
	}

	@Test
	public void offWifiTheCarrierPhoneBecomesAnAccountAndTheMainScreenSaysSo() throws Exception
	{
		StubServer.setCarrierPhone(phone);
		// No network is set here, so boot runs on Robolectric's default network, not the Wi-Fi
		// network set below.
		MainActivity main = boot();
		// The dialog shows the new account, which is the carrier phone itself, with password 1234,
		// and the server now holds a user with that name.
		assertEquals("您已经被注册为考客的用户\n账号为:" + phone + "\n密码为:1234", dialogText(R.id.info));
		assertTrue(StubServer.held("users").toString().contains("\"username\":\"" + phone + "\""));
		click(R.id.ok);
		assertFalse(main.isFinishing());

		// on Wi-Fi the carrier is not asked: no account for its phone
		FreshProcess.reset();
		String other = "138" + String.format("%08d", new Random().nextInt(100000000));
		StubServer.setCarrierPhone(other);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is made the active network before boot, so the carrier is not asked.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		boot();
		assertFalse(StubServer.held("users").toString().contains("\"username\":\"" + other + "\""));
		// The carrier manager reports no carrier user.
		assertFalse(UnicomManager.getInstance(RuntimeEnvironment.getApplication()).isUnicomUser());
	}

	/** Opens the paid leaf as a custom page's tile does (limb 2, leaf 7), and waits for its tabs. */
	private static LeafFragment openPaidLeaf(MainActivity main) throws Exception
	{
		// The intent carries the same limb and leaf ids a custom page's tile would.
		Intent intent = new Intent(main, IrregularListContainerFragmentActivity.class).putExtra("limb_id", "2").putExtra("leaf_id", "7");
		Activity list = StartApp.open(intent);
		// The tabs load after the screen opens; the fragment is only fetched once a tab title
		// contains "付费".
		until(() -> StartApp.texts(list.findViewById(R.id.title_vpi)).contains("付费"));
		return (LeafFragment) ((IrregularListContainerFragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.desktop_container);
	}

	/** Taps the paid leaf's publication; answers whether its content opened. */
	private static boolean opens(LeafFragment leaf) throws Exception
	{
		// Publication 15 is fetched from the API and passed to the click handler as an entity, the
		// same way a tapped row would pass it.
		String pub = (String) APIHttp.get("http://api.service.example/iapi/app/publication/15/", leaf.getActivity()).getData();
		leaf.onIrregularListItemClick(PubEntity.getInstanceFromJson(new JSONObject(pub)));
		idle();
		// Reading the next started intent also takes it off the queue, so each call sees only its
		// own start. A refusal that only shows a dialog starts nothing and returns false.
		Intent started = shadowOf(leaf.getActivity()).getNextStartedActivity();
		return started != null && !started.getComponent().getClassName().equals(LoginActivity.class.getName());
	}
}
