package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.game.GameState;
import com.game.Monster;
import com.game.TestDevice;

/**
 * Map 1 as GameMap reads it on a first visit (tools/Art.java MAPS and ENTITIES): its NPCs and its
 * monster 120 are the active entities.
 */
public class GameMapTest {
    private GameMap map;

    @Before
    public void map1() throws Exception {
        TestDevice.setUp();
        map = new GameMap();
        map.mapId = 1;
        map.loadMap("/map/1.map");
    }

    /** NPC 101 stands with its feet at 120, 130: its block is 110, 120, 20 by 15. */
    @Test
    public void findEntityFindsAnActiveEntity() {
        // The 4-by-4 box at 112, 122 lies inside that block.
        assertEquals(101, map.findEntity(112, 122, 4, 4).id);
    }

    /** A script has taken monster 120's entity off the map (op 29); the monster still walks there. */
    @Test
    public void refreshNpcPositionsPassesAMonsterWithoutAnEntity() {
        // Monster's constructor looks through the monsters already loaded for a sprite to share.
        GameState.monsters = new Monster[0];
        // This matches map 1's mon line: kind 5 at 260, 40.
        GameState.monsters = new Monster[] { new Monster(120, 5, 260, 40) };
        map.removeEntity(1, 120);
        map.refreshNpcPositions();
        assertNull(map.findEntityById(1, 120));
        // Map 1 holds 14 NPCs. Only monster 120's entity is gone.
        assertEquals(14, map.activeEntities.length);
    }
}
