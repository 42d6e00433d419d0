package com.wgf.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment
{
	/** True while the fragment is attached to a live activity, so its views may be touched. */
	public boolean isUsable()
	{
		return getActivity() != null && isAdded() && !isDetached() && !isRemoving()
				&& !getActivity().isFinishing();
	}

	public void openActivity(Class<?> cls)
	{
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle)
	{
		// The activity gives the explicit intent its package, so call this only while the fragment
		// is attached.
		Intent intent = new Intent(getActivity(), cls);
		// A null bundle starts the activity with no extras.
		if (bundle != null)
		{
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
