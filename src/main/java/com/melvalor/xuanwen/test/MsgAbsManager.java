package com.melvalor.xuanwen.test;

import android.content.Context;

import com.wgf.entity.ResultData;

/**
 * Base class for managers that load their data once; the init flag decides whether getAll fetches
 * or returns the cache.
 */
abstract class MsgAbsManager implements IManager
{
	private boolean	is_init=false;
	protected Context context=null;
	
	protected MsgAbsManager(Context context)
	{
		this.context=context;
	}
	
	protected abstract ResultData init();
	
	protected boolean isInit()
	{
		return this.is_init;
	}
	
	protected void setInit(boolean is_init)
	{
		this.is_init=is_init;
	}
	
}
