/*
 * Shows a LeafFragment built from the limb_id and leaf_id extras in its container, with the left
 * and right buttons hidden, or finishes when the intent carries no extras.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.view.View;

import com.melvalor.xuanwen.fragment.LeafFragment;
import com.test.R;

public class IrregularListContainerFragmentActivity extends BaseActivity {

	//=============================================
	// Variables
	//=============================================
	private String leafId = "";
	private String limbId = "";

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondboot);
		Bundle extra = getIntent().getExtras();
		if(extra!=null){
			limbId = extra.getString("limb_id");
			leafId = extra.getString("leaf_id");
			findViewById(com.melvalor.kaoke.a287.R.id.left_Btn).setVisibility(View.INVISIBLE);
			findViewById(com.melvalor.kaoke.a287.R.id.right_Btn).setVisibility(View.GONE);
			// Replacing keeps a single fragment in the container; commitAllowingStateLoss lets the
			// commit run even after state was saved.
			getSupportFragmentManager()
					.beginTransaction()
					.replace(
							com.melvalor.kaoke.a287.R.id.desktop_container,
							LeafFragment
									.newInstance(limbId,
											leafId))
					.commitAllowingStateLoss();
		}else{
			defaultFinish();
		}
	}
}
