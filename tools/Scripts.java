import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the event scripts /ms/mss<n>.bin that com.game.ScriptInterpreter runs. A script is a list
 * of events; event k starts where header entry k points (2 bytes: low byte, then high byte, counted
 * from the end of the entry). An event is a list of commands: an op name (or number) from OPS and
 * its operands, in the order ScriptInterpreter.execute reads them: b = byte, i = int (4 bytes, as
 * readInt assembles them), s = string (2-byte big-endian byte length, then UTF-8).
 */
public class Scripts {

	/** "opcode name operands": the name is the GameCanvas method that ScriptInterpreter.execute calls for the op. */
	static final String[] OPS = { "0 nop b", "1 end", "2 addHero bii", "3 showPortraitBubble bibbss", "4 giveEquipment b",
			"5 showDialog s", "6 startShake i", "7 focusCamera iib", "8 focusHero b", "9 stepTo bbibb",
			"10 setActorPos biib", "11 learnSkill bb", "12 setNpcAction bb", "13 loadMap b", "14 nop14",
			"15 takeMaterial b", "16 walkToActor biibb", "17 walkWith bbibibb", "18 walkSteps bbibibibb",
			"19 mergeHero b", "20 removeFromParty b", "21 addEntityAt bibbiiii", "22 addNpcEntity bibbbiib",
			"23 turnNpc bb", "24 removeNpc b", "25 startNpc bbibbb", "26 startNpcTwoLegs bbibibbb",
			"27 startNpcThreeLegs bbibibibbb", "28 showHeroEmote bb", "29 removeEntity bi", "30 openShop bb",
			"31 showAdPopup", "32 startBlink", "33 setEntityLabel bib", "34 showChoiceMenu ss", "35 killNpc i",
			"36 addWalker bbbibbb", "37 blackoutOff", "38 ifHas bbb", "39 endIf", "40 ifLevel bb",
			"41 enterBattleIntro bb", "42 setLeader b", "43 setMapFlag bb", "44 addLevelProgress i", "45 giveGold i",
			"46 removeMonster b", "47 updateEntityRects iiiii", "48 cancelFly", "49 startSlide", "50 startFade",
			"53 storeSlot iibb", "55 setSlot iibb", "57 tryFly", "58 releaseAd", "59 nop59 iib", "61 centerOn ii",
			"62 else", "63 setFlyMode bb", "64 takeGold i", "65 blackoutOn", "66 startTypewriter s",
			"67 showPicture bsi", "68 setHeroState bb", "69 setActorState bb", "70 placeNpc biib", "71 showHero bb",
			"72 loadScript i", "73 setEntry bb", "74 addBoss b", "75 setSwitch b", "76 ifSwitchEq b",
			"77 ifSwitchGt b", "78 ifSwitchLt b", "79 ifSwitchNe b", "80 enterBattle ib", "81 showPortrait bbb",
			"82 startFollow", "83 tickTransition", "84 setRoleShown bb", "85 jump b", "86 maxLevel b",
			"87 resetLevel b", "89 removeEquipN bb", "90 openSaveMenu", "91 showFullScreen s", "92 toTitle",
			"94 giveConsumable b", "95 addEnemy i", "96 playBattleMusic b", "98 ifNotPositive i", "99 startBars bb",
			"100 showPortraitIcon biibbb", "101 nop101 b", "102 ifGold i", "103 setHeroSprite bb",
			"104 setNpcEffect bb", "105 startFollowStop", "107 setEffect bbii", "108 addStats", "109 addPartyLevels b",
			"110 initAdHolder", "111 setBackground b", "112 addCameraY b", "113 ifMaterials b", "114 loadMapAt bii" };

