/*
 * Runs the whole wallpaper through WallpaperHost. Each test starts a host, which binds the service
 * and plays surface creation and a resize. The test then draws frames, sends touches or changes
 * visibility, and inspects the scene's mesh, particles, video, timers and root group. mesh()
 * snapshots the vertex data so that a ripple shows as two snapshots differing. soundsPlayed()
 * counts what the SoundPool shadow recorded. Preferences are written before start(), or followed
 * by a resize, for the scene to pick them up.
 */
package com.jalnofen.foggytrees;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;

import com.badlogic.gdx.Gdx;
import com.quametor.ActivitySetting;
import com.video.VideoPlayer;
import com.video.VideoSource;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The live wallpaper, bound and drawn through WallpaperHost as Android would. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static float[] mesh() {
		float[] vertices = new float[FoggyMeshRenderer.mesh.getNumVertices() * 4];
		FoggyMeshRenderer.mesh.getVertices(vertices);
		return vertices;
	}

	private static int soundsPlayed() {
		// Reads two private fields, the audio backend's soundPool and then the shadow's
		// playedSounds list, so both field names must match the libraries in use.
		SoundPool pool = ReflectionHelpers.getField(Gdx.audio, "soundPool");
		List<?> played = ReflectionHelpers.getField(Shadow.extract(pool), "playedSounds");
		return played.size();
	}

	/** Draws until the scroll animation has given touch back. */
	private static void settle(WallpaperHost host) {
		// The 200-frame cap ends the loop even if touch never comes back, leaving the caller's
		// next assertion to fail instead of hanging.
		for (int i = 0; i < 200 && !ScreenState.touchEnabled; i++) host.frames(1);
	}

	@Test
	public void sceneStartsAndDraws() throws Exception {
		prefs.edit().putString("settings_ripple_size_key", "35").commit();
		WallpaperHost host = new WallpaperHost().start();
		host.frames(3);
		// 1080x1920 gives a 0.5625 x 1 grid: 19 columns by 35 rows, two triangles a cell.
		assertEquals(19 * 35 * 6, FoggyMeshRenderer.mesh.getNumIndices());
		assertTrue(host.scene().video.isPlaying());

		// Swapping the sides gives a 1920x1080 landscape surface. There the cover ratio for the
		// 2200x1080 clip is 1, so the root group is expected at the clip's own size.
		host.resize(WallpaperHost.HEIGHT, WallpaperHost.WIDTH);
		assertEquals(WallpaperHost.VIDEO_WIDTH, host.scene().rootGroup.getWidth(), 0.5f);
		assertEquals(WallpaperHost.VIDEO_HEIGHT, host.scene().rootGroup.getHeight(), 0.5f);
	}

	@Test
	public void touchRipplesTheMeshAndPlaysTheChosenSound() throws Exception {
		// Each pass starts a fresh host with another sound choice. The mesh must stay still over
		// frames 2 to 5, then change within three frames of a touch at the centre. Choice "0"
		// plays no sound and every other choice plays one.
		for (String sound : new String[] {"0", "1", "2", "3"}) {
			prefs.edit().putString("settings_ripple_sound_select", sound).commit();
			WallpaperHost host = new WallpaperHost().start();
			host.frames(2);
			float[] still = mesh();
			host.frames(3);
			assertArrayEquals(still, mesh(), 0f);

			host.touch(MotionEvent.ACTION_DOWN, 540, 960);
			host.frames(3);
			assertFalse(Arrays.equals(still, mesh()));
			assertEquals("ripple sound " + sound, sound.equals("0") ? 0 : 1, soundsPlayed());
		}
	}

	@Test
	public void dragSpawnsParticlesWhenTheEffectIsOn() throws Exception {
		prefs.edit().putBoolean("settings_effect_key", true).commit();
		WallpaperHost host = new WallpaperHost().start();
		host.swipe(960, 300, 400, 500, 600);
		assertTrue(host.scene().particles.size > 0);
	}

	@Test
	public void aRippleStartsByItselfEverySixSeconds() throws Exception {
		WallpaperHost host = new WallpaperHost().start();
		TreeScene scene = host.scene();
		host.frames(2);
		float[] still = mesh();
		while (scene.rippleTimer < 5.8f) host.frames(1);
		assertArrayEquals(still, mesh(), 0f);
		float last;
		do {
			last = scene.rippleTimer;
			host.frames(1);
		} while (scene.rippleTimer >= last);
		host.frames(3);
		assertFalse(Arrays.equals(still, mesh()));
	}

	@Test
	public void flingScrollsOneStepUpToHalfTheSamples() throws Exception {
		WallpaperHost host = new WallpaperHost().start();
		TreeScene scene = host.scene();
		float home = scene.rootGroup.getX();
		// The test swipes with x rising bound+1 times. Each step shifts the root group by columns
		// until it reaches bound steps, half the samples, and the extra swipe leaves it there. One
		// swipe with x falling then brings it back to bound-1 steps.
		int bound = scene.sampleCount / 2;
		for (int step = 1; step <= bound + 1; step++) {
			host.swipe(960, 300, 500, 700);
			settle(host);
			assertTrue(ScreenState.columns > 0);
			assertEquals(home + Math.min(step, bound) * ScreenState.columns, scene.rootGroup.getX(), 0.01f);
		}
		host.swipe(960, 700, 500, 300);
		settle(host);
		assertEquals(home + (bound - 1) * Math.abs(ScreenState.columns), scene.rootGroup.getX(), 0.01f);
	}

	@Test
	public void hidingPausesTheVideoAndShowingResumesIt() throws Exception {
		WallpaperHost host = new WallpaperHost().start();
		VideoSource video = host.scene().video;
		assertTrue(video.isPlaying());
		host.setVisible(false);
		assertFalse(video.isPlaying());
		host.setVisible(true);
		assertTrue(video.isPlaying());
	}

	@Test
	public void disposingASceneReleasesItsOwnVideoAndNoOther() throws Exception {
		// Each host gets its own scene and player. Disposing the second scene must end its
		// MediaPlayer and invalidate its Surface while the first scene keeps playing.
		TreeScene home = new WallpaperHost().start().scene();
		TreeScene preview = new WallpaperHost().start().scene();
		MediaPlayer player = ReflectionHelpers.getField(preview.video, "mediaPlayer");
		Surface surface = ReflectionHelpers.getField(preview.video, "surface");
		preview.dispose();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(surface.isValid());
		assertTrue(home.video.isPlaying());
	}

	@Test
	public void aMissingVideoIsNotPrepared() throws Exception {
		new WallpaperHost().start();
		VideoPlayer video = new VideoPlayer();
		// loadVideo still returns true for this path. The failure shows only as the video not
		// playing after a frame update.
		assertTrue(video.loadVideo(RuntimeEnvironment.getApplication(), "texture/none.mp4"));
		video.updateFrame();
		assertFalse(video.isPlaying());
	}

	@Test
	public void eachEngineKeepsItsOwnSlot() throws Exception {
		new WallpaperHost().start();
		FoggyTreesService.Engine home = FoggyTreesService.currentEngine;
		// Creating a second engine and re-creating the first one's surface must leave the first
		// engine in slot 0.
		new LiveWallpaper().onCreateEngine();
		home.onSurfaceCreated(home.getSurfaceHolder());
		assertSame(home, FoggyTreesService.engines[0]);
	}

	@Test
	public void aStoredChangeIsLoadedOnTheNextResize() throws Exception {
		WallpaperHost host = new WallpaperHost().start();
		assertEquals(20, EffectSettings.frameDelayMs);
		// Writing preferences while the settings activity is running raises settingsChanged.
		// Colour mode 3 and brightness 14 must then appear as u_mat4 and u_light only after the
		// next resize and frame. With scroll and ripple off, the delay goes from 20 ms to the 25
		// ms ceiling.
		Robolectric.buildActivity(ActivitySetting.class).setup();
		prefs.edit().putString("settings_color_select_key", "3").putInt("settings_Brightness_key", 14)
				.putBoolean("settings_scroll_key", false).putBoolean("settings_ripple_key", false).commit();
		assertTrue(ActivitySetting.settingsChanged);

		host.resize(WallpaperHost.WIDTH, WallpaperHost.HEIGHT);
		host.frames(1);
		String fragment = host.scene().shader.getFragmentShaderSource();
		assertTrue(fragment, fragment.contains("uniform mat4 u_mat4;") && fragment.contains("uniform float u_light;"));
		assertEquals(25, EffectSettings.frameDelayMs);
	}
}
