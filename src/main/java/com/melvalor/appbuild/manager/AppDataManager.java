/*
 * Keeps the app's configuration in memory as a lazily created singleton, backed by JSON strings
 * stored in the "app_data" SharedPreferences file. Each fetch method downloads one JSON document
 * and stores it on success; on failure it still reports success when an earlier copy is stored.
 * Each init method then parses the stored copy into fields, so in-memory state is rebuilt from
 * preferences, not from the response object. refresh() runs these pairs in a fixed order, starting
 * with the app record whose id the later URLs use, and stops at the first failure. Single limbs
 * and leaves can also be fetched and kept in MsgCache.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvalor.appbuild.entity.CarouselEntity;
import com.melvalor.appbuild.entity.ShopEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.http.APIUrls;
import com.melvalor.appbuild.http.WAPIHttp;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.xuanwen.entity.AppEntity;
import com.melvalor.xuanwen.entity.IconEntity;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataManager {
	/**
	 * One custom side-bar item built by initCustomBarData, which sets every field; being a
	 * non-static inner class, each instance is tied to an AppDataManager.
	 */
	public class CustomBarEntity{
		public String title = "" ,value = "" ,id = "",type = "";
		public IconEntity icon=new IconEntity();
	}
	
	private static final String TAG = "AppDataManager";
	private static final String SP_APP_DATA = "app_data";
	/**
	 * Written by saveSubLimb with a comma after each id and read back by getLimbs.
	 */
	private static final String SP_APP_SUB_LIMB_KEY = "app_sub_limb_key";//存储订阅的limbid ,split by ,
	private static final String SP_APP_JSON_KEY = "app_json_key";
	private static final String SP_APP_LIMB_JSON_KEY = "app_limb_json_key";//缓存limb请求到的json数据
	private static final String SP_APP_LOGIN_TYPE = "app_login_type_key";
	private static final String SP_APP_SHOP_JSON_KEY = "app_shop_json_key";
	private static final String SP_APP_CUSTOM_BAR_JSON_KEY = "app_custom_bar_json_key";
	private static final String SP_APP_CAROUSEL_KEY = "app_carousel_key";
	
	/**
	 * Replaced by a freshly parsed entity in initAppData and by an empty one in clear(); the full
	 * limb list lives inside it as app.limbs.
	 */
	private AppEntity app = new AppEntity();
	private static AppDataManager mInstance = null;
	
	private Context context = null;
	private List<CustomBarEntity> customItems = new ArrayList<CustomBarEntity>();
	/**
	 * Falls back to app.sideBar.itemBgColor when the custom-bar JSON has no colour, so the app
	 * entity must be loaded before initCustomBarData runs.
	 */
	public String customeItemBgColor = "";
	private List<CarouselEntity> carousel = new ArrayList<CarouselEntity>();
	
	
	/**
	 * Construction only loads what preferences already hold, with no network call; new data
	 * arrives only through refresh().
	 */
	private AppDataManager(Context ctx){
		context = ctx;
		initData();
	}
	
	
	//WEB
	private ResultData fetchAppData(){
		// On success the raw response string replaces the stored copy. On failure with a non-blank
		// stored copy, only the code is switched to success, so refresh() carries on with the
		// stale copy.
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String url = "https://iapi.appbuild.example/iapi/app/start/";
		ResultData rd = APIHttp.get(url, context);
		if(ResultManager.isOk(rd)){
			// commit() writes synchronously, so the initAppData call that follows in refresh()
			// reads the new string.
			sp.edit().putString(SP_APP_JSON_KEY, (String)rd.getData()).commit();
		}else{
			String oldJson = sp.getString(SP_APP_JSON_KEY, "");
			if(!CommonUtil.isBlank(oldJson)){
				rd.setCode(ResultManager.CODE_SUCCESS);
			}
		}
		return rd;
	}
	
	// 目前不做任何处理
	public void delNoLeafs(){
	}
	
	
	private ResultData fetchLimbs(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		// Uses app.id, so the app entity must already be loaded for the URL to name an app.
		String url = String.format("https://iapi.appbuild.example/iapi/app/%s/limb/", app.id);
		ResultData rd = APIHttp.get(url, context);
		if(ResultManager.isOk(rd)){
			sp.edit().putString(SP_APP_LIMB_JSON_KEY, (String)rd.getData()).commit();
		}else{
			String oldJson = sp.getString(SP_APP_LIMB_JSON_KEY, "");
			if(!CommonUtil.isBlank(oldJson)){
				rd.setCode(ResultManager.CODE_SUCCESS);
			}
		}
		return rd;
	}
	
	
	private ResultData fetchLoginType(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String url = String.format("https://iapi.appbuild.example/iapi/app/reg/type/", app.id);
		ResultData rd = APIHttp.get(url, context);
		if(ResultManager.isOk(rd)){
			sp.edit().putString(SP_APP_LOGIN_TYPE, (String)rd.getData()).commit();
		}else{
			String oldJson = sp.getString(SP_APP_LOGIN_TYPE, "");
			if(!CommonUtil.isBlank(oldJson)){
				rd.setCode(ResultManager.CODE_SUCCESS);
			}
		}
		return rd;
	}
	
	//web
	public ResultData fetchShopData(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String url = String.format("https://iapi.appbuild.example/iapi/app/%s/shopstore/", app.id);
		ResultData rd = APIHttp.get(url, context);
		if(ResultManager.isOk(rd)){
			sp.edit().putString(SP_APP_SHOP_JSON_KEY, (String)rd.getData()).commit();
		}else{
			String oldJson = sp.getString(SP_APP_SHOP_JSON_KEY, "");
			if(!CommonUtil.isBlank(oldJson)){
				rd.setCode(ResultManager.CODE_SUCCESS);
			}
		}
		return rd;
	}
	
	//没有即为空,返回的也是空的
	private ResultData fetchCarouselData(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String url = String.format(APIUrls.URL_GET_CAROUSEL_DATA, app.id);
		ResultData rd = WAPIHttp.getInstance(context).get(url);
		if(ResultManager.isOk(rd)){
			sp.edit().putString(SP_APP_CAROUSEL_KEY, (String)rd.getData()).commit();
		}else{
			String oldJson = sp.getString(SP_APP_CAROUSEL_KEY, "");
			if(!CommonUtil.isBlank(oldJson)){
				rd.setCode(ResultManager.CODE_SUCCESS);
			}
			// A 404 counts as success even with nothing stored. The stored copy is then unchanged,
			// so initCarouselData keeps the earlier list, or the empty initial one.
			if(rd.getHttpCode() == 404)
				rd.setCode(ResultManager.CODE_SUCCESS);
		}
		return rd;
	}
	
	//没有value即为空
	private ResultData fetchCustomBarData(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String url = String.format(APIUrls.URL_GET_CUSTOM_BAR_DATA, app.id);
		ResultData rd = WAPIHttp.getInstance(context).get(url);
		if(ResultManager.isOk(rd)){
			sp.edit().putString(SP_APP_CUSTOM_BAR_JSON_KEY, (String)rd.getData()).commit();
		}else{
			String oldJson = sp.getString(SP_APP_CUSTOM_BAR_JSON_KEY, "");
			if(!CommonUtil.isBlank(oldJson)){
				rd.setCode(ResultManager.CODE_SUCCESS);
			}
			// Same 404 rule as the carousel: the stored copy stays, so the custom items and colour
			// are rebuilt from the last stored JSON, if any.
			if(rd.getHttpCode() == 404)
				rd.setCode(ResultManager.CODE_SUCCESS);
		}
		return rd;
	}
	
	/**
	 * Order matters: initAppData replaces the app entity, so initLimbData must refill app.limbs
	 * after it, and initCustomBarData reads app.sideBar for its fallback colour.
	 */
	public void initData(){
		initAppData();
		initLimbData();
		initCustomBarData();
		initCarouselData();
		initLoginType();
	}
	
	private void initCarouselData(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String json = sp.getString(SP_APP_CAROUSEL_KEY, "");
		if(!CommonUtil.isBlank(json)){
			try {
				JSONArray array = new JSONArray(json);
				// An empty array leaves the previous carousel list untouched instead of clearing
				// it.
				if(array != null && array.length() > 0){
					carousel.clear();
					for(int i = 0;i < array.length();i++){
						// An exception while parsing an element is caught by the broad catch
						// below. The list was already cleared, so it then holds only the items
						// added before the failure.
						CarouselEntity limb = CarouselEntity.getInstanceFromJson(array.optJSONObject(i));
						carousel.add(limb);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initCustomBarData(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String json = sp.getString(SP_APP_CUSTOM_BAR_JSON_KEY, "");
		if(!CommonUtil.isBlank(json)){
			try {
				JSONObject object = new JSONObject(json);
				// optString returns "" for a missing key, so a missing or blank colour takes the
				// side-bar default.
				String tmp = object.optString("background_color");
				if(!CommonUtil.isBlank(tmp)){
					customeItemBgColor = tmp;
				}else{
					customeItemBgColor = app.sideBar.itemBgColor;
				}
				JSONArray array = object.optJSONArray("items");
				
				// An absent or empty items array keeps the earlier items, though the colour above
				// has already been updated.
				if(array != null && array.length() > 0){
					customItems.clear();
					for(int i = 0;i < array.length();i++){
						CustomBarEntity cb = new CustomBarEntity();
						JSONObject jb = array.optJSONObject(i);
						cb.id = jb.optString("id");
						cb.title = jb.optString("title");
						cb.value = jb.optString("value");
						cb.type = jb.optString("type");
						cb.icon = IconEntity.getInstanceFromJson(jb.optJSONObject("icon"));
						customItems.add(cb);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initAppData(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String json = sp.getString(SP_APP_JSON_KEY, "");
		if(!CommonUtil.isBlank(json)){
			try {
				// Replaces the whole entity, so limbs that initLimbData added to the previous one
				// are not carried over. If parsing throws, the previous entity is kept.
				app = AppEntity.getInstanceFromJson(new JSONObject(json));
				delNoLeafs();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initLoginType(){
	}
	
	private void initShopData(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String json = sp.getString(SP_APP_SHOP_JSON_KEY, "");
		if(!CommonUtil.isBlank(json)){
			try {
				JSONArray array = new JSONArray(json);
				if(array != null && array.length() > 0){
					for(int i = 0;i < array.length();i++){
						 ShopEntity.getInstanceFromJson(array.optJSONObject(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initLimbData(){
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String json = sp.getString(SP_APP_LIMB_JSON_KEY, "");
		// Clears app.limbs before parsing, so a blank stored value leaves an empty list rather
		// than the old one.
		getAllLimbs().clear();
		if(!CommonUtil.isBlank(json)){
			try {
				JSONArray array = new JSONArray(json);
				if(array != null && array.length() > 0){
					for(int i = 0;i < array.length();i++){
						LimbEntity limb = LimbEntity.getInstanceFromJson(array.optJSONObject(i));
						getAllLimbs().add(limb);
					}
				}
			} catch (Exception e) {
				// A failure partway leaves the limbs parsed before it in the list.
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Runs each step in sequence and returns the first ResultData that is not ok, skipping the
	 * rest. The app record comes first because the shop, limb, custom-bar and carousel URLs use
	 * its id. When every step passes, the value returned is UserPointHelper's. A step that fell
	 * back to a stored copy still counts as ok. synchronized keeps two refreshes on this instance
	 * from interleaving their preference writes and list rebuilds.
	 */
	public synchronized ResultData refresh(){
		ResultData rd = fetchAppData();
		if(ResultManager.isOk(rd)){
			initAppData();
			
			// Shop data is only stored here; getShopList parses it when asked.
			rd = fetchShopData();
			if(ResultManager.isOk(rd)){
				
			}else{
				return rd;
			}
			rd = fetchLimbs();
			if(ResultManager.isOk(rd)){
				initLimbData();
			}else{
				return rd;
			}
			
			//刷新web应用
			rd = WebAppManager.getInstance(context).refresh();
			if(ResultManager.isOk(rd)){
				
			}else{
				return rd;
			}
			
			//刷新群聊
			rd = IMGroupChatManager.getInstance(context).refresh();
			if(ResultManager.isOk(rd)){

			}else{
				return rd;
			}
			
			//请求侧边栏自定义项
			rd = fetchCustomBarData();
			if(ResultManager.isOk(rd)){
				//处理自定义项数据
				initCustomBarData();
			}else{
				return rd;
			}
			
			//请求轮播图
			//没有即为空
			rd = fetchCarouselData();
			if(ResultManager.isOk(rd)){
				//处理轮播图数据
				initCarouselData();
			}else{
				return rd;
			}
			
			
			//请求筛选项
			rd = FilterManager.getInstance(context).refresh();
			if(ResultManager.isOk(rd)){
				
			}else{
				return rd;
			}
			
			//请求自定义页面
			rd = CustomPageManager.getInstance(context).refresh();
			if(ResultManager.isOk(rd)){
				
			}else{
				return rd;
			}
			
			//刷新用户积分
			rd = UserPointHelper.refresh(context);
			if(ResultManager.isOk(rd)){
				
			}else{
				return rd;
			}
			
			return rd;
		}
		return rd;
	}
	
	public AppEntity getAppEntity(){
		return app;
	}
	
	public List<CustomBarEntity> getCustomItems(){
		return customItems;
	}
	
	public List<CarouselEntity> getAllCarousel(){
		return carousel;
	}
	
	/**
	 * Returns the first carousel whose type equals the argument, or null when none matches.
	 */
	public CarouselEntity getCarouselByType(String type){
		for(CarouselEntity ce : carousel){
			if(ce.type.equals(type))
				return ce;
		}
		return null;
	}
	
	//非订阅号显示所有目录
	public List<LimbEntity> getLimbs(){
		// For a subscription side bar, keeps only the limbs whose ids were saved by saveSubLimb.
		// Otherwise it returns app.limbs itself. For example, stored "3,7," splits into ["3","7"]
		// and keeps limbs 3 and 7 in their original order.
		if(app.sideBar.sub){
			if(getAllLimbs().size() == 0){
				return getAllLimbs();
			}else{
				SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
				// When nothing has been saved yet, the default is the first limb's id plus a
				// comma, so only that limb is shown.
				String json = sp.getString(SP_APP_SUB_LIMB_KEY, getAllLimbs().get(0).id + ",");
				String[] datas = json.split(",");
				List<LimbEntity> l = new ArrayList<LimbEntity>();
				// Filters a copy so it.remove() never changes the shared app.limbs list.
				l.addAll(getAllLimbs());
				Iterator<LimbEntity> it = l.iterator();
				while(it.hasNext()){
					boolean contains = false;
					LimbEntity ll = it.next();
					for(String s : datas){
						if(ll.id.equals(s)){
							contains = true;
						}
					}
					if(!contains) it.remove();
				}
				LogUtil.i(TAG, "sub size: "+l.size());
				return l;
			}
		}else{
			return app.limbs;
		}
	}

	/**
	 * Joins each id with a trailing comma, e.g. ids 3 and 7 give "3,7,", and split(",") in
	 * getLimbs drops the trailing empty piece. An empty list stores an empty string, which is
	 * still a stored value, so getLimbs no longer applies the first-limb default.
	 */
	public void saveSubLimb(List<LimbEntity> limbs){
		String tmp = "";
		for(LimbEntity limb : limbs){
			tmp += limb.id + ",";
		}
		LogUtil.i(TAG, tmp);
		SharedPreferences sp = context.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		sp.edit().putString(SP_APP_SUB_LIMB_KEY, tmp).commit();
	}
	
	public List<String> getLoginType(){
		return app.regType;
	}
	
	/**
	 * Builds detached copies holding only the ids and titles of each limb, plus each leaf's
	 * read-only flag. Each new leaf points back to its new limb, so callers can change them
	 * without touching app.limbs.
	 */
	public List<LimbEntity> getAllSimpleLimbs(){
		List<LimbEntity> limbs = new ArrayList<LimbEntity>();
		for(LimbEntity limb : getAllLimbs()){
			LimbEntity newLimb =new LimbEntity();
			newLimb.id = limb.id;
			newLimb.title = limb.title;
			for(LeafEntity leaf : limb.leafs){
				LeafEntity newLeaf = new LeafEntity();
				newLeaf.limb = newLimb;
				newLeaf.id = leaf.id;
				newLeaf.title=leaf.title;
				newLeaf.isReadOnly = leaf.isReadOnly;
				newLimb.leafs.add(newLeaf);
			}
			limbs.add(newLimb);
		}
		return limbs;
	}
	
	//无论什么情况 返回所有目录
	public List<LimbEntity> getAllLimbs(){
		// Existing comment aside, this list is the same object getLimbs returns for
		// non-subscription side bars.
		return app.limbs;
	}
	
	public LimbEntity getLimbFromCache(String limbId){
		MsgCache ac = MsgCache.get(context);
		JSONObject parser = ac.getAsJSONObject("limb_"+limbId);
		if(parser != null){
			LimbEntity limb = LimbEntity.getInstanceFromJson(parser);
			return limb;
		}
		return null;
	}
	
	public String getLimbJsonFromCache(String limbId){
		MsgCache ac = MsgCache.get(context);
		return ac.getAsString("limb_"+limbId);
	}
	
	public void cacheLimbJson(String limbId , String json){
		MsgCache ac = MsgCache.get(context);
		// Stored under "limb_" plus the id, with a lifetime argument of 5 * 60.
		ac.put("limb_"+limbId, json , 5 * 60);
	}
	
	/**
	 * Stores the raw response and then parses it back through the cache; the result is null when
	 * the request fails.
	 */
	public LimbEntity getLimbFromNet(String limbId){
		LimbEntity limb = null;
		String url = String.format("https://iapi.appbuild.example/iapi/app/limb/%s/leafs/", limbId);
		ResultData rd = APIHttp.get(url, context);
		if(ResultManager.isOk(rd)){
			cacheLimbJson(limbId, (String)rd.getData());
			limb = getLimbFromCache(limbId);
		}
		return limb;
	}
	
	public LimbEntity getLimbById(String id){
		// Searches app.limbs, so every limb is found regardless of subscription, unlike
		// getLimbsByShopId, which goes through getLimbs.
		for(LimbEntity limb : app.limbs){
			if(limb.id.equals(id)) return limb;
		}
		return null;
	}

	//获取商店id相关的目录列表
	public List<LimbEntity> getLimbsByShopId(String shopId){
		List<LimbEntity> rd = new ArrayList<LimbEntity>();
		for(LimbEntity limb:getLimbs()){
			if(limb.shopStoreId.equals(shopId)){
				rd.add(limb);
			}
		}
		return rd;
	}
	
	/**
	 * Scans every leaf of every limb in order; the first matching id wins, and null means no
	 * match.
	 */
	public LeafEntity getLeafById(String id){
		for(LimbEntity limb : app.limbs){
			for(LeafEntity leaf : limb.leafs){
				if(leaf.id.equals(id)) return leaf;
			}
		}
		return null;
	}
	
	public LeafEntity getLeafFromCache(String leafId){
		MsgCache ac = MsgCache.get(context);
		JSONObject parser = ac.getAsJSONObject("leaf_"+leafId);
		if(parser != null){
			LeafEntity leaf = LeafEntity.getInstanceFromJson(parser);
			return leaf;
		}
		return null;
	}
	
	public LeafEntity getLeafFromNet(String leafId){
		LeafEntity leaf = null;
		String url = String.format("https://iapi.appbuild.example/iapi/app/limb/leaf/%s/only/", leafId);
		ResultData rd = APIHttp.get(url, context);
		if(ResultManager.isOk(rd)){
			MsgCache ac = MsgCache.get(context);
			// Unlike limb JSON, leaf JSON is put without a lifetime argument.
			ac.put("leaf_"+leafId, (String)rd.getData());
			leaf = getLeafFromCache(leafId);
		}
		return leaf;
	}
	
	public ResultData getPubRecord(String pubId){
		String url = String.format("https://iapi.appbuild.example/iapi/app/publication/%s/record/", pubId);
		ResultData rd = APIHttp.get(url, context);
		return rd;
	}
	
	/**
	 * Posts the article, leaf and current app id as form parameters, so the app entity must be
	 * loaded for the app field to name an app.
	 */
	public ResultData createPub(String articleId,String leafId){
		String url = "https://iapi.appbuild.example/iapi/app/publication/";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("article", articleId);
		params.put("leaf", leafId);
		params.put("app", app.id);
		ResultData rd = APIHttp.post(url, params, context);
		return rd;
	}
	
	//清除App的App记录缓存
	public void clear(){
		// Only the in-memory entity is reset; the JSON in preferences stays, so a later initData
		// loads it again.
		app = new AppEntity();
	}
	
	/**
	 * The Context passed on the first call is kept for the life of the instance; contexts passed
	 * later are ignored.
	 */
	public static AppDataManager getInstance(Context context){
		if(mInstance == null){
			mInstance = new AppDataManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Static, so it needs no singleton. It reparses the stored array on each call and returns an
	 * empty list when nothing is stored. If parsing fails partway, the list holds the shops parsed
	 * before the failure.
	 */
	public static List<ShopEntity> getShopList(Context ctx){
		List<ShopEntity> shops = new ArrayList<ShopEntity>();
		SharedPreferences sp = ctx.getSharedPreferences(SP_APP_DATA , Context.MODE_PRIVATE);
		String json = sp.getString(SP_APP_SHOP_JSON_KEY, "");
		if(!CommonUtil.isBlank(json)){
			try {
				JSONArray array = new JSONArray(json);
				if(array != null && array.length() > 0){
					for(int i = 0;i < array.length();i++){
						ShopEntity shop = ShopEntity.getInstanceFromJson(array.optJSONObject(i));
						shops.add(shop);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return shops;
	}
}
