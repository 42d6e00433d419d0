package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UnReadShareEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Caches the user's shares and adds newly announced unread shares to the front when EventManager
 * sends an event.
 */
public class ShareManager extends MsgAbsManager implements IChildManager,EventManager.EventListener
{
	private static final String TAG="ShareManager";

	private static ShareManager m_instance=null;
	private List<ShareEntity> shares=new ArrayList<ShareEntity>();

	protected ShareManager(Context context)
	{
		super(context);
	}

	public static ShareManager getInstance(Context context)
	{
		if(m_instance==null)
		{
			m_instance=new ShareManager(context);
		}
		return m_instance;
	}

	/**
	 * Resets the cache so the next getAll fetches again.
	 */
	public synchronized void clear()
	{
		this.shares=new ArrayList<ShareEntity>();
		super.setInit(false);
	}

	@Override
	public ResultData createChild(HashMap<String,String> params)
	{
		// article_id is moved out of params and into the URL; the caller's map is changed by this
		// call.
		String article_id=params.get("article_id");
		params.remove("article_id");
		ResultData rdata=APIHttp.post(
				String.format("https://api.backend.example/iapi/article/%s/share/",article_id), params,super.context);
		return rdata;
	}
	//分享转分享
	public ResultData createReShare(String article_id,Map param)
	{
		ResultData rdata=APIHttp.post(
				String.format("https://api.backend.example/iapi/article/reshare/%s/",article_id), param,super.context);
		return rdata;
	}

	@Override
	public ResultData deleteChild(String id)
	{
		ResultData rdata=APIHttp.delete(String.format("http://api.backend.example/iapi/article/share/%s/", id), super.context);
		return rdata;
	}

	@Override
	public ResultData getAll()
	{
		// Once initialised, this returns the cached list itself, not a copy.
		ResultData rdata=ResultManager.createSuccessData(shares);
		if(!isInit())
		{
			rdata=init();
		}
		return rdata;
	}

	@Override
	public ResultData getAllForceRefresh()
	{
		ResultData rdata=init();
		return rdata;
	}

	@Override
	public ResultData getChildById(String id)
	{
		ResultData rdata=APIHttp.get(String.format("http://api.backend.example/iapi/article/share/%s/", id), super.context);
		return rdata;
	}

	public ShareEntity getChildByIdFromMem(String id)
	{
		if (this.shares.size()>0)
		{
			for(ShareEntity sha:this.shares)
			{
				if(sha.id.equals(id))
				{
					return sha;
				}
			}
		}
		return null;
	}

	@Override
	public void handleEvent()
	{
		List<UnReadShareEntity> unreadshares=EventManager.getInstance(context).getUnreadShares();
		// Ignores events until the first load has finished; unread shares whose id is already
		// cached are skipped.
		if (this.isInit())
		{
			synchronized (this)
			{
				for(UnReadShareEntity urs:unreadshares)
				{
					boolean found=false;
					for(ShareEntity se:this.shares)
					{
						if (se.id.equals(urs.share.id))
						{
							found=true;
							break;
						}
					}
					if(!found)
					{
						this.shares.add(0, urs.share);
					}
				}
			}
		}

	}

	@Override
	protected ResultData init()
	{
		// Unregisters first so that a failed reload leaves no listener attached, and a successful
		// one registers exactly once.
		EventManager.getInstance(context).removeEventListener(this);
		ResultData rdata=APIHttp.get("http://api.backend.example/iapi/article/share/", super.context);
		if(ResultManager.isOk(rdata))
		{
			// The cache is emptied before parsing, so a parse error leaves it empty while the init
			// flag keeps its previous value.
			shares.clear();
			try
			{
				JSONArray share_list=new JSONArray((String)rdata.getData());
				for(int i=0;i<share_list.length();i++)
				{
					ShareEntity share=ShareEntity.getInstanceFromJson(share_list.getJSONObject(i));
					shares.add(share);
				}
				// On success the result carries the cached list in place of the raw JSON string.
				rdata.setData(shares);
				super.setInit(true);
				EventManager.getInstance(context).addEventListener(this);
			}
			catch (JSONException e)
			{
				rdata=ResultManager.createFailData("ShareManager init()错误 "+e.getMessage());
			}
		}
		return rdata;
	}
}
