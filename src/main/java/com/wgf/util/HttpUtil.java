package com.wgf.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HttpUtil
{
	private static NetworkInfo getActiveNetwork(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service, both checks report no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** True when the device has a connected network. */
	public static boolean checkNetState(Context context)
	{
		NetworkInfo info = getActiveNetwork(context);
		// A network that is still connecting counts as not connected.
		return info != null && info.isConnected();
	}

	/** True when the device is connected through Wi-Fi. */
	public static boolean isWifiDataEnable(Context context)
	{
		NetworkInfo info = getActiveNetwork(context);
		// Mobile data and other network types give false even when they are connected.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
