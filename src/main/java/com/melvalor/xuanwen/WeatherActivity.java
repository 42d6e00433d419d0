/*
 * Shows a city weather forecast: first from the last response cached in the activity's
 * preferences, then from a fresh network request made on a background thread. onCreate loads the
 * cache into weather, takes the city id from it, renders, and starts GetWeatherThread. The thread
 * fetches a JSONP response for weatherId, strips the wrapper, caches the JSON, parses it into
 * weather and messages handler, which renders again on the main thread. A broadcast with action
 * "update_weather_id" replaces weatherId and starts another fetch; the receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.melvalor.xuanwen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.appbuild.entity.Weather360Entity;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.WeatherEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class WeatherActivity extends BaseActivity {
	private static final String TAG = "WeatherActivity";
	/**
	 * Key for the raw response JSON in this activity's own preferences, separate from the
	 * "weather" preferences that saveWeatherToSp writes.
	 */
	private static final String SP_WEATHER_JSON_KEY = "sp_weather_json_key";

	private String weatherId;

	/**
	 * Starts as an empty entity, so initWeatherInfo can run before any cached or fetched data
	 * exists; the worker thread replaces it and the UI thread reads it.
	 */
	private Weather360Entity weather = new Weather360Entity();

	private final List<String> weeks = Arrays.asList("星期日", "星期一", "星期二", "星期三",
			"星期四", "星期五", "星期六");
	
	private UpdateWeatherIdReceiver receiver = null; 
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * any message simply redraws from weather.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			initWeatherInfo();
		}

	};

	/**
	 * A missing or blank cache leaves weather unchanged, and a parse failure is only logged.
	 */
	private void getWeatherFromSp() {
		String weather_json = this.getPreferences(MODE_PRIVATE).getString(
				SP_WEATHER_JSON_KEY, "");
		if (!CommonUtil.isBlank(weather_json)) {
			try {
				JSONObject jo = new JSONObject(weather_json);
				this.weather = Weather360Entity.getInstanceFromJson(jo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Besides copying the fields into views, this sizes the two today panels from the screen
	 * width: on 1080 px the left one is 360 by 360 and the right one is 720 high (1080 / 3 * 2).
	 */
	private void initWeatherInfo() {
		TextView tv = (TextView) findViewById(R.id.city_name);
		tv.setText(weather.city);

		tv = (TextView) findViewById(R.id.city_en);
		tv.setText(weather.pm25);

		String week1 = weather.week1;
		String week2 = weather.week2;
		String week3 = weather.week3;
		String week4 = weather.week4;

		tv = (TextView) findViewById(R.id.week1);
		tv.setText(week1);

		tv = (TextView) findViewById(R.id.week2);
		tv.setText(week2);

		tv = (TextView) findViewById(R.id.week3);
		tv.setText(week3);

		tv = (TextView) findViewById(R.id.week4);
		tv.setText(week4);

		tv = (TextView) findViewById(R.id.temp1);
		tv.setText(weather.temp1);

		tv = (TextView) findViewById(R.id.temp2);
		tv.setText(weather.temp2);

		tv = (TextView) findViewById(R.id.temp3);
		tv.setText(weather.temp3);

		tv = (TextView) findViewById(R.id.temp4);
		tv.setText(weather.temp4);

		tv = (TextView) findViewById(R.id.weather1);
		tv.setText(weather.weather1);

		tv = (TextView) findViewById(R.id.weather2);
		tv.setText(weather.weather2);

		tv = (TextView) findViewById(R.id.weather3);
		tv.setText(weather.weather3);

		tv = (TextView) findViewById(R.id.weather4);
		tv.setText(weather.weather4);

		tv = (TextView) findViewById(R.id.weather_extra);
		tv.setText(weather.fx1);

		int screen_width = this.getResources().getDisplayMetrics().widthPixels;
		LinearLayout ll = (LinearLayout) findViewById(R.id.today_left);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				screen_width / 3, screen_width / 3);
		lp.addRule(RelativeLayout.ALIGN_TOP, findViewById(R.id.today_right).getId());
		ll.setLayoutParams(lp);

		ll = (LinearLayout) findViewById(R.id.today_right);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				screen_width / 3 * 2);
		lp.addRule(RelativeLayout.RIGHT_OF, findViewById(R.id.today_left).getId());
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		ll.setLayoutParams(lp);
	}

	/**
	 * Stores each field under its own key in the "weather" preferences; a null entity writes
	 * nothing, and commit writes synchronously.
	 */
	private void saveWeatherToSp(WeatherEntity we) {
		if (we != null) {
			SharedPreferences sp = this
					.getSharedPreferences("weather", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("city", we.city);
			editor.putString("cityid", we.cityid);
			editor.putString("city_en", we.city_en);
			editor.putString("week", we.week);
			editor.putString("temp1", we.temp1);
			editor.putString("temp2", we.temp2);
			editor.putString("temp3", we.temp3);
			editor.putString("temp4", we.temp4);
			editor.putString("weather1", we.weather1);
			editor.putString("weather2", we.weather2);
			editor.putString("weather3", we.weather3);
			editor.putString("weather4", we.weather4);
			editor.putString("fx1", we.fx1);
			editor.putString("index_co", we.index_co);
			editor.commit();
		}
	}

	private void setWeatherIcon(final ImageView img_view) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(com.test.R.anim.zoom_exit,com.test.R.anim.push_up_in);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.test.R.layout.row_share_record_item);

		View gps = findViewById(R.id.gps);
		gps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(CityListActivity.class);
				overridePendingTransition(com.test.R.anim.push_left_out,R.anim.zoom_exit);
			}
		});

		getWeatherFromSp();
		// The first fetch asks for the city of the cached forecast.
		this.weatherId = weather.cityid;

		initWeatherInfo();
		
		ToastUtils.showShort(this, "正在更新天气信息...");
		new GetWeatherThread().start();
		
		receiver = new UpdateWeatherIdReceiver();
		// Lets a city picked elsewhere, such as in CityListActivity, trigger a refresh while this
		// screen exists.
		this.registerReceiver(receiver, new IntentFilter("update_weather_id"));
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered only if onCreate got as far as registering it.
		if(this.receiver != null) {
			this.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	class GetWeatherThread extends Thread {

		@Override
		public void run() {

			// weatherId goes into the code query parameter.
			String url = String.format("http://cdn.weather.hao.360.cn/api_weather_info.php?app=hao360&_jsonp=&code=%s", WeatherActivity.this.weatherId);

			ResultData resultData = APIHttp.get(url,
					WeatherActivity.this.getApplicationContext());

			// A failed request leaves both the cache and the display unchanged.
			if (ResultManager.isOk(resultData)) {
				// strip the JSONP wrapper
				String rs_str = (String) resultData.getData();
				// Example: for f({"a":1}) the bracket indices are 1 and 9, and substring(2, 9)
				// gives {"a":1}; with no brackets both indices are -1, so the text is kept whole.
				int start = rs_str.indexOf("(");
				int end = rs_str.lastIndexOf(")");
				if (end > start) {
					rs_str = rs_str.substring(start + 1, end);
				}
				// The response is cached before parsing, so one that does not parse still replaces
				// the earlier cache.
				WeatherActivity.this.getPreferences(MODE_PRIVATE).edit()
						.putString(SP_WEATHER_JSON_KEY, rs_str).commit();

				try {
					JSONObject jo = new JSONObject(rs_str);
					WeatherActivity.this.weather = Weather360Entity
							.getInstanceFromJson(jo);
					// Views may only be touched on the main thread, so the redraw is posted to
					// handler instead of being done here.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	private class UpdateWeatherIdReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				if(intent.getAction().equals("update_weather_id")) {
					// weatherId is updated before the new thread starts, so that thread builds its
					// request with the new city id.
					WeatherActivity.this.weatherId = intent.getStringExtra("city_id");
					ToastUtils.showShort(getApplicationContext(), "正在更新天气信息...");
					new GetWeatherThread().start();
				}
			}
		}
		
	}
}
