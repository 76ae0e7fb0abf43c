/*
 * Checks three libGDX classes under Robolectric. Ray keeps its origin, normalises its direction
 * and compares by both. AsyncExecutor returns each task's result, lets dispose wait for running
 * work and then refuses new tasks. A fit ScalingViewport centres its world on the screen and maps
 * world points into that area. Only the viewport test loads the natives and sets Gdx.gl, and it
 * does so before building the camera.
 */
package com.badlogic.gdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncResult;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.jalnofen.foggytrees.Gpu;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The project's own copies of libGDX's Ray, AsyncExecutor and ScalingViewport. Projection runs in
 * libGDX's natives, which live in Robolectric's sandbox like the wallpaper's.
 */
@RunWith(RobolectricTestRunner.class)
public class LibGdxCopiesTest {

	@Test
	public void rayKeepsItsOriginAndAUnitDirection() {
		// The direction (0,0,5) has length 5, so it is expected as (0,0,1). A second ray with
		// (0,0,2) normalises to the same unit vector, so the two rays must be equal and hash
		// alike.
		Ray ray = new Ray(new Vector3(1, 2, 3), new Vector3(0, 0, 5));
		assertEquals(new Vector3(1, 2, 3), ray.origin);
		assertEquals(new Vector3(0, 0, 1), ray.direction);
		Ray alike = new Ray(new Vector3(1, 2, 3), new Vector3(0, 0, 2));
		assertEquals(ray, alike);
		assertEquals(ray.hashCode(), alike.hashCode());
		assertNotEquals(ray, new Ray(new Vector3(1, 2, 4), new Vector3(0, 0, 5)));
	}

	@Test
	public void asyncExecutorRunsTasksAndDisposeWaitsForThem() {
		AsyncExecutor executor = new AsyncExecutor(2);
		AsyncResult<Integer> one = executor.submit(() -> 1);
		AsyncResult<String> two = executor.submit(() -> "two");
		assertEquals(Integer.valueOf(1), one.get());
		assertEquals("two", two.get());

		AtomicBoolean finished = new AtomicBoolean();
		executor.submit(() -> {
			Thread.sleep(200);
			finished.set(true);
			return null;
		});
		// The task sleeps 200 ms, so it is still running when dispose is called. finished being
		// true afterwards shows that dispose blocked until the task ended.
		executor.dispose();
		assertTrue(finished.get());
		try {
			// fail() is reached only if submit returns normally after dispose.
			executor.submit(() -> 3);
			fail();
		} catch (GdxRuntimeException e) {
			assertEquals("Cannot run tasks on an executor that has been shutdown (disposed)", e.getMessage());
		}
	}

	@Test
	public void fitViewportIsCentredAndProjectsThroughItsBounds() {
		GdxNativesLoader.load();
		Gdx.gl = Gpu.gl20;
		ScalingViewport viewport = new ScalingViewport(Scaling.fit, 100, 50, new OrthographicCamera());
		// Fit keeps the 100x50 world's 2:1 ratio. On a 400x400 screen the width of 400 gives a
		// height of 200, which leaves (400-200)/2 = 100 pixels above and below, hence a screen y
		// of 100.
		viewport.update(400, 400, true);
		assertEquals(0, viewport.getScreenX());
		assertEquals(100, viewport.getScreenY());
		assertEquals(400, viewport.getScreenWidth());
		assertEquals(200, viewport.getScreenHeight());
		// The scale is 4, so the world point (50,25) goes to (0+50*4, 100+25*4) = (200,200), and
		// the world origin goes to the corner (0,100).
		assertEquals(new Vector2(200, 200), viewport.project(new Vector2(50, 25)));
		assertEquals(new Vector2(0, 100), viewport.project(new Vector2(0, 0)));
	}
}
