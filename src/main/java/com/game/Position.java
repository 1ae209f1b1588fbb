package com.game;

/**
 * A point on the battle screen: where a hero or a monster stands in its formation.
 */
public final class Position {
	/**
	 * Public and mutable: everyone holding this Position sees a change.
	 */
	public int x;
	public int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
