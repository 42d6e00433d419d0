package com.melvalor.xuanwen.test;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.entity.MessageEntity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterManager {
	private final static String TAG="MessageCenterManager";
	
	private static MessageCenterManager mInstance=null;
	private static final String SP_MSG_CENTER="msg_center_data";
	private static final String SP_MSG_CENTER_JSON_KEY="msg_center_json_key";
	private static final String SP_LAST_TIME_REFRESH_KEY="last_time_refresh_key";
	
	private Context context=null;
	private List<MessageEntity> datas=new ArrayList<MessageEntity>();//表现用
	private List<MessageCenterEventListener> events=new ArrayList<MessageCenterEventListener>();
	
	private MessageCenterManager(Context context)
	{
		this.context=context;
		loadData();
	}
	
	/**
	 * Lazily creates the instance, which loads the current user's messages straight away; clear()
	 * resets it so the next call reloads.
	 */
	public static MessageCenterManager getInstance(Context context)
	{
		if (mInstance==null) {
			mInstance=new MessageCenterManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Does nothing when no user is logged in, so datas keeps its previous contents in that case.
	 * Rows whose stored json fails to parse are skipped.
	 */
	private void loadData()
	{
		UserEntity user=UserManager.getInstance(context).getUser();
		if (user!=null) {
			DBHelper dbhelper = new DBHelper(context);
			SQLiteDatabase db=dbhelper.getWritableDatabase();
			//读取用户相关的数据
			Cursor cursor=db.rawQuery("SELECT * FROM message_center WHERE username=? ORDER BY ctime DESC", new String[]{String.valueOf(user.username)});
			datas.clear();
			while(cursor.moveToNext())
			{
				try{
					MessageEntity entity=MessageEntity.getInstanceFromJson(new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
					entity.isRead=cursor.getInt(cursor.getColumnIndex("isread"))>0?true:false;
					datas.add(entity);
				}catch(JSONException e)
				{
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}
			cursor.close();
			db.close();
			dbhelper.close();
		}
	}
		
	/***
	 * 发送消息接口
	 */
	public static ResultData requestMsg(Context context,String title,String content)
	{
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("title", title);
		params.put("content", content);
		ResultData result_data=APIHttp.post("http://api.backend.example/iapi/messagecenter/message/admin/", params,context);
		return result_data;
	}
	
	/**
	 * Inserts every message from the server array for the current user; datas is reloaded only
	 * when the array is not empty.
	 */
	private void saveData(String jsonArrayStr)
	{
		DBHelper dbhelper=new DBHelper(context);
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonArrayStr);
			for(int i=0;i<jsonArray.length();i++)
			{
				MessageEntity entity=MessageEntity.getInstanceFromJson(jsonArray.getJSONObject(i));
				ContentValues values=new ContentValues();
				values.put("id", entity.id);
				values.put("ctime", entity.ctime);
				values.put("isread", entity.isRead?1:0);
				values.put("json", entity.json);
				// Requires a logged-in user; getUser() is dereferenced here without a check.
				values.put("username", UserManager.getInstance(context).getUser().username);
				db.insert("message_center", null, values);
			}
			if (jsonArray!=null&&jsonArray.length()>0) {
				//去刷新数据
				loadData();
			}
		} catch (JSONException e) {
			LogUtil.e(TAG,e.getMessage(),e);
		}
		
		db.close();
		dbhelper.close();
	}
	
	
	public void addEventListener(MessageCenterEventListener ae)
	{
		if (ae!=null) {
			events.add(ae);
		}
	}
	
	/**
	 * Also drops the singleton, so the next getInstance builds a new manager and reads the
	 * database again.
	 */
	public void clear()
	{
		datas.clear();
		events.clear();
		mInstance=null;
	}
	
	/**
	 * 删除消息
	 */
	public synchronized void deleteMessage(MessageEntity entity)
	{
		DBHelper dbhelper=new DBHelper(context);
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		db.execSQL("DELETE FROM message_center WHERE username = ? and id=?",
				new Object[]{String.valueOf(UserManager.getInstance(context).getUser().username), String.valueOf(entity.id)});
		db.close();
		dbhelper.close();
		loadData();
	}
	
	/**
	 * 得到本地消息
	 */
	public List<MessageEntity> getMessage()
	{
		// Returns the live list; loadData clears it and fills it again in place.
		return datas;
	}
	
	public void informEventListener()
	{
		for(MessageCenterEventListener ae:events)
		{
			ae.onReciveMessage();
		}
	}
	
	/***
	 * 更新消息,标记已读
	 */
	public synchronized void readMessage(MessageEntity entity)
	{
		DBHelper dbhelper = new DBHelper(context);
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		String u="UPDATE message_center SET isread = 1 WHERE username = ? and id=?";
		db.execSQL(u, new Object[]{String.valueOf(UserManager.getInstance(context).getUser().username), String.valueOf(entity.id)});
		db.close();
		dbhelper.close();
	}
	
	/**
	 * Returns null when no user is logged in. The last refresh time is stored per username in
	 * shared preferences.
	 */
	public synchronized ResultData refreshMessage()
	{
		//加载上次刷新时间
		SharedPreferences sp=context.getSharedPreferences(SP_MSG_CENTER,Context.MODE_PRIVATE);
		ResultData rd=null;
		//加载用户
		UserEntity user=UserManager.getInstance(context).getUser();
		if(user!=null)
		{
			String username=user.username;
			String lastTime=sp.getString(username, "");
			//如果上次刷新时间没有，就给个今天的0点的时间
			if (CommonUtil.isBlank(lastTime)) {
				// With no stored time, the first fetch asks for messages since today's midnight,
				// e.g. "2024-05-01 00:00:00".
				lastTime=new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date());
			}
			// The space in the time is percent-encoded because the time is put into the URL path.
			lastTime=lastTime.replace(" ", "%20");
			LogUtil.i(TAG, lastTime);
			String nowTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			LogUtil.i(TAG, nowTime);
			String url=String.format("http://api.backend.example/iapi/messagecenter/message/%s/", lastTime);
			rd=APIHttp.get(url, context);
			if(ResultManager.isOk(rd))
			{
				// The new time is saved before the data is stored, so a failure in saveData does
				// not cause the same range to be fetched again.
				sp.edit().putString(username, nowTime).commit();
				saveData((String)rd.getData());
			}
		}
		return rd;
	}
	
	public void removeEventListener(MessageCenterEventListener ae)
	{
		events.remove(ae);
	}
	
	public interface MessageCenterEventListener
	{
		public void onReciveMessage();
	}
}
