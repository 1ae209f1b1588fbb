package unnamed;

/**
 * Tiles in ascending id order; firstId and lastId are the ids of the first and last tile.
 */
public final class Tileset {
	public TileImage[] tiles;
	public int firstId;
	public int lastId;

	public Tileset(TileImage[] tiles) {
		this.tiles = tiles;
		// An empty array throws here. Only the end ids are read, so the tiles must already be in
		// ascending order.
		this.firstId = tiles[0].id;
		this.lastId = tiles[tiles.length - 1].id;
	}
}
