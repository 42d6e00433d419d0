/*
 * Lets the user pick a weather city from a list read out of a bundled SQLite database. onCreate
 * copies the asset database into the app's database directory, loads every CityInfo row into
 * cities_s with four preset cities moved to the front, and binds CityAdapter to the list. The
 * field cities is what the adapter and click handler read: normally it is cities_s, and while text
 * is typed in the search box it is a filtered copy. Choosing a city saves its name, broadcasts its
 * code and closes the activity.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CityListActivity extends BaseActivity{	
	private static final String TAG = "CityListActivity";
	
	private ListView lv = null;
	/**
	 * Toggled by the search button; when true the list has no title rows and the search panel is
	 * visible.
	 */
	private boolean is_in_search = false;
	private EditText search_box = null;
	private SQLiteDatabase sql = null;
	
	private List<City> cities = null;
	/**
	 * Full list in display order, filled once in onCreate; search results are always filtered from
	 * this list, not from cities.
	 */
	private List<City> cities_s = new ArrayList<City>();
	private CityAdapter adapter = null;

	/**
	 * Copies the asset city.db into the app's database path only when no file exists there yet, so
	 * the asset is read at most once per install unless the copy fails.
	 */
	private void copyDatabaseFile() {  
		File dir = new File(getDatabasePath("city.db").getParent());
		if (!dir.exists()) {
			try{
				dir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File db = new File(dir,"city.db");
		if(!db.exists()){
			try{
				if(db.exists())
					db.delete();
				db.createNewFile();
				InputStream is = getAssets().open("city.db");
				// The whole asset is read into one buffer sized by available() and written out in
				// one call.
				byte[] buffer =new byte[is.available()];
				is.read(buffer);
				is.close();
				FileOutputStream fos=new FileOutputStream(db);
				fos.write(buffer);
				fos.close();  
			} catch (Exception e) {  
				e.printStackTrace();
				// A failed copy removes the partial file, so the exists() check lets the next
				// launch try again instead of opening a broken database.
				db.delete();
			}
		}
	}
	
	/**
	 * Saves the name under "city" in the "weather" preferences, which onCreate reads back for the
	 * header, then broadcasts the city code as "city_id".
	 */
	private void setWeather(City city) {
		//保存城市设置
		SharedPreferences preferences = getSharedPreferences("weather", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("city", city.name);
		editor.commit();
		
		//发送广播
		Intent intent = new Intent("update_weather_id");
		intent.putExtra("city_id", city.id);
		sendBroadcast(intent);
		
		//退出
		defaultFinish();
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}
	
	class City {
		public String id;
		public String name;
	}

	class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Two extra rows hold the titles "popular cities" at 0 and "all" at 5; for example, 10
			// cities give 12 rows.
			if (!is_in_search) {
				return cities.size()+2;
			} else {
				return cities.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (!is_in_search) {
				if (position == 0) {
					view = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.row_weather_citytitle, null);
					((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText("热门城市");
				} else if (position == 5){
					view = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.row_weather_citytitle, null);
					((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText("全部");
				} else {
					// Outside search, positions 1 to 4 map to cities 0 to 3 and positions after 5
					// map back by two, so position 6 shows city 4 and position 11 shows city 9;
					// this assumes the four preset cities fill the first four entries.
					view = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.row_weather_cityname, null);
					
					if (position<5) {
						((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText(cities.get(position-1).name);
					} else if (position>5) {
						((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText(cities.get(position-2).name);
					}
				}
			} else {
				view = getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.row_weather_cityname, null);
				((TextView)view.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText(cities.get(position).name);
			}
			
			return view;
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves search mode first and restores the full list; only a second back closes the
		// activity.
		if (is_in_search) {
			is_in_search = false;
			cities = cities_s;
			findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.GONE);
			
			ImageView flag = (ImageView) findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag);
			flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search);
			adapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contentview);
		
		
		findViewById(com.melvalor.kaoke.a287.R.id.spinner).setVisibility(View.GONE);
		SharedPreferences preferences = getSharedPreferences("weather", MODE_PRIVATE);
		((TextView)findViewById(com.melvalor.kaoke.a287.R.id.group)).setText("当前城市-"+preferences.getString("city", "南京"));
		lv = (ListView) findViewById(com.melvalor.kaoke.a287.R.id.lv);
		search_box = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.search_box);
		
		//获取数据
		copyDatabaseFile();
		sql = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("city.db"), null);
		Cursor cursor = sql.rawQuery("select * from CityInfo", null);
		while (cursor.moveToNext()) {
			City city = new City();
			city.id = cursor.getString(cursor.getColumnIndex("citycode")).trim();
			city.name = cursor.getString(cursor.getColumnIndex("cityname"));
			
			// Each preset city is inserted at index 0, so the four end up in front in reverse of
			// the order the query returns them.
			if (city.name.equals("北京") || city.name.equals("上海") || city.name.equals("南京") 
					|| city.name.equals("广州")) {
				cities_s.add(0, city);
			} else {
				cities_s.add(city);
			}
		}
		cursor.close();
		// Both fields point at the same list until a search narrows cities.
		cities = cities_s;
		adapter = new CityAdapter();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (is_in_search) {
					setWeather(cities.get(position));
				} else {
					// Title rows at 0 and 5 ignore clicks; the other positions use the same
					// offsets as getView.
					if (position == 0 || position== 5) {
						;
					} else if (position<5) {
						setWeather(cities.get(position-1));
					} else if (position>5) {
						setWeather(cities.get(position-2));
					}
				}
			}
		});
		lv.setAdapter(adapter);
		
		search_box.addTextChangedListener(new TextWatcher() { 
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
            }  
  
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
                // Each keystroke rebuilds the match list from cities_s by substring match on the
                // name, after lowercasing the typed text; clearing the box restores the full list.
                if (s.length() != 0) {
                	String text = s.toString().toLowerCase();
                	List<City> tmpCities = new ArrayList<City>();
                	for (int i=0; i<cities_s.size(); ++i) {
                		if (cities_s.get(i).name.contains(text)) {
                			tmpCities.add(cities_s.get(i));
                		}
                	}
                	
                	cities = tmpCities;
                	adapter.notifyDataSetChanged();
                } else {
                	cities = cities_s;
                	adapter.notifyDataSetChanged();
                }
            }  
  
            @Override
            public void afterTextChanged(Editable s) {  
            }  
        });  
		
		//搜索按钮响应事件
		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button toggles search: turning it off restores the full list and the
				// plain icon, turning it on shows the search panel and the focused icon.
				if (is_in_search) {
					is_in_search = false;
					cities = cities_s;
					findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.GONE);
					ImageView flag = (ImageView) findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag);
					flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search);
					adapter.notifyDataSetChanged();
				} else {
					is_in_search = true;
					findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.VISIBLE);
					ImageView flag = (ImageView) findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag);
					flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search_focus);
					adapter.notifyDataSetChanged();
				}
			}
		});
		//搜索框删除按钮
		findViewById(com.melvalor.kaoke.a287.R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged with length 0, which restores the full
				// list.
				search_box.setText(null);
			}
		});
	}

}
