package com.game;

/**
 * One member of a scripted group walk: a hero (kind 0) or an NPC (kind 1) walking distance pixels
 * in a direction (1 up, 2 down, 3 left, 4 right) at step pixels a frame, then facing finalDir.
 * progress counts the pixels walked so far.
 */
public final class Walker {
	public int kind;
	public int actorId;
	public int direction;
	public int distance;
	public int cameraFlag;
	public int step;
	public int finalDir;
	public int progress;

	/**
	 * Values are stored unchecked; direction and finalDir use the 1-4 codes above. progress starts
	 * at 0.
	 */
	public Walker(int kind, int actorId, int direction, int distance, int cameraFlag, int step, int finalDir) {
		this.kind = kind;
		this.actorId = actorId;
		this.direction = direction;
		this.distance = distance;
		this.cameraFlag = cameraFlag;
		this.step = step;
		this.finalDir = finalDir;
		this.progress = 0;
	}
}
