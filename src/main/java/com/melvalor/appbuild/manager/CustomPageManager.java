/*
 * Holds the custom pages as a lazily created singleton, parsed from a JSON array kept in its own
 * preferences file. refresh() downloads the array, stores it and reparses it. On failure it
 * reports success whenever an older copy is stored. While parsing, the last page flagged as home
 * becomes the home page.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvalor.appbuild.entity.custompage.PageEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class CustomPageManager {
	private static final String SP_CUSTOM_PAGE_DATA = "custom_page_data";
	private static final String SP_CUSTOM_PAGE_JSON_KEY = "custom_page_data";
	
	private Context cxt = null;
	private static CustomPageManager mInstance = null;
	private SharedPreferences sp = null;
	
	private List<PageEntity> pages = new ArrayList<PageEntity>();
	private PageEntity homePage = null;
	
	private CustomPageManager(Context cxt){
		this.cxt = cxt;
		sp = cxt.getSharedPreferences(SP_CUSTOM_PAGE_DATA, Context.MODE_PRIVATE);
		init();
	}
	
	public static CustomPageManager getInstance(Context cxt){
		if(mInstance == null)
			mInstance = new CustomPageManager(cxt);
			
		return mInstance;
	}
	
	/**
	 * A blank stored value leaves pages and homePage as they were. A parse error after the clear
	 * leaves only the pages added before it.
	 */
	private void init(){
		String json = sp.getString(SP_CUSTOM_PAGE_JSON_KEY, "");
		if(!CommonUtil.isBlank(json)){
			try {
				JSONArray array = new JSONArray(json);
				pages.clear();
				homePage = null;
				if(array != null && array.length() > 0){
					for(int i = 0;i < array.length();i++){
						PageEntity p = PageEntity.getInstanceFromJson(array.optJSONObject(i));
						pages.add(p);
						// If several pages are flagged as home, the later one wins; with none,
						// getHomePage returns null.
						if(p.isHome)
							homePage = p;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public ResultData refresh(){
		String url = "https://iapi.appbuild.example/iapi/dp/page/";
		ResultData rd = APIHttp.get(url, cxt);
		if(ResultManager.isOk(rd)){
			// commit() writes before init() rereads the key, so the new array is what gets parsed.
			sp.edit().putString(SP_CUSTOM_PAGE_JSON_KEY, (String) rd.getData()).commit();
			init();
		}else{
			String old = sp.getString(SP_CUSTOM_PAGE_JSON_KEY, "");
			if(!CommonUtil.isBlank(old)){
				rd.setCode(ResultManager.CODE_SUCCESS);
			}
		}
		return rd;
	}
	
	public List<PageEntity> getPages(){
		return pages;
	}
	
	/**
	 * Compares int ids with == and returns the first match, or null.
	 */
	public PageEntity getPageById(int pageId){
		for(PageEntity pe : pages){
			if(pe.id == pageId){
				return pe;
			}
		}
		return null;
	}
	
	public PageEntity getHomePage(){
		return homePage;
	}
}
