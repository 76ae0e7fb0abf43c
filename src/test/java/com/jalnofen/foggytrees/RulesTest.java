/*
 * Exercises the wallpaper's rules without a running wallpaper. Each test sets the static state of
 * EffectSettings, ScreenState, FoggyMeshRenderer, ShaderBuilder or VideoPlayer directly and
 * asserts on what they compute. screen() replaces Gdx.graphics so that the size and frame time
 * those classes read are fixed. tint() turns a channel matrix into the colour it makes of (R, G,
 * B), so matrices are compared as colours. Because this state is static and shared, each test sets
 * every value it reads before asserting.
 */
package com.jalnofen.foggytrees;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.video.VideoPlayer;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the wallpaper rests on. Robolectric's sandbox, like the wallpaper's, holds libGDX's natives. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private static final float R = 0.1f, G = 0.2f, B = 0.3f;

	/** A screen of the given size whose frames each take the given time. */
	private static void screen(int width, int height, float delta) {
		// Only width, height and frame time are answered. Any other Graphics method gets null,
		// which throws NullPointerException on unboxing wherever the method returns a primitive.
		Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] {Graphics.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getWidth": return width;
						case "getHeight": return height;
						case "getDeltaTime": return delta;
						default: return null;
					}
				});
	}

	/** The colour the fragment shader's texFragBase *= u_mat4 gives for (R, G, B, 1). */
	private static float[] tint(Matrix4 m) {
		float[] in = {R, G, B, 1}, out = new float[3];
		// libGDX stores val column-major, so val[4k+i] is row i of column k. out[k] is therefore
		// the dot product of the row vector (R,G,B,1) with column k, as GLSL's v *= M computes it.
		for (int k = 0; k < 3; k++) for (int i = 0; i < 4; i++) out[k] += in[i] * m.val[4 * k + i];
		return out;
	}

	@Test
	public void frameDelayFollowsTheFastestEffectWithA25msCeiling() {
		// Every effect is switched off first, so the run starts at the 25 ms ceiling. Each later
		// delay is the lowest among the effects still on: parallax gives 22 and adding scroll
		// gives 20. With only particle and autoColor on, the delay is back at 25, so those two
		// don't lower it.
		for (EffectSettings.EffectType type : EffectSettings.EffectType.values()) EffectSettings.applyEffect(type, false);
		assertEquals(25, EffectSettings.frameDelayMs);
		EffectSettings.applyEffect(EffectSettings.EffectType.parallax, true);
		assertEquals(22, EffectSettings.frameDelayMs);
		EffectSettings.applyEffect(EffectSettings.EffectType.scroll, true);
		assertEquals(20, EffectSettings.frameDelayMs);
		EffectSettings.applyEffect(EffectSettings.EffectType.scroll, false);
		EffectSettings.applyEffect(EffectSettings.EffectType.parallax, false);
		EffectSettings.applyEffect(EffectSettings.EffectType.particle, true);
		EffectSettings.applyEffect(EffectSettings.EffectType.autoColor, true);
		assertEquals(25, EffectSettings.frameDelayMs);
	}

	@Test
	public void scrollStepsPassTheThresholdAndStayWithinHalfTheSamples() {
		ScreenState.setSize(1000, 1000);
		assertTrue(ScreenState.landscape);
		ScreenState.setSize(1080, 1920);
		assertTrue(ScreenState.portrait);
		assertFalse(ScreenState.landscape);
		ScreenState.columns = 100;
		ScreenState.scrollIndex = 0;
		ScreenState.lastScrollX = 500;

		ScreenState.updateScroll(540, 8); // 40 is under 4% of 1080
		assertFalse(ScreenState.scrollChanged);
		// A 50-pixel move passes 4% of 1080 (43.2), so the index steps by one. columns keeps its
		// magnitude of 100 and takes the sign of the move: +100 as x rises from 500, and -100 as
		// it falls from 550 to 450.
		ScreenState.updateScroll(550, 8);
		assertTrue(ScreenState.scrollChanged);
		assertEquals(1, ScreenState.scrollIndex);
		assertEquals(100, ScreenState.columns);
		ScreenState.updateScroll(450, 8);
		assertEquals(0, ScreenState.scrollIndex);
		assertEquals(-100, ScreenState.columns);

		// With 8 samples the index must stay within ±4, which is half the samples. A further step
		// from 4 or from -4 is refused, leaving scrollChanged false and the index unchanged.
		ScreenState.scrollIndex = 4;
		ScreenState.updateScroll(600, 8);
		assertFalse(ScreenState.scrollChanged);
		ScreenState.scrollIndex = -4;
		ScreenState.updateScroll(400, 8);
		assertFalse(ScreenState.scrollChanged);
		assertEquals(-4, ScreenState.scrollIndex);
	}

	@Test
	public void channelMatricesReorderAndInvertTheColour() {
		// Mode 6 repeats mode 0's order. With inversion, each expected channel c becomes 1 - c.
		float[][] orders = {{R, G, B}, {R, B, G}, {G, R, B}, {B, R, G}, {G, B, R}, {B, G, R}, {R, G, B}};
		for (int mode = 0; mode < orders.length; mode++) {
			assertArrayEquals("mode " + mode, orders[mode], tint(FoggyMeshRenderer.buildChannelMatrix(mode, false, false)), 1e-6f);
			float[] inverted = tint(FoggyMeshRenderer.buildChannelMatrix(mode, true, false));
			for (int c = 0; c < 3; c++) assertEquals("inverted mode " + mode, 1 - orders[mode][c], inverted[c], 1e-6f);
		}
	}

	@Test
	public void autoColourCyclesThroughThreeOrdersWithoutJumps() {
		screen(1080, 1920, 8.3f / 2); // each call advances a stage by half
		float[][] seen = new float[11][];
		// Each call advances the cycle, so seen traces it over time. The orders RGB, BRG, GBR and
		// RGB again are expected at samples 0, 2-3, 5-6 and 8-10, each a rotation of the one
		// before.
		for (int i = 0; i < seen.length; i++) seen[i] = tint(FoggyMeshRenderer.buildChannelMatrix(0, false, true));
		assertArrayEquals(new float[] {R, G, B}, seen[0], 1e-4f);
		assertArrayEquals(new float[] {B, R, G}, seen[2], 1e-4f);
		assertArrayEquals(seen[2], seen[3], 1e-4f);
		assertArrayEquals(new float[] {G, B, R}, seen[5], 1e-4f);
		assertArrayEquals(seen[5], seen[6], 1e-4f);
		assertArrayEquals(new float[] {R, G, B}, seen[8], 1e-4f);
		assertArrayEquals(new float[] {R, G, B}, seen[10], 1e-4f);
	}

	@Test
	public void meshFallsBackOnSmallSurfacesAndIsOneQuadWithoutRipple() {
		GdxNativesLoader.load();
		Gdx.gl = Gdx.gl20 = Gpu.gl20;
		// A 100x400 surface is treated as 320x480. The 60-row ripple grid therefore gets
		// 60*320/480 = 40 columns instead of 60*100/400 = 15, with six indices per cell.
		FoggyMeshRenderer.initialize(100, 400, 1024, 1024, true, 60);
		assertEquals(40 * 60 * 6, FoggyMeshRenderer.mesh.getNumIndices()); // as 320x480, not 15 x 60
		FoggyMeshRenderer.initialize(1080, 1920, 1024, 1024, false, 60);
		assertEquals(6, FoggyMeshRenderer.mesh.getNumIndices());
	}

	@Test
	public void shaderFeaturesAddTheirUniformsInCallOrder() {
		ShaderBuilder plain = new ShaderBuilder();
		String source = plain.buildSource();
		// Without features, the source still declares the external OES sampler and ends by writing
		// texFragBase unchanged. None of the three feature uniforms may appear.
		assertTrue(source.contains("uniform samplerExternalOES u_texture0;") && source.endsWith("gl_FragColor = texFragBase;}"));
		assertFalse(source.contains("u_mat4") || source.contains("u_light") || source.contains("u_alpha"));

		ShaderBuilder all = new ShaderBuilder();
		all.addFeature(ShaderBuilder.ShaderFeature.slide);
		all.addFeature(ShaderBuilder.ShaderFeature.color);
		all.addFeature(ShaderBuilder.ShaderFeature.brightness);
		source = all.buildSource();
		int blend = source.indexOf("mix(texFrag0,texFrag1,u_alpha)");
		int matrix = source.indexOf("texFragBase *= u_mat4;");
		int light = source.indexOf("texFragBase *= vec4(u_light,u_light,u_light,1.0);");
		// The features were added as slide, color, then brightness. Their uniforms must precede
		// main, and their statements must follow each other in that call order.
		assertTrue(source, source.indexOf("uniform mat4 u_mat4;") < source.indexOf("void main"));
		assertTrue(source, 0 < blend && blend < matrix && matrix < light);
	}

	@Test
	public void videoIsScaledByTheLargerRatioToCoverTheScreen() {
		VideoPlayer video = new VideoPlayer();
		// Cover scaling uses the larger ratio. A 1024 square on 1080x1920 scales by 1920/1024 to
		// 1920x1920, and a 2200x1080 video scales by 1920/1080. On 1920x1080 the larger ratio is
		// 1080/1080, which leaves 2200x1080 unscaled.
		screen(1080, 1920, 0);
		VideoPlayer.videoWidth = VideoPlayer.videoHeight = 1024;
		assertEquals(1920, video.getScaledWidth(), 0.01f);
		assertEquals(1920, video.getScaledHeight(), 0.01f);
		VideoPlayer.videoWidth = 2200;
		VideoPlayer.videoHeight = 1080;
		assertEquals(1920f / 1080 * 2200, video.getScaledWidth(), 0.01f);
		assertEquals(1920, video.getScaledHeight(), 0.01f);
		screen(1920, 1080, 0);
		assertEquals(2200, video.getScaledWidth(), 0.01f);
		assertEquals(1080, video.getScaledHeight(), 0.01f);
	}
}
