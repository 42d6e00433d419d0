/*
 * Caches the current user's permissions for this app. refresh downloads the list for the app id
 * and user name, builds PermissionEntity objects from the JSON array and stores the list in
 * MsgCache. The lookup methods read only that cache, so they find nothing until a refresh has
 * succeeded.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;

import com.melvalor.appbuild.entity.PermissionEntity;
import com.melvalor.appbuild.http.APIUrls;
import com.melvalor.appbuild.http.WAPIHttp;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.xuanwen.entity.UserEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionHelper {

    public static final String PERMISSION_LOGIN = "login";

    public static final String PERMISSION_PUB_BASE = "pub_base";

    private static final String CACHE_KEY = "permission_cache";

    /**
     * Defaults to true when no login permission is cached; otherwise the permission's read flag
     * decides.
     */
    public static boolean canLogin(Context context) {
        boolean result = true;
        PermissionEntity permission = getPermissionByName(context, PERMISSION_LOGIN);
        if (permission != null) {
            result = permission.read;
        }
        return result;
    }

    /**
     * A linear search by systitle that returns the first match, or null when nothing is cached or
     * no entry matches.
     */
    public static PermissionEntity getPermissionByName(Context context, String name) {
        List<PermissionEntity> list = getPermissionList(context);
        if (list != null) {
            for (PermissionEntity permission : list) {
                if (permission.systitle.equals(name)) {
                    return permission;
                }
            }
        }
        return null;
    }

    public static List<PermissionEntity> getPermissionList(Context context) {
        return (List<PermissionEntity>) MsgCache.get(context).getAsObject(CACHE_KEY);
    }

    public static ResultData refresh(Context context) {
        ResultData result;
        String appid = AppDataManager.getInstance(context).getAppEntity().id;
        UserEntity userEntity = UserManager.getInstance(context).getUser();
        // A missing user is sent as an empty name instead of skipping the request.
        String username = "";
        if (userEntity != null) {
            username = userEntity.username;
        }
        String url = String.format(APIUrls.URL_GET_PERMISSION_JN, appid, username);
        result = WAPIHttp.getInstance(context).get(url);
        if (ResultManager.isOk(result)) {
            try {
                JSONArray jsonArray = new JSONArray((String) result.getData());
                List<PermissionEntity> list = new ArrayList<PermissionEntity>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        PermissionEntity permissionEntity = PermissionEntity
                                .getInstanceFromJson(jsonObject);
                        list.add(permissionEntity);
                    }
                }
                // An empty array still caches an empty list, which replaces permissions cached
                // before. A parse error keeps the old cache, and the server result is still
                // returned unchanged.
                MsgCache.get(context).put(CACHE_KEY, (Serializable) list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
