/*
 * Keeps an in-memory cache of contact groups, each holding its contacts, and mirrors server-side
 * create, update and delete calls onto that cache. Every write method calls the server first and
 * touches the cache only when the call succeeded and the cache was already loaded; otherwise the
 * next load picks up the change from the server. The cache is filled by init, which fetches
 * groups, then contacts, then one profile per contact. The synchronized write methods and init
 * share the groups list, the default group and the init flag.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager extends MsgAbsManager implements IGroupManager, IChildManager{

    /**
     * Created by the first getInstance call, so the context passed to later calls is ignored.
     */
    private static ContactManager m_instance = null;
    private static final String TAG = "ContactManager";

    /**
     * Each contact in a group's list points back to that same group object, and removals depend on
     * this.
     */
    private List<ContactGroupEntity> groups = new ArrayList<ContactGroupEntity>();
    /**
     * Set by init to the group whose isDefault is true; stays null until a loaded group matches.
     */
    private ContactGroupEntity group = null;

    protected ContactManager(Context context){
        super(context);
    }

    public static ContactManager getInstance(Context context){
        if(m_instance == null){
            m_instance = new ContactManager(context);
        }
        return m_instance;
    }

    /**
     * Only the list and the init flag are reset; the default group field keeps its old value until
     * the next init replaces it.
     */
    public synchronized void clear(){
        groups = new ArrayList<ContactGroupEntity>();
        setInit(false);
    }

    @Override
    public synchronized ResultData createChild(HashMap<String, String> params) {
        ResultData result = APIHttp.post("https://iapi.appserver.example/iapi/contact/", params, context);
        // The target group comes from the "group" parameter; if that id is not cached, the server
        // result is returned without changing the cache.
        if(ResultManager.isOk(result) && isInit()){
            ContactGroupEntity group = getGroupByIdFromMem(params.get("group"));
            if(group != null){
                try {
                    JSONObject obj = new JSONObject((String) result.getData());
                    ContactEntity contact = ContactEntity.getInstanceFromJson(obj);
                    contact.group = group;
                    group.contacts.add(contact);
                } catch (JSONException e) {
                    // A parse failure here turns the result into a failure even though the server
                    // call itself succeeded.
                    result = ResultManager.createFailData("ContactManager createChild()错误 " + e.getMessage());
                }
            }
        }
        return result;
    }

    @Override
    public synchronized ResultData createGroup(HashMap<String, String> params) {
        ResultData result = APIHttp.post("https://iapi.appserver.example/iapi/contact/group/", params, context);
        if(isInit() && ResultManager.isOk(result)){
            try {
                JSONObject obj = new JSONObject((String) result.getData());
                ContactGroupEntity group = ContactGroupEntity.getInstanceFromJson(obj);
                groups.add(group);
            } catch (JSONException e) {
                result = ResultManager.createFailData("ContactManager createGroup()错误 " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public synchronized ResultData deleteChild(String id) {
        ResultData result = APIHttp.delete(String.format("https://iapi.appserver.example/iapi/contact/%s/", id), context);
        if(isInit() && ResultManager.isOk(result)){
            ContactEntity contact = getChildByIdFromMem(id);
            if(contact != null){
                // Removes by object identity from the group the contact points to, which works
                // because init and createChild link contacts to the cached group instances.
                contact.group.contacts.remove(contact);
            }
        }
        return result;
    }

    @Override
    public synchronized ResultData deleteGroup(String id) {
        ResultData result = APIHttp.delete(String.format("https://iapi.appserver.example/iapi/contact/group/%s/", id), context);
        if(isInit() && ResultManager.isOk(result)){
            ContactGroupEntity group = getGroupByIdFromMem(id);
            if(group != null){
                groups.remove(group);
            }
        }
        return result;
    }

    @Override
    public ResultData getAll() {
        // When already loaded this answers from the cache with no network call.
        ResultData result = ResultManager.createSuccessData(groups);
        if(!isInit()){
            result = this.init();
        }
        return result;
    }

    @Override
    public ResultData getAllForceRefresh() {
        return this.init();
    }

    @Override
    public ResultData getChildById(String id) {
        // Always asks the server and never reads the cache.
        return APIHttp.get(String.format("https://iapi.appserver.example/iapi/contact/%s/", id), context);
    }

    public ContactEntity getChildByIdFromMem(String id){
        if(groups.size() <= 0){
            return null;
        }

        for(ContactGroupEntity group : groups){
            for(ContactEntity contact : group.contacts){
                if(contact.id.equals(id)){
                    return contact;
                }
            }
        }

        return null;
    }

    /**
     * Returns an empty string when the username is blank or the cache is not loaded. Otherwise it
     * returns the first match, scanning groups in list order; usernames are those filled in by the
     * profile lookup in init.
     */
    public String getContactTitleWithUsername(String username){
        if(CommonUtil.isBlank(username) || !isInit()){
            return "";
        }

        for(ContactGroupEntity group : groups){
            for(ContactEntity contact : group.contacts){
                if(contact.username.equals(username)){
                    return contact.title;
                }
            }
        }

        return "";
    }

    /**
     * If init fails, its failure result is still returned, but with its data replaced by the
     * default group, which may be null.
     */
    public synchronized ResultData getDefaultGroup(){
        ResultData result = ResultManager.createSuccessData(null);
        if(!isInit()){
            result = init();
        }
        result.setData(group);
        return result;
    }

    @Override
    public ResultData getGroupById(String id) {
        return APIHttp.get(String.format("https://iapi.appserver.example/iapi/contact/group/%s/", id), context);
    }

    public ContactGroupEntity getGroupByIdFromMem(String id){
        if(groups.size() <= 0){
            return null;
        }

        for(ContactGroupEntity group : groups){
            if(group.id.equals(id)){
                return group;
            }
        }

        return null;
    }

    @Override
    protected ResultData init() {
        // The group list is cleared only after the group request succeeds. The init flag is set
        // only after the contacts request also succeeds. If that second request fails, the groups
        // stay filled, the flag stays false, and the contacts failure is returned.
        ResultData result = APIHttp.get("https://iapi.appserver.example/iapi/contact/group/", context);
        if(ResultManager.isOk(result)) {
            groups.clear();
            try {
                JSONArray lists = new JSONArray((String) result.getData());
                for (int i = 0; i < lists.length(); ++i) {
                    ContactGroupEntity group = ContactGroupEntity.getInstanceFromJson(lists.getJSONObject(i));
                    groups.add(group);
                    // The default group is given a fixed display title in place of the server's
                    // title.
                    if(group.isDefault()){
                        group.title = "我的通讯录";
                        this.group = group;
                    }
                }
                result = APIHttp.get("https://iapi.appserver.example/iapi/contact/", context);
                if(ResultManager.isOk(result)){
                    JSONArray objs = new JSONArray((String) result.getData());
                    for(int i=0; i<objs.length(); ++i){
                        ContactEntity contact = ContactEntity.getInstanceFromJson(objs.getJSONObject(i));
                        // The parsed group is swapped for the cached instance with the same id. A
                        // contact whose group id is not cached is left out of every list but still
                        // gets a profile lookup.
                        ContactGroupEntity group = getGroupByIdFromMem(contact.group.id);
                        if(group != null){
                            contact.group = group;
                            group.contacts.add(contact);
                        }
                        // One profile request is made per contact, keyed by phone, so 10 contacts
                        // cost 12 requests in all. If a lookup fails, username and head keep their
                        // parsed values.
                        ResultData fm = APIHttp.get(String.format("https://iapi.appserver.example/iapi/ee/user/profile/%s/", contact.phone), context);
                        if(ResultManager.isOk(fm)){
                            UserProfileEntity profile = UserProfileEntity.getInstanceFromJson(new JSONObject((String) fm.getData()));
                            contact.username = profile.username;
                            contact.head = profile.head;
                        }
                    }
                    // Reuses the successful contacts response and replaces its data with the group
                    // list.
                    result.setData(groups);
                    this.setInit(true);
                }
            } catch (JSONException e) {
                result = ResultManager.createFailData("ContactManager init()错误 " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public ResultData moveChild(String id, HashMap<String, String> params) {
        return null;
    }

    public synchronized ResultData updateChild(String id, HashMap<String, String> params) {
        ResultData result = APIHttp.put(String.format("https://iapi.appserver.example/iapi/contact/%s/", id), params, context);
        if(isInit() && ResultManager.isOk(result)){
            ContactEntity contact = getChildByIdFromMem(id);
            if(contact != null){
                ContactGroupEntity oldGroup = getGroupByIdFromMem(contact.group.id);
                if(oldGroup != null){
                    // The contact moves only when the "group" parameter differs from its current
                    // group. For example, a contact in group "1" updated with group "2" is removed
                    // from group 1 and added to group 2, but only if group 2 is cached.
                    if(!oldGroup.id.equals(params.get("group"))){
                        oldGroup.contacts.remove(contact);
                        ContactGroupEntity newGroup = getGroupByIdFromMem(params.get("group"));
                        if(newGroup != null){
                            contact.group = newGroup;
                            newGroup.contacts.add(contact);
                        }
                    }
                }
                // Title and phone are always overwritten; a missing key gives null, because
                // HashMap.get returns null for absent keys.
                contact.title = params.get("title");
                contact.phone = params.get("phone");
            }
        }
        return result;
    }

    @Override
    public synchronized ResultData updateGroup(String id, HashMap<String, String> params) {
        ResultData result = APIHttp.put(String.format("https://iapi.appserver.example/iapi/contact/group/%s/", id), params, context);
        if(isInit() && ResultManager.isOk(result)){
            ContactGroupEntity group = getGroupByIdFromMem(id);
            if(group != null){
                // The title comes from params, so a missing "title" key sets it to null.
                group.title = params.get("title");
            }
        }
        return result;
    }
}
