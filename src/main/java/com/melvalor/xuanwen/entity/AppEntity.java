/*
 * Builds the app's configuration from a JSON object: title, URL, id, shop flag, limbs, owner, fee,
 * home, sidebar and registration types. The constructor gives each nested part an empty default,
 * so a key missing from the JSON leaves that default in place. The parser replaces a part only
 * when its key is present.
 */
package com.melvalor.xuanwen.entity;

import com.melvalor.appbuild.entity.ShopEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * app实体
 */
public class AppEntity
{
	public String id = "";
	public String title = "";
	public String appUrl = "";
	public boolean showShop = false;
	public FeeEntity fee = null;
	public UserEntity master = null;
	public List<LimbEntity> limbs = null;
	public List<ShopEntity> shops = null;
	public HomeEntity home = null;
	public SideBarEntity sideBar = null;
	/**
	 * Holds the single entry "normal" until the JSON supplies a non-empty list.
	 */
	public List<String> regType = new ArrayList<String>(); // 注册类型

	public AppEntity()
	{
		this.master = new UserEntity();
		this.limbs = new ArrayList<LimbEntity>();
		this.shops = new ArrayList<ShopEntity>();
		this.fee = new FeeEntity();
		this.home = new HomeEntity();
		this.sideBar = new SideBarEntity();
		this.regType.add("normal");
	}

	/**
	 * Returns null for null input.
	 */
	public static AppEntity getInstanceFromJson(JSONObject json)
	{
		AppEntity app = null;

		if (json != null)
		{
			app = new AppEntity();
			app.title = json.optString("title");
			app.appUrl = json.optString("app_url");
			app.id = json.optString("id");
			app.showShop = json.optBoolean("show_shop");

			JSONArray limbArray = json.optJSONArray("limbs");
			if (limbArray != null)
			{
				for (int i = 0; i < limbArray.length(); i++)
				{
					// A non-object entry is passed on as null, and whatever the limb parser
					// returns for it is still added to the list.
					LimbEntity limb = LimbEntity.getInstanceFromJson(limbArray.optJSONObject(i));
					app.limbs.add(limb);
				}
			}

			JSONObject masterJson = json.optJSONObject("master");
			if (masterJson != null)
			{
				app.master = UserEntity.getInstanceFromJson(masterJson);
			}

			JSONObject feeJson = json.optJSONObject("fee");
			if (feeJson != null)
			{
				app.fee = FeeEntity.getInstanceFromJson(feeJson);
			}

			JSONObject homeJson = json.optJSONObject("home");
			if (homeJson != null)
			{
				app.home = HomeEntity.getInstanceFromJson(homeJson);
			}

			JSONObject sidebarJson = json.optJSONObject("sidebar");
			if (sidebarJson != null)
			{
				app.sideBar = SideBarEntity.getInstanceFromJson(sidebarJson);
			}

			JSONArray regArray = json.optJSONArray("registertype");
			// An empty array keeps the "normal" default rather than leaving the list with no
			// types.
			if (regArray != null && regArray.length() > 0)
			{
				app.regType.clear();
				for (int i = 0; i < regArray.length(); i++)
				{
					app.regType.add(regArray.optString(i));
				}
			}
		}

		return app;
	}
}
