/*
 * Parses a leaf JSON object into text fields, a readonly flag, a ctype, its publications, a
 * placeholder image, fee details and an optional limb. The constructor pre-creates the list and
 * the placeholder, fee and ctype objects, so each stays non-null when its key is absent. Present
 * keys replace them with parsed objects, except the placeholder, whose id and url are written into
 * the existing instance.
 */
package com.melvalor.xuanwen.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeafEntity {
	/*
	 * "leafs":[{叶子数组}
	 * {"id":”5678efgh“,    --(string): 车页id
    	"title”:”叶子名称”,   --（string)：叶子名称
    	"descr":”another desc”  --(string)：车页描述
    	
	 * */

	private static final String TAG = "LeafEntity";
	
	public String id;
	public String title;
	public String descr;
	/**
	 * isRequiredApply and operation_count are not set by getInstanceFromJson and keep their
	 * initial values.
	 */
	public boolean isReadOnly = false;
	public PlaceholderImageEntity placeholder = null;
    public List<PubEntity> pubs = null;
	public FeeEntity fee = null;
	public CtypeEntity c_type = null;
	/**
	 * Null unless filled from a limb key here or set by LimbEntity when it parses this leaf as one
	 * of its children.
	 */
	public LimbEntity limb;
	public boolean isRequiredApply = false;
	public int operation_count = 0;
	
	public LeafEntity()
	{
		this.pubs = new ArrayList<PubEntity>();
		this.placeholder = new PlaceholderImageEntity();
		this.fee = new FeeEntity();
		this.c_type = new CtypeEntity();
	}
	
	public static LeafEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		LeafEntity leaf = new LeafEntity();
		leaf.id = json.optString("id");
		leaf.title = json.optString("title");
		leaf.descr = json.optString("descr");
		// Read from the key readonly; a missing key gives false.
		leaf.isReadOnly = json.optBoolean("readonly");
		
		JSONObject ctypeJson = json.optJSONObject("ctype");
		if(ctypeJson != null)
		{
			leaf.c_type = CtypeEntity.getInstanceFromJson(ctypeJson);
		}
		
		// Entries come from the publications key and are appended to the list made in the
		// constructor.
		JSONArray pubsJson = json.optJSONArray("publications");
		if(pubsJson!= null)
		{
			for(int i=0;i< pubsJson.length();i++)
			{
				PubEntity entity = PubEntity.getInstanceFromJson( pubsJson.optJSONObject( i ) );
				leaf.pubs.add(entity);
			}
		}
	    
		JSONObject placeholderJson = json.optJSONObject("placeholder");
		if(placeholderJson != null)
		{
			leaf.placeholder.id = placeholderJson.optString("id");
			leaf.placeholder.url = placeholderJson.optString("url");
		}
		
		JSONObject feeJson = json.optJSONObject("fee");
		if( feeJson != null )
		{
			leaf.fee = FeeEntity.getInstanceFromJson(feeJson);
		}
		
		JSONObject limbJson = json.optJSONObject("limb");
		if(limbJson != null)
		{
			leaf.limb = LimbEntity.getInstanceFromJson(limbJson);
		}
		
		return leaf;
	}
}
