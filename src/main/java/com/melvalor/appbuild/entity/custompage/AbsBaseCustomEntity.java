/*
 * Parses a nested JSON layout description into a tree of widget entities. Each subclass factory
 * creates its object, calls setInstanceFromJson to fill the shared action, position, padding,
 * grid, id, type and background fields, and then reads its own keys. setInstanceFromJson turns
 * each object in the controls array into a child entity chosen by its type string. Because each
 * child's factory calls setInstanceFromJson again, the whole tree is built recursively. Missing
 * keys fall back to the org.json opt defaults.
 */
package com.melvalor.appbuild.entity.custompage;

import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbsBaseCustomEntity {
	public static final String ACTION_OPEN_PUB  = "open_pub";
	public static final String ACTION_OPEN_CUSTOM_PAGE = "open_diy_page";
	public static final String ACTION_OPEN_BASE = "open_base";
	public static final String ACTION_OPEN_WEB_LINK = "open_link";
	public static final String ACTION_OPEN_WEB_APP  = "open_web_app";
	public static final String ACTION_OPEN_LEAF = "open_leaf";
	
	public static final String ACTION_TYPE_CLICK    = "action_click";
	
	//type定义
	public static final String WIDGET_TYPE_PAGE         = "Page";
	public static final String WIDGET_TYPE_MODULE       = "Module";
	public static final String WIDGET_TYPE_MODULE2      = "Module2";
	public static final String WIDGET_TYPE_LEAFCONTENT  = "LeafContent";
	public static final String WIDGET_TYPE_BANNER       = "Banner";
	public static final String WIDGET_TYPE_BANNER_ITEM  = "BannerItem";
	public static final String WIDGET_TYPE_GRID         = "Grid";
	
	public static final String POS_TOP = "top";
	public static final String POS_BOTTOM = "bottom";
	public static final String POS_LEFT = "left";
	public static final String POS_RIGHT = "right";
	public static final String POS_CENTER = "center";
	
	
	//通用字段，控件id
	public int id = -1;
	//公共字段，点击动作
	public int actionId = -1;
	public String actionClick = "";
	public String actionValue = "";
    public String actionData  = "";
	
	
	//控件的高度宽度
	public int posHeight;
	public int posWidth;
	public int posTop;
	public int posLeft;
	//内边距
	public double pTop;
	public double pLeft;
	public double pBottom;
	public double pRight;
	//表格位置
	public int gridRow;
	public int gridRowSpan;
	public int gridColumn;
	public int gridColumnSpan;
	
	
	public String type = "";
	/**
	 * Kept private so that reads go through getBgColor, which replaces a blank value with a
	 * fallback.
	 */
	private String bgColor = "";
	
	public String bgImgUrl = "";
	/**
	 * Holds child widgets in JSON array order; setInstanceFromJson appends to this list, and
	 * children whose type is not recognised never reach it.
	 */
	public List<AbsBaseCustomEntity> controls = new ArrayList<AbsBaseCustomEntity>();
		
	/**
	 * Fills the shared fields of an entity that has already been created, and returns without
	 * doing anything when either argument is null. Each sub-object (action, position, padding,
	 * grid_position) is applied only when it is present, so otherwise those fields keep their
	 * declared defaults.
	 */
	protected static void setInstanceFromJson(JSONObject jObj, AbsBaseCustomEntity entityObj) {
		if(jObj==null || entityObj==null){
			return;
		}
		JSONObject action = jObj.optJSONObject("action");
		if(action!=null){
			entityObj.actionId = action.optInt("id", -1);
			entityObj.actionClick = action.optString("click"); //点击类型
			entityObj.actionValue = action.optString("value"); //点击值
			entityObj.actionData  = action.optString("arg");  //点击参数
		}
		
		JSONObject position = jObj.optJSONObject("position");
		if(position!=null){
			entityObj.posHeight = position.optInt("height");
			entityObj.posWidth = position.optInt("width");
			entityObj.posTop = position.optInt("top");
			entityObj.posLeft = position.optInt("left");
		}
		
		JSONObject padding = jObj.optJSONObject("padding");
		if(padding!=null){
			// optDouble gives NaN for a missing key, so a padding object that lacks a side leaves
			// that side as NaN rather than 0.
			entityObj.pBottom = padding.optDouble("bottom");
			entityObj.pTop = padding.optDouble("top");
			entityObj.pLeft = padding.optDouble("left");
			entityObj.pRight = padding.optDouble("right");
		}
	
		JSONObject gridpos = jObj.optJSONObject("grid_position");
		if(gridpos != null){
			entityObj.gridColumn = gridpos.optInt("column");
			entityObj.gridColumnSpan = gridpos.optInt("column_span");
			entityObj.gridRow = gridpos.optInt("row");
			entityObj.gridRowSpan = gridpos.optInt("row_span");
		}
		
		//子控件
		JSONArray subArr = jObj.optJSONArray("controls");
		if(subArr!=null && subArr.length()>0){
			for(int i =0; i<subArr.length(); i++){
				// Array entries that are not JSON objects give null here and are skipped.
				JSONObject json = subArr.optJSONObject(i);
				
				if(json==null){
					continue;
				}
				
				// The type string picks the factory. A type that matches none of the seven
				// WIDGET_TYPE constants leaves subEntity null, so that child is dropped. Each
				// factory calls back into this method, so nested controls are parsed to any depth.
				String subtype = json.optString("type");
				AbsBaseCustomEntity subEntity = null;
				if(subtype.equals(AbsBaseCustomEntity.WIDGET_TYPE_BANNER)){
					subEntity = BannerEntity.getInstanceFromJson(json);
				}else if(subtype.equals(AbsBaseCustomEntity.WIDGET_TYPE_BANNER_ITEM)){
					subEntity = BannerItemEntity.getInstanceFromJson(json);
				}else if(subtype.equals(AbsBaseCustomEntity.WIDGET_TYPE_GRID)){
					subEntity = GridEntity.getInstanceFromJson(json);
				}else if(subtype.equals(AbsBaseCustomEntity.WIDGET_TYPE_LEAFCONTENT)){
					subEntity = LeafContentEntity.getInstanceFromJson(json);
				}else if(subtype.equals(AbsBaseCustomEntity.WIDGET_TYPE_MODULE)){
					subEntity = ModuleEntity.getInstanceFromJson(json);
				}else if(subtype.equals(AbsBaseCustomEntity.WIDGET_TYPE_MODULE2)){
					subEntity = Module2Entity.getInstanceFromJson(json);
				}else if(subtype.equals(AbsBaseCustomEntity.WIDGET_TYPE_PAGE)){
					subEntity = PageEntity.getInstanceFromJson(json);
				}
				
				if(subEntity!=null){
					entityObj.controls.add(subEntity);
				}
			}
		}
		
		
		// Uses a -1 default, which matches the field's initial value; optString gives an empty
		// string for a missing type, bg_color or bg_img.
		entityObj.id = jObj.optInt("id",-1);
		entityObj.type = jObj.optString("type");
		entityObj.bgColor = jObj.optString("bg_color");
		
		entityObj.bgImgUrl = jObj.optString("bg_img");
	}
	
	/**
	 * Returns the stored colour, or an eight-digit #AARRGGBB string with zero alpha when none was
	 * given, so callers always get a colour string.
	 */
	public String getBgColor() {
		if(CommonUtil.isBlank(bgColor))
			return "#00000000";
		return bgColor;
	}

}
