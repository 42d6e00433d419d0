/*
 * Runs as a started Android service that keeps several background checks going: a polling thread
 * for unread events, a timer that pulls the message center, a timer that fetches publications to
 * post as notifications, and a timer that retunes the message-center period. onStartCommand sets
 * is_running and starts the thread and all three timers, and onDestroy clears the flags,
 * interrupts the thread, cancels the timers and removes every notification. The activity timer and
 * the login broadcast receiver both pick a message-center period of thirty seconds or one hour and
 * then restart that timer, because the period is read only when a task is scheduled. Each start
 * method reuses its Timer and TimerTask when present and schedules only when its running flag is
 * false.
 */
package com.melvalor.xuanwen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.MessageCenterManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class MainService extends Service {
	
	private static final String TAG = "MainService";

	/**
	 * Sleep between unread-event polls in MessageBoxThread, two minutes; it is public and static,
	 * so it is shared by every instance of the service.
	 */
	public static int HEART_BEAT = 2 * 60 * 1000;
	/**
	 * Current message-center period in milliseconds; it starts at thirty seconds and is switched
	 * between THIRTY_SEC and ONE_HOUR, taking effect only when the timer is stopped and started
	 * again.
	 */
	private static int MESSAGE_CENTER_TIMER_PERIOD = 30 * 1000;
	/**
	 * Epoch millisecond time that the activity check measures idleness from; 0 means unset, and
	 * the active timer then seeds it with the current time.
	 */
	public static long LAST_ACTIVE_TIME = 0;
	
	private static final int PUSH_TIMER_PERIOD = 60 * 60 * 1000;	
	private static final int ACTIVE_TIMEER_PERIOD = 5 * 60 * 1000;
	private static final int ONE_HOUR = 60 * 60 * 1000;
	private static final int THIRTY_SEC = 30 * 1000;
	private static final int FIVE_MIN = 5 * 60 * 1000;
	
	/**
	 * Fixed notification ids, so a new unread or message-center notification replaces the previous
	 * one of the same kind instead of stacking.
	 */
	private static final int NOTIFI_UNREAD = 1;
	private static final int NOTIFI_MESSAGE_CENTER = 2;
	
	/**
	 * Cleared in onDestroy; the polling thread loop and the timer tasks check it so their work
	 * stops once the service is going away.
	 */
	private boolean is_running = false;
	/**
	 * Guard flags that keep a start method from scheduling its Timer a second time; the stop
	 * methods reset them.
	 */
	private boolean is_push_timer_running = false;
	private boolean is_message_center_timer_running = false;
	private boolean isActiveTimerRunning = false;
	
	private NotificationManager mNotificationManager = null;
	private MessageBoxThread message_thread = null;
	
	private Timer pushTimer;
	private TimerTask pushTimerTask;	
	private Timer messageCenterTimer;
	private TimerTask messageCenterTimerTask;
	private Timer activeTimer;
	private TimerTask activeTimerTask;
	
	// for receiver
	private MainServiceReceiver loginSuccessReceiver = null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void onCreate() {				
		LogUtil.i(TAG, "onCreate()");
		
		super.onCreate();		
		
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The thread is created once per service instance and started on the first start command.
		message_thread = new MessageBoxThread();
		
		loginSuccessReceiver = new MainServiceReceiver();		
		// Listens on the in-process local broadcast bus for login_success so the message-center
		// period can be retuned after a login; it is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(loginSuccessReceiver, new IntentFilter("login_success"));
	}
	
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		LogUtil.i(TAG, "onStartCommand()");
		
		int ret = super.onStartCommand(intent, flags, startId);		
		
		is_running = true;
		// Start commands can arrive repeatedly; the isAlive check avoids starting the thread again
		// while it runs, and each timer start method is guarded by its own flag.
		if(!message_thread.isAlive()) message_thread.start();		
		
		startPushTimer();
		startMessageCenterTimer();
		startActiveTimer();
		
		return ret;
	}
	
	@Override
	public void onDestroy(){
		LogUtil.i(TAG, "onDestroy()");
				
		// Clearing is_running first makes any timer task or thread pass already in flight skip its
		// network work and notifications.
		is_running = false;
		is_push_timer_running = false;
		is_message_center_timer_running = false;
		
		// Interrupting wakes the thread from its heartbeat sleep; it then sees is_running false
		// and leaves its loop.
		message_thread.interrupt();
		mNotificationManager.cancelAll();
		// Nulled after cancelAll, so clearNotification, which checks for null, does nothing
		// afterwards.
		mNotificationManager = null;
		
		// A cancelled Timer cannot be reused, so the references are dropped and startPushTimer
		// would build fresh ones.
		if(pushTimer != null){
			pushTimer.cancel();
			pushTimer = null;
		}
		if(pushTimerTask != null){
			pushTimerTask.cancel();
			pushTimerTask = null;
		}
		
		stopMessageCenterTimer();
		stopActiveTimer();
		
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(loginSuccessReceiver);
		
		super.onDestroy();		
	}
	
	/**
	 * Schedules the activity check every five minutes, first run after 1 ms; the check decides how
	 * often the message center is polled.
	 */
	private void startActiveTimer(){
		if(activeTimer == null){
			activeTimer = new Timer();
		}
		if(activeTimerTask == null){
			activeTimerTask = new TimerTask() {
				
				@Override
				public void run() {					
					UserManager usermanager = UserManager.getInstance(getApplicationContext());
					
					// Temporary users are polled hourly regardless of activity.
					if(usermanager.isTempUser()){
						LogUtil.i("active", "temp user");
						
						if(is_message_center_timer_running){														
							LogUtil.i("active", "message center is running on " + MESSAGE_CENTER_TIMER_PERIOD);	
							// Restart only when the period actually changes, so an unchanged
							// period does not reset the timer's schedule.
							if(MESSAGE_CENTER_TIMER_PERIOD != ONE_HOUR){								
								
								MESSAGE_CENTER_TIMER_PERIOD = ONE_HOUR;
								
								LogUtil.i("active", "change to " + MESSAGE_CENTER_TIMER_PERIOD);
								
								stopMessageCenterTimer();
								startMessageCenterTimer();
							}														
						}else{
							LogUtil.i("active", "message center is NOT running");
							MESSAGE_CENTER_TIMER_PERIOD = ONE_HOUR;
							startMessageCenterTimer();
						}
					}else{						
						LogUtil.i("active", "normal user");
						
						// With no recorded activity yet, the first check counts the user as just
						// active.
						if(LAST_ACTIVE_TIME == 0){
							LAST_ACTIVE_TIME = new Date().getTime();
						}
						
						LogUtil.i("active", "last active time " + LAST_ACTIVE_TIME);
						
						long newtime = new Date().getTime();
						long diff = newtime - LAST_ACTIVE_TIME;
						
						LogUtil.i("active", "diff " + (diff / 1000));
						
						// Whole hours idle, rounded down: a diff of 10,000,000 ms gives 2 and
						// keeps thirty-second polling, while 10,800,000 ms gives 3 and switches to
						// hourly.
						long gap = diff / ONE_HOUR;
						
						if(gap >= 3){
							LogUtil.i("active", "NOT active");
							if(is_message_center_timer_running){
								LogUtil.i("active", "message center is running on " + MESSAGE_CENTER_TIMER_PERIOD);
								if(MESSAGE_CENTER_TIMER_PERIOD != ONE_HOUR){									
									
									MESSAGE_CENTER_TIMER_PERIOD = ONE_HOUR;
									
									LogUtil.i("active", "change to " + MESSAGE_CENTER_TIMER_PERIOD);
									
									stopMessageCenterTimer();
									startMessageCenterTimer();
								}
							}else{
								LogUtil.i("active", "message center is NOT running");
								MESSAGE_CENTER_TIMER_PERIOD = ONE_HOUR;
								startMessageCenterTimer();
							}
						}else{
							LogUtil.i("active", "active");							
							if(is_message_center_timer_running){
								LogUtil.i("active", "message center is running on " + MESSAGE_CENTER_TIMER_PERIOD);
								if(MESSAGE_CENTER_TIMER_PERIOD != THIRTY_SEC){									
									
									MESSAGE_CENTER_TIMER_PERIOD = THIRTY_SEC;
									
									LogUtil.i("active", "change to " + MESSAGE_CENTER_TIMER_PERIOD);
									
									stopMessageCenterTimer();
									startMessageCenterTimer();
								}
							}else{
								LogUtil.i("active", "message center is NOT running");
								MESSAGE_CENTER_TIMER_PERIOD = THIRTY_SEC;
								startMessageCenterTimer();
							}
						}
					}
				}
			};
		}
		// isActiveTimerRunning blocks a second schedule of the same task, which Timer rejects with
		// an exception.
		if(!isActiveTimerRunning){
			isActiveTimerRunning = true;			
			activeTimer.schedule(activeTimerTask, 1, ACTIVE_TIMEER_PERIOD);
		}
	}
	
	/**
	 * Both Timer and task are nulled because neither can be scheduled again once cancelled; the
	 * next startActiveTimer builds new ones.
	 */
	private void stopActiveTimer(){
		if(activeTimer != null){
			activeTimer.cancel();
			activeTimer = null;			
		}
		if(activeTimerTask != null){
			activeTimerTask.cancel();
			activeTimerTask = null;
		}
		isActiveTimerRunning = false;
	}
	
	/**
	 * Polls the message center at MESSAGE_CENTER_TIMER_PERIOD, reading the static value only here
	 * at scheduling time; callers change the period and then stop and start to apply it.
	 */
	private void startMessageCenterTimer(){
		if(messageCenterTimer == null){
			messageCenterTimer = new Timer();
		}
		if(messageCenterTimerTask == null){
			messageCenterTimerTask = new TimerTask() {
				
				@Override
				public void run() {										
					if(is_running){
						PermissionManager permissionManager = PermissionManager.getInstance(getApplicationContext());						
						// Nothing is fetched unless the permission manager reports that login is
						// possible.
						if(permissionManager.canLogin()){
							ResultData data = MessageCenterManager.getInstance(getApplicationContext()).refreshMessage();
							// On success listeners are informed first, then the response body is
							// parsed as a JSON array whose length is the count shown in the
							// notification; an empty array posts nothing.
							if(ResultManager.isOk(data)){
								MessageCenterManager.getInstance(getApplicationContext()).informEventListener();
								JSONArray array;
								try {
									array = new JSONArray((String)data.getData());
									if(array != null && array.length() > 0){
										showMessageCenterNotification(array.length());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								int status = data.getHttpCode();
								// A 302 or 401 response triggers an automatic login attempt; the
								// next tick retries the fetch.
								if(status == 302 || status == 401){
									UserManager.getInstance(getApplicationContext()).autoLogin();
								}
							}
						}	
					}
				}
			};
		}
		if(!is_message_center_timer_running){
			is_message_center_timer_running = true;			
			messageCenterTimer.schedule(messageCenterTimerTask, 1, MESSAGE_CENTER_TIMER_PERIOD);
		}
	}
	
	/**
	 * Cancels and drops both objects and clears the flag, so a following startMessageCenterTimer
	 * schedules a new task with the current period.
	 */
	private void stopMessageCenterTimer(){
		if(messageCenterTimer != null){
			messageCenterTimer.cancel();
			messageCenterTimer = null;
		}
		if(messageCenterTimerTask != null){
			messageCenterTimerTask.cancel();
			messageCenterTimerTask = null;
		}
		is_message_center_timer_running = false;
	}

	/**
	 * Hourly job that asks the server for publications released between the last stored time and
	 * now and posts them as notifications, only when the app preference is_push is on (default
	 * true).
	 */
	private void startPushTimer() {
		if(pushTimer == null){
			pushTimer = new Timer();
		}
		if(pushTimerTask == null){
			pushTimerTask = new TimerTask(){
				@Override
				public void run() {

					SharedPreferences shared = MainService.this.getSharedPreferences("app", Context.MODE_PRIVATE);
					boolean is_push = shared.getBoolean("is_push", true);
										
					if(is_running && is_push){
						PermissionManager permissionManager = PermissionManager.getInstance(getApplicationContext());						
						if(permissionManager.canLogin()){
							
							DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Calendar calendar = Calendar.getInstance();						
							// The night check that follows skips hours 22 to 8 inclusive, so
							// pushes run from 9:00 to 21:59; returning early leaves last_time
							// untouched, so the first morning run covers everything since the last
							// evening run.
							int hour = calendar.get(Calendar.HOUR_OF_DAY);
							
							// no push at night
							if(hour >= 22 || hour <= 8) return;
							
							String now = format.format(new Date());
							
							SharedPreferences push = MainService.this.getSharedPreferences("push", Context.MODE_PRIVATE);
							// With no stored time the window starts at midnight today, built from
							// the date half of now.
							String last_time = push.getString("last_time", now.split(" ")[0] + " 00:00:00");						
							
							// Both timestamps go into the path; their single spaces are replaced
							// with %20 so the URL stays valid.
							String url = String.format("http://iapi.service.example/iapi/app/publication/push/%s/%s/", last_time, now).replace(" ", "%20");
							ResultData data = APIHttp.get(url, getApplicationContext());
							if(ResultManager.isOk(data)){
								JSONArray array;
								try {
									array = new JSONArray((String)data.getData());
									if(array.length() > 0){										
										List<PubEntity> list = new ArrayList<PubEntity>();				
										for(int i = 0; i < array.length(); i++){
											list.add(PubEntity.getInstanceFromJson(array.optJSONObject(i)));
										}																	
										// show notification										
										if(is_running) showPushNotification(list);
									}
								} catch (JSONException e) {
									LogUtil.e(TAG, e.getMessage());								
								}															
							}
							
							// The window end is stored after every daytime attempt, whether the
							// request succeeded or not, so the next run starts from this run's
							// now.
							push.edit().putString("last_time", now).commit();
						}
					}
				}		
			};
		}
		if(!is_push_timer_running){
			is_push_timer_running = true;			
			pushTimer.schedule(pushTimerTask, 1, PUSH_TIMER_PERIOD);
		}
	}
	
	/**
	 * Posts one message-center notification under a fixed id, with sound when is_push_sound is on
	 * (default true), opening MessageCenterActivity when tapped.
	 */
	private void showMessageCenterNotification(int size){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setTicker("您收到" + size +"条新消息");
		builder.setContentTitle("消息中心");
		builder.setContentText("您有" + size + "条新消息");
		builder.setNumber(size);
		builder.setSmallIcon(R.drawable.item_unselected);
		builder.setAutoCancel(true);
		
		SharedPreferences shared = getSharedPreferences("app", Context.MODE_PRIVATE);
		boolean is_sound = shared.getBoolean("is_push_sound", true);
		
		if(is_sound){
			Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
			builder.setSound(sound);
		}
						
		Intent intent = new Intent(MainService.this, MessageCenterActivity.class);
		// A random request code keeps this PendingIntent distinct from others the service creates,
		// so FLAG_UPDATE_CURRENT does not rewrite theirs.
		PendingIntent pending = PendingIntent.getActivity(MainService.this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		builder.setContentIntent(pending);
		
		mNotificationManager.notify(NOTIFI_MESSAGE_CENTER, builder.build());
	}
	
	/**
	 * Filters publications and posts one notification per kept entry: its limb id must match one
	 * of the limbs in AppDataManager, and its leaf id must not be among the permission manager's
	 * leaf ids.
	 */
	private void showPushNotification(List<PubEntity> list) {
		for(PubEntity entity : list){																	
			
			boolean isRight = false;
			
			AppDataManager appDataManager = AppDataManager.getInstance(getApplicationContext());
			for(LimbEntity limb : appDataManager.getLimbs()){
				if(limb.id.equals(entity.limbId)){
					isRight = true;
					break;
				}
			}
			
			PermissionManager permissionManager = PermissionManager.getInstance(getApplicationContext());
			
			if(isRight){
				for(String leafId : permissionManager.getPermissiomLeafsId()){
					if(leafId.equals(entity.leafId)){
						isRight = false;
						break;
					}
				}
				if(isRight){
					for(String leafId : permissionManager.getPermissiomLeafsId()){
						if(leafId.equals(entity.leafId)){
							isRight = false;
							break;
						}
					}
				}
			}
			
			if(isRight){    
				NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
				builder.setTicker(entity.article.desc);
				builder.setContentTitle(entity.article.title);
				builder.setContentText(entity.article.desc);
				builder.setSmallIcon(R.drawable.item_unselected);
				builder.setAutoCancel(true);
								
				SharedPreferences shared = MainService.this.getSharedPreferences("app", Context.MODE_PRIVATE);
				boolean is_sound = shared.getBoolean("is_push_sound", true);
				
				if(is_sound){
					Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
					builder.setSound(sound);
				}
								
				Intent intent = getOpenContentIntent(entity);
				// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
				// removes activities above an existing instance of the target.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				builder.setContentIntent(PendingIntent.getActivity(MainService.this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
								
				// The pubId parsed as an int is the notification id, so a publication seen again
				// replaces its earlier notification rather than adding one.
				mNotificationManager.notify(Integer.valueOf(entity.pubId), builder.build());																
			}							
		}		
	}

	/**
	 * Builds the open intent with the publication id, its raw JSON and fixed type and extra
	 * fields, choosing the activity from the article's ctype systitle; an unrecognized type falls
	 * back to the article view.
	 */
	private Intent getOpenContentIntent(PubEntity entity) {
		Bundle bundle = new Bundle();
		bundle.putString("content_id", entity.pubId);
		bundle.putInt("content_type", 300);
		bundle.putString("source_json", entity.json);
		bundle.putString("extra_data", "");
		
		Intent intent = new Intent();
		intent.putExtras(bundle);
				
		String type = entity.article.ctype.systitle;
		
		if(type.equals("hunpai")){
			intent.setClass(MainService.this, PushArticleViewActivity.class);
		}else if(type.equals("tuji")){
			intent.setClass(MainService.this, PushGalleryActivity.class);
		}else if(type.equals("shipin")){
			intent.setClass(MainService.this, PushMediaPlayerActivity.class);
		}else if(type.equals("lianjie")){
			intent.setClass(MainService.this, PushWebDisplayActivity.class);
		}else{
			intent.setClass(MainService.this, PushArticleViewActivity.class);
		}
	
		return intent;
	}

	/**
	 * Posts the unread-event notification under NOTIFI_UNREAD, opening MainActivity on tap.
	 */
	private void showNotification(int number) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setTicker("您收到" + number +"条新消息");
		builder.setContentTitle(getString(com.melvalor.kaoke.a287.R.string.app_name));
		builder.setContentText("您有" + number + "条新消息");
		builder.setNumber(number);
		builder.setSmallIcon(R.drawable.item_unselected);
		builder.setAutoCancel(true);
		
		SharedPreferences pref = getSharedPreferences("app", Context.MODE_PRIVATE);
		boolean is_push_sound = pref.getBoolean("is_push_sound", true);
		if(is_push_sound){  
		    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    builder.setSound(sound);
		}
		
		builder.setContentIntent(PendingIntent.getActivity(MainService.this, 0, new Intent(MainService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		
		mNotificationManager.notify(NOTIFI_UNREAD, builder.build());								
	}

	private void clearNotification() {		
		if(mNotificationManager != null) mNotificationManager.cancel(NOTIFI_UNREAD);		
	}	
	
	/**
	 * Polls events every HEART_BEAT while is_running, only for users who can log in and are not
	 * temporary, and shows the unread count or clears the notification when the count is zero.
	 */
	private class MessageBoxThread extends Thread{
		@Override
		public void run() {
			while(is_running){				
				
				PermissionManager permissionManager = PermissionManager.getInstance(getApplicationContext());
				UserManager userManager = UserManager.getInstance(getApplicationContext());
				
				if(permissionManager.canLogin() && !userManager.isTempUser()){										
					ResultData data = EventManager.getInstance(getApplicationContext()).getAllEvent();
					if(ResultManager.isOk(data)){
						// is_running is checked again after the network call, so no notification
						// is posted once onDestroy has begun.
						if(is_running){
							int unread = EventManager.getInstance(getApplicationContext()).getAllEventCount();						
							if(unread > 0){
								showNotification(unread);
							}else{
								clearNotification();
							}
						}
					}
				}
				
				// An interrupt only ends the sleep early; the loop condition then decides whether
				// to continue.
				try {
					Thread.sleep(MainService.HEART_BEAT);
				} catch (InterruptedException e) {}
			}
		}
	}	
	
	/**
	 * Handles login_success by choosing an hourly period for temporary users and thirty seconds
	 * otherwise, then restarting the message-center timer; if that timer is not currently
	 * scheduled it does nothing, and the next start uses whatever period is set.
	 */
	private class MainServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(messageCenterTimer != null && messageCenterTimerTask != null && is_message_center_timer_running){
				LogUtil.i("LoginSuccessReceiver", "stop and start task");
				
				UserManager userManager = UserManager.getInstance(getApplicationContext());
				
				if(userManager.isTempUser()){
					MESSAGE_CENTER_TIMER_PERIOD = ONE_HOUR;
				}else{
					MESSAGE_CENTER_TIMER_PERIOD = THIRTY_SEC;
				}
				
				stopMessageCenterTimer();
				startMessageCenterTimer();
				
			}else{
				LogUtil.i("LoginSuccessReceiver", "task not running, do nothing");
			}
		}
	}
}
