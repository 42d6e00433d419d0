package com.melvalor.xuanwen.test;

import com.wgf.entity.ResultData;

import java.util.HashMap;

/**
 * Create, delete and look up operations for items that belong to a group.
 */
public interface IChildManager
{
	public ResultData createChild(HashMap<String,String> params);
	public ResultData deleteChild(String id);
	public ResultData getChildById(String id);
}
