/*
 * Keeps the customer-service group list as a lazily created singleton, parsed from JSON stored in
 * its own preferences file. The constructor loads the stored copy, and refresh() fetches the list
 * for the current app, stores it and reparses it.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvalor.appbuild.entity.CustomServiceGroupEntity;
import com.melvalor.appbuild.http.APIUrls;
import com.melvalor.appbuild.http.WAPIHttp;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CustomServiceManager {
	private static final String TAG = "CustomServiceManager";
	
	private Context ctx = null;
	private SharedPreferences sp = null;
	private static CustomServiceManager mInstance = null;
	
	private List<CustomServiceGroupEntity> csg = new ArrayList<CustomServiceGroupEntity>();
	private static final String SP_CUSTOM_SERVICE_LIST_JSON_KEY = "custom_service_list_json_key";
	
	private static final String SP_CUSTOM_SERVICE_DATA = "custom_service_data";
	
	private CustomServiceManager(Context ctx){
		this.ctx = ctx;
		sp = this.ctx.getSharedPreferences(SP_CUSTOM_SERVICE_DATA, Context.MODE_PRIVATE);
		init();
	}
	
	public static CustomServiceManager getInstance(Context ctx){
		if(mInstance == null)
			mInstance = new CustomServiceManager(ctx);
		
		return mInstance;
	}
	
	private void init(){
		// Clears first, so a blank stored value yields an empty list, unlike CustomPageManager,
		// which keeps its old pages.
		csg.clear();
		
		String json = sp.getString(SP_CUSTOM_SERVICE_LIST_JSON_KEY, "");
		if(CommonUtil.isBlank(json)){
			return;
		}
		
		try {
			JSONArray array = new JSONArray(json);
			if(array != null && array.length() > 0){
				for(int i = 0;i < array.length();i++){
					CustomServiceGroupEntity g = CustomServiceGroupEntity.getInstanceFromJson(array.optJSONObject(i));
					csg.add(g);
				}
			}
		} catch (Exception e) {
			// A failure partway leaves the groups parsed before it in the list.
			e.printStackTrace();
		}
	}
	
	/**
	 * A failed request is returned as a failure even when a stored copy exists, and the list keeps
	 * its last parsed contents. The app id comes from AppDataManager, which must already hold app
	 * data for the URL to name an app.
	 */
	public synchronized ResultData refresh(){
		String appId = AppDataManager.getInstance(ctx).getAppEntity().id;
		ResultData rd;
		String url = String.format(APIUrls.URL_GET_CUSTOM_SERVICE_DATA, appId);
		rd = WAPIHttp.getInstance(ctx).get(url);
		if(ResultManager.isOk(rd)){
			sp.edit().putString(SP_CUSTOM_SERVICE_LIST_JSON_KEY, (String) rd.getData()).commit();
			init();
		}
		return rd;
	}
	
	public List<CustomServiceGroupEntity> getCustomServiceGroupList(){
		return csg;
	}
}
