/*
 * Holds one process-wide list of web app entries, kept on disk as the raw JSON string from the
 * server in private SharedPreferences. The constructor fills the list from the stored string.
 * refresh downloads a new string, saves it and parses it again into the same list. Every lookup
 * method scans that in-memory list in order and returns the first match. clear empties only the
 * list, so getJson still returns the saved string until the next save.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;

public class WebAppManager {

    private final static String TAG = "WebAppManager";
    private final static String SP_WEB_APP = "web_app";
    private final static String SP_WEB_DATA_KEY = "web_app_data_key";
    /**
     * The same list object is returned by getWebAppList and refilled in place by initData, so
     * callers holding it see reloads and any changes they make to it.
     */
    private List<WebAppEntity> webApps = new ArrayList<WebAppEntity>();
    private static WebAppManager mInstance = null;
    private Context context = null;
    /**
     * These values are compared with each entry's optype in getWebAppListByType.
     */
    public final static int INDEPENDENT = 0;// 独立的列表
    public final static int CHANNEL = 1;// 频道列表
    public final static int USER_CENTER = 2;//用户中心模块

    public static WebAppManager getInstance(Context context) {

        if (mInstance == null) {

            // The context from the first call is kept for the instance's whole life. Contexts
            // passed in later calls are ignored.
            mInstance = new WebAppManager(context);
        }
        return mInstance;
    }

    private WebAppManager(Context context) {
        this.context = context;
        initData();
    }

    private void initData() {
        SharedPreferences sp = context.getSharedPreferences(SP_WEB_APP,
                context.MODE_PRIVATE);
        String jsonStr = sp.getString(SP_WEB_DATA_KEY, "");
        // A blank stored string leaves the current list untouched. A malformed one throws in the
        // JSONArray constructor after the clear, which leaves the list empty.
        if (!CommonUtil.isBlank(jsonStr)) {
            webApps.clear();
            try {
                JSONArray jArray = new JSONArray(jsonStr);
                if (jArray.length() > 0) {
                    WebAppEntity w;
                    for (int i = 0; i < jArray.length(); i++) {
                        w = WebAppEntity.getInstanceFromJson(jArray
                                .optJSONObject(i));
                        webApps.add(w);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveData(String json) {
        SharedPreferences sp = context.getSharedPreferences(SP_WEB_APP,
                context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putString(SP_WEB_DATA_KEY, json);
        // commit writes synchronously, so the initData call that follows reads the newly saved
        // string.
        e.commit();
    }

    public void clear() {
        webApps.clear();
    }

    public String getJson() {
        SharedPreferences sp = context.getSharedPreferences(SP_WEB_APP,
                context.MODE_PRIVATE);
        return sp.getString(SP_WEB_DATA_KEY, "");
    }

    /**
     * synchronized serializes refresh calls with each other only. The lookup methods read the list
     * without this lock.
     */
    public synchronized ResultData refresh() {
        String url = "http://iapi.backend.example/iapi/web/app/";
        ResultData resultData = APIHttp.get(url, context);
        if (ResultManager.isOk(resultData)) {

            String jsonStr = (String) resultData.getData();
            // The raw response is saved before it is parsed, so an unparseable body still replaces
            // the stored copy.
            saveData(jsonStr);
            initData();
        }
        // On failure with a saved string, the code is set to 200 so that callers treat the older
        // list as usable. For example, a failed request with an earlier list on disk makes
        // ResultManager.isOk return true.
        if (!ResultManager.isOk(resultData) && !CommonUtil.isBlank(getJson())) {
            resultData.setCode(HttpStatus.SC_OK);
        }
        return resultData;
    }

    /**
     * 获得全部webapp的列表
     */
    public List<WebAppEntity> getWebAppList() {
        return webApps;
    }

    public List<WebAppEntity> getWebAppListByType(int type) {
        List<WebAppEntity> ret = new ArrayList<WebAppEntity>();
        for (WebAppEntity w : webApps) {
            // Entries whose optype matches no requested type are left out of the new list.
            if (type == w.optype)
                ret.add(w);

        }
        return ret;
    }

    public boolean hasWebapp(String systitle) {
        if (CommonUtil.isBlank(systitle))
            return false;
        for (WebAppEntity w : webApps) {
            if (w.systitle.equals(systitle))
                return true;
        }

        return false;
    }

    public WebAppEntity getWebAppById(String categoryId) {
        WebAppEntity ret = null;
        for (WebAppEntity w : webApps) {
            // categoryId must be non-null, because equals is called on it.
            if (categoryId.equals(w.id)) {
                ret = w;
                break;
            }
        }

        return ret;
    }

    public WebAppEntity getWebAppBySystitle(String systitle) {
        WebAppEntity ret = null;
        for (WebAppEntity w : webApps) {
            // Unlike hasWebapp, there is no blank check. systitle must be non-null, because equals
            // is called on it.
            if (systitle.equals(w.systitle)) {
                ret = w;
                break;
            }
        }

        return ret;
    }
}
