/*
 * Drives the contact screens in Robolectric against the stub server, acting on their views and
 * checking the server's records afterwards. Setup signs in a new user and posts a group, then one
 * contact in it, so every test starts with that group and 张三. Each test opens a screen from an
 * intent, taps or types, waits for a toast or for the screen to finish, and then reads the server
 * through contact(), which finds a contact by exact title. The field `work` keeps the posted
 * group's id, which later steps compare against or wait on until the app's ContactManager has
 * loaded it. PhoneContacts answers the device contact query for the import test.
 */
package com.melvalor.xuanwen;

import static com.melvalor.xuanwen.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.FreshProcess;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.ui.IMChatActivity;
import com.melvalor.appbuild.ui.UserInfoEditActivity;
import com.melvalor.appbuild.ui.UserInfoPreviewActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.test.ContactManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Contacts and contact groups, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactJobsTest
{
	/**
	 * Base URL of every server call here, e.g. API + "contact/group/" for groups and API +
	 * "contact/" for contacts.
	 */
	private static final String API = "http://iapi.appserver.example/iapi/";
	/**
	 * Application context used for explicit intents and for the ContactManager singleton.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Id of the group posted in setup, read from the server's JSON answer.
	 */
	private String work;

	/**
	 * Runs before each test; the group must be posted before the contact because the contact's
	 * POST carries the group's id in its `group` field.
	 */
	@Before
	public void aUserWithAGroupOfWorkmates() throws Exception
	{
		FreshProcess.reset();
		StubServer.start();
		signInNewUser();
		work = new JSONObject(body(call("POST", API + "contact/group/", "title", "同事"))).getString("id");
		// The answer is discarded; only the contact now held by the server matters.
		body(call("POST", API + "contact/", "title", "张三", "phone", "13800000001", "group", work));
	}

	/**
	 * Walks the list screen from the drawer: grouped display, adding a contact to the workmates
	 * group, then selecting and deleting it.
	 */
	@Test
	public void theDrawersContactsListByGroupAndAddAndDeleteContacts() throws Exception
	{
		Activity list = fromDrawer(boot(), ContactListActivity.class);
		ExpandableListView lv = list.findViewById(R.id.lv);
		waitFor(lv::isShown);
		// Index 1 is the group after the default one, i.e. 同事, so expanding it lays out 张三's row
		// for the text checks and for row().
		lv.expandGroup(1);
		idle(0);
		assertTrue(texts(list).containsAll(List.of("通讯录", "我的通讯录", "同事", "张三", "13800000001")));
		// 张三's phone is a user's: the contact carries that user's profile
		assertEquals("张三", ContactManager.getInstance(context).getContactTitleWithUsername("zhangsan"));

		click(list.findViewById(R.id.contact_function));
		click(list.findViewById(R.id.add));
		Activity add = open(shadowOf(list).getNextStartedActivity());
		// The add screen's group popup can offer 同事 only once ContactManager holds that group in
		// memory.
		waitFor(() -> ContactManager.getInstance(context).getGroupByIdFromMem(work) != null);
		idle(0);
		click(add.findViewById(R.id.group));
		pickFromPopup("同事");
		type(add, R.id.name, "李四");
		type(add, R.id.phone, "13912340000");
		click(add.findViewById(R.id.ok_btn));
		waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(add.isFinishing());
		// The new contact must reach the server linked to the setup group, not to the default one.
		assertEquals(work, contact("李四").getJSONObject("group").getString("id"));
		// Gives the list time to refresh, so the new phone number shows as a row.
		idle(100);
		assertTrue(texts(list).contains("13912340000"));

		View row = row(lv, "李四");
		// The long click enters selection mode and the following item click selects the row; the
		// counter "1/2" then reads one selected of two contacts.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, lv.getPositionForView(row), 0);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle(0);
		assertTrue(texts(list).contains("1/2"));
		click(list.findViewById(R.id.delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除?", shadowOf(confirm).getMessage());
		// Confirming the dialog sends the delete; the server no longer lists 李四, and neither does
		// the screen.
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(contact("李四"));
		assertFalse(texts(list).contains("李四"));
	}

	@Test
	public void aNewContactNeedsANameAndAWellFormedPhone() throws Exception
	{
		Activity add = open(new Intent(context, NewContactActivity.class));
		waitFor(() -> ContactManager.getInstance(context).getGroupByIdFromMem(work) != null);
		// Each triple is name, phone, expected toast: an empty name, a phone of a single space
		// (treated as empty), and an 11-digit number the screen rejects as malformed.
		for (String[] typed : new String[][] { { "", "13912340001", "联系人或手机号不能为空" }, { "王五", " ", "联系人或手机号不能为空" }, { "王五", "12345678901", "手机号格式有误" } })
		{
			type(add, R.id.name, typed[0]);
			type(add, R.id.phone, typed[1]);
			click(add.findViewById(R.id.ok_btn));
			assertEquals(typed[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the three attempts may have created a contact on the server.
		assertNull(contact("王五"));
	}

	@Test
	public void aContactsCardShowsTheUsersProfileEditsNameAndPhoneAndStartsAChat() throws Exception
	{
		WebAppManager.getInstance(context).refresh();
		Activity card = openCard();
		View chat = card.findViewById(R.id.start_chat);
		waitFor(chat::isShown);
		// The card shows fields of the linked user, such as 1990-01-01, next to the contact's own
		// name, phone and group.
		assertTrue(texts(card).containsAll(List.of("张三", "13800000001", "同事", "1990-01-01")));
		click(chat);
		Intent im = shadowOf(card).getNextStartedActivity();
		assertEquals(IMChatActivity.class.getName(), im.getComponent().getClassName());
		// A chat is opened with the linked user's username, not with the contact's title.
		assertEquals("zhangsan", im.getStringExtra("which_friend"));

		click(card.findViewById(R.id.change_contact_name));
		Activity name = open(shadowOf(card).getNextStartedActivity());
		type(name, R.id.edit, " ");
		click(name.findViewById(R.id.ok_btn));
		// After 200 ms the name screen must still be open, because a name of one space is never
		// submitted.
		idle(200);
		assertFalse(name.isFinishing());// a blank name is not sent
		type(name, R.id.edit, "张三丰");
		click(name.findViewById(R.id.ok_btn));
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(name.isFinishing());
		click(card.findViewById(R.id.change_phone));
		Activity phone = open(shadowOf(card).getNextStartedActivity());
		assertEquals(UserInfoEditActivity.TASK_UPDATE_PHONE, phone.getIntent().getIntExtra("task", -1));
		type(phone, R.id.edit, "13800000002");
		click(phone.findViewById(R.id.ok_btn));
		waitFor(phone::isFinishing);
		// The contact is looked up by its new title, so the rename and the phone change must both
		// have reached the server.
		assertEquals("13800000002", contact("张三丰").getString("phone"));
	}

	@Test
	public void aContactMovesToAnotherGroupFromItsCard() throws Exception
	{
		Activity card = openCard();
		click(card.findViewById(R.id.change_contact_group));
		Intent move = shadowOf(card).getNextStartedActivity();
		// The same intent is opened twice: first to confirm the unchanged group, then to pick
		// another one.
		Activity same = open(move);
		click(same.findViewById(R.id.ok_btn));// the same group: just closes
		assertTrue(same.isFinishing());
		Activity groups = open(move);
		ListView lv = groups.findViewById(R.id.list);
		// Position 0 of the group list is the default group; a null view is enough for
		// performItemClick.
		lv.performItemClick(null, 0, 0);// 我的通讯录
		click(groups.findViewById(R.id.ok_btn));
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我的通讯录", contact("张三").getJSONObject("group").getString("title"));
	}

	@Test
	public void thePhonesContactsWithMobileNumbersAreListedAndTheChosenImported() throws Exception
	{
		// Registers PhoneContacts under the contacts authority, so the import screen's query
		// reaches it.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		Activity list = open(new Intent(context, ContactListActivity.class));
		waitFor(list.findViewById(R.id.lv)::isShown);
		click(list.findViewById(R.id.contact_function));
		click(list.findViewById(R.id.input));
		Activity phone = open(shadowOf(list).getNextStartedActivity());
		ListView lv = phone.findViewById(R.id.lv);
		waitFor(() -> lv.getAdapter() != null);
		idle(0);
		// The landline row is left out, and numbers are shown as bare mobile digits: "+86
		// 138-0000-1234" becomes 13800001234 and "139 1234 5678" becomes 13912345678.
		assertEquals(List.of("李雷", "13800001234", "韩梅梅", "13912345678"), texts(lv));
		click(phone.findViewById(R.id.ok_btn));// nothing chosen: nothing happens
		assertNull(ShadowToast.getTextOfLatestToast());
		// Chooses only position 1, 韩梅梅; the import must leave 李雷 off the server.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		click(phone.findViewById(R.id.ok_btn));
		waitFor(() -> "导入成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我的通讯录", contact("韩梅梅").getJSONObject("group").getString("title"));
		assertEquals("13912345678", contact("韩梅梅").getString("phone"));
		assertNull(contact("李雷"));
	}

	@Test
	public void groupsAreRenamedCreatedAndDeletedButNotTheDefaultOne() throws Exception
	{
		// A third group makes the edit screen show four rows: the default, 同事, 旧组 and a create
		// row.
		body(call("POST", API + "contact/group/", "title", "旧组"));
		Activity list = open(new Intent(context, ContactListActivity.class));
		waitFor(list.findViewById(R.id.lv)::isShown);
		click(list.findViewById(R.id.contact_function));
		click(list.findViewById(R.id.contact_function_area).findViewById(R.id.group));
		Activity edit = open(shadowOf(list).getNextStartedActivity());
		ViewGroup content = edit.findViewById(R.id.content);
		waitFor(() -> content.getChildCount() == 4);
		click(content.getChildAt(0).findViewById(R.id.edit));
		assertEquals("无法更改默认分组", ShadowToast.getTextOfLatestToast());
		((TextView) content.getChildAt(1).findViewById(R.id.name)).setText("朋友");
		// Tapping edit on 旧组 removes that row, so the create row moves up to index 2; each tap on
		// the create row adds an empty row above it, and the next create row then sits at index 3.
		click(content.getChildAt(2).findViewById(R.id.edit));// 旧组
		click(content.getChildAt(2));// the create row
		click(content.getChildAt(3));
		((TextView) content.getChildAt(2).findViewById(R.id.name)).setText("家人");
		((TextView) content.getChildAt(3).findViewById(R.id.name)).setText(" ");// skipped
		click(edit.findViewById(R.id.ok_btn));
		waitFor(edit::isFinishing);
		List<String> titles = new ArrayList<String>();
		for (JSONObject group : list(API + "contact/group/"))
		{
			titles.add(group.getString("title"));
		}
		// The server's group titles in order: the default kept, 同事 renamed, 旧组 gone, 家人 added and
		// the blank row ignored.
		assertEquals(List.of("我的通讯录", "朋友", "家人"), titles);
	}

	/** The phone's contacts: a landline is left out of the list. */
	public static class PhoneContacts extends Steps.DeviceProvider
	{
		/**
		 * Checks that the app queries Phone.CONTENT_URI and builds rows on the caller's
		 * projection, so each row's two values fill its first two columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			assertEquals(Phone.CONTENT_URI, uri);
			MatrixCursor rows = new MatrixCursor(projection);
			rows.addRow(new Object[] { "李雷", "+86 138-0000-1234" });
			rows.addRow(new Object[] { "办公室", "025-88888888" });
			rows.addRow(new Object[] { "韩梅梅", "139 1234 5678" });
			return rows;
		}
	}

	/**
	 * Opens the list, expands the workmates group, taps 张三, checks that the preview screen was
	 * started and opens it.
	 */
	private Activity openCard() throws Exception
	{
		Activity list = open(new Intent(context, ContactListActivity.class));
		ExpandableListView lv = list.findViewById(R.id.lv);
		waitFor(lv::isShown);
		lv.expandGroup(1);
		idle(0);
		View row = row(lv, "张三");
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(UserInfoPreviewActivity.class.getName(), intent.getComponent().getClassName());
		return open(intent);
	}

	/**
	 * Answers the first child row whose texts contain the name; if none does, it fails the test
	 * with that name.
	 */
	private static View row(ExpandableListView lv, String name)
	{
		for (View row : children(lv))
		{
			if (texts(row).contains(name))
			{
				return row;
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/**
	 * Linear search of the server's contacts by exact title; answers the first match, or null when
	 * none matches, which tests use to assert deletion.
	 */
	private static JSONObject contact(String title) throws Exception
	{
		for (JSONObject contact : list(API + "contact/"))
		{
			if (contact.getString("title").equals(title))
			{
				return contact;
			}
		}
		return null;
	}
}