	/**
	 * mss1, map 1 (青石村). Event 0 opens a new game and is map 1's entry event too: on entry the
	 * heroes exist (苏晴 is in the roster), so it ends at once. The other events belong to the map's
	 * NPCs, talk zones, step triggers and monster (tools/Art.java ENTITIES names each one's event).
	 */
	static final Object[][][] MSS1 = {
		/* 0 new game: heroes, prologue, map 1, then the hero is handed the map */ {
			{ "addHero", 1, 120, 200 }, { "ifLevel", 2, 1 }, { "end" }, { "endIf" },
			{ "addHero", 2, 1000, 0 }, { "mergeHero", 2 },
			{ "showPicture", 1, "很久以前，青石村外的山洞里住着一头狼王……", 0 },
			{ "startTypewriter", "林风和苏晴自幼在青石村长大。这一天，两人决定出门历练。" },
			{ "giveGold", 200 }, { "loadMap", 1 }, { "centerOn", 120, 200 }, { "showPortrait", 1, 1, 0 },
			{ "showPortraitBubble", 1, 1, 1, 10, "林风", "今天是出门历练的日子，先去找村长吧。" }, { "showHeroEmote", 1, 0 },
			{ "end" } },
		/* 1 村长: bubble with portrait, message box, picture, full-screen text, pictures, choice menu */ {
			{ "showPortraitBubble", 1, 10, 2, 10, "村长", "林风，你终于来了。村外最近不太平，野狗常在东边出没。" },
			{ "setBackground", 0 }, { "showDialog", "村长拿出一幅旧画。" }, { "setBackground", 1 },
			{ "showFullScreen", "画上写着：东边山洞里住着一头狼王，切莫独自前往。" },
			{ "showPicture", 2, "二十年前，狼王曾袭击青石村，是你的师父把它赶进了山洞。", 0 },
			{ "showPortraitIcon", 1, 200, 60, 2, 4, 6 }, { "setMapFlag", 1, 1 },
			{ "showChoiceMenu", "领赏,告辞", "2,3" } },
		/* 2 村长, 领赏: once while the hero still holds the 金创药 */ {
			{ "ifHas", 0, 1, 1 }, { "showDialog", "赏钱已经给过你了。" }, { "else" }, { "giveGold", 100 },
			{ "giveEquipment", 1 }, { "showDialog", "你得到100两和一瓶金创药。" }, { "endIf" }, { "end" } },
		/* 3 村长, 告辞 */ {
			{ "showPortraitBubble", 1, 10, 0, 10, "村长", "路上小心。" }, { "end" } },
		/* 4 step trigger at the village gate */ {
			{ "showPortraitBubble", 1, 1, 0, 10, "林风", "出了村口就是山洞了。" }, { "end" } },
		/* 5 杂货铺: goods and materials */ {
			{ "showPortraitBubble", 1, 14, 0, 10, "杂货铺老板", "药品和材料，要买点什么？" }, { "openShop", 0, 0 },
			{ "end" } },
		/* 6 兵器铺: equipment */ {
			{ "showPortraitBubble", 1, 15, 0, 10, "兵器铺老板", "看看兵器和护具吧。" }, { "openShop", 1, 0 },
			{ "end" } },
		/* 7 chest 107 */ {
			{ "killNpc", 107 }, { "giveEquipment", 3 }, { "giveConsumable", 5 }, { "showDialog", "宝箱里有大还丹和布衣。" },
			{ "end" } },
		/* 8 玄清 joins */ {
			{ "showPortraitBubble", 1, 12, 3, 10, "玄清", "我也想去外面看看，带上我吧。" }, { "addHero", 3, 1000, 0 },
			{ "mergeHero", 3 }, { "showDialog", "玄清加入了队伍。" }, { "removeNpc", 12 }, { "removeEntity", 1, 103 },
			{ "end" } },
		/* 9 客栈老板: 苏晴 leaves */ {
			{ "showPortraitBubble", 1, 13, 0, 10, "客栈老板", "苏晴姑娘累了，想在客栈歇一阵。" }, { "removeFromParty", 2 },
			{ "showDialog", "苏晴离开了队伍。" }, { "end" } },
		/* 10 师父: a skill and level progress */ {
			{ "showPortraitBubble", 1, 19, 0, 10, "师父", "这一招破军斩，你要好好练。" }, { "learnSkill", 1, 1 },
			{ "addLevelProgress", 60 }, { "end" } },
		/* 11 铁匠: gold checked and taken, equipment given */ {
			{ "showPortraitBubble", 1, 18, 0, 10, "铁匠", "一顶布帽一百两。" }, { "ifGold", 100 }, { "takeGold", 100 },
			{ "giveConsumable", 4 }, { "showDialog", "你花100两买了一顶布帽。" }, { "else" },
			{ "showDialog", "你的钱不够。" }, { "endIf" }, { "end" } },
		/* 12 伤兵: equipment checked and taken (the check takes one), gold given */ {
			{ "ifHas", 1, 4, 1 }, { "giveGold", 60 }, { "showDialog", "多谢你的布帽！这60两你拿着。" }, { "else" },
			{ "showPortraitBubble", 1, 22, 0, 10, "伤兵", "好冷……要是有顶布帽就好了。" }, { "endIf" }, { "end" } },
		/* 13 药师: a material checked and taken, goods given */ {
			{ "ifHas", 2, 4, 1 }, { "takeMaterial", 4 }, { "giveEquipment", 5 }, { "showDialog", "你用一株灵草换了一颗九转丹。" },
			{ "else" }, { "showPortraitBubble", 1, 11, 0, 10, "药师", "带一株灵草来，我给你炼一颗九转丹。杂货铺有卖。" },
			{ "endIf" }, { "end" } },
		/* 14 武师 */ {
			{ "showPortraitBubble", 1, 17, 0, 10, "武师", "年轻人，要不要切磋一下？" }, { "showChoiceMenu", "切磋,算了", "15,16" } },
		/* 15 武师, 切磋: a battle without its intro */ {
			{ "addEnemy", 2 }, { "addEnemy", 3 }, { "enterBattle", 1, 1 },
			{ "showPortraitBubble", 1, 17, 0, 10, "武师", "好身手！" }, { "end" } },
		/* 16 武师, 算了 */ {
			{ "showPortraitBubble", 1, 17, 0, 10, "武师", "想通了再来找我。" }, { "end" } },
		/* 17 仙人: flies the hero over the fence */ {
			{ "showPortraitBubble", 1, 20, 0, 10, "仙人", "我送你飞过篱笆。" }, { "startBlink" }, { "setActorPos", 1, 340, 290, 2 },
			{ "tryFly" }, { "stepTo", 1, 2, 54, 6, 2 }, { "cancelFly" }, { "focusHero", 8 }, { "end" } },
		/* 18 说书人: camera pans, NPC and hero walks, group walks, portraits, effects, fades, blackout */ {
			{ "showPortraitBubble", 1, 21, 0, 10, "说书人", "来，听我讲一段旧事。" }, { "startBlink" },
			{ "focusCamera", 420, 60, 6 }, { "focusHero", 6 }, { "startShake", 8 }, { "showHeroEmote", 1, 1 },
			{ "setNpcEffect", 21, 1 }, { "startNpcThreeLegs", 21, 1, 27, 4, 27, 2, 27, 0, 3, 3 }, { "startNpc", 21, 3, 27, 0, 3, 3 },
			{ "startNpcTwoLegs", 21, 4, 27, 3, 27, 0, 3, 3 }, { "setNpcAction", 21, 1 }, { "turnNpc", 21, 3 },
			{ "placeNpc", 21, 400, 200, 3 }, { "stepTo", 1, 3, 20, 4, 4 }, { "walkToActor", 1, 380, 200, 4, 4 },
			{ "walkWith", 1, 1, 20, 3, 20, 4, 2 }, { "walkSteps", 1, 2, 20, 4, 20, 1, 20, 4, 4 },
			{ "walkToActor", 1, 380, 200, 4, 4 }, { "addWalker", 0, 1, 3, 20, 0, 4, 3 }, { "addWalker", 1, 21, 4, 20, 0, 4, 4 },
			{ "startFollow" }, { "addWalker", 0, 1, 4, 20, 0, 4, 4 }, { "addWalker", 1, 21, 3, 20, 0, 4, 3 },
			{ "startFollowStop" }, { "showPortrait", 2, 1, 0 }, { "showPortrait", 5, 0, 0 }, { "setEffect", 1, 0, 400, 180 },
			{ "startFade" }, { "blackoutOn" }, { "showDialog", "……多年以后，这段故事仍在村里流传。" }, { "blackoutOff" },
			{ "setActorState", 1, 4 }, { "showPortraitBubble", 1, 21, 0, 10, "说书人", "故事讲完了。" }, { "end" } },
		/* 19 save stone: the save-point menu */ {
			{ "openSaveMenu" }, { "end" } },
		/* 20 notice board */ {
			{ "showDialog", "告示：东边有野狗出没，行人小心。" }, { "end" } },
		/* 21 door to map 2 */ {
			{ "startFade" }, { "setActorPos", 1, 120, 250, 1 }, { "loadMapAt", 2, 120, 250 } },
		/* 22 monster 120: a battle with its intro, then the monster is gone until the map loads again */ {
			{ "showPortraitBubble", 1, 1, 0, 1, "林风", "野狗扑上来了！" }, { "addEnemy", 1 }, { "addEnemy", 1 },
			{ "enterBattleIntro", 0, 1 }, { "removeMonster", 120 }, { "end" } },
		/* 23 chest 114 behind the fence */ {
			{ "killNpc", 114 }, { "giveEquipment", 6 }, { "showDialog", "宝箱里有一瓶凝神露。" }, { "end" } },
	};

