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

	/** "opcode name operands": the name is the GameCanvas method the op calls (see /tmp/notes/opcodes.md). */
	static final String[] OPS = { "0 nop b", "1 end", "2 addHero bii", "3 showPortraitBubble bibbss", "4 giveEquipment b",
			"5 showDialog s", "6 startMove i", "7 focusCamera iib", "8 focusHero b", "9 stepTo bbibb",
			"10 setActorPos biib", "11 setNpcParam bb", "12 setNpcAction bb", "13 loadMap b", "14 nop14",
			"15 takeMaterial b", "16 walkToActor biibb", "17 walkWith bbibibb", "18 walkSteps bbibibibb",
			"19 mergeHero b", "20 removeFromParty b", "21 addEntityAt bibbiiii", "22 addNpcEntity bibbbiib",
			"23 selectHero bb", "24 removeNpc b", "25 startNpc bbibbb", "26 startAttack bbibibbb",
			"27 startCast bbibibibbb", "28 focusNpc bb", "29 removeEntity bi", "30 setMenuValue bb",
			"31 showAdPopup", "32 startBlink", "33 setEntityLabel bib", "34 startTextEntry ss", "35 killNpc i",
			"36 addWalker bbbibbb", "37 blackoutOff", "38 ifHas bbb", "39 endIf", "40 ifLevel bb",
			"41 enterBattleIntro bb", "42 setLeader b", "43 setMapFlag bb", "44 addLevelProgress i", "45 giveGold i",
			"46 removeMonster b", "47 updateEntityRects iiiii", "48 cancelFly", "49 startSlide", "50 startFade",
			"53 storeSlot iibb", "55 setSlot iibb", "57 tryFly", "58 releaseAd", "59 nop59 iib", "61 centerOn ii",
			"62 else", "63 setMapSetField bb", "64 takeGold i", "65 blackoutOn", "66 startTypewriter s",
			"67 showDialogue bsi", "68 setHeroState bb", "69 setActorState bb", "70 placeNpc biib", "71 showHero bb",
			"72 loadScript i", "73 setEntry bb", "74 addBoss b", "75 setSwitch b", "76 ifSwitchEq b",
			"77 ifSwitchGt b", "78 ifSwitchLt b", "79 ifSwitchNe b", "80 enterBattle ib", "81 showPortrait bbb",
			"82 startFollow", "83 tickTransition", "84 setFaction bb", "85 jump b", "86 maxLevel b",
			"87 resetLevel b", "89 removeEquipN bb", "90 playIntroMusic", "91 showFullScreen s", "92 toTitle",
			"94 giveConsumable b", "95 addEnemy i", "96 playBattleMusic b", "98 ifNotPositive i", "99 startBars bb",
			"100 showPortraitIcon biibbb", "101 nop101 b", "102 ifGold i", "103 setHeroSprite bb",
			"104 setNpcLevel bb", "105 startFollowStop", "107 setEffect bbii", "108 addStats", "109 addStatBonus b",
			"110 initAdHolder", "111 setBackground b", "112 addCameraY b", "113 ifMaterials b", "114 loadMapAt bii" };

	/** mss1: event 0 opens a new game (and is map 1's entry event). */
	static final Object[][][] MSS1 = {
			{ { "showDialog", "你醒了，新的旅程从这里开始。" }, { "end" } },
	};

	/** SCRIPTS[n - 1] is written as /ms/mss<n>.bin. */
	static final Object[][][][] SCRIPTS = { MSS1 };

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
						// readString takes lead bytes E1-EF as 3-byte characters only (not E0 or F0+).
						if (!((String) cmd[j + 1]).matches("[\\u0001-\\u07ff\\u1000-\\uffff]*")) {
							throw new IllegalArgumentException("character readString cannot read: " + cmd[j + 1]);
						}
						body.write(text.length >> 8);
						body.write(text.length);
						body.write(text);
					} else if (kind == 'b') {
						body.write(((Integer) cmd[j + 1]).intValue());
					} else {
						// readInt adds the low byte unsigned and the other three signed, so each
						// higher byte is chosen to carry what the lower ones leave.
						int v = ((Integer) cmd[j + 1]).intValue();
						for (int n = 0; n < 4; n++) {
							int digit = n == 0 ? v & 255 : ((v + 128) & 255) - 128;
							body.write(digit);
							v = (v - digit) >> 8;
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
