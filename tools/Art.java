import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Placeholder art under the resource root: flat-colour PNGs in the sizes the game draws them
 * (one colour per kind), sprite files in the format unnamed.SpriteSheet reads, a silent MIDI
 * file per music track, and the maps with their tiles.
 */
public class Art {
	/** "path width height colour [from to]": a '#' in the path runs over from..to. */
	static final String[] IMAGES = {
		// title
		"logo/pslogo 240 320 203060", "logo/menubg 240 320 305080", "logo/a_# 40 20 c0a040 0 3", "logo/a_4 160 60 a0a0a0",
		// map interface (GameCanvas)
		"mainui/menu# 40 20 808080 0 1", "mainui/mapName 80 20 808080", "mainui/num00 60 7 ffffff", "mainui/num01 70 11 ffff80",
		"mainui/num0# 130 13 ff6060 2 3", "mainui/rect# 8 8 e0c080 0 1", "mainui/yinying# 20 10 303030 1 2",
		"mainui/gant 24 16 ff4040", "mainui/tb# 20 16 40a0ff 0 2", "mainui/0 110 24 604020", "mainui/# 80 16 c09060 1 22",
		"bg/cha# 240 160 406040 1 23", "bg/1 240 320 102030", "p# 60 90 c08080 5 10", "shi/# 80 100 a06080 1 10",
		// dialog (DialogBox)
		"mainui/u3 60 20 5060a0", "mainui/u4 126 70 304080", "bg/p# 80 100 c0a0c0 1 10",
		// battle (BattleScene)
		"ui/gang 8 8 ffffff", "zu/zu0 20 20 a0a0a0", "zu/zu1 120 30 604060", "zu/zu2 60 6 800000", "zu/zu3 20 20 a0a0a0",
		"zu/zu4 40 12 404040", "zu/zu5 20 16 ffff00", "zu/zu6 60 30 40c040", "zu/pp# 32 32 ffe0a0 1 7", "bg/bg# 240 320 403020 0 5",
		// character and system menus (ItemMenuScreen)
		"ui/mu0 90 32 705030", "ui/mu1 140 60 806040", "ui/mu2 22 20 ffff00", "ui/mu3 30 12 e0e0e0", "ui/mu# 20 20 a08060 4 5",
		"ui/tb0 64 16 60c0c0", "ui/tb1 40 16 c0c060", "ui/tb2 180 20 c060c0", "ui/tb3 120 16 60c060", "ui/bg 160 180 504030",
	};

	/**
	 * Sprite files "path fromRow toRow actions frames width height offsetX offsetY colour [from to]"; the
	 * rows of one path are listed in order from row 0. Every frame of a line shows its flat block.
	 */
	static final String[] SPRITES = {
		"sp/load 0 0 1 4 170 6 -75 -3 c0c0c0", "sp/load 1 1 1 4 8 14 -4 -7 ffd040",
		"sp/mainmenu 0 0 9 4 96 24 -48 -12 *",
		// walking: 0 stand down, 1 walk down, 2/3 up, 4/5 left (drawn mirrored), 6/7 right
		"sp/role 0 4 8 4 24 32 -12 -32 4060ff", "sp/npc 0 39 8 4 24 32 -12 -32 40c060",
		// battle: 0 idle, 2 hurt, 3 attack, 5 cast, 6 victory, 7 low HP, 8 dead
		"sp/brole 0 4 9 4 32 40 -16 -40 2040c0", "sp/enemy 0 39 9 4 40 40 -20 -40 d04040",
		// interface rows: 1 system menu, 2 battle commands (0 opening, 1-5 entries, 6, 7), 3 battle
		// status per hero, 4 character menu (a frame per tab), 5 shop tabs, 6 shop panel
		"sp/menu 0 0 1 1 8 8 0 0 806040", "sp/menu 1 1 1 4 120 150 -60 -75 806040", "sp/menu 2 2 8 4 200 40 -100 -20 *",
		"sp/menu 3 3 4 4 120 50 0 -50 *", "sp/menu 4 4 1 6 180 210 -90 -105 705030",
		"sp/menu 5 5 1 4 160 60 -80 -30 a07050", "sp/menu 6 6 1 4 180 210 -90 -105 604020",
		// effects (com.game.Effect reads row 0)
		"spx/bq 0 0 10 4 16 16 -8 -16 *", "spx/xs 0 0 1 4 32 32 -16 -32 ff8000", "spx/bd 0 0 1 4 32 32 -16 -16 ff00ff",
		"spx/yanhui 0 0 1 4 24 24 -12 -24 ffff00", "spx/e# 0 0 10 4 40 40 -20 -40 00e0e0 0 5", "p# 0 0 4 4 60 90 0 -90 c08080 1 4",
	};

