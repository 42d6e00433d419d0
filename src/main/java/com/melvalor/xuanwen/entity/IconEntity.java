/*
 * Parses an icon JSON object, mapping the keys normal_url and selected_url onto normalUrl and
 * selectedUrl alongside id and descr; each field defaults to "", and null input yields null.
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

public class IconEntity {
	public String id = "";
	public String normalUrl = "";
	public String selectedUrl = "";
	public String descr = "";
	
	/*
	 * {"id":"1233",
	 * 	//(string): 图标ID-在当前用户保存的下载的图标索引文件
		"normal_url":"", --(string): 图标URL
		"selected_url":"", --(string): 选中状态图标URL
    	"descr":“some desc”  --(string)：图标URL文件保存的描述信息
	 * */
	public static IconEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		IconEntity iconEntity = new IconEntity();
		iconEntity.id = json.optString("id");
		iconEntity.normalUrl = json.optString("normal_url");
		iconEntity.selectedUrl = json.optString("selected_url");
		iconEntity.descr = json.optString("descr");
		return iconEntity;
	}
}
