/*
 * Keeps a local cache of point rules and of the current user's point total, filled from two server
 * requests. refresh loads the rule list for the current app, turns each JSON object into a
 * UserPointEntity and stores the whole list under one cache key, then calls refreshUserPoint,
 * which stores the total under a second key. getPointList, getPoint and getPointByName only read
 * these cached values. postUserPoint sends a record for one content type and changes neither
 * cached value, so a later refresh is what brings in a new total.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.entity.UserPointEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.http.APIUrls;
import com.melvalor.appbuild.http.WAPIHttp;
import com.melvalor.appbuild.utils.MsgCache;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPointHelper {
    private static final String USERPOINT_COUNT_CACHE_KEY = "userpoint_count_cache";
    private static final String CACHE_KEY = "userpoint_cache";
    public static final String POINT_NAME_REG = "register";
    public static final String POINT_NAME_CREATE_PUB = "create_pub";

    public static List<UserPointEntity> getPointList(Context context) {
        return (List<UserPointEntity>) MsgCache.get(context).getAsObject(CACHE_KEY);
    }

    public static int getPoint(Context context) {
        // Returns 0 if refreshUserPoint has never stored a count.
        Integer point = (Integer) MsgCache.get(context).getAsObject(USERPOINT_COUNT_CACHE_KEY);
        return point == null ? 0 : point;
    }

    public static UserPointEntity getPointByName(Context context,
            String contentType) {
        UserPointEntity ret = null;
        List<UserPointEntity> pointList = getPointList(context);
        // Returns null when nothing is cached yet. Returns the
        // first match, or null when no entry matches.
        if (pointList == null) {
            return null;
        }
        for (UserPointEntity p : pointList) {
            // TextUtils.equals treats two nulls as equal, so a null contentType matches an entry
            // whose contentType is null.
            if (TextUtils.equals(p.contentType, contentType)) {
                ret = p;
                break;
            }
        }
        return ret;
    }

    public static ResultData refresh(Context context) {
        String app = AppDataManager.getInstance(context).getAppEntity().id;
        // The current app's id is placed into the list URL as its format argument.
        String url = String.format(APIUrls.URL_GET_POINT_LIST_JN, app);
        ResultData resultData = WAPIHttp.getInstance(context).get(url);

        if (ResultManager.isOk(resultData)) {
            try {
                JSONArray jArray = new JSONArray(
                        (String) resultData.getData());
                List<UserPointEntity> pointList = new ArrayList<UserPointEntity>();
                UserPointEntity entity;
                int len = jArray.length();
                for (int i = 0; i < len; i++) {
                    entity = UserPointEntity.getInstanceFromJson(jArray
                            .optJSONObject(i));
                    pointList.add(entity);
                }
                // The list is stored only after every element is parsed, so an exception while
                // parsing leaves the earlier cached list in place.
                MsgCache.get(context).put(CACHE_KEY, (java.io.Serializable) pointList);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // On success the caller gets the point-total response instead of the list response.
            // When the list request fails, the total is not requested at all.
            resultData = refreshUserPoint(context);
        }
        return resultData;
    }

    public static ResultData postUserPoint(Context context, String contentType) {
        String app = AppDataManager.getInstance(context).getAppEntity().id;
        String username = UserManager.getInstance(context).getUser().username;

        String url = APIUrls.URL_POST_POINT_RECORD_JN;

        RequestParams params = new RequestParams();
        params.put("app", app);
        params.put("username", username);
        params.put("content_type", contentType);
        // Returns the server response unchanged. Neither cache key is updated here.
        ResultData resultData = WAPIHttp.getInstance(context).post(url, params);

        return resultData;
    }

    public static ResultData refreshUserPoint(Context context) {
        String url = "http://iapi.backend.example/iapi/ee/user/point/";
        ResultData resultData = APIHttp.get(url, context);

        if (ResultManager.isOk(resultData)) {
            try {
                JSONObject jo = new JSONObject((String) resultData.getData());
                // optInt yields 0 when "point" is missing or not numeric, so such a response
                // stores a total of 0.
                int point = jo.optInt("point");
                MsgCache.get(context).put(USERPOINT_COUNT_CACHE_KEY, point);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultData;
    }
}
