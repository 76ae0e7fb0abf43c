package com.jalnofen.foggytrees;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

public class LiveWallpaper extends FoggyTreesService {
	
	@Override
	public void a() {
		super.a();
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.i = false;
		config.h = false;
		config.p = false;
		
		// Package names shorter than 13 characters throw here. Any other suffix passes a null
		// listener.
		String name = getPackageName().substring(13);
		if (name.equals("foggytrees")) {
			a(new TreeScene(this), config);
		} else {
			a(null, config);
		}
	}
}
