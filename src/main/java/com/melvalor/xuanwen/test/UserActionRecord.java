package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.wgf.util.LogUtil;

import java.util.HashMap;

public class UserActionRecord {
	//用户操作
	public static final String OP_LIKE="like";//点赞
	public static final String OP_BROWSE="browse";//浏览
	public static final String OP_COMMENT="comment";//评论
	public static final String OP_MAP="map";
	public static final String OP_ARTICLE="article";
	public static final String OP_SWEIBO="sweibo";//微博
	public static final String OP_SWEIXIN="sweixin";//微信
	public static final String OP_SFRIENDS="sfriends";//朋友圈
	public static final String OP_SCONTACT="scontact";//通信录
	
	/**
	 * Sends the record on a new thread and does not wait; the result of the post is discarded and
	 * nothing is retried.
	 */
	public static void sendRecord(final String id,final String title,final String op,final Context context)
	{
		try{
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> args=new HashMap<String, String>();
				    args.put("pub_id", id);
				    args.put("pub_title", title);
				    args.put("op", op);
					APIHttp.post("http://api.backend.example/iapi/ee/user/action/", args,context);
				}
			}).start();
		}catch(Exception e)
		{
			LogUtil.e("UserActionRecord",e.getMessage(),e);
		}

	}
	
}