	/**
	 * Maps /map/<n>.map (GameMap.loadMap): the number, then the rows of 16-pixel tiles. TILES gives
	 * each character its tile /map/tile/<id>.png and the type of the fixed block it makes (0: none).
	 */
	static final String[][] MAPS = {
		{ "1", "##############################", "#..........................DD#", "#............................#",
			"#............................#", "#............................#", "#............................#",
			"#............................#", "#............................#", "#.............N..............#",
			"#............................#", "#............................#", "#............................#",
			"#...............S............#", "#............................#", "#............................#",
			"#............................#", "#............................#", "#............................#",
			"#............................#", "#..............++++++++++++++#", "#............................#",
			"#............................#", "#............................#", "##############################" },
		{ "2", "###############", "#.............#", "#.............#", "#.............#", "#.............#",
			"#.............#", "#.............#", "#.............#", "#.............#", "#.............#",
			"#.............#", "#.............#", "#.............#", "#.............#", "#.............#",
			"#.............#", "#.............#", "#.............#", "#.....DDD.....#", "###############" },
	};

	/**
	 * "char tile blockType colour": '.' ground; '#' wall (1 blocks, 4 also stops flight); '+' fence,
	 * which flight passes; 'S' save stone and 'N' notice board, whose talk zones ENTITIES gives; 'D'
	 * door floor under a step trigger.
	 */
	static final String[] TILES = { ". 1 0 70a040", "# 2 5 705840", "+ 3 1 c0a060", "S 4 0 60e0ff", "N 5 0 a06030",
		"D 6 0 202020" };

	/**
	 * What stands on the maps, one a line; ids are the entity ids the scripts name (GameMap.readEntities):
	 * "npc map id event npcId type x y" an NPC to talk to (type 25 a chest) with its feet at x, y;
	 * "mon map id event kind x y w h" a monster wandering in the box; "trg map id event x y w h" a
	 * step trigger; "zone map id event x y w h" a talk zone (a fixed block with the talk bit).
	 */
	static final String[] ENTITIES = {
		"npc 1 101 1 10 1 120 130", "npc 1 102 13 11 2 50 60", "npc 1 103 8 12 3 50 130", "npc 1 104 9 13 4 190 130",
		"npc 1 105 5 14 5 50 200", "npc 1 106 6 15 6 190 200", "npc 1 107 7 16 25 120 270", "npc 1 108 14 17 7 120 60",
		"npc 1 109 11 18 8 190 270", "npc 1 110 10 19 9 50 270", "npc 1 111 17 20 10 300 270",
		"npc 1 112 18 21 11 400 200", "npc 1 113 12 22 12 190 60", "npc 1 114 23 23 25 380 345",
		"mon 1 120 22 5 260 40 100 70", "trg 1 130 21 432 16 32 16", "trg 1 131 4 416 96 48 16",
		"zone 1 150 19 256 192 16 16", "zone 1 151 20 224 128 16 16",
		"npc 2 101 2 30 13 120 80", "npc 2 102 3 31 10 50 200", "trg 2 130 1 96 288 48 16",
	};

	/** MusicPlayer's tracks /music/bg0.mid .. bg6.mid. */
	static final int TRACKS = 7;

