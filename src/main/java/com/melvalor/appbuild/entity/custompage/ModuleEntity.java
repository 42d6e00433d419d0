/*
 * Builds a tile widget with text, font settings and an icon. It turns the text and icon alignment
 * strings into Android Gravity flags that a layout can apply directly.
 */
package com.melvalor.appbuild.entity.custompage;

import android.view.Gravity;

import org.json.JSONObject;

public class ModuleEntity extends AbsBaseCustomEntity {
	public String text = "";
	public String fontColor = "#000000";
	public int fontSize;
	
	public String  iconUrl = "";
	public int iconWidth;
	public int iconHeight;
	public String txtVertical = "";
	public String txthorizontal = "";
	public String iconVertical = "";
	public String iconhorizontal = "";
	
	public int iconLayoutGravity; //图标布局
	public int titleLayoutGravity;//文字布局
	
	public ModuleEntity(){}
	
	/**
	 * Starts from CENTER and ORs in one vertical flag and one horizontal flag; empty or unknown
	 * strings keep centring. This works because TOP, BOTTOM, LEFT and RIGHT include the axis bits
	 * that CENTER sets. For example, top and left give 0x11|0x30|0x03 = 0x33, which equals
	 * TOP|LEFT.
	 */
	private static int calculateGravity(String vertical,String horizontal)
	{
		int gravity = Gravity.CENTER;
		if (vertical.equals("top")) {
			gravity = gravity | Gravity.TOP;
		} else if (vertical.equals("bottom")) {
			gravity = gravity | Gravity.BOTTOM;
		} else if (vertical.equals("center")) {
			gravity = gravity | Gravity.CENTER;
		} else {
			gravity = gravity | Gravity.CENTER;
		}

		if (horizontal.equals("left")) {
			gravity = gravity | Gravity.LEFT;
		} else if (horizontal.equals("right")) {
			gravity = gravity | Gravity.RIGHT;
		} else if (horizontal.equals("center")) {
			gravity = gravity | Gravity.CENTER;
		} else {
			gravity = gravity | Gravity.CENTER;
		}
		
		return gravity;
	}
	
	public static ModuleEntity getInstanceFromJson(JSONObject json){
		if(json==null){
			return null;
		}
		
		ModuleEntity instance = new ModuleEntity();
		
		AbsBaseCustomEntity.setInstanceFromJson(json, (AbsBaseCustomEntity) instance);
		
		instance.text = json.optString("text");
		instance.fontSize = json.optInt("font_size");
		// optString returns an empty string when font_color is missing, which replaces the #000000
		// default.
		instance.fontColor = json.optString("font_color");
		
		// icon may be a plain URL string or an object. When it is an object, this first read is
		// overwritten below by its url value.
		instance.iconUrl = json.optString("icon");
		instance.txtVertical = json.optString("vertical_text_alignment");
		instance.txthorizontal = json.optString("horizontal_text_alignment");
		instance.iconVertical = json.optString("vertical_icon_alignment");
		instance.iconhorizontal = json.optString("horizontal_icon_alignment");
		
		JSONObject jIcon = json.optJSONObject("icon");
		if(jIcon!=null){
			instance.iconUrl = jIcon.optString("url"); 
			instance.iconWidth = jIcon.optInt("width");
			instance.iconHeight = jIcon.optInt("height"); 
		}
		
		
		// Must run after the four alignment strings are read, since both gravities are computed
		// from them.
		instance.iconLayoutGravity = calculateGravity(instance.iconVertical,instance.iconhorizontal);
		instance.titleLayoutGravity = calculateGravity(instance.txtVertical,instance.txthorizontal);
		
		return instance;
	}
}
