/*
 * Runs the live wallpaper's engines and relays their lifecycle to playback. onCreateEngine()
 * stores the current time in the static TreeScene.startTime and makes each new Engine the
 * currentEngine. When a surface is created, the engine stores itself in engines[1] if it is a
 * preview and in engines[0] otherwise. Each engine's onResume() and onPause() call the single
 * static playbackController, which forwards them to whichever listener registered last.
 */
package com.jalnofen.foggytrees;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

public class FoggyTreesService extends AndroidLiveWallpaperService {
	
	public static final PlaybackController playbackController = new PlaybackController();
	public static FoggyTreesService.Engine[] engines = new FoggyTreesService.Engine[2];
	public static Engine currentEngine;
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		TreeScene.startTime = System.currentTimeMillis();
		currentEngine = new Engine();
		return currentEngine;
	}
	
	class Engine extends AndroidLiveWallpaperService.AndroidWallpaperEngine {
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Stores this engine, even if another was created since.
			if (isPreview()) engines[1] = this;
			else engines[0] = this;
		}
		
		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			playbackController.resume();
		}
		
		@Override
		public void onPause() {
			// Playback pauses before the base engine's onPause() runs, and resumes only after super.onResume().
			playbackController.pause();
			super.onPause();
		}
	}
}
