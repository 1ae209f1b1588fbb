package unnamed;

import com.game.GfxUtil;

/**
 * A rectangle of the map with a meaning: an NPC, a monster, a trigger or talk zone, or a block.
 * type bits: 0x10 monster, 0x02 long label layout / step trigger, 0x04 blocks only when flying, 0x08
 * talk zone. The params are the entity's parameters as text. x, y, width, height follow the thing
 * as it moves; the origin fields keep the rectangle it was made with.
 */
public final class MapEntity {
	public short id;
	public short x;
	public short y;
	public short width;
	public short height;
	public short originX;
	public short originY;
	public short originWidth;
	public short originHeight;
	public byte type;
	public String[] params;
	public boolean interactive = true;

	public MapEntity(short id, short x, short y, short width, short height, byte type, String[] params) {
		this.id = id;
		// Each origin field starts equal to its live field. Later moves are meant to change only
		// x, y, width and height, so the origin keeps the first rectangle.
		this.x = this.originX = x;
		this.y = this.originY = y;
		this.width = this.originWidth = width;
		this.height = this.originHeight = height;
		this.type = type;
		this.params = params;
	}

	/**
	 * This tests for overlap with the given rectangle, not full containment; the edge rule is that
	 * of GfxUtil.rectsIntersect.
	 */
	public final boolean contains(int x, int y, int width, int height) {
		return GfxUtil.rectsIntersect(this.x, this.y, this.width, this.height, x, y, width, height);
	}
}
