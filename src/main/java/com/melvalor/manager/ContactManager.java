/*
 * Loads contact groups and contacts from the remote API into an in-memory cache and answers
 * lookups from it. The first call to getContactGroupList runs init, which fetches the groups and
 * then the contacts. Each contact is attached to the group whose id matches its own group id. The
 * id lookups read only the cache and never start a request, so they find nothing until a load has
 * succeeded.
 */
package com.melvalor.manager;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactManager {
	private static final String TAG = "ContactManager";
	private static ContactManager m_instance = null;
	private List<ContactGroupEntity> groups = new ArrayList<ContactGroupEntity>();
	private Context context = null;
	private boolean isInit = false;

	private ContactManager(Context context) {
		this.context = context;
	}

	/**
	 * Creates the single instance lazily. The Context from the first call is kept, and the
	 * argument on later calls is ignored.
	 */
	public static ContactManager getInstance(Context c) {
		if (m_instance == null) {
			m_instance = new ContactManager(c);
		}
		return m_instance;
	}

	/**
	 * Groups must load before contacts, because initContactItem links each contact to a group that
	 * is already loaded. isInit becomes true only when both requests succeed, so after a failure
	 * the next getContactGroupList tries again.
	 */
	private ResultData init() {
		ResultData result = this.initContactGroup();
		if (ResultManager.isOk(result)) {
			result = this.initContactItem();
			if (ResultManager.isOk(result)) {
				isInit = true;
			}
		}
		return result;
	}

	private ResultData initContactGroup() {
		ResultData result = APIHttp.get(
				"https://api.service.example/iapi/contact/group/", context);
		if (ResultManager.isOk(result)) {
			// Clearing first stops a retry from adding the same groups a second time.
			groups.clear();
			try {
				JSONArray array = new JSONArray((String) result.getData());
				ContactGroupEntity entity = null;
				for (int i = 0; i < array.length(); ++i) {
					entity = ContactGroupEntity.getInstanceFromJson(array
							.getJSONObject(i));
					groups.add(entity);
				}
			} catch (JSONException ex) {
				// A response that is not a JSON array of objects becomes a failure with null data,
				// so init stops and isInit stays false.
				result.setCode(ResultManager.CODE_FAIL);
				result.setMessage("数据错误");
				result.setData(null);
			}
		}
		return result;
	}

	private ResultData initContactItem() {
		ResultData result = APIHttp.get("https://api.service.example/iapi/contact/",
				context);
		if (ResultManager.isOk(result)) {
			try {
				JSONArray array = new JSONArray((String) result.getData());
				ContactEntity entity = null;
				for (int i = 0; i < array.length(); ++i) {
					entity = ContactEntity.getInstanceFromJson(array
							.getJSONObject(i));
					// The contact's group reference is replaced by the shared group object, so the
					// contact and its group point to the same instance. A contact whose group id
					// matches no loaded group is left out of every group.
					for (int j = 0; j < groups.size(); ++j) {
						if (groups.get(j).id.equals(entity.group.id)) {
							entity.group = groups.get(j);
							groups.get(j).contacts.add(entity);
							break;
						}
					}
				}
			} catch (JSONException ex) {
				result.setCode(ResultManager.CODE_FAIL);
				result.setMessage("数据错误");
				result.setData(null);
			}
		}
		return result;
	}

	/**
	 * Searches every group's contacts in order and returns the first id match, or null.
	 */
	public ContactEntity getChildByIdFromMem(String id) {
		if (groups.size() > 0) {
			for (Iterator<ContactGroupEntity> it = groups.iterator(); it
					.hasNext();) {
				ContactGroupEntity entity = it.next();
				for (Iterator<ContactEntity> it2 = entity.contacts.iterator(); it2
						.hasNext();) {
					ContactEntity c = it2.next();
					if (c.id.equals(id)) {
						return c;
					}
				}

			}
		}
		return null;
	}

	public synchronized ResultData getContactGroupList() {
		ResultData result = new ResultData(ResultManager.CODE_SUCCESS, "", null);
		// Once loading has succeeded, this returns success with the cached groups and makes no
		// request. The data is the live cached list.
		if (!isInit) {
			result = init();
		}
		result.setData(groups);
		return result;
	}

	/**
	 * Returns the first cached group with this id, or null.
	 */
	public ContactGroupEntity getGroupByIdFromMem(String id) {
		if (groups.size() > 0) {
			for (Iterator<ContactGroupEntity> it = groups.iterator(); it
					.hasNext();) {
				ContactGroupEntity entity = it.next();
				if (entity.id.equals(id)) {
					return entity;
				}
			}
		}
		return null;
	}
}
