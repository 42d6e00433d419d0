/*
 * Checks ContactManager against StubServer for a freshly registered user; each test signs in
 * through StubSession and then clears the shared manager. One test creates a group and a contact
 * whose phone belongs to a server user, reloads everything and expects the contact to carry that
 * user's username. The other expects a second contact with the same phone and the deletion of the
 * default group both to be refused with the server's messages.
 */
package com.melvalor.xuanwen.test;

import static com.melvalor.xuanwen.test.StubSession.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contact groups and contacts kept by the stub server for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContactManager manager = ContactManager.getInstance(context);

	@Before
	public void signIn() throws Exception
	{
		StubSession.signIn(context);
		// getInstance hands back one shared manager, so clear drops whatever an earlier test left
		// in its memory.
		manager.clear();
	}

	@Test
	public void aContactWithARegisteredPhoneLoadsWithThatUser() throws Exception
	{
		ResultData group = manager.createGroup(map("title", "同事"));
		// createGroup answers the new group as a JSON string, and its id is what createChild takes
		// as the group field.
		String groupId = new JSONObject((String) group.getData()).getString("id");
		assertTrue(ResultManager.isOk(manager.createChild(map("title", "张三", "phone", "13800000001", "group", groupId))));

		// The forced reload fills the manager's memory, which the lookups below read instead of
		// the server.
		assertTrue(ResultManager.isOk(manager.getAllForceRefresh()));
		ContactEntity contact = manager.getGroupByIdFromMem(groupId).contacts.get(0);
		assertEquals("张三", contact.title);
		assertEquals("zhangsan", contact.username);
		assertEquals("张三", manager.getContactTitleWithUsername("zhangsan"));
	}

	@Test
	public void aSecondContactWithTheSamePhoneAndTheDefaultGroupsDeletionAreRefused()
	{
		ContactGroupEntity mine = (ContactGroupEntity) manager.getDefaultGroup().getData();
		assertTrue(ResultManager.isOk(manager.createChild(map("title", "李四", "phone", "13900000009", "group", mine.id))));
		ResultData again = manager.createChild(map("title", "李四", "phone", "13900000009", "group", mine.id));
		assertFalse(ResultManager.isOk(again));
		assertEquals("该联系人已存在", again.getMessage());

		ResultData deleted = manager.deleteGroup(mine.id);
		assertEquals(400, deleted.getHttpCode());
		assertEquals("默认分组不能删除", deleted.getMessage());
		// After the refused duplicate and the refused delete, the default group in memory still
		// holds only the first contact.
		assertEquals(1, mine.contacts.size());
	}
}
