/*
 * Hosts a CustomPageFragment for the "page_id" extra inside a header layout. The layout's confirm
 * button, separators and back button are hidden, and the page's text is shown as the title.
 */
package com.melvalor.appbuild.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvalor.appbuild.entity.custompage.PageEntity;
import com.melvalor.appbuild.fragment.CustomPageFragment;
import com.melvalor.appbuild.manager.CustomPageManager;
import com.melvalor.xuanwen.BaseActivity;
import com.test.R;

/**
 * 自定义页面的Activity
 * @ClassName: CustomPageContainerActivity
 */
public class CustomPageContainerActivity extends BaseActivity 
									implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_headselect);
		// The back button gets a click listener even though it is then hidden.
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.separation_line).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.separation_line1).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.GONE);
		TextView titleTv = ((TextView) findViewById(com.melvalor.kaoke.a287.R.id.title));
		titleTv.setVisibility(View.VISIBLE);
		Bundle bunble = getIntent().getExtras();
		// Without extras, no fragment is added and the container stays empty.
		if (bunble != null) {
			// A missing "page_id" reads as 0.
			int pageId = bunble.getInt("page_id");
			PageEntity page = CustomPageManager.getInstance(
					getApplicationContext()).getPageById(pageId);
			// An unknown page leaves the title unset, but the fragment is still added.
			if (page != null) {
				titleTv.setText(page.text);
			}
			// commitAllowingStateLoss does not throw if the activity state has already been saved.
			getSupportFragmentManager().beginTransaction()
					.replace(com.melvalor.kaoke.a287.R.id.container, CustomPageFragment.newInstance(pageId))
					.commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The exit animation is set after super so it applies to this finish.
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}
	
	@Override
	public void onClick(View v) {
		// Only the back id is handled; other views do nothing.
		switch (v.getId()) {
		case com.melvalor.kaoke.a287.R.id.back:
			onBackPressed();
		}
	}
	
}
