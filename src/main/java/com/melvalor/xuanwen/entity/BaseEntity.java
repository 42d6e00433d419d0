/*
 * Keeps creation and update times as strings, turning a "T" separator into a space when they are
 * set. They are read back either as plain text, with "无" for missing values, or as a relative
 * label.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseEntity
{
	private String ctime;
	private String utime;

	public String getCtimeShowValue()
	{
		return this.getShowValue(ctime);
	}

	public String getCtimeValue()
	{
		return ctime == null || ctime.equals("") ? "无" : ctime;
	}

	protected String getFormatTime(String time)
	{
		if (!CommonUtil.isBlank(time))
		{
			// Exactly one "T" splits the string into two parts, which are joined with a space; any
			// other count leaves it unchanged.
			String[] t = time.split("T");
			if (t.length == 2)
			{
				time = t[0] + " " + t[1];
			}
		}

		return time;
	}

	protected String getShowValue(String time)
	{
		DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			Date date = gmtFormat.parse(time);

			long now = new Date().getTime();
			long past = date.getTime();

			// Under 60 minutes old gives "N分钟前", so 45 minutes gives "45分钟前"; older times show as
			// month-day, and future times as 0 minutes. Null or unparseable input comes back
			// unchanged.
			long delta = now - past;

			if (delta < 0)
			{
				return "0分钟前";
			}

			long deltaDays = delta / (24 * 60 * 60 * 1000);

			long deltaMins = delta / (60 * 1000);
			SimpleDateFormat sdfHours = new SimpleDateFormat("HH:mm");

			SimpleDateFormat sdfDays = new SimpleDateFormat("MM-dd");

			if (deltaMins < 60)
			{
				return deltaMins + "分钟前";
			}
			else
			{
				return sdfDays.format(date);
			}
		}
		catch (Exception e)
		{
			// 解析失败时返回原值
		}

		return time;
	}

	public String getUtimeShowValue()
	{
		return this.getShowValue(utime);
	}

	public String getUtimeValue()
	{
		return utime == null || utime.equals("") ? "无" : utime;
	}

	public void setCtime(String time)
	{
		ctime = this.getFormatTime(time);
	}

	public void setUtime(String time)
	{
		utime = this.getFormatTime(time);
	}
}
