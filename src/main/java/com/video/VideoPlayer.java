/*
 * Plays a looping video from the app's assets into an external OpenGL ES texture. MediaPlayer
 * decodes into a Surface backed by a SurfaceTexture. The decoder side marks each new frame through
 * onFrameAvailable, and updateFrame, called on the GL thread, copies the latest frame into the
 * texture and binds it. Playback starts by itself once the asynchronous preparation finishes. The
 * video size lives in static fields shared by all instances, and the scaled getters use it to
 * cover the libGDX screen. Call loadVideo first, then updateFrame for every frame, and dispose
 * last.
 */
package com.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import com.badlogic.gdx.Gdx;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoPlayer implements SurfaceTexture.OnFrameAvailableListener, VideoSource
{
	/**
	 * Both hold 1024 until a video is prepared, and are set back to 1024 if its size cannot be
	 * read.
	 */
	static public int videoWidth = 1024, videoHeight = 1024;

	private MediaPlayer mediaPlayer;
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private int[] textureIds = new int[1];
	/**
	 * Set only by the prepared callback and cleared by stop. pause and resume act only while it is
	 * true, because MediaPlayer rejects those calls before preparation.
	 */
	private boolean prepared = false;
	/**
	 * Written from the frame callback and read on the GL thread, so both sides use it only while
	 * holding the lock on this.
	 */
	private boolean frameAvailable = false;
	private boolean stopped = false;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public VideoPlayer()
	{
	}

	/**
	 * Must run on the thread that owns the GL context, because it creates the texture. Returns
	 * true even when the asset could not be opened; nothing is then prepared or played.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean loadVideo(Context context, String path)
	{
		mediaPlayer = new MediaPlayer();

		// Looping and the prepared listener are set before the source, so the callback is in place
		// when prepareAsync completes.
		mediaPlayer.setLooping(true);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				prepared = true;
				try
				{
					videoWidth = mediaPlayer.getVideoWidth();
					videoHeight = mediaPlayer.getVideoHeight();
				}
				catch (Exception e)
				{
					videoWidth = 1024;
					videoHeight = 1024;
				}
				
				mp.start();
			}
		});

		boolean hasSource = false;
		try
		{
			// The path is relative to the APK assets. An open failure is only logged, and the
			// texture is still made.
			AssetFileDescriptor afd = context.getAssets().openFd(path);

			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			hasSource = true;
			afd.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, textureIds, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);

		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

		surfaceTexture = new SurfaceTexture(textureIds[0]);
		surfaceTexture.setOnFrameAvailableListener(this);

		surface = new Surface(surfaceTexture);
		// The surface is attached before preparation, so decoded frames reach the texture from the
		// first one onward.
		mediaPlayer.setSurface(surface);
		
		if (hasSource) mediaPlayer.prepareAsync();

		return true;
	}

	@Override
	public void updateFrame()
	{
		synchronized (this)
		{
			if (frameAvailable)
			{
				// Only the newest frame is latched. Frames that arrive between two calls are
				// skipped.
				surfaceTexture.updateTexImage();
				frameAvailable = false;
			}
		}

		// The texture is bound on every call, so the caller can draw the last frame even when no
		// new one has arrived.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
	}

	public void stop()
	{
		if ( mediaPlayer != null && isPlaying() )
		{
			mediaPlayer.stop();
		}
		
		prepared = false;
		// After stop, prepared is false, so resume does nothing until a new loadVideo prepares a
		// player.
		stopped = true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		synchronized (this)
		{
			frameAvailable = true;
		}
	}

	@Override
	public void pause()
	{
		if (prepared)
		{
			mediaPlayer.pause();
		}
	}

	@Override
	public void resume()
	{
		if (prepared)
		{
			mediaPlayer.start();
		}
	}

	/**
	 * Call on the GL thread. detachFromGLContext needs API 16. Releases the decoder, the surface
	 * and the surface texture.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void dispose()
	{
		stop();
		mediaPlayer.release();
		surface.release();

		surfaceTexture.detachFromGLContext();
		surfaceTexture.release();
		GLES20.glDeleteTextures(1, textureIds, 0);
	}

	@Override
	public int getVideoWidth()
	{
		return videoWidth;
	}

	@Override
	public int getVideoHeight()
	{
		return videoHeight;
	}

	@Override
	public boolean isPlaying()
	{
		try
		{
			return mediaPlayer.isPlaying();
		}
		catch (Exception e)
		{
			// Any exception from the player is reported as not playing.
			return false;
		}
	}

	@Override
	public float getScaledWidth()
	{
		float originalval_width = videoWidth;
		float originalval_height = videoHeight;
		float scaledval_width = Gdx.graphics.getWidth() / originalval_width;
		float scaledval_height = Gdx.graphics.getHeight() / originalval_height;
		
		// The larger factor is used so the video covers the whole screen and keeps its aspect
		// ratio. Example: a 1080 × 1920 screen with a 1024 × 1024 video gives factors 1.05 and
		// 1.875, so both sides become 1920 and the width overflows the screen.
		if(scaledval_width>scaledval_height){
			return scaledval_width * originalval_width;
		}
		else{
			return scaledval_height * originalval_width;
		}
	}

	@Override
	public float getScaledHeight() 
	{
		float originalval_width = videoWidth;
		float originalval_height = videoHeight;
		float scaledval_width = Gdx.graphics.getWidth() / originalval_width;
		float scaledval_height = Gdx.graphics.getHeight() / originalval_height;
		
		// Uses the same factor choice as getScaledWidth, so the two results keep the video's
		// aspect ratio.
		if(scaledval_width>scaledval_height){
			return scaledval_width * originalval_height;
		}
		else{
			return scaledval_height * originalval_height;
		}
	}
}
