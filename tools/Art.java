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
	 * Maps /map/<n>.map (GameMap.loadMap): the number, then the rows of 16-pixel tiles, '.' ground
	 * (tile 1) and '#' wall (tile 2, which is also a block). Tile images are /map/tile/<id>.png.
	 */
	static final String[][] MAPS = {
		{ "1", "###############", "#.............#", "#.............#", "#.............#", "#.............#",
			"#.............#", "#.............#", "#.............#", "#.............#", "#.............#",
			"#.............#", "#.............#", "#.............#", "#.............#", "#.............#",
			"#.............#", "#.............#", "#.............#", "#.............#", "###############" },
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
		Map<String, List<String[]>> sprites = new LinkedHashMap<String, List<String[]>>();
		for (String line : SPRITES) {
			String[] f = line.split(" ");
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
		png(new File(root, "map/tile/1.png"), 16, 16, "70a040");
		png(new File(root, "map/tile/2.png"), 16, 16, "705840");
		for (String[] m : MAPS) {
			map(new File(root, "map/" + m[0] + ".map"), m);
		}
	}

	/**
	 * The layout GameMap.loadMap reads: a tileset of tiles 1 and 2; one tile layer; no decorations
	 * and no map objects; the blocks as the fixed (new format) entities; then the old-format
	 * chunks of NPCs and monsters and of step triggers, empty so far.
	 */
	static void map(File file, String[] m) throws IOException {
		int rows = m.length - 1, cols = m[1].length(), walls = 0;
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(0);
		out.writeUTF("tileset");
		out.writeByte(2);
		out.writeUTF("/map/tile");
		out.writeShort(2);
		for (int id = 1; id <= 2; id++) {
			out.writeShort(id);
			out.writeUTF(id + ".png");
			out.writeInt(0);
		}
		out.writeUTF("map");
		out.writeInt(cols);
		out.writeInt(rows);
		out.write(new byte[] { 16, 16, 1, 0, 0, -6 });
		for (int r = 1; r <= rows; r++) {
			for (int c = 0; c < cols; c++) {
				out.writeShort(m[r].charAt(c) == '#' ? 2 : 1);
				walls += m[r].charAt(c) == '#' ? 1 : 0;
			}
		}
		out.write(new byte[] { -5, 0, 0, 0, 0, -5, 0, 0, 0, 0, -4, 1 });
		out.writeInt(walls);
		for (int r = 1, id = 1; r <= rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (m[r].charAt(c) == '#') {
					for (int v : new int[] { id++, c * 16, (r - 1) * 16, 16, 16 }) {
						out.writeShort(v);
					}
					out.writeByte(1);
					out.writeInt(0);
				}
			}
		}
		out.write(new byte[] { -4, 0, 0, 0, 0, 0, -4, 0, 0, 0, 0, 0, 0 });
		out.close();
	}

	/** The path of an entry, or one path per number when it carries a '#' and a range. */
	static List<String> expand(String[] f) {
		List<String> paths = new ArrayList<String>();
		if (f[0].indexOf('#') < 0) {
			paths.add(f[0]);
		} else {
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
			rows = Integer.parseInt(f[2]) + 1;
			width = Math.max(width, Integer.parseInt(f[5]));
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
				g.setColor(each ? Color.getHSBColor(a / (float) actions, 0.6f, 0.95f) : new Color(Integer.parseInt(f[9], 16)));
				g.fillRect(0, top + a * h, w, h);
			}
			for (int row = Integer.parseInt(f[1]); row <= Integer.parseInt(f[2]); row++) {
				out.writeByte(actions);
				for (int a = 0; a < actions; a++) {
					out.writeByte(frames);
					for (int k = 0; k < frames; k++) {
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
		ImageIO.write(image, "png", new File(root, path + ".png"));
	}

	/** A format 0 MIDI file whose one track holds only a tempo and, two seconds later, its end. */
	static void midi(File file) throws IOException {
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeBytes("MThd");
		out.writeInt(6);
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
