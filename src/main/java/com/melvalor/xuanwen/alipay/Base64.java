package com.melvalor.xuanwen.alipay;

/** The Base64 text form of keys and signatures, over android.util.Base64. */
public final class Base64
{
	public static byte[] decode(String str)
	{
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}

	public static String encode(byte[] data)
	{
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
