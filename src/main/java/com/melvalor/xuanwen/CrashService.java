/*
 * Service that only logs to the "crash" tag when created or started; onBind returns null, so it
 * cannot be bound, and start handling uses Service's default.
 */
package com.melvalor.xuanwen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wgf.util.LogUtil;

public class CrashService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		LogUtil.i("crash", "onCreate()");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.i("crash", "onCreate()");
		return super.onStartCommand(intent, flags, startId);
	}

}
