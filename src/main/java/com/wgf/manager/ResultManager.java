package com.wgf.manager;

import com.wgf.entity.ResultData;

public class ResultManager
{
	public static final int CODE_SUCCESS = 200;
	/**
	 * Every code other than 200 counts as failure, and fail results carry no data.
	 */
	public static final int CODE_FAIL = 100;

	/** True for a result with code 200; a missing result is not ok. */
	public static boolean isOk(ResultData resultData)
	{
		return resultData != null && resultData.getCode() == CODE_SUCCESS;
	}

	public static ResultData createSuccessData(Object data)
	{
		// A success carries an empty message, never null.
		return new ResultData(CODE_SUCCESS, "", data);
	}

	public static ResultData createFailData(String message)
	{
		return new ResultData(CODE_FAIL, message, null);
	}
}
