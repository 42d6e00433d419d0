package com.melvalor.appbuild.ui;

import android.os.Bundle;
import android.widget.ImageView;

import com.melvalor.appbuild.entity.CarouselEntity;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.SecondBootActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Start splash: SecondBootActivity's screen (swipe up, enter button, 2 s timer to MainActivity)
 * showing the first image of the "splash" carousel; with no splash image it enters at once.
 */
public class AdsViewSplashActivity extends SecondBootActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CarouselEntity splash = AppDataManager.getInstance(getApplicationContext())
				.getCarouselByType(CarouselEntity.TYPE_SPLASH);
		// No splash carousel, or one without items.
		if (splash == null || splash.items.isEmpty()) {
			// Goes through the enter button's own handler, so skipping the splash enters the app
			// the same way a tap does.
			findViewById(R.id.enter).performClick();
		} else {
			// Only the first item's image is shown.
			ImageLoader.getInstance().displayImage(splash.items.get(0).img,
					(ImageView) findViewById(R.id.img));
		}
	}
}
