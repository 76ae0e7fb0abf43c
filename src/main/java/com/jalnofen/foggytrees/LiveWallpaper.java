/*
 * Configures the libGDX wallpaper application with compass and accelerometer off and wallpaper
 * touch events on.
 */
package com.jalnofen.foggytrees;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

public class LiveWallpaper extends FoggyTreesService {
	
	@Override
	public void onCreateApplication() {
		super.onCreateApplication();
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useCompass = false;
		config.useAccelerometer = false;
		config.getTouchEventsForLiveWallpaper = true;
		
		// Takes the package name from index 13 on; only the suffix "foggytrees" gets a TreeScene,
		// any other gets a null listener.
		String name = getPackageName().substring(13);
		if (name.equals("foggytrees")) {
			initialize(new TreeScene(this), config);
		} else {
			initialize(null, config);
		}
	}
}
