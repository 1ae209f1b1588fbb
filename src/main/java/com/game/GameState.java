/*
 * Holds the game's shared static state and builds it at startup. init() reads per-map settings
 * from a bundled binary resource, loads each data table, resets layers, map flags, achievements
 * and statistics, and sets the starting mission counters on GameCanvas. It then configures the
 * GameManager singleton with the screen size, font and soft keys before binding it to the midlet.
 * resume() restarts the current mission as a continued game, and findSlot looks up an NPC by
 * entity id. Every field is static, so all screens read and write the same copies, and most of
 * them stay null until init() has run.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import unnamed.GameContext;
import unnamed.GameManager;
import unnamed.GameMap;

public final class GameState {
    public static Role[] layers;
    public static Role[] backLayers;
    public static Role[] frontLayers;
    public static NpcSprite[] npcs;
    public static Monster2[] enemies;
    public static Monster[] monsters;
    public static GameMap renderer;
    static Weapon weapons;
    static GoodsTable goods;
    static ShopScreen skills;
    static EnemyTable enemyTemplates;
    static RoleInfo roleInfo;
    static ItemDef materials;
    public static MapSet mapSets;
    public static String recordStoreName = "rms";
    public static RecordStore recordStore = null;
    /**
     * Each of these three arrays gets four slots in init() and is null before that.
     */
    public static int[] savedX;
    public static int[] savedY;
    public static int[] savedAction;
    public static ShopMenu shopMenu;
    public static int panelWidth = 80;
    public static int lineHeight = 17;
    public static short heroAttackOffset = 60;
    public static short enemyAttackOffset = 60;
    public static String mapPath = "/map/";
    public static String msPath = "/ms/mss";
    public static int currentMap = 1;
    public static int currentLevel = 1;
    public static int tileSizePx = 32;
    public static int frameRate = 56;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean[] achievements;
    public static byte[] statistics;
    public static int maxItems = 137;
    public static boolean paused = false;
    public static boolean soundOn = true;
    public static String serverUrl = "http://portal.example/cms/go/link";
    public static byte[] mapFlags;
    public static boolean debugMode = false;
    private static boolean initialized = false;
    public static boolean ready;
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    /**
     * Uses the system face, plain style and small size (0, 0 and 8 in the MIDP Font constants).
     */
    public static final Font font = Font.getFont(0, 0, 8);

    public static void init() {
        savedX = new int[4];
        savedY = new int[4];
        savedAction = new int[4];
        mapSets = new MapSet();
        MapSet mapSet = mapSets;
        // Allocates the 23-entry table only if the new MapSet's constructor left it null.
        if (mapSet.entries == null) {
            mapSet.entries = new MapSet[23];
        }

        // If the resource is missing, the stream is null, so the first read throws and is caught,
        // and the close below throws and is caught too.
        InputStream resource = mapSet.getClass().getResourceAsStream("/bin/mapset.bin");
        DataInputStream stream = new DataInputStream(resource);

        try {
            for(int index = 0; index < mapSet.entries.length; ++index) {
                // The entry is created before its bytes are read, so a failed read still leaves a
                // MapSet at that index.
                mapSet.entries[index] = new MapSet();
                // Each record is one byte, a length-prefixed UTF string, then two setting bytes.
                // The first two fields are read and discarded only to keep the stream aligned with
                // the next record.
                stream.readByte();
                stream.readUTF();
                mapSet.entries[index].flyMode = stream.readByte();
                mapSet.entries[index].saveAllowed = stream.readByte();
            }
        } catch (Exception readError) {
            // A read error ends the loop early and leaves the later entries null, but init() goes
            // on.
            readError.printStackTrace();
        }

        try {
            resource.close();
        } catch (Exception closeError) {
            closeError.printStackTrace();
        }

        weapons = new Weapon();
        weapons.load();
        goods = new GoodsTable();
        goods.loadGoods();
        skills = new ShopScreen();
        skills.load();
        enemyTemplates = new EnemyTable();
        enemyTemplates.load();
        roleInfo = new RoleInfo();
        roleInfo.loadMissions();
        renderer = new GameMap();
        // Layers and enemies start empty. The back and front arrays each hold one null slot until
        // it is filled.
        layers = new Role[0];
        enemies = new Monster2[0];
        backLayers = new Role[1];
        frontLayers = new Role[1];
        materials = new ItemDef();
        materials.load();
        mapFlags = new byte[8];

        for(int index = 0; index < mapFlags.length; ++index) {
            mapFlags[index] = 0;
        }

        // The achievements and statistics arrays use the same size, 23, as the map-set table, so
        // they can share one index.
        achievements = new boolean[23];

        for(int index = 0; index < achievements.length; ++index) {
            achievements[index] = false;
        }

        statistics = new byte[23];

        for(int index = 0; index < statistics.length; ++index) {
            statistics[index] = 0;
        }

       // A new game starts on mission 1 at map index 0 with three lives, not as a continued save.
       GameCanvas.missionId = 1;
       GameCanvas.mapIndex = 0;
       GameCanvas.lives = 3;
       GameCanvas.fromSave = false;
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        GameManager.getInstance();
        GameContext.register(10520, "APP_ID_PLACEHOLDER", "cfDzg2HxZqhgw7Zrm9F4DYumNXM=");
        GameManager.getInstance().configure(new int[]{0, 6, 12, 18, 24}, new String[]{"2176", "2177", "2178", "2179", "2180"});
        GameManager.getInstance();
        // -6 and -7 are the usual left and right soft key codes
        GameManager.leftSoftKey = -6;
        GameManager.rightSoftKey = -7;
        GameManager manager = GameManager.getInstance();
        Font defaultFont = Font.getDefaultFont();
        short width = screenWidth;
        short height = screenHeight;
        // The font must be assigned first, because the next line takes fontHeight from it.
        manager.font = defaultFont;
        manager.fontHeight = manager.font.getHeight();
        // Copies GameState's screen size into the manager, 240 by 320 unless it was changed before
        // init().
        manager.screenWidth = width;
        manager.screenHeight = height;
        // Binding comes last, after font, size and soft keys are set on the manager.
        GameManager.getInstance().bind(GameCanvas.midlet);
    }

    public static void resume() {
       // The flag is set before restartMission is called, so the restart already sees a continued
       // game.
       GameCanvas.fromSave = true;
        GameCanvas.restartMission();
    }

    /**
     * npcs must be set and hold no null elements. This returns the first slot whose entity id
     * (param) equals id, or null if none does.
     */
    public static NpcSprite findSlot(int id) {
        for(int index = 0; index < npcs.length; ++index) {
            if (npcs[index].entityId == id) {
                return npcs[index];
            }
        }

        return null;
    }
}
