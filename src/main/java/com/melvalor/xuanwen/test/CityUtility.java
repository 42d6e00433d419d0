/*
 * Reads the bundled asset "city.txt" as a JSON array of province objects, each holding a name
 * under "p" and a city array under "c" whose entries carry a name under "n". getProvs lists every
 * province name in file order, and getCitys returns the city names of the first province whose
 * name matches. Both methods reread and parse the whole file on every call. On an I/O or JSON
 * error they print the trace and return whatever was collected so far, possibly an empty list.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityUtility { 

	public static List<String> getCitys(Context context, String prov) {
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = null;
		StringBuilder json = new StringBuilder();
		List<String> result = new ArrayList<String>();
		try {
			inputStream = assetManager.open("city.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = null;
		
			// Lines are joined without separators, which the JSON parser tolerates because line
			// breaks are only whitespace between tokens.
			while( (line = br.readLine()) != null ){
				json.append(line);
			}
			br.close();
			inputStream.close();
			
			JSONArray jsonArray = new JSONArray(json.toString());
			for(int i=0; i < jsonArray.length(); i++){
				JSONObject or =  jsonArray.getJSONObject(i); 
				// optString gives "" for a missing "p", so such an entry matches only when prov is
				// "". The break means only the first match is used, and an unknown province yields
				// an empty list.
				if(or.optString("p").equals(prov)){
					JSONArray ja = or.optJSONArray("c");
					for(int j=0; j< ja.length(); j++){
						result.add(ja.getJSONObject(j).optString("n"));
						Log.i("", ja.getJSONObject(j).optString("n"));
					}
					break;
				}
			}
		} catch (IOException e) { 
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	public static List<String> getProvs(Context context) {
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = null;
		StringBuilder json = new StringBuilder();
		List<String> result = new ArrayList<String>();
		try {
			inputStream = assetManager.open("city.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));
			String line = null;
		
			while( (line = br.readLine()) != null ){
				json.append(line);
			}
			br.close();
			inputStream.close();
			
			JSONArray jsonArray = new JSONArray(json.toString());
			for(int i=0; i < jsonArray.length(); i++){
				JSONObject or =  jsonArray.getJSONObject(i); 
				// An entry without "p" adds an empty string instead of being skipped.
				result.add(or.optString("p"));
				Log.i("", or.optString("p")); 
			}
		} catch (IOException e) { 
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
