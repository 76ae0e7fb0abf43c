package com.jalnofen.foggytrees;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's wallpaper system and for the wallpaper's GL thread, which Robolectric
 * does not run. It binds LiveWallpaper as the system does, turns the display on, gives
 * Robolectric's MediaPlayer a video to decode (a VIDEO_WIDTH x VIDEO_HEIGHT clip) and a device's
 * answer to calls made in the wrong state, and then plays the GL thread on the GPU stand-in:
 * surface created, surface changed, frames.
 */
public final class WallpaperHost {
	public static final int WIDTH = 1080, HEIGHT = 1920, VIDEO_WIDTH = 2200, VIDEO_HEIGHT = 1080;
	public IWallpaperEngine engine;
	public AndroidGraphics graphics;

	public WallpaperHost start() throws Exception {
		// Every source gets a 1000 ms duration and no preparation delay, whatever file is asked
		// for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			ReflectionHelpers.setField(shadow, "videoWidth", VIDEO_WIDTH);
			ReflectionHelpers.setField(shadow, "videoHeight", VIDEO_HEIGHT);
		});
		DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
		info.state = info.committedState = Display.STATE_ON;
		ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
				ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));

		Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE).setClass(RuntimeEnvironment.getApplication(), LiveWallpaper.class);
		LiveWallpaper service = Robolectric.buildService(LiveWallpaper.class, bind).create().get();
		// Unlike the system's connection, this proxy ignores every call except attachEngine, whose
		// engine it keeps. It answers null to everything, except asBinder, which gets a fresh
		// Binder.
		IWallpaperConnection connection = (IWallpaperConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IWallpaperConnection.class}, (proxy, method, args) -> {
					if (method.getName().equals("attachEngine")) engine = (IWallpaperEngine) args[0];
					return method.getName().equals("asBinder") ? new Binder() : null;
				});
		IWallpaperService.Stub.asInterface(service.onBind(bind)).attach(connection, new Binder(),
				WindowManager.LayoutParams.TYPE_WALLPAPER, false, WIDTH, HEIGHT, new Rect(), Display.DEFAULT_DISPLAY,
				WallpaperManager.FLAG_SYSTEM, null);
		idle();
		engine.setVisibility(true);
		idle();
		graphics = (AndroidGraphics) Gdx.graphics;
		graphics.setGL20(Gpu.gl20);
		graphics.onSurfaceCreated(Gpu.gl10, null);
		resize(WIDTH, HEIGHT);
		return this;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public TreeScene scene() {
		return (TreeScene) FoggyTreesService.playbackController.listener;
	}

	public void resize(int width, int height) {
		graphics.onSurfaceChanged(Gpu.gl10, width, height);
		idle();
	}

	public void frames(int count) {
		// Frames run one after another on the calling thread, not on a separate GL thread with its
		// own loop.
		for (int i = 0; i < count; i++) graphics.onDrawFrame(Gpu.gl10);
	}

	/**
	 * One pointer event through the engine, as the system dispatches it: only while the engine's
	 * window takes touches.
	 */
	public void touch(int action, float x, float y) throws Exception {
		int windowFlags = ReflectionHelpers.getField(FoggyTreesService.currentEngine, "mWindowFlags");
		// An event for a window flagged FLAG_NOT_TOUCHABLE is dropped with no error, so the caller
		// cannot tell it was not delivered.
		if ((windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) return;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		engine.dispatchPointer(event);
		idle();
	}

	/** A press, moves to each x in turn along the same row, and a release, with a frame after each. */
	public void swipe(float y, float... xs) throws Exception {
		touch(MotionEvent.ACTION_DOWN, xs[0], y);
		frames(1);
		for (int i = 1; i < xs.length; i++) {
			touch(MotionEvent.ACTION_MOVE, xs[i], y);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, xs[xs.length - 1], y);
		frames(1);
	}

	/**
	 * Hides or shows the wallpaper. While the engine handles it, frames are drawn on another
	 * thread, as a shown wallpaper waits for the GL thread to take up its resume.
	 */
	public void setVisible(boolean visible) throws Exception {
		engine.setVisibility(visible);
		AtomicBoolean drawing = new AtomicBoolean(true);
		Thread glThread = new Thread(() -> {
			while (drawing.get()) frames(1);
		});
		glThread.start();
		idle();
		drawing.set(false);
		glThread.join();
	}
}
