package com.wgf.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvalor.xuanwen.entity.BaseEntity;

import java.util.regex.Pattern;

public class CommonUtil
{
	private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * The domain needs at least one dot: "a@b" fails and "a.b+c@d-e.cn" passes.
	 */
	private static final Pattern MAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** The time rules of the app's entities, shared with code that holds no entity. */
	private static final TimeFormat TIME_FORMAT = new TimeFormat();

	/**
	 * The entity's time methods are reached through this subclass, so their rules live in one
	 * place.
	 */
	private static class TimeFormat extends BaseEntity
	{
		String format(String time)
		{
			return getFormatTime(time);
		}

		String show(String time)
		{
			return getShowValue(time);
		}
	}

	/** True for null, empty or white space, and for the text "null" that unset settings hold. */
	public static boolean isBlank(String str)
	{
		return str == null || str.trim().length() == 0 || "null".equals(str.trim());
	}

	public static int dip2px(Context context, float dpValue)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. Examples: 10dp at density 2.0 is 20px, and 1.3dp
		// at 1.5 is 2px (1.95 + 0.5 = 2.45).
		return (int) (dpValue * scale + 0.5f);
	}

	/** A server time ("2014-05-06T10:20:30") as the app stores it ("2014-05-06 10:20:30"). */
	public static String getFormatTime(String time)
	{
		return TIME_FORMAT.format(time);
	}

	/** A stored time as lists show it: minutes ago within the hour, else the day. */
	public static String getShowValue(String time)
	{
		return TIME_FORMAT.show(time);
	}

	public static boolean sdCardIsAvailable()
	{
		// Storage mounted read-only is a different state, so it counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A mainland mobile number: 11 digits starting with 13 to 19. */
	public static boolean isPhoneNumber(String str)
	{
		// Spaces around the number are ignored.
		return str != null && PHONE_NUMBER.matcher(str.trim()).matches();
	}

	public static boolean isMail(String str)
	{
		return str != null && MAIL.matcher(str.trim()).matches();
	}

	public static void hideSoftInput(Activity activity)
	{
		View focus = activity.getCurrentFocus();
		if (focus != null)
		{
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** True when the dotted version a ("1.2.10") is strictly higher than b; missing parts count 0. */
	public static boolean isHigherVersion(String a, String b)
	{
		// A blank version has no parts, so every part counts as 0 and "" is not higher than "0".
		String[] pa = isBlank(a) ? new String[0] : a.trim().split("\\.");
		String[] pb = isBlank(b) ? new String[0] : b.trim().split("\\.");
		// Example: for 1.2.10 against 1.2.9, the parts 1 and 2 match, then 10 > 9 gives true. 1.0
		// against 1 is equal, so false.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			int va = i < pa.length ? versionPart(pa[i]) : 0;
			int vb = i < pb.length ? versionPart(pb[i]) : 0;
			if (va != vb)
			{
				return va > vb;
			}
		}
		return false;
	}

	private static int versionPart(String part)
	{
		// Only the leading digits are kept: "3-beta" gives 3 and "rc1" gives 0. A part longer than
		// int allows throws NumberFormatException.
		String digits = part.replaceAll("\\D.*$", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
