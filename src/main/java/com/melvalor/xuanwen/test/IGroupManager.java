package com.melvalor.xuanwen.test;

import com.wgf.entity.ResultData;

import java.util.HashMap;

/**
 * Group operations; moveChild moves the child with the given id to the target described in params.
 */
public interface IGroupManager
{
	public ResultData createGroup(HashMap<String, String> params);
	public ResultData deleteGroup(String id);
	public ResultData updateGroup(String id,HashMap<String, String> params);
	public ResultData getGroupById(String id);
	public ResultData moveChild(String childId, HashMap<String, String> params);
}
