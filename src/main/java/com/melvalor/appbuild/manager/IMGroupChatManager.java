/*
 * Singleton caching the app's chat groups, parsed from a JSON array stored in the
 * "im_group_chat_data" preferences. refresh fetches the groups for the current app id, stores the
 * raw response and re-parses it. It then asks MsgChatManager to join the group chats. A failed
 * fetch counts as success if groups are already loaded. reqGroupStatus sends the user's status for
 * one group by PUT and changes no local state.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.entity.IMGroupChatEntity;
import com.melvalor.appbuild.http.APIUrls;
import com.melvalor.appbuild.http.WAPIHttp;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IMGroupChatManager {
    private Context cxt = null;

    // 聊天群组信息
    private List<IMGroupChatEntity> groupChats = new ArrayList<IMGroupChatEntity>();

    private static final String TAG = "IMGroupChatManager";

    private static final String SP_IM_GROUP_CHAT_DATA = "im_group_chat_data";
    private static final String SP_IM_GROUP_CHAT_JSON_KEY = "im_group_chat_json_key";

    private static IMGroupChatManager mInstance = null;

    private IMGroupChatManager(Context cxt) {
        this.cxt = cxt;
        init();
    }

    public static IMGroupChatManager getInstance(Context cxt) {
        if (mInstance == null) {
            mInstance = new IMGroupChatManager(cxt);
        }
        return mInstance;
    }

    private void init() {
        SharedPreferences sp = cxt.getSharedPreferences(SP_IM_GROUP_CHAT_DATA,
                Context.MODE_PRIVATE);
        // The default "[]" makes "nothing stored" parse to an empty list. The list is cleared
        // first, so a parse error partway through leaves only the entries read so far.
        String json = sp.getString(SP_IM_GROUP_CHAT_JSON_KEY, "[]");
        if (!CommonUtil.isBlank(json)) {
            groupChats.clear();
            try {
                JSONArray params = new JSONArray(json);
                if (params != null && params.length() > 0) {
                    for (int i = 0; i < params.length(); i++) {
                        IMGroupChatEntity e = IMGroupChatEntity
                                .getInstanceFromJson(params.optJSONObject(i));
                        groupChats.add(e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public List<IMGroupChatEntity> getChatGroup() {
        return groupChats;
    }

    /**
     * Synchronized, so concurrent refreshes do not interleave store, re-parse and join.
     */
    public synchronized ResultData refresh() {
        String appId = AppDataManager.getInstance(cxt).getAppEntity().id;
        String url = String.format(APIUrls.URL_GET_CHAT_GROUP, appId);
        ResultData result = WAPIHttp.getInstance(cxt).get(url);
        if (ResultManager.isOk(result)) {
            SharedPreferences sp = cxt.getSharedPreferences(
                    SP_IM_GROUP_CHAT_DATA, Context.MODE_PRIVATE);
            sp.edit()
                    .putString(SP_IM_GROUP_CHAT_JSON_KEY,
                            (String) result.getData()).commit();
            // The list is re-read from the stored response before joinMuc is called.
            init();
            // 加入聊天群组
            MsgChatManager.getInstance(cxt).joinMuc();
        } else {
            // The fallback checks the in-memory list, not the stored string.
            if (groupChats.size() > 0) {
                result.setCode(ResultManager.CODE_SUCCESS);
            }
        }
        return result;
    }

    /**
     * @param roomId 群组id
     * @param status 用户在群组中的状态
     */
    public ResultData reqGroupStatus(String roomId, String status) {
        String appId = AppDataManager.getInstance(cxt).getAppEntity().id;
        String username = UserManager.getInstance(cxt).getUser().username;
        String url = String.format(APIUrls.URL_PUT_APPLY_CHAT_GROUP, roomId);
        RequestParams params = new RequestParams();
        params.add("userstatus", status);
        params.add("app", appId);
        params.add("username", username);
        return WAPIHttp.getInstance(cxt).put(url, params);
    }
}
