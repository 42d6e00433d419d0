/*
 * Fragment that packs a leaf's id, title, type title and apply flag into its arguments and
 * inflates an article-detail panel layout. A worker thread and a handler both switch on the same
 * three task codes, the handler reading them from msg.what, and each code's branch runs no code.
 */
package com.melvalor.appbuild.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.view.PTRViewPagerInListView;
import com.test.R;
import com.wgf.fragment.BaseFragment;

/**
 * Reads its leaf settings from arguments set in newInstance; the public no-arg constructor is
 * kept for the framework to re-create the fragment, and callers should use that factory.
 */
public class PubsListFragment extends BaseFragment {
	/**
	 * Task codes shared by the worker thread's taskId and the handler's msg.what.
	 */
	public static final int TASK_REFRESH = 100;
	public static final int TASK_LOADMORE = 200;
	public static final int TASK_FILTER_GPS = 300;
	
	private String leafId = "";
	private String leafTitle;
	private String leafTypeTitle;
	private boolean isRequiredApply = false;
	
	private PTRViewPagerInListView listview = null;
	
	public PubsListFragment(){}
	
	/**
	 * Requires leaf and leaf.c_type to be non-null, since their fields are read directly.
	 */
	public static PubsListFragment newInstance(LeafEntity leaf) {
		PubsListFragment content = new PubsListFragment();
		
		Bundle args = new Bundle();
		args.putString("leaf_id", leaf.id);
		args.putString("leaf_title", leaf.title);
		args.putString("leaf_systitle", leaf.c_type.systitle);
		args.putBoolean("leaf_require_apply", leaf.isRequiredApply);
		
		content.setArguments(args);
		
		return content;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass view is discarded; only the inflated panel is returned.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.view_article_detail_panel, container, false);
		
		return view;
	}
	
	private class PubsListWorkerThread extends Thread {
		
		private int taskId = -1;
		
		public PubsListWorkerThread(int taskId) {
			this.taskId  = taskId;
		}
		
		@Override
		public void run() {
			
			// A taskId outside the three codes, including the default -1, matches no case.
			switch (taskId) {
				case TASK_REFRESH : 
					
					break;
					
				case TASK_LOADMORE :
					
					break;
					
				case TASK_FILTER_GPS :
					
					break;
			}
        }
	} 

	private class PubsListHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			// Unknown what values match no case and are ignored.
			switch (msg.what) {
				case TASK_REFRESH :

					break;
					
				case TASK_LOADMORE :
					
					break;
					
				case TASK_FILTER_GPS :
					
					break;
			}
		}
	}
}
