/*
 * Stand-in for Baidu's location SDK (com.baidu.location, not served by any registry; the real one
 * is a native library and a remote service): a device stand-in. While started, it reports on the
 * main thread, at once and then every scan span, the position that the system properties
 * baidu.location.latitude and baidu.location.longitude give (with baidu.location.province, .city,
 * .district and .street as the address); with no position set, a fix with no coordinates.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(report);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	public boolean isStarted() {
		return started;
	}

	private BDLocation locate() {
		BDLocation location = new BDLocation();
		String latitude = System.getProperty("baidu.location.latitude");
		String longitude = System.getProperty("baidu.location.longitude");
		if (latitude == null || longitude == null) {
			return location;
		}
		location.setLatitude(Double.parseDouble(latitude));
		location.setLongitude(Double.parseDouble(longitude));
		if ("all".equals(option.addrType)) {
			location.province = System.getProperty("baidu.location.province");
			location.city = System.getProperty("baidu.location.city");
			location.district = System.getProperty("baidu.location.district");
			location.street = System.getProperty("baidu.location.street");
		}
		return location;
	}
}
