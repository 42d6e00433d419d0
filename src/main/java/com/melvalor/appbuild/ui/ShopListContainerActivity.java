/*
 * Hosts a ShopListFragment in the layout's container view and plays a custom animation when the
 * user backs out.
 */
package com.melvalor.appbuild.ui;

import android.os.Bundle;

import com.melvalor.appbuild.fragment.ShopListFragment;
import com.melvalor.xuanwen.BaseActivity;
import com.test.R;

public class ShopListContainerActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.row_comment_uploadfile_item);
		// commitAllowingStateLoss commits even after state was saved, so this fragment may be
		// missing on restore.
		getSupportFragmentManager().beginTransaction().
			replace(com.melvalor.kaoke.a287.R.id.container, new ShopListFragment()).commitAllowingStateLoss();
	}
	
	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
    }

}
