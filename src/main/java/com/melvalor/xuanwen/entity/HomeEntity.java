/*
 * Describes one component parsed from JSON, with a kind, target address, parameters and icon. The
 * constructor supplies a built-in icon, so an entry without an icon key still has one, and the
 * parser substitutes a fixed title and the STAND kind when those arrive blank.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import org.json.JSONObject;

public class HomeEntity {
	public static final String STAND = "stand";
	public static final String LIMB = "limb";
	public static final String WIN8 = "win8";
	public static final String CUSTOM_PAGE = "diypage";
	public static final String WEBAPP = "webapp";
	
	public String id = "";
	public String title = "";
	public String kind = "";
	public String addr = "";
	public String params = "";
	public IconEntity icon = null;
	
	public HomeEntity()
	{
		icon = new IconEntity();
		// Default icon points at packaged drawable URIs; a parsed icon object replaces the whole
		// IconEntity, not just these two fields.
		icon.normalUrl = "drawable://2130837609";
		icon.selectedUrl = "drawable://2130837608";
	}
	/*
	 *{ 
    	"id":”abcd1234“,--（string）：组件ID
    	"title":”在线学习”--（string): 组件名称
    	"kind":"stand"                --（string): 组件类型，
    											stand：普通组件，
    											limb：超级组件，
    	"addr":"",  --ADDR(string): 跳转地址 
    	"params":”abcd-EFGH-5678-ABCD”,                --PARAMS(string): 业务参数
    	"icon":{{icon对象}}},    --(Object): 组件图标
	 * */
	public static HomeEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}	
		
		HomeEntity entry = new HomeEntity();
		entry.id = json.optString("id");
		entry.title = json.optString("title");
		if( CommonUtil.isBlank( entry.title ) )
		{
			// A blank title falls back to this fixed label.
			entry.title = "首页";
		}
		entry.kind = json.optString("kind");
		if( CommonUtil.isBlank( entry.kind ) )
		{
			// A blank kind falls back to STAND, so kind is never blank after parsing.
			entry.kind = HomeEntity.STAND;
		}
		entry.addr = json.optString("addr");
		entry.params = json.optString("params");
		
		JSONObject iconJson = json.optJSONObject("icon");
		if(iconJson != null)
		{
			entry.icon = IconEntity.getInstanceFromJson(iconJson);
		}
		
		return entry;
	}
}