	/** mss2, map 2 (幽暗洞): the boss, a 仙人 who cannot fly here, the door back. */
	static final Object[][][] MSS2 = {
		/* 0 entry */ { { "end" } },
		/* 1 door back to map 1 */ {
			{ "startFade" }, { "setActorPos", 1, 448, 70, 2 }, { "loadMapAt", 1, 448, 70 } },
		/* 2 狼王: a boss battle with its intro */ {
			{ "showPortraitBubble", 1, 30, 0, 10, "狼王", "又来一个送死的！" }, { "addBoss", 1 }, { "addEnemy", 7 },
			{ "addEnemy", 7 }, { "enterBattleIntro", 2, 1 }, { "end" } },
		/* 3 仙人: no flying on this map */ {
			{ "showPortraitBubble", 1, 31, 0, 10, "仙人", "想飞？试试看。" }, { "tryFly" }, { "end" } },
	};

	/** SCRIPTS[n - 1] is written as /ms/mss<n>.bin. */
	static final Object[][][][] SCRIPTS = { MSS1, MSS2 };

	public static void write(File root) throws IOException {
		File dir = new File(root, "ms");
		dir.mkdirs();
		for (int n = 1; n <= SCRIPTS.length; n++) {
			FileOutputStream out = new FileOutputStream(new File(dir, "mss" + n + ".bin"));
			out.write(assemble(SCRIPTS[n - 1]));
			out.close();
		}
	}

