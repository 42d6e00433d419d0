package com.melvalor.xuanwen.test;

import com.wgf.entity.ResultData;

/**
 * getAll may serve cached data, while getAllForceRefresh always reloads.
 */
public interface IManager
{
	public ResultData getAll();
	public ResultData getAllForceRefresh();
}
