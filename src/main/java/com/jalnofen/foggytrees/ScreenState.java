/*
 * Holds static screen and scroll state shared by the scene and its gestures. setSize() records
 * size and orientation on resize, setGrid() sets the pixel step per scroll and resets the index,
 * and updateScroll() moves scrollIndex one step per accepted fling.
 */
package com.jalnofen.foggytrees;

import com.badlogic.gdx.Gdx;

public final class ScreenState {
	public static int width;
	public static int height;
	public static int minSide;
	public static int maxSide;
	static int gridStep = 1;
	/**
	 * Pixels moved per scroll step; its sign gives the direction.
	 */
	public static int columns;
	public static int scrollIndex;
	static boolean portrait;
	static boolean landscape;
	public static boolean scrollChanged;
	public static float lastScrollX;
	public static boolean flag;
	public static boolean touchEnabled = true;
	
	public static void setSize(int width, int height) {
		ScreenState.width = width;
		ScreenState.height = height;
		ScreenState.maxSide = Math.max(width, height);
		ScreenState.minSide = Math.min(width, height);
		// A square size counts as landscape.
		if (height > width) {
			ScreenState.portrait = true;
			ScreenState.landscape = false;
		} else {
			ScreenState.landscape = true;
			ScreenState.portrait = false;
		}
	}
	
	public static void setGrid(int sampleCount, int width) {
		// Integer maths: a 3000 wide group on a 1080x1920 screen with sampleCount 6 gives (3000 -
		// 1080 - 1080 % 6) / 6 = 320.
		ScreenState.columns = (width - Gdx.graphics.getWidth() - (width - Gdx.graphics.getHeight()) % sampleCount) / sampleCount;
		ScreenState.scrollIndex = 0;
	}
	
	public static void updateScroll(float x, int sampleCount) {
		// Values within 4% of the shorter side of lastScrollX are ignored, 43.2 on a 1080 side.
		if (Math.abs(x - lastScrollX) > minSide * 0.04f) {
			// The index stays within plus or minus sampleCount / 2, so 6 allows -3 to 3; a step
			// past that bound leaves scrollChanged false.
			if (x > lastScrollX && scrollIndex < sampleCount / 2) {
				scrollChanged = true;
				ScreenState.columns = Math.abs(ScreenState.columns);
				ScreenState.scrollIndex++;
			} else if (x < lastScrollX && scrollIndex > -sampleCount / 2) {
				scrollChanged = true;
				ScreenState.columns = Math.abs(ScreenState.columns) * (-1);
				ScreenState.scrollIndex--;
			} else scrollChanged = false;
		} else scrollChanged = false;
	}
}
