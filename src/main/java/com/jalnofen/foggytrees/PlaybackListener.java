/*
 * Receives the pause and resume calls that PlaybackController forwards from the wallpaper engines.
 */
package com.jalnofen.foggytrees;

public interface PlaybackListener {
	public void pause ();
	public void resume ();
}
