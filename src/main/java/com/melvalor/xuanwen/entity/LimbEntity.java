/*
 * Parses a limb JSON object with its child leafs and icon, linking each parsed leaf back to this
 * limb through leaf.limb so children can reach their parent.
 */
package com.melvalor.xuanwen.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LimbEntity {
	public String id;
	public String title;
	public String shopStoreId = "";
	public String descr;
	public List<LeafEntity> leafs = new ArrayList<LeafEntity>();
	public IconEntity icon = new IconEntity();
	
	/*
	 *{ 
  "id": "1234abcd",             --(string): 超级组件id
  "title": "叶子组件",        --（string)：超级组件名称
  "descr": "this is super leaf component description",   --(string)：超级组件描述
 "shopstore_id": "1234abcd",      --商店id
	"leafs":[{叶子数组}] --(Object): 叶子数组
     "icon":{{icon对象}}},    --(Object): 组件图标

}
	 * 
	 * */

	public static LimbEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		LimbEntity limb = new LimbEntity();
		limb.id = json.optString("id");
		limb.title = json.optString("title");
		limb.descr = json.optString("descr");
		// Stored under the key shopstore_id; a missing key gives "", same as the field default.
		limb.shopStoreId = json.optString("shopstore_id");
		
		JSONArray leafs = json.optJSONArray("leafs");
		if(leafs!= null)
		{
			for(int i=0;i< leafs.length();i++)
			{
				LeafEntity leaf = LeafEntity.getInstanceFromJson(leafs.optJSONObject(i));
				// Set after the leaf's own parse, so it overrides any limb object nested in that
				// leaf's JSON.
				leaf.limb = limb;
				limb.leafs.add(leaf);
			}
		}
		
		JSONObject iconJson = json.optJSONObject("icon");
		if(iconJson != null)
		{
			limb.icon = IconEntity.getInstanceFromJson(iconJson);
		}

		return limb;
	}
}
