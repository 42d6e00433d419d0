package com.wgf.entity;

/**
 * The result of a request or a manager call: code 200 is success and 100 failure, httpCode the
 * HTTP status, data the response body (or any object a manager builds), message the text shown
 * to the user. A new result is a success until it is told otherwise.
 */
public class ResultData
{
	/**
	 * A new result counts as success until setCode or the constructor changes it.
	 */
	private int code = 200;
	/**
	 * Stays 0 unless setHttpCode is called.
	 */
	private int httpCode;
	private Object data;
	private String message;

	public ResultData()
	{
	}

	/**
	 * Leaves httpCode at 0.
	 */
	public ResultData(int code, String message, Object data)
	{
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public int getHttpCode()
	{
		return httpCode;
	}

	public void setHttpCode(int httpCode)
	{
		this.httpCode = httpCode;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