	static byte[] assemble(Object[][][] events) throws IOException {
		Map<String, String[]> ops = new HashMap<String, String[]>();
		for (String op : OPS) {
			String[] p = (op + " ").split(" ");
			String[] sig = { p[0], p.length > 2 ? p[2] : "" };
			ops.put(p[0], sig);
			ops.put(p[1], sig);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] starts = new int[events.length];
		for (int k = 0; k < events.length; k++) {
			starts[k] = body.size();
			for (Object[] cmd : events[k]) {
				String[] sig = ops.get(String.valueOf(cmd[0]));
				if (sig == null || sig[1].length() != cmd.length - 1) {
					throw new IllegalArgumentException("bad command " + java.util.Arrays.toString(cmd));
				}
				body.write(Integer.parseInt(sig[0]));
				for (int j = 0; j < sig[1].length(); j++) {
					char kind = sig[1].charAt(j);
					if (kind == 's') {
						byte[] text = ((String) cmd[j + 1]).getBytes("UTF-8");
						// readString reads characters of one to three bytes only (no surrogate pairs).
						if (!((String) cmd[j + 1]).matches("[\\u0001-\\ud7ff\\ue000-\\uffff]*")) {
							throw new IllegalArgumentException("character readString cannot read: " + cmd[j + 1]);
						}
						body.write(text.length >> 8);
						body.write(text.length);
						body.write(text);
					} else if (kind == 'b') {
						body.write(((Integer) cmd[j + 1]).intValue());
					} else {
						int v = ((Integer) cmd[j + 1]).intValue();
						for (int n = 0; n < 4; n++) {
							body.write(v >> (n * 8));
						}
					}
				}
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		int header = events.length * 2;
		for (int k = 0; k < events.length; k++) {
			int offset = header + starts[k] - (k * 2 + 2);
			file.write(offset & 255);
			file.write(offset >> 8);
		}
		body.writeTo(file);
		return file.toByteArray();
	}
}
