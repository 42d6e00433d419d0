/*
 * Singleton holding the app's filter tree, parsed from a JSON string cached in the "filter_data"
 * preferences. refresh downloads the filter JSON for the current app id, stores the raw string and
 * re-parses it through init. The selected filter's id and title are saved separately. When none is
 * saved, the getters fall back to the first leaf reached by following first children from the
 * first filter.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvalor.appbuild.entity.FilterEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterManager {

    private Context cxt = null;
    private SharedPreferences sp = null;
    private static final String SP_FILTER_DATA = "filter_data";
    private static final String SP_FILTER_JSON_KEY = "filter_json_key";
    private static final String SP_FILTER_SELECT_TITLE_KEY = "filter_select_title_key";
    private static final String SP_FILTER_SELECT_ID_KEY = "filter_select_id_key";

    /**
     * GPS是否激活
     */
    private boolean hasGps = false;

    /**
     * 筛选条件
     */
    private List<FilterEntity> filters = new ArrayList<FilterEntity>();

    /**
     * 筛选条件设置页面的临时筛选条件
     */
    private List<FilterEntity> tempFilter = null;

    /**
     * getInstance is not synchronized, and the first Context passed is the one kept.
     */
    private static FilterManager mInstance = null;

    private FilterManager(Context c) {
        this.cxt = c;
        sp = cxt.getSharedPreferences(SP_FILTER_DATA, Context.MODE_PRIVATE);
        init();
        // tempFilter starts as the same list object as filters, so init's clear and add during
        // refresh show through getTempFilter until setTempFilter replaces it.
        setTempFilter(filters);
    }

    public static FilterManager getInstance(Context cxt) {
        if (mInstance == null) {
            mInstance = new FilterManager(cxt);
        }
        return mInstance;
    }

    /**
     * Expects {"filters":[...], "fix":{"fix":bool}}. The list is replaced only for a non-empty
     * array, so an empty array keeps the previous filters. A parse error leaves the state
     * unchanged.
     */
    private void init() {
        String filterJson = sp.getString(SP_FILTER_JSON_KEY, "");
        if (!CommonUtil.isBlank(filterJson)) {
            try {
                JSONObject obj = new JSONObject(filterJson);
                JSONArray jarr = obj.optJSONArray("filters");
                if (jarr != null && jarr.length() > 0) {
                    filters.clear();
                    for (int i = 0; i < jarr.length(); i++) {
                        FilterEntity e = FilterEntity
                                .getInstanceFromJson(jarr.optJSONObject(i));
                        filters.add(e);
                    }
                }
                JSONObject fixObj = obj.optJSONObject("fix");
                if (fixObj != null) {
                    hasGps = fixObj.optBoolean("fix");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<FilterEntity> getFilter() {
        return filters;
    }

    /**
     * -1 means nothing saved. With filters [A{children:[B]}] and B having no children, it returns
     * B's id. With no filters it returns -1.
     */
    public int getFilterId() {
        int id = sp.getInt(SP_FILTER_SELECT_ID_KEY, -1);
        if (id == -1) {
            if (filters.size() > 0) {
                FilterEntity e = filters.get(0);
                while (e.children.size() > 0) {
                    e = e.children.get(0);
                }
                id = e.id;
            }
        }
        return id;
    }

    /**
     * Same fallback as getFilterId; returns "" when nothing is saved and there are no filters.
     */
    public String getFilterTitle() {
        String title = sp.getString(SP_FILTER_SELECT_TITLE_KEY, "");
        if (CommonUtil.isBlank(title)) {
            if (filters.size() > 0) {
                FilterEntity e = filters.get(0);
                while (e.children.size() > 0) {
                    e = e.children.get(0);
                }
                title = e.title;
            }
        }
        return title;
    }

    public List<FilterEntity> getTempFilter() {
        return tempFilter;
    }

    /**
     * 包含筛选条件功能
     */
    public boolean hasFilter() {
        return WebAppManager.getInstance(cxt).hasWebapp("globalfilter");
    }

    public boolean hasGps() {
        return hasGps;
    }

    public synchronized ResultData refresh() {
        String appId = AppDataManager.getInstance(cxt).getAppEntity().id;
        String url = String.format(
                "http://iapi.service.example/iapi/gfilterrelateapp/app/%s/type/quanguo/",
                appId);
        ResultData result = APIHttp.get(url, cxt);
        if (ResultManager.isOk(result)) {
            // commit writes synchronously before init re-parses from preferences.
            sp.edit()
                    .putString(SP_FILTER_JSON_KEY, (String) result.getData())
                    .commit();
            init();
        } else {
            String filterJson = sp.getString(SP_FILTER_JSON_KEY, "");
            if (!CommonUtil.isBlank(filterJson)) {
                // A failed fetch is reported as success whenever a cached filter JSON exists.
                result.setCode(ResultManager.CODE_SUCCESS);
            }
        }
        return result;
    }

    public void setFilterId(int id) {
        sp.edit().putInt(SP_FILTER_SELECT_ID_KEY, id).commit();
    }

    public void setFilterTitle(String title) {
        sp.edit().putString(SP_FILTER_SELECT_TITLE_KEY, title).commit();
    }

    public void setTempFilter(List<FilterEntity> tempFilter) {
        this.tempFilter = tempFilter;
    }

}
