package com.game;

/**
 * Starts the first load when the sound question is skipped (sound already on): the same as
 * answering yes on that question, music on and loading from its first phase. The canvas runs it
 * once, before it starts the game thread.
 */
public final class Loader {
	/**
	 * Both arguments are ignored.
	 */
	public Loader(GameMIDlet midlet, GameCanvas canvas) {
	}

	/**
	 * Sets statics only; no loading happens inside run.
	 */
	public final void run() {
		MusicPlayer.musicOn = 1;
		GameCanvas.loadPhase = 0;
		GameCanvas.progress = 0;
	}
}
