package com.badlogic.gdx.utils.viewport;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/**
 * Maps a world size onto a screen rectangle. Subclasses set the screen bounds in update before
 * calling apply.
 */
public abstract class Viewport {
	private Camera camera;
	private float worldWidth, worldHeight;
	private int screenX, screenY, screenWidth, screenHeight;
	private final Vector3 temp = new Vector3();

	/** Sets the GL viewport to the screen bounds and updates the camera to the world size.
	 * @param centerCamera whether to move the camera position to the center of the world */
	public void apply (boolean centerCamera) {
		// The bounds are ints that default to zero, so apply before setScreenBounds gives an empty
		// GL viewport.
		Gdx.gl.glViewport(screenX, screenY, screenWidth, screenHeight);
		camera.viewportWidth = worldWidth;
		camera.viewportHeight = worldHeight;
		if (centerCamera) camera.position.set(worldWidth / 2, worldHeight / 2, 0);
		camera.update();
	}

	/** Calls {@link #apply(boolean)}. Override if you need to position the {@link #setCamera(Camera) camera}
	 * differently than simply centering it.
	 * @param screenWidth The width in pixels of the area on the screen that this viewport will cover.
	 * @param screenHeight The height in pixels of the area on the screen that this viewport will cover.
	 * @param centerCamera whether to move the camera position to the center of the world */
	public void update (int screenWidth, int screenHeight, boolean centerCamera) {
		// The base version ignores the given size and keeps whatever bounds were last set.
		apply(centerCamera);
	}

	/** Transforms a point through the camera using this viewport's screen bounds.
	 * @param screenCoords (x, y) contains the coordinates to transform and receives the result */
	public Vector2 project (Vector2 screenCoords) {
		temp.set(screenCoords.x, screenCoords.y, 1);
		// Uses the current screen bounds, so results are stale until update has run after a
		// resize.
		camera.project(temp, screenX, screenY, screenWidth, screenHeight);
		// Only x and y are written back. The z result is dropped and the argument itself is
		// changed and returned.
		screenCoords.set(temp.x, temp.y);
		return screenCoords;
	}

	public void setCamera (Camera camera) {
		this.camera = camera;
	}

	public float getWorldWidth () {
		return worldWidth;
	}

	public float getWorldHeight () {
		return worldHeight;
	}

	public void setWorldSize (float worldWidth, float worldHeight) {
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}

	public int getScreenX () {
		return screenX;
	}

	public int getScreenY () {
		return screenY;
	}

	public int getScreenWidth () {
		return screenWidth;
	}

	public int getScreenHeight () {
		return screenHeight;
	}

	/** Sets the viewport's screen bounds. */
	public void setScreenBounds (int screenX, int screenY, int screenWidth, int screenHeight) {
		this.screenX = screenX;
		this.screenY = screenY;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}
}