	public static void write(File root) throws IOException {
		for (String line : IMAGES) {
			String[] f = line.split(" ");
			for (String path : expand(f)) {
				png(new File(root, path + ".png"), Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
			}
		}
		// LinkedHashMap keeps the SPRITES order, so a path's rows reach sprite() from row 0 up.
		Map<String, List<String[]>> sprites = new LinkedHashMap<String, List<String[]>>();
		for (String line : SPRITES) {
			String[] f = line.split(" ");
			// A sprite's range sits in fields 10 and 11, while expand reads the last two fields it
			// is given.
			for (String path : expand(f.length > 10 ? new String[] { f[0], f[10], f[11] } : new String[] { f[0] })) {
				if (!sprites.containsKey(path)) {
					sprites.put(path, new ArrayList<String[]>());
				}
				sprites.get(path).add(f);
			}
		}
		for (Map.Entry<String, List<String[]>> e : sprites.entrySet()) {
			sprite(root, e.getKey(), e.getValue());
		}
		for (int i = 0; i < TRACKS; i++) {
			midi(new File(root, "music/bg" + i + ".mid"));
		}
		for (String t : TILES) {
			// Tile images are named by tile id and are 16 by 16, the map's tile size.
			png(new File(root, "map/tile/" + t.split(" ")[1] + ".png"), 16, 16, t.split(" ")[3]);
		}
		for (String[] m : MAPS) {
			map(new File(root, "map/" + m[0] + ".map"), m);
		}
	}

	/**
	 * The layout GameMap.loadMap reads: a tileset of the TILES; one tile layer; no decorations and no
	 * map objects; the blocks and talk zones as the fixed (new format) entities; then the old-format
	 * chunks, NPCs and monsters first, step triggers second. On a map it has seen, GameMap reads no
	 * further than the first old-format chunk, so that chunk ends the file's entities.
	 */
	static void map(File file, String[] m) throws IOException {
		// m[0] is the map number, and every row must be as long as the first or charAt throws. Map
		// 1 is 30 by 24 tiles, and its 'S' at column 16, row 12 lies at 256, 192, where zone 150
		// stands.
		int rows = m.length - 1, cols = m[1].length();
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(0);
		out.writeUTF("tileset");
		out.writeByte(2);
		out.writeUTF("/map/tile");
		out.writeShort(TILES.length);
		for (String t : TILES) {
			out.writeShort(Integer.parseInt(t.split(" ")[1]));
			out.writeUTF(t.split(" ")[1] + ".png");
			out.writeInt(0);
		}
		out.writeUTF("map");
		out.writeInt(cols);
		out.writeInt(rows);
		out.write(new byte[] { 16, 16, 1, 0, 0, -6 });
		List<String[]> fixed = new ArrayList<String[]>();
		// Fixed block ids count up from 1 over every tile with a block type, row by row. The zones
		// added below keep their ENTITIES ids.
		for (int r = 1, id = 1; r <= rows; r++) {
			for (int c = 0; c < cols; c++) {
				String[] t = tile(m[r].charAt(c));
				// One short per tile, row by row.
				out.writeShort(Integer.parseInt(t[1]));
				if (!t[2].equals("0")) {
					fixed.add(new String[] { "" + id++, "" + c * 16, "" + (r - 1) * 16, "16", "16", t[2] });
				}
			}
		}
		List<String[]> npcs = new ArrayList<String[]>(), triggers = new ArrayList<String[]>();
		for (String line : ENTITIES) {
			String[] f = line.split(" ");
			if (!f[1].equals(m[0])) {
				continue;
			}
			// Only the npc branch uses x and y. For mon, trg and zone the last two fields are w
			// and h, and triggers and zones go out as type 2 and type 9 boxes with their event.
			int x = Integer.parseInt(f[f.length - 2]), y = Integer.parseInt(f[f.length - 1]);
			if (f[0].equals("npc")) {
				// Feet at x, y give the block x - 10, y - 10, 20 by 15. For example, feet 120, 130
				// give the block 110, 120.
				npcs.add(new String[] { f[2], "" + (x - 10), "" + (y - 10), "20", "15", "10", f[3], f[4], f[5], f[6], f[7], "0" });
			} else if (f[0].equals("mon")) {
				// A monster's block is its wander box.
				npcs.add(new String[] { f[2], f[5], f[6], f[7], f[8], "18", f[3], f[4], f[5], f[6], "0", "0" });
			} else {
				(f[0].equals("trg") ? triggers : fixed).add(new String[] { f[2], f[4], f[5], f[6], f[7],
						f[0].equals("trg") ? "2" : "9", f[3] });
			}
		}
		out.write(new byte[] { -5, 0, 0, 0, 0, -5, 0, 0, 0, 0, -4, 1 });
		entities(out, fixed, true);
		out.write(new byte[] { -4, 0 });
		entities(out, npcs, false);
		out.write(new byte[] { -4, 0 });
		entities(out, triggers, false);
		out.writeByte(0);
		out.close();
	}

	/**
	 * An entity chunk: count, then per entity id, x, y, w, h, type and its labels as (key, value)
	 * pairs; the old format (GameMap takes the first pair's value as the id) carries the id first.
	 */
	static void entities(DataOutputStream out, List<String[]> list, boolean newFormat) throws IOException {
		out.writeInt(list.size());
		for (String[] e : list) {
			// Fields 0 to 4 go out as shorts, so ids and coordinates must fit in -32768..32767.
			// The type goes out as a byte.
			for (int k = 0; k < 5; k++) {
				out.writeShort(Integer.parseInt(e[k]));
			}
			out.writeByte(Integer.parseInt(e[5]));
			// Label count: the fields after the sixth, plus the id pair in the old format. A wall
			// block has none, a zone one (p0, its event), and an NPC seven.
			out.writeInt(e.length - 6 + (newFormat ? 0 : 1));
			if (!newFormat) {
				out.writeUTF("id");
				out.writeUTF(e[0]);
			}
			for (int k = 6; k < e.length; k++) {
				out.writeUTF("p" + (k - 6));
				out.writeUTF(e[k]);
			}
		}
	}

	static String[] tile(char c) {
		for (String t : TILES) {
			if (t.charAt(0) == c) {
				return t.split(" ");
			}
		}
		// A map character missing from TILES stops the write here.
		throw new IllegalArgumentException("no tile for " + c);
	}

	/** The path of an entry, or one path per number when it carries a '#' and a range. */
	static List<String> expand(String[] f) {
		List<String> paths = new ArrayList<String>();
		if (f[0].indexOf('#') < 0) {
			paths.add(f[0]);
		} else {
			// The last two fields are the inclusive range, so "logo/a_# ... 0 3" gives a_0 to a_3.
			int from = Integer.parseInt(f[f.length - 2]), to = Integer.parseInt(f[f.length - 1]);
			for (int i = from; i <= to; i++) {
				paths.add(f[0].replace("#", String.valueOf(i)));
			}
		}
		return paths;
	}

	static void png(File file, int w, int h, String colour) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The colour is hex RGB, such as 203060.
		g.setColor(new Color(Integer.parseInt(colour, 16)));
		g.fillRect(0, 0, w, h);
		g.dispose();
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/**
	 * path.sprite: byte rows; per row byte actions; per action byte frames; per frame ten shorts:
	 * region x, y, w, h in path.png, offset x, y from the position, bounds x, y, w, h. Each line
	 * gets its own flat block in path.png, stacked top-down; a line whose colour is "*" gets one
	 * block per action, in hues going round, so the action shown (a title entry, a battle command)
	 * can be told apart.
	 */
	static void sprite(File root, String path, List<String[]> lines) throws IOException {
		int rows = 0, width = 0, height = 0;
		for (String[] f : lines) {
			// rows comes from the last line's toRow, so a path's last line must end on its highest
			// row. sp/menu gives 7.
			rows = Integer.parseInt(f[2]) + 1;
			width = Math.max(width, Integer.parseInt(f[5]));
			// A "*" line takes one block per action, so sp/menu row 2 adds 8 × 40 = 320 pixels.
			height += Integer.parseInt(f[6]) * (f[9].equals("*") ? Integer.parseInt(f[3]) : 1);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		File file = new File(root, path + ".sprite");
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeByte(rows);
		int top = 0;
		for (String[] f : lines) {
			int actions = Integer.parseInt(f[3]), frames = Integer.parseInt(f[4]);
			int w = Integer.parseInt(f[5]), h = Integer.parseInt(f[6]), ox = Integer.parseInt(f[7]), oy = Integer.parseInt(f[8]);
			boolean each = f[9].equals("*");
			for (int a = 0; a < (each ? actions : 1); a++) {
				// a / actions spreads the hues round the colour wheel in even steps.
				g.setColor(each ? Color.getHSBColor(a / (float) actions, 0.6f, 0.95f) : new Color(Integer.parseInt(f[9], 16)));
				g.fillRect(0, top + a * h, w, h);
			}
			for (int row = Integer.parseInt(f[1]); row <= Integer.parseInt(f[2]); row++) {
				out.writeByte(actions);
				for (int a = 0; a < actions; a++) {
					out.writeByte(frames);
					for (int k = 0; k < frames; k++) {
						// Every frame of an action points at the same block: x 0, that block's
						// top, w and h. Offset and bounds both start at ox, oy.
						for (int v : new int[] { 0, top + (each ? a * h : 0), w, h, ox, oy, ox, oy, w, h }) {
							out.writeShort(v);
						}
					}
				}
			}
			top += h * (each ? actions : 1);
		}
		out.close();
		g.dispose();
		// Written after the IMAGES, so this png replaces any IMAGES png of the same path.
		ImageIO.write(image, "png", new File(root, path + ".png"));
	}

	/** A format 0 MIDI file whose one track holds only a tempo and, two seconds later, its end. */
	static void midi(File file) throws IOException {
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeBytes("MThd");
		out.writeInt(6);
		// Format 0, one track, 96 ticks per quarter note.
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		byte[] track = { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0 };
		out.writeBytes("MTrk");
		out.writeInt(track.length);
		out.write(track);
		out.close();
	}
}
