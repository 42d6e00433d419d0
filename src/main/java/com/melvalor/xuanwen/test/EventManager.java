package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UnReadArticleCommentEntity;
import com.melvalor.xuanwen.entity.UnReadShareCommentEntity;
import com.melvalor.xuanwen.entity.UnReadShareEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 事件管理
 * 文章被评论
 * 分享文章被评论
 * 分享
 */
public class EventManager
{
	private static final String TAG="EventManager";

	private static EventManager m_instance=null;
	private Context context=null;

	private List<EventListener> listeners=new ArrayList<EventManager.EventListener>();

	private List<UnReadArticleCommentEntity> 	unread_article_comments=new ArrayList<UnReadArticleCommentEntity>();
	private List<UnReadShareCommentEntity> 		unread_share_comments=new ArrayList<UnReadShareCommentEntity>();
	private List<UnReadShareEntity> 			unread_shares=new ArrayList<UnReadShareEntity>();

	private EventManager(Context context)
	{
		this.context=context;
	}

	
	/**
	 * Lazily creates one shared instance; the context passed on the first call is the one kept,
	 * and later contexts are ignored.
	 */
	public static EventManager getInstance(Context context)
	{
		if (m_instance==null)
		{
			m_instance=new EventManager(context);
		}
		return m_instance;
	}

	public synchronized void addEventListener(EventListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Swaps in new lists rather than clearing them, so any list a caller already got from a getter
	 * keeps its old contents.
	 */
	public void clear()
	{
		this.unread_article_comments=new ArrayList<UnReadArticleCommentEntity>();
		this.unread_share_comments=new ArrayList<UnReadShareCommentEntity>();
		this.unread_shares=new ArrayList<UnReadShareEntity>();
		this.listeners.clear();
	}

	/**
	 * On a successful fetch, each category is replaced only if its key is present in the response;
	 * a missing key leaves that category's previous data untouched.
	 */
	public ResultData getAllEvent()
	{
		ResultData result_data=APIHttp.get("http://api.backend.example/iapi/messagebox/list/",context);
		if (ResultManager.isOk(result_data))
		{
			synchronized (this)
			{
				try
				{
					// A JSON parse error turns the result into a failure, but categories parsed
					// before the error have already been replaced.
					JSONObject json=new JSONObject((String)result_data.getData());
					//文章评论
					JSONArray unread_article_comment_list=json.optJSONArray("unread_article_comment_list");
					if (unread_article_comment_list!=null)
					{
						unread_article_comments.clear();
						for(int i=0;i<unread_article_comment_list.length();i++)
						{
							JSONObject json_article_comment_item=unread_article_comment_list.optJSONObject(i);
							ArticleEntity article=ArticleEntity.getInstanceFromJson(json_article_comment_item);
							UnReadArticleCommentEntity unreadac=new UnReadArticleCommentEntity();
							unreadac.article=article;
							unread_article_comments.add(unreadac);
						}
					}
					//分享评论
					JSONArray unread_share_comment_list=json.optJSONArray("unread_share_comment_list");
					if(unread_share_comment_list!=null)
					{
						unread_share_comments.clear();
						for(int i=0;i<unread_share_comment_list.length();i++)
						{
							JSONObject json_share_item=unread_share_comment_list.optJSONObject(i);
							ShareEntity share=ShareEntity.getInstanceFromJson(json_share_item);
							UnReadShareCommentEntity unread_share_comment=new UnReadShareCommentEntity();
							unread_share_comment.share=share;
							unread_share_comments.add(unread_share_comment);
						}
					}
					//分享
					JSONArray unread_share_list=json.optJSONArray("unread_share_list");
					if(unread_share_list!=null)
					{
						unread_shares.clear();
						for(int i=0;i<unread_share_list.length();i++)
						{
							JSONObject json_share_item=unread_share_list.optJSONObject(i);
							ShareEntity share=ShareEntity.getInstanceFromJson(json_share_item);
							UnReadShareEntity unreadshare=new UnReadShareEntity();
							unreadshare.share=share;
							unread_shares.add(unreadshare);
						}
					}

				}
				catch (JSONException e)
				{
					LogUtil.e(TAG, e.getMessage());
					result_data=ResultManager.createFailData("");
				}
			}
			// Listeners are notified after the lock is released, and also when parsing failed.
			informListener();
		}
		return result_data;
	}

	/**
	 * Reads the sizes without the lock, so the total may mix states while a refresh is running.
	 */
	public int getAllEventCount()
	{
		int ac=unread_article_comments.size();
		int sc=unread_share_comments.size();
		int s=unread_shares.size();
		return ac+sc+s;
	}

	/**
	 * Returns the live list rather than a copy; callers see later refreshes and removals.
	 */
	public synchronized List<UnReadArticleCommentEntity> getUnreadArticleComments()
	{
		return unread_article_comments;
	}

	public synchronized List<UnReadShareCommentEntity> getUnreadShareComments()
	{
		return unread_share_comments;
	}

	public synchronized List<UnReadShareEntity> getUnreadShares()
	{
		return unread_shares;
	}

	public synchronized void informListener()
	{
		for(EventListener listener:listeners)
		{
			listener.handleEvent();
		}
	}

	/**
	 * Removal uses equals() on the entity; listeners are notified even when nothing matched or the
	 * type is none of the three.
	 */
	public synchronized void removeEvent(Object obj)
	{
		if (obj instanceof UnReadArticleCommentEntity)
		{
			this.unread_article_comments.remove(obj);
		}
		else if(obj instanceof UnReadShareCommentEntity)
		{
			this.unread_share_comments.remove(obj);
		}
		else if(obj instanceof UnReadShareEntity)
		{
			this.unread_shares.remove(obj);
		}
		informListener();
	}

	public synchronized void removeEventListener(EventListener listener)
	{
		this.listeners.remove(listener);
	}

	public interface EventListener
	{
		public void handleEvent();
	}
}
