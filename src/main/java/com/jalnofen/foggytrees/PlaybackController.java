/*
 * Holds one PlaybackListener and forwards pause and resume to it, doing nothing while none is set.
 */
package com.jalnofen.foggytrees;

public class PlaybackController {
	public PlaybackListener listener;
	public void setListener (PlaybackListener listener) {
		this.listener = listener;
	}
	public void pause () {
		if (listener != null) listener.pause();
	}
	public void resume () {
		if (listener != null) listener.resume();
	}
}
