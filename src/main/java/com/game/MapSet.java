package com.game;

/**
 * Per-map settings read from /bin/mapset.bin by GameState.init: one entry per map, holding
 * whether the hero may fly there and whether the game may be saved there (1 = yes).
 */
public final class MapSet {
    public MapSet[] entries;
    public byte flyMode;
    public byte saveAllowed;

    /** mapId is 1-based: map 1 is entries[0]. */
    public final MapSet get(int mapId) {
        // mapId 0 or below, or past entries.length, throws ArrayIndexOutOfBoundsException.
        return entries[mapId - 1];
    }
}
