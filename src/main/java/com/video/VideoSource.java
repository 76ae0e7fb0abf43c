/*
 * Contract for a video rendered into a GL texture: load it, refresh and bind its frame on each
 * draw, pause or resume playback, report its raw and screen-scaled size, and free everything
 * through libGDX's dispose.
 */
package com.video;

import android.content.Context;

import com.badlogic.gdx.utils.Disposable;

import java.io.FileNotFoundException;

public interface VideoSource extends Disposable{

	public boolean loadVideo(Context context, String videoPath) throws FileNotFoundException;	
	public void updateFrame();
	public void pause();
	public void resume();
	
	@Override
	public void dispose();
	
	public int getVideoWidth();
	public int getVideoHeight();
	
	public float getScaledWidth();
	public float getScaledHeight();
	
	public boolean isPlaying();
}
