package com.melvalor.xuanwen;

import android.os.Bundle;
import android.view.View;

import com.melvalor.xuanwen.fragment.WebAppFragment;
import com.test.R;

/**
 * Screen of one web app: a title bar over a WebAppFragment built from the extras "id" and "data".
 */
public class WebAppActivity extends BaseActivity implements View.OnClickListener {

	private WebAppFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_headselect);
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.separation_line).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);
		// OpenContentHelper.openWebAppForRest starts this screen for a result.
		setResult(RESULT_OK);
		// All extras are handed over; the fragment reads "id" and "data".
		fragment = WebAppFragment.newInstance(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
				.replace(com.melvalor.kaoke.a287.R.id.container, fragment)
				.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page history; the screen closes only once there is none left.
		if (fragment.goBack()) {
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.melvalor.kaoke.a287.R.id.back:
			// The title bar's back behaves as the system Back, page history first.
			onBackPressed();
		}
	}
}
