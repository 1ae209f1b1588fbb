/*
 * Runs the whole game from one background thread. run() updates the current top-level screen
 * (startup and map loading, title, map exploration, battle, sound prompt) about once per
 * GameState.frameRate milliseconds, and repaint() then lets paint() draw that same screen. On the
 * map screen the static state picks the active mode, and subState decides who has control: 0 lets
 * ScriptInterpreter.execute run the next script command, 1 gives the player walking control, and 2
 * means a scripted action is still playing. The public methods that scripts call set state and
 * subState 2; the update or paint code for that mode sets them back to 1 and 0 when it finishes,
 * which resumes the script. It also edits the party, NPC, monster and enemy arrays in GameState,
 * draws map entities sorted by position, and writes and reads save data as a byte stream.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.PromptHandler;

/**
 * Extends BaseCanvas, whose static screen size and fillBackground helper are used below.
 * Implements Runnable so the constructor can run the game loop on its own thread, while the
 * platform delivers paint and key callbacks on its event thread.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
	/**
	 * NPC that the current scripted move, turn or action works on. startNpc, turnNpc and
	 * setNpcAction set it by scanning GameState.npcs for a matching group; with no match it keeps
	 * the NPC it held before.
	 */
	private NpcSprite focusSprite;
	static GameMIDlet midlet;
	/**
	 * Moves queued by addWalker for updateMoves to play together. The array is allocated with ten
	 * slots at startup loading step 70, and walkerCount says how many slots are in use.
	 */
	private Walker[] walkers;
	static ItemMenuScreen menu;
	static DialogBox dialogBox;
	/**
	 * Full-screen picture of state 14: its image and caption, the frame counter in code that run
	 * advances, and the tag counter that paint advances.
	 */
	private ImageEntry imageEntry;
	/**
	 * Turns touch coordinates into key codes for pointerPressed.
	 */
	public static KeyMapper keyMapper;
	private static AdPopup adPopup;
	static MusicPlayer musicPlayer;
	/**
	 * Choice list of state 10, built by showChoiceMenu.
	 */
	private Menu choiceMenu;
	private Loader loader;
	private MenuScreen titleMenu;
	/**
	 * Runs map scripts. jumpTo selects the label named by mapIndex, and execute runs on frames
	 * that end with subState 0.
	 */
	private static ScriptInterpreter interpreter;
	private BattleScene battleScene;
	/**
	 * True while the black bars slide off to the left after a map has loaded. paint moves the
	 * bars, and keyPressed ignores walking keys in the meantime.
	 */
	private static boolean scrolling;
	/**
	 * Pixels that moveHero moves the current role per frame. keyPressed sets it to 6 on foot or
	 * GameState.lineHeight when flying, keyReleased sets it to 0 to stop, and scripted moves set
	 * their own speed.
	 */
	private int stepSize;
	public static Image shadowImage;
	public static Image gantImage;
	public static Image[] numberImages;
	public static Image[] rectImages;
	private Image[] tempImages;
	/**
	 * Top-level screen: 4 title, 5 loading, 6 map, 7 battle, 8 return to title, 9 sound prompt, 11
	 * blank. run, paint and keyPressed all switch on it.
	 */
	public static byte screen;
	/**
	 * Mode within the map screen, for example 1 free walking, 2 dialog or emote, 3 and 4 menus, 7
	 * camera pan, 8 scripted hero walk, 9 scripted NPC action, 11 grouped moves, 13 save popup, 14
	 * picture, 17 sliding portrait.
	 */
	public static byte state;
	private boolean waiting = false;
	private boolean adShowing = false;
	/**
	 * Action the moved role is set to. Odd values walk and even values stand: 1 walks down (+y), 3
	 * up, 5 left, 7 right. Each walking value minus one is the standing pose for the same
	 * direction.
	 */
	public static int heroDir = 0;
	/**
	 * 0 lets the interpreter run its next command on this frame. 1 hands control to the player. 2
	 * means a scripted action is running; it blocks both until that action resets subState.
	 */
	public static byte subState;
	/**
	 * Script label last passed to interpreter.jumpTo. Trigger and talk entities set it from their
	 * first parameter, and it is saved with the game.
	 */
	public static int mapIndex;
	private boolean shaking = false;
	private boolean followingHero = false;
	public static boolean enabled = true;
	/**
	 * Direction 1 to 4 held in map-viewer state 16. run passes it on every frame, and keyReleased
	 * clears it to 0.
	 */
	private byte pendingKey;
	private static String[] tips;
	public static Effect effectSprite;
	private static int stepCount;
	private boolean centering;
	public static boolean fromSave = false;
	private unnamed.AnimSprite loadBar;
	private unnamed.AnimSprite loadBarFrame;
	private Image[] mainImages;
	private int dialogSelect;
	private boolean dialogOpen = false;
	private boolean dialogSaved = false;
	private static boolean mapReady = false;
	/**
	 * Loading percentage on screen 5. run adds 5 per frame up to 100, and each loading phase does
	 * its work at fixed values, so a phase lasts twenty frames.
	 */
	static int progress;
	/**
	 * What screen 5 is loading: 0 startup assets, 1 a map (loadMap), 2 a battle (enterBattle), 3
	 * nothing but the timed bar.
	 */
	static byte loadPhase;
	private static boolean running;
	public static Image[] titleBars;
	/**
	 * NPC the hero last ran into; in state 1 paint draws a marker above it. Any key press clears
	 * it, and so do map and battle loading.
	 */
	private static NpcSprite targetSprite;
	/**
	 * Key code derived when the pointer is pressed and replayed on release, so the release matches
	 * the press wherever it happens. 9999 means no pointer is down.
	 */
	private int pointerKey = 9999;
	private String[] menuLabels;
	private String[] menuValues;
	/**
	 * Frame counter that releaseResources uses to wait before it clears the state.
	 */
	private byte fadeTicks = 0;
	/**
	 * Three slots, addressed 1-based by setSlot.
	 */
	static int[] slotX;
	static int[] slotY;
	static byte[] slotFlag;
	/**
	 * Camera target of the state 7 pan, already clamped to the map by focusCamera.
	 */
	private int scrollX;
	private int scrollY;
	private int scrollSpeed;
	private int walkerCount = 0;
	/**
	 * Kind of the last addWalker call. A non-zero value makes updateMoves refresh focusSprite's
	 * map entity when the group ends.
	 */
	private int eventId;
	/**
	 * Set by startFollowStop. After each moving step, walkStep lowers the leader's action by one,
	 * from a walking pose to a standing pose.
	 */
	private boolean holdTarget = false;
	/**
	 * Screen shake: wipeCount frames done out of wipeSteps, wipeAmount the current offset, and
	 * wipeDecay how much that offset drops after each pair of frames.
	 */
	private int wipeCount;
	private int wipeSteps;
	private int wipeAmount;
	private int wipeDecay;
	/**
	 * Target position of walkToActor (moveMode 0).
	 */
	private int destX;
	private int destY;
	/**
	 * Kind of scripted hero walk in state 8: 0 walk to destX/destY, 1 one leg, 2 two legs, 3 three
	 * legs. Modes 3 and 2 hand over to the next lower mode when their first leg ends.
	 */
	private int moveMode;
	private int thirdDir;
	private int thirdDistance;
	private int nextDistance;
	private int nextDir;
	/**
	 * 1-based index in GameState.layers of the role that moveHero and walkStep move. Free walking
	 * resets it to 1.
	 */
	private static int actorIndex;
	/**
	 * Current leg of a scripted hero walk: walkDir 1 to 4, walkDistance in pixels, walkSpeed in
	 * pixels per frame, and finalDir 1 to 4 to face at the end.
	 */
	private int walkDir;
	private int walkDistance;
	private int walkSpeed;
	private int finalDir;
	/**
	 * Pixels walked in the current leg. The leg goes on while this is below walkDistance +
	 * walkSpeed.
	 */
	private int moveDist;
	/**
	 * Second and third legs and the camera flag of a scripted NPC walk, kept until the first leg
	 * ends.
	 */
	private int npcThirdDir;
	private int npcThirdLength;
	private int npcCameraFlag;
	private int npcNextDir;
	private int npcNextLength;
	/**
	 * Kind of state 9 action: 0 waits for an NPC animation, 1 to 3 are NPC walks with one to three
	 * legs, 4 is a map effect, 5 the fade bars.
	 */
	private static int npcMode;
	/**
	 * Pixels the NPC has covered in its current leg, compared with npcLength + npcStep.
	 */
	private int npcProgress;
	/**
	 * Walking or standing action for focusSprite, chosen by startNpc or setNpcDir.
	 */
	private byte npcDir;
	private int npcStep;
	private int npcId;
	private int npcFinalDir;
	private int npcLength;
	/**
	 * True when the script asked the camera to follow the walking NPC (a non-zero camera flag).
	 */
	private boolean npcReverse = false;
	/**
	 * Result of updateMoves' check that every queued move has finished.
	 */
	private boolean allSettled = false;
	/**
	 * Fly mode from tryFly. Collision then uses findFlaggedEntity, stepSize becomes
	 * GameState.lineHeight, and step triggers, talking and corner hopping are skipped.
	 */
	private static boolean flying = false;
	/**
	 * Entity found by the last collision, talk or trigger probe.
	 */
	private unnamed.MapEntity hitEntry;
	/**
	 * Trigger area the leader stood on at the last check. It is kept only for type 2 areas.
	 */
	private unnamed.MapEntity lastEntry;
	private Rect heroRect;
	/**
	 * Set once a step trigger has started its script. It is cleared only when the leader stands on
	 * no trigger area, so one area starts its script once per visit.
	 */
	private boolean triggered = false;
	/**
	 * Steps of slack for the camera: it follows the role only while the role is within tilesAhead
	 * steps past the screen centre.
	 */
	private int tilesAhead = 6;
	private int tilesAheadPx = tilesAhead * stepSize;
	private Rect scratchRect;
	/**
	 * Hero (1-based) and effect action of the emote that showHeroEmote plays.
	 */
	private int focusIndex;
	private int focusStep;
	/**
	 * An emote over a hero is playing in state 2.
	 */
	static boolean spriteActive = false;
	/**
	 * paint draws the dialog bubble in state 2.
	 */
	static boolean bubbleActive = false;
	private boolean blackout = false;
	private boolean blinking = false;
	private int blinkTick;
	private static boolean effectActive;
	static boolean fadeActive;
	/**
	 * Effect set, action and map position from setEffect, drawn in state 9 while effectActive is
	 * set.
	 */
	private byte effectSet;
	private byte effectAction;
	private int effectTargetX;
	private int effectTargetY;
	/**
	 * Battle data index passed to BattleScene.setBattleData.
	 */
	private int nextMap;
	public static int variant;
	private boolean hasBackground;
	private Image backgroundImage;
	/**
	 * Blocking rectangles built by updateEntityRects: the other map entities plus the edges of a
	 * monster's roaming area.
	 */
	private static Rect[] blockRects;
	private static Rect[] edgeRects;
	private static Rect tmpRect;
	private static unnamed.MapEntity[] mapEntities;
	/**
	 * Per-frame counts used by drawEntities.
	 */
	private int totalDraw;
	private int heroDrawCount;
	private int npcCount;
	private int monsterCount;
	private int entityCount;
	private int insertPos;
	private int sortIndex;
	private Renderable sortTemp;
	/**
	 * Draw list reused across frames. It is reallocated only when the total of map objects,
	 * monsters, NPCs and heroes changes.
	 */
	private Renderable[] drawables;
	/**
	 * Position in drawables of the hero with id 1, recorded before sorting.
	 */
	private int playerIndex;
	private int skipped;
	/**
	 * Frames counted by paint for the battle intro.
	 */
	private static int introTicks;
	private static int transitionStep;
	private static boolean battleIntro = false;
	private static boolean transitionActive;
	/**
	 * Left edge of the black bars, shared by the slide after a map load and the state 9 fade. It
	 * moves 15 px left per frame.
	 */
	private static int slideX = 0;
	/**
	 * Cinema bars: barHeight grows by barStep each frame toward barTarget.
	 */
	private boolean letterbox;
	private int barHeight;
	private int barTarget;
	private int barStep;
	/**
	 * Character portrait sliding along the bottom of the screen, at introX. It is an image, or an
	 * animated Effect for ids 1 to 4.
	 */
	private Image introImage;
	private Effect introSprite;
	private boolean introActive;
	private boolean introUsesSprite;
	private boolean introExiting;
	private int introX;
	/**
	 * Whether paint draws the map and its entities. Set at map loading step 60 and by a load from
	 * save; cleared on restart and on return to the title.
	 */
	private static boolean mapVisible = false;
	/**
	 * 1-based mission number; it picks the hint that the 0 key shows.
	 */
	public static byte missionId;
	/**
	 * Map being loaded or shown. It also picks the banner image in mainImages, which is drawn only
	 * for values below 23.
	 */
	public static int levelIndex;
	/**
	 * Loading-screen tip text wrapped to 160 px: a random tip, then the last entry of tips.
	 */
	private static String[] loadLines1;
	private static String[] loadLines2;
	/**
	 * Spawn point for loadMapAt. useSpawn makes map step 55 centre the camera there once.
	 */
	private static int mapX;
	private static int mapY;
	private static boolean useSpawn;
	/**
	 * NPC effect flags read from a save, with the entity ids they belong to. onMissionStart
	 * applies them at step 70.
	 */
	private static byte[] savedFlags;
	private static int[] savedIds;
	/**
	 * Sliding picture of state 17 and its animation arguments.
	 */
	private Image portraitImage;
	private int portraitX;
	private int portraitY;
	private byte portraitSpeed;
	private byte portraitStep;
	private byte portraitFrames;
	/**
	 * Track that was playing when the canvas was hidden.
	 */
	private byte savedMusic;
	/**
	 * Set when the canvas is hidden. paint then shows only a prompt, and the next key press clears
	 * it.
	 */
	private boolean paused = false;
	static int lives;
	static boolean quickDialog;
	static byte switchValue;
	static Transition transition = new Transition();

	/**
	 * With sound off in GameState, the sound prompt (screen 9) comes first. Otherwise loading
	 * starts at once and Loader.run() is called directly, so it finishes on the calling thread
	 * before the game-loop thread starts.
	 */
	public GameCanvas(GameMIDlet midlet1) {
		GameCanvas.midlet = midlet1;
		this.setFullScreenMode(true);
		GameCanvas.running = true;
		GameCanvas.keyMapper = new KeyMapper();
		GameState.init();
		if (!GameState.soundOn) {
			GameCanvas.screen = 9;
		} else {
			GameCanvas.screen = 5;
			this.loader = new Loader(midlet1, this);
			this.loader.run();
		}
		new Thread(this).start();
	}

	/**
	 * State 13 is the two-item popup (save game, heal all). paint draws it, keyPressed drives it,
	 * and resetDialog closes it.
	 */
	public static void openSaveMenu() {
		GameCanvas.state = 13;
	}

	/**
	 * roleId is 1-based. Value 1 shows the role and any other value hides it; hidden also makes
	 * setHeroState play the battle sprite instead of the field sprite.
	 */
	public static void setRoleShown(int roleId, int value) {
		if (value == 1) {
			GameState.layers[roleId - 1].hidden = false;
			return;
		}
		GameState.layers[roleId - 1].hidden = true;
	}

	/**
	 * Closes the save popup, selects its first item again and returns to free walking.
	 */
	private void resetDialog() {
		this.dialogOpen = false;
		this.dialogSelect = 0;
		GameCanvas.state = 1;
	}

	public static void exitGame(final boolean flag) throws javax.microedition.midlet.MIDletStateChangeException {
		GameCanvas.midlet.quit();
	}

	/**
	 * Stops the current track first. Mode 0 selects track 6 and any other mode track 5.
	 */
	public static void playBattleMusic(final int mode) {
		GameCanvas.musicPlayer.stop();
		if (mode == 0) {
			GameCanvas.musicPlayer.play(6);
			return;
		}
		GameCanvas.musicPlayer.play(5);
	}

	/**
	 * Picks the field track from the current map id. The first list uses track 3 and the second
	 * track 1; any other id leaves the music stopped.
	 */
	public static void playMapMusic() {
		GameCanvas.musicPlayer.stop();
		switch (GameState.renderer.mapId) {
		case 1:
		case 4:
		case 5:
		case 18:
		case 19:
		case 21:
		case 22:
		case 23:
		case 26:
		case 27:
		case 28:
		case 31:
		case 32:
		case 33: {
			GameCanvas.musicPlayer.play(3);
			return;
		}
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 20:
		case 24:
		case 25:
		case 29:
		case 30:
		case 34: {
			GameCanvas.musicPlayer.play(1);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Restarts from the start of the mission. Without a save, the script of GameState.currentLevel
	 * is reloaded and run at once from mapIndex (subState 0). After a load from save,
	 * ItemMenuScreen.loadGame reloads the stored record instead.
	 */
	public static void restartMission() {
		if (!GameCanvas.fromSave) {
			GameCanvas.flying = false;
			GameCanvas.missionId = 1;
			GameCanvas.mapVisible = false;
			GameCanvas.interpreter.loadScript(GameState.currentLevel);
			GameCanvas.interpreter.jumpTo((byte) GameCanvas.mapIndex);
			GameCanvas.screen = 6;
			GameCanvas.state = 1;
			GameCanvas.subState = 0;
			return;
		}
		GameCanvas.mapVisible = true;
		ItemMenuScreen.loadGame(GameState.recordStore, GameState.recordStoreName, GameState.renderer);
	}

	/**
	 * State 20 sends keys to GameManager until it reports finished, and adShowing makes paint draw
	 * it over the map. The leader's level is passed to start.
	 */
	public final void showAdPopup() {
		GameCanvas.state = 20;
		this.adShowing = true;
		unnamed.GameManager.getInstance().start(GameState.layers[0].level);
	}

	public final void run() {
		// One frame per pass: update the current screen, request a repaint, then sleep for the
		// rest of GameState.frameRate. With a frame rate of 80 ms and an update that takes 30 ms,
		// the thread sleeps 50 ms; an update longer than the frame rate gets no sleep.
		while (GameCanvas.running) {
			try {
				final long startTime = System.currentTimeMillis();
				switch (GameCanvas.screen) {
				case 1: {
					((Transition) null).tick();
					break;
				}
				case 2: {
					((Transition) null).tick();
					break;
				}
				case 3: {
					((Transition) null).tick();
					break;
				}
				case 5: {
					// Every loading phase shares this counter. Starting from 0 it passes 5, 10,
					// ... 100, so each case label below that is a multiple of 5 runs exactly once
					// per load, in ascending order, and the phase ends on its twentieth frame.
					if (GameCanvas.progress < 100) {
						GameCanvas.progress += 5;
					}
					switch (GameCanvas.loadPhase) {
					// Startup assets are created one step at a time, so the percentage is
					// repainted between steps. The order matters: numberImages and rectImages are
					// allocated at 40 before 45 fills them, the interpreter exists at 60 before 65
					// uses it, and musicPlayer is created at 15 before the end of the phase plays
					// the title track.
					case 0: {
						switch (GameCanvas.progress) {
						case 5: {
							System.out.println("当前时间=" + System.currentTimeMillis());
							System.out.println("开始初始化");
							GameState.init();
							break;
						}
						case 10: {
							GfxUtil.loadImage("/mainui/menu0.png");
							GfxUtil.loadImage("/mainui/menu1.png");
							GfxUtil.loadImage("/mainui/mapName.png");
							GameState.shopMenu = new ShopMenu();
							break;
						}
						case 15: {
							new Splash(10, 10, GameState.screenWidth, GameState.screenHeight, true);
							GameCanvas.musicPlayer = new MusicPlayer();
							break;
						}
						case 20: {
							this.titleMenu = new MenuScreen();
							this.imageEntry = new ImageEntry();
							TextMeasurer.getInstance().load("font");
							break;
						}
						case 30: {
							GameCanvas.menu = new ItemMenuScreen();
							// Loading-screen tips. loadMap and loadMapAt both show the last entry
							// as the second block and pick the first block at random.
							GameCanvas.tips = new String[] { "敌人总是会随机选择角色攻击", "野外的宝箱有机会开出极品东东哦，看到宝箱千万不要错过",
									"炼化系统可以做出更高级的装备哟", "及时存档，你好，我也好。", "完成成就可以获得很丰厚的奖励。",
									"角色的装备搭配是有技巧的，需要大虾们好好研究。", "——游戏小提示" };
							break;
						}
						case 40: {
							// tilesAheadPx was set from stepSize when the object was built, while
							// stepSize was still 0, so it is set again with the walking step.
							this.stepSize = 6;
							this.tilesAheadPx = this.tilesAhead * this.stepSize;
							GameCanvas.numberImages = new Image[4];
							GameCanvas.rectImages = new Image[2];
							break;
						}
						case 45: {
							for (int i = 0; i < GameCanvas.numberImages.length; ++i) {
								GameCanvas.numberImages[i] = GfxUtil.loadImage("/mainui/num0" + i + ".png");
							}
							for (int i = 0; i < GameCanvas.rectImages.length; ++i) {
								GameCanvas.rectImages[i] = GfxUtil.loadImage("/mainui/rect" + i + ".png");
							}
							GameCanvas.shadowImage = GfxUtil.loadImage("/mainui/yinying1.png");
							GfxUtil.loadImage("/mainui/yinying2.png");
							GameCanvas.gantImage = GfxUtil.loadImage("/mainui/gant.png");
							GameCanvas.titleBars = new Image[3];
							for (int i = 0; i < GameCanvas.titleBars.length; ++i) {
								GameCanvas.titleBars[i] = GfxUtil.loadImage("/mainui/tb" + i + ".png");
							}
							break;
						}
						case 50: {
							GameCanvas.effectSprite = new Effect("/spx/bq.sprite", "/spx/bq.png");
							this.loadBar = GfxUtil.loadSprite("/sp/load", (byte) 0);
							this.loadBarFrame = GfxUtil.loadSprite("/sp/load", (byte) 1);
							GameCanvas.slotX = new int[3];
							GameCanvas.slotY = new int[3];
							GameCanvas.slotFlag = new byte[3];
							// An empty list, so that drawEntities can compare its length with the
							// entity total on the first map frame.
							this.drawables = new Renderable[0];
							break;
						}
						case 55: {
							// Banner images 0 to 22. Image 0 is the frame, and paint picks the
							// map's image by levelIndex.
							this.mainImages = new Image[23];
							for (int i = 0; i < this.mainImages.length; ++i) {
								this.mainImages[i] = GfxUtil.loadImage("/mainui/" + i + ".png");
							}
							break;
						}
						case 60: {
							GameCanvas.dialogBox = new DialogBox();
							GameCanvas.interpreter = new ScriptInterpreter();
							break;
						}
						case 65: {
							// On a new game, the script of GameState.currentMap is loaded and
							// positioned at mapIndex.
							if (!GameCanvas.fromSave) {
								GameCanvas.interpreter.loadScript(GameState.currentMap);
								GameCanvas.interpreter.jumpTo((byte) GameCanvas.mapIndex);
							}
							break;
						}
						case 70: {
							this.walkers = new Walker[10];
							break;
						}
						case 90: {
							for (int i = 0; i < GameState.layers.length; ++i) {
								GameState.layers[i].refreshStats();
							}
							System.out.println("当前时间=" + System.currentTimeMillis());
							System.out.println("結束初始化");
							break;
						}
						default: {
							break;
						}
						}
						// End of startup. A new game goes to the title screen with track 0. A load
						// from save reads the record and copies the saved NPC flags by stage
						// position. The screen stays at 5 here; loadMap, which loadState calls, is
						// what moves loading to phase 1.
						if (GameCanvas.progress >= 100) {
							if (!GameCanvas.fromSave) {
								GameCanvas.progress = 0;
								GameCanvas.screen = 4;
								GameCanvas.musicPlayer.stop();
								GameCanvas.musicPlayer.play(0);
							} else {
								ItemMenuScreen.loadGame(GameState.recordStore, GameState.recordStoreName, GameState.renderer);
								for (int i = 0; i < GameState.npcs.length; ++i) {
									// Indexes savedFlags by stage position. The array must hold at
									// least as many entries as GameState.npcs.
									GameState.npcs[i].effect = GameCanvas.savedFlags[i];
								}
								GameCanvas.progress = 0;
							}
						}
						break;
					}
					// Map load: onMissionStart does the work for each progress value. At 100 the
					// map screen starts in free-walking state. A fresh map gets subState 0 so its
					// script runs first, while a load from save hands control straight to the
					// player and clears fromSave.
					case 1: {
						onMissionStart();
						if (GameCanvas.progress >= 100) {
							GameCanvas.progress = 0;
							System.currentTimeMillis();
							GameCanvas.screen = 6;
							GameCanvas.state = 1;
							playMapMusic();
							if (!GameCanvas.fromSave) {
								GameCanvas.subState = 0;
							} else {
								GameCanvas.subState = 1;
								GameCanvas.fromSave = false;
							}
						}
						break;
					}
					// Battle load. At 5 the scene is created and the NPC marker cleared. At 10 the
					// party's battle sprites are loaded, each NPC's current action is stored in
					// savedDir before its sprite is dropped, and the battle data is handed over.
					// loadResources runs on every frame of the phase. At 100 the battle screen
					// starts with track 4.
					case 2: {
						if (GameCanvas.progress == 5) {
							GameCanvas.musicPlayer.stop();
							this.battleScene = new BattleScene();
							GameCanvas.targetSprite = null;
						}
						if (GameCanvas.progress == 10) {
							for (int j = 0; j < GameState.backLayers.length; ++j) {
								GameState.backLayers[j].sprite = null;
								GameState.backLayers[j].battleSprite = GfxUtil.loadSprite("/sp/brole",
										GameState.backLayers[j].id);
							}
							for (int j = 0; j < GameState.npcs.length; ++j) {
								GameState.npcs[j].savedDir = (byte) GameState.npcs[j].sprite.getAction();
								GameState.npcs[j].sprite = null;
							}
							for (int j = 0; j < GameState.monsters.length; ++j) {
								GameState.monsters[j].sprite = null;
							}
							this.battleScene.setBattleData(this.nextMap, GameState.backLayers, GameState.enemies,
									GameCanvas.variant);
						}
						this.battleScene.loadResources();
						if (GameCanvas.progress >= 100) {
							GameCanvas.progress = 0;
							BattleScene.state = 2;
							GameCanvas.musicPlayer.stop();
							GameCanvas.musicPlayer.play(4);
							GameCanvas.screen = 7;
						}
						break;
					}
					// Phase 3 only runs the bar for twenty frames, then switches to screen 11,
					// which draws nothing.
					case 3: {
						if (GameCanvas.progress >= 100) {
							GameCanvas.progress = 0;
							GameCanvas.screen = 11;
						}
						break;
					}
					default:
						break;
					}
					break;
				}
				case 6: {
					// screen shake: alternate the camera up and down with a decaying amplitude
					if (this.shaking) {
						// startShake sets amount 10 and decay 3. Odd frames move the camera up by
						// the amount; even frames move it back down by the same amount and then
						// shrink it. The offsets go 10, 7, 5, 4, 3, 2, 1, 0 while the decay falls
						// 3, 2, 1 and then stays at 1, so each odd/even pair cancels out.
						if (this.wipeCount < this.wipeSteps) {
							++this.wipeCount;
							if (this.wipeCount % 2 == 0) {
								GameState.renderer.scroll(0, this.wipeAmount);
								if (this.wipeAmount > 0) {
									this.wipeAmount -= this.wipeDecay;
								}
								if (this.wipeDecay > 1) {
									--this.wipeDecay;
								}
							} else if (this.wipeCount % 2 == 1) {
								GameState.renderer.scroll(0, -this.wipeAmount);
							}
						} else {
							this.shaking = false;
							this.wipeSteps = 0;
						}
					}
					switch (GameCanvas.state) {
					// State 0 only collects garbage; loading and battle entry park the map here.
					case 0: {
						System.gc();
						break;
					}
					case 1: {
						// Free walking: the player's leader (actorIndex 1) moves every frame in
						// heroDir, and keyReleased stops it by setting stepSize to 0. Monsters on
						// screen then take their own step.
						if (GameCanvas.subState == 1) {
							GameCanvas.actorIndex = 1;
							if (GameState.layers.length >= 1) {
								this.moveHero();
								checkEntityHits();
							}
						}
						break;
					}
					// Camera pan started by focusCamera. X is closed first, then Y, by at most
					// scrollSpeed per frame, with a last shorter step that lands exactly on the
					// target: for cameraX 100, target 40 and speed 25 the camera goes 75, 50, 40.
					// When both match, the script gets control back because focusCamera sets
					// centering.
					case 7: {
						if (GameCanvas.subState != 2) {
							break;
						}
						if (GameState.renderer.cameraX > this.scrollX) {
							if (GameState.renderer.cameraX - this.scrollX >= this.scrollSpeed) {
								GameState.renderer.scroll(-this.scrollSpeed, 0);
								break;
							}
							GameState.renderer.scroll(-(GameState.renderer.cameraX - this.scrollX), 0);
							break;
						} else if (GameState.renderer.cameraX < this.scrollX) {
							if (this.scrollX - GameState.renderer.cameraX >= this.scrollSpeed) {
								GameState.renderer.scroll(this.scrollSpeed, 0);
								break;
							}
							GameState.renderer.scroll(this.scrollX - GameState.renderer.cameraX, 0);
							break;
						} else if (GameState.renderer.cameraY > this.scrollY) {
							if (GameState.renderer.cameraY - this.scrollY >= this.scrollSpeed) {
								GameState.renderer.scroll(0, -this.scrollSpeed);
								break;
							}
							GameState.renderer.scroll(0, -(GameState.renderer.cameraY - this.scrollY));
							break;
						} else if (GameState.renderer.cameraY < this.scrollY) {
							if (this.scrollY - GameState.renderer.cameraY >= this.scrollSpeed) {
								GameState.renderer.scroll(0, this.scrollSpeed);
								break;
							}
							GameState.renderer.scroll(0, this.scrollY - GameState.renderer.cameraY);
							break;
						} else {
							GameCanvas.state = 1;
							if (this.centering) {
								GameCanvas.subState = 0;
							} else {
								GameCanvas.subState = 1;
							}
							break;
						}
					}
					// Scripted hero walk; the walk method that started it chose moveMode.
					case 8: {
						if (GameCanvas.subState != 2) {
							break;
						}
						switch (this.moveMode) {
						// walkToActor: the role moves along one axis only while the other axis
						// already matches destX or destY. Once neither single-axis case applies,
						// it stops and faces finalDir. To end exactly on the target the gap must
						// be a multiple of walkSpeed, e.g. y 200 to 140 at speed 6 takes ten
						// steps.
						case 0: {
							final Role actor = GameState.layers[GameCanvas.actorIndex - 1];
							if (actor.x == this.destX && actor.y > this.destY) {
								this.stepSize = this.walkSpeed;
								GameCanvas.heroDir = 3;
								this.hitEntry = null;
								this.moveHero();
								break;
							}
							if (actor.x == this.destX && actor.y < this.destY) {
								this.stepSize = this.walkSpeed;
								GameCanvas.heroDir = 1;
								this.hitEntry = null;
								this.moveHero();
								break;
							}
							if (actor.x > this.destX && actor.y == this.destY) {
								this.stepSize = this.walkSpeed;
								GameCanvas.heroDir = 5;
								this.hitEntry = null;
								this.moveHero();
								break;
							}
							if (actor.x < this.destX && actor.y == this.destY) {
								this.stepSize = this.walkSpeed;
								GameCanvas.heroDir = 7;
								this.hitEntry = null;
								this.moveHero();
								break;
							}
							this.stepSize = 0;
							setActorState(GameCanvas.actorIndex, this.finalDir);
							GameCanvas.state = 1;
							GameCanvas.subState = 0;
							break;
						}
						// One leg: walkStep moves the role and, after the leg, sets the final
						// facing and ends the walk because moveMode is 1.
						case 1: {
							this.walkStep();
							break;
						}
						// Two legs: walkStep covers the first leg. Once moveDist reaches
						// walkDistance + walkSpeed, stepTo starts the second leg as a single-leg
						// walk (mode 1). With distance 30 and speed 6, the first leg moves at
						// moveDist 0, 6, ... 30, six steps or 36 px.
						case 2: {
							if (this.moveDist < this.walkDistance + this.walkSpeed) {
								this.walkStep();
								break;
							}
							this.stepTo(GameCanvas.actorIndex, this.nextDir, this.nextDistance, this.walkSpeed,
									this.finalDir);
							break;
						}
						// Three legs: after the first leg, walkWith turns the second and third
						// legs into a two-leg walk (mode 2).
						case 3: {
							if (this.moveDist < this.walkDistance + this.walkSpeed) {
								this.walkStep();
								break;
							}
							this.walkWith(GameCanvas.actorIndex, this.nextDir, this.nextDistance, this.thirdDir,
									this.thirdDistance, this.walkSpeed, this.finalDir);
							break;
						}
						default:
							break;
						}
						break;
					}
					// Scripted NPC actions. Modes 4 and 5 only switch on flags; paint draws the
					// effect or the bars and sets subState back to 0 when they end.
					case 9: {
						if (GameCanvas.subState != 2) {
							break;
						}
						switch (GameCanvas.npcMode) {
						// setNpcAction: wait until the NPC's animation reports done.
						case 0: {
							if (this.focusSprite != null && this.focusSprite.sprite.isDone()) {
								GameCanvas.subState = 0;
								GameCanvas.state = 1;
							}
							break;
						}
						case 1: {
							this.stepNpc();
							break;
						}
						// Leg chaining works as for the hero. When npcProgress reaches npcLength +
						// npcStep, mode 3 becomes mode 2 through startNpcTwoLegs, and mode 2
						// becomes mode 1 through startNpc.
						case 2: {
							if (this.npcProgress < this.npcLength + this.npcStep) {
								this.stepNpc();
								break;
							}
							this.startNpc(this.npcId, this.npcNextDir, this.npcNextLength, this.npcCameraFlag,
									this.npcStep, this.npcFinalDir);
							break;
						}
						case 3: {
							if (this.npcProgress < this.npcLength + this.npcStep) {
								this.stepNpc();
								break;
							}
							this.startNpcTwoLegs(this.npcId, this.npcNextDir, this.npcNextLength, this.npcThirdDir,
									this.npcThirdLength, this.npcCameraFlag, this.npcStep, this.npcFinalDir);
							break;
						}
						case 4: {
							GameCanvas.effectActive = true;
							break;
						}
						case 5: {
							GameCanvas.fadeActive = true;
							break;
						}
						default:
							break;
						}
						break;
					}
					// Grouped moves queued with addWalker, played together by updateMoves.
					case 11: {
						if (GameCanvas.subState == 2) {
							this.updateMoves();
						}
						break;
					}
					case 14: {
						// GameState.maxItems is used here as the frame count for the full-screen
						// picture. showPicture sets it to 300 frames.
						if (this.imageEntry.code < GameState.maxItems) {
							++this.imageEntry.code;
							break;
						}
						this.imageEntry.code = 0;
						this.imageEntry.image = null;
						this.imageEntry.label = null;
						GameCanvas.subState = 0;
						GameCanvas.state = 1;
						break;
					}
					case 16: {
						if (this.pendingKey != 0) {
							((unnamed.MapViewer) null).move(this.pendingKey, 6);
						}
						break;
					}
					case 18: {
						this.releaseResources();
						break;
					}
					default:
						break;
					}
					// The script advances only on frames that end with subState 0. A command that
					// sets subState 2 holds the script until its mode sets subState back; player
					// control (1) holds it until a trigger or the talk key jumps the script.
					if (GameCanvas.subState == 0) {
						GameCanvas.interpreter.execute(this);
					}
					break;
				}
				// Battle: BattleScene does the updates until something changes screen.
				case 7: {
					this.battleScene.update();
					break;
				}
				// Screen 8 returns to the title: music restarts with track 0, the map is hidden,
				// and a fresh title menu starts in its state 1.
				case 8: {
					GameCanvas.musicPlayer.stop();
					GameCanvas.musicPlayer.play(0);
					GameCanvas.mapVisible = false;
					this.titleMenu = new MenuScreen();
					this.titleMenu.state = 1;
					GameCanvas.screen = 4;
					break;
				}
				default:
					break;
				}

				this.repaint();
				final long elapsed;
				if ((elapsed = System.currentTimeMillis() - startTime) < GameState.frameRate) {
					Thread.sleep(GameState.frameRate - elapsed);
				}
			} catch (InterruptedException ex) {
				// Only InterruptedException from sleep is caught here. A runtime exception from an
				// update leaves run and ends the loop thread.
				ex.printStackTrace();
			}
		}
	}

	protected final void paint(Graphics g) {
		// While paused, only a black screen with a centred resume prompt is drawn; anchor 17 is
		// HCENTER | TOP.
		if (this.paused) {
			g.setColor(0);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(16777215);
			g.drawString("按任意键继续", GameState.screenWidth >> 1, GameState.screenHeight >> 1, 17 | 16);
			return;
		}

		switch (GameCanvas.screen) {
		case 0: {
			System.gc();
			return;
		}
		case 1: {
			((Transition) null).drawTransition(g, 1);
			return;
		}
		case 2: {
			((Transition) null).drawTransition(g, 2);
			return;
		}
		case 3: {
			((Transition) null).drawTransition(g, 3);
			return;
		}
		case 4: {
			this.titleMenu.paint(g);
			return;
		}
		// Loading screen, drawn from the same progress and loadPhase values that run advances.
		case 5: {
			g.setFont(GameState.font);
			BaseCanvas.fillBackground(g, 0);
			switch (GameCanvas.loadPhase) {
			// Startup shows only the percentage as text.
			case 0: {
				g.setColor(16777215);
				g.drawString(GameCanvas.progress + "%", 115, 300, 0);
				break;
			}
			// Map and battle loads show an animated loader and a marker moving along the bar at x
			// = 45 + progress * 158 / 100, so 50% puts it at 124. From 90% on the marker is pinned
			// at x 200.
			case 1:
			case 2:
			case 3: {
				if (GameCanvas.progress < 90) {
					this.loadBar.setPosition(GameState.screenWidth / 2 - 10, GameState.screenHeight - 20);
					this.loadBar.paint(g);
					this.loadBar.nextFrame();
					this.loadBarFrame.setPosition(45 + GameCanvas.progress * 158 / 100, GameState.screenHeight - 25);
					this.loadBarFrame.paint(g);
					this.loadBarFrame.nextFrame();
					break;
				}
				this.loadBar.setPosition(GameState.screenWidth / 2 - 10, GameState.screenHeight - 20);
				this.loadBar.paint(g);
				this.loadBar.nextFrame();
				this.loadBarFrame.setPosition(200, GameState.screenHeight - 25);
				this.loadBarFrame.paint(g);
				this.loadBarFrame.nextFrame();
				break;
			}
			default:
				break;
			}
			g.setColor(16777215);
			// Tips are drawn once loadMap has split them: the random tip left-aligned at x 10,
			// then the last tip right-aligned below it (anchor 24 is RIGHT | TOP), at 17 px per
			// line. loadLines2 is always set together with loadLines1.
			if (GameCanvas.loadLines1 != null) {
				for (int i = 0; i < GameCanvas.loadLines1.length; ++i) {
					GfxUtil.drawTextLowered(g, GameCanvas.loadLines1[i], 10, 20 + i * 17, 0);
				}
				for (int i = 0; i < GameCanvas.loadLines2.length; ++i) {
					GfxUtil.drawTextLowered(g, GameCanvas.loadLines2[i], GameState.screenWidth,
							20 + GameCanvas.loadLines1.length * 17 + i * 17, 24);
				}
			}
			return;
		}
		// Map screen. Later draws cover earlier ones: map, y-sorted entities, level banner, slide
		// bars, background picture, ad, letterbox, map transition, blackout, character portrait,
		// then the overlay of the current state. A blackout therefore hides the map but not
		// portraits or dialogs.
		case 6: {
			if (GameCanvas.mapVisible) {
				if (GameState.renderer != null) {
					GameState.renderer.paint(g);
				} else {
					g.setColor(0x000000);
					g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				}
				this.drawEntities(g);

				// The banner exists for levelIndex below 23, the size of mainImages. Image 0 is
				// the frame at (5, 0), and the level's image is centred inside it (anchor 3 is
				// HCENTER | VCENTER).
				if (GameCanvas.levelIndex < 23) {
					g.drawImage(this.mainImages[0], 5, 0, 0);
					g.drawImage(this.mainImages[GameCanvas.levelIndex], (8 + this.mainImages[0].getWidth()) / 2,
							this.mainImages[0].getHeight() / 2 - 2, 3);
				}

				// black bars sliding out to the left after a map was loaded
				if (GameCanvas.scrolling) {
					g.setColor(0);
					g.fillRect(GameCanvas.slideX, 0, GameState.screenWidth * 9 / 10, GameState.screenHeight);
					g.fillRect(GameCanvas.slideX + GameState.screenWidth * 9 / 10 + 2, 0, 10, GameState.screenHeight);
					g.fillRect(GameCanvas.slideX + GameState.screenWidth * 9 / 10 + 2 + 10 + 10, 0, 4,
							GameState.screenHeight);
					// The bars start at slideX 0 and move 15 px left per frame. On a 240 px wide
					// screen they are drawn at 0, -15, ... -240, seventeen frames; then slideX
					// resets to 0 and scrolling ends, which lets walking keys through again.
					if (GameCanvas.slideX > -GameState.screenWidth) {
						GameCanvas.slideX -= 15;
					} else {
						GameCanvas.slideX = 0;
						GameCanvas.scrolling = false;
					}
				}

				// Battle intro started by enterBattleIntro. paint counts frames, and on the 15th
				// it switches to battle loading exactly as enterBattle does. battleIntro stays set
				// after the switch; the check above clears it on later map frames once introTicks
				// has passed 15.
				if (GameCanvas.battleIntro) {
					System.out.println("进入战斗");
					if (GameCanvas.introTicks >= 16) {
						GameCanvas.introTicks = 0;
						GameCanvas.battleIntro = false;
					}
					if (++GameCanvas.introTicks == 15) {
						GameCanvas.subState = 1;
						GameCanvas.state = 0;
						GameCanvas.screen = 5;
						GameCanvas.loadPhase = 2;
						System.gc();
					}
				}
			}
			if (this.hasBackground) {
				g.drawImage(this.backgroundImage, 0, 0, 0);
			}
			if (this.adShowing) {
				unnamed.GameManager.getInstance().paint(g);
			}
			// The bars grow by barStep per frame. The script is released only when barHeight
			// equals barTarget exactly, so barTarget should be a multiple of barStep: target 40
			// with step 8 goes 8, 16, ... 40 in five frames. The height is then nudged one past
			// the target, so the release happens once and growth stops.
			if (this.letterbox) {
				g.setColor(0);
				if (this.barHeight < this.barTarget) {
					this.barHeight += this.barStep;
				} else if (this.barHeight == this.barTarget) {
					GameCanvas.subState = 0;
					++this.barHeight;
				}
				g.fillRect(0, 0, GameState.screenWidth, this.barHeight);
				g.fillRect(0, GameState.screenHeight - this.barHeight, GameState.screenWidth, this.barHeight);
			}
			if (GameCanvas.transitionActive) {
				drawTransition(g);
			}

			if (this.blackout) {
				g.setColor(0);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			}
			// Portrait slide, one step per paint. Entering from -60, it moves 10 px a frame up to
			// 50, then 2 px a frame from 50 to 80 so it lingers, then 10 px a frame until it
			// passes 240; there its image or sprite is released and the script resumes. Exiting
			// from 240 mirrors this leftward, slowing between 100 and 80 and finishing below -60.
			if (this.introActive) {
				if (!this.introUsesSprite) {
					g.drawImage(this.introImage, this.introX, GameState.screenHeight - 75, 36);
				} else {
					this.introSprite.paint(g, this.introX, GameState.screenHeight - 75);
				}
				if (!this.introExiting) {
					if (this.introX < 50) {
						this.introX += 10;
					} else if (this.introX >= 50 && this.introX < 80) {
						this.introX += 2;
					} else if (this.introX >= 80 && this.introX <= 240) {
						this.introX += 10;
					} else if (this.introX > 240) {
						if (this.introUsesSprite) {
							this.introSprite.release();
							this.introSprite = null;
						} else {
							this.introImage = null;
						}
						this.introActive = false;
						GameCanvas.subState = 0;
					}
				} else if (this.introX > 100) {
					this.introX -= 10;
				} else if (this.introX >= 80 && this.introX <= 100) {
					this.introX -= 2;
				} else if (this.introX >= -60 && this.introX <= 80) {
					this.introX -= 10;
				} else if (this.introX < -60) {
					if (this.introUsesSprite) {
						this.introSprite.release();
						this.introSprite = null;
					} else {
						this.introImage = null;
					}
					this.introActive = false;
					GameCanvas.subState = 0;
				}
			}
			// Blink over ticks 0 to 10. The blackout is off on ticks 0, 4 and 8 and on otherwise,
			// so the scene shows through three times before the blackout is cleared.
			if (this.blinking) {
				if (this.blinkTick < 11) {
					if (this.blinkTick % 4 == 0) {
						this.blackout = false;
					} else {
						this.blackout = true;
					}
					++this.blinkTick;
				} else {
					this.blinkTick = 0;
					this.blinking = false;
					this.blackout = false;
				}
			}
			// Overlays for the current map state; the returns skip the rest of paint.
			switch (GameCanvas.state) {
			case 0: {
				System.gc();
				return;
			}
			case 1: {
				// Marker 35 px above the NPC the hero bumped into. NPC types 0 and 25 get no
				// marker.
				if (GameCanvas.targetSprite != null && GameCanvas.targetSprite.type != 0
						&& GameCanvas.targetSprite.type != 25) {
					GameCanvas.effectSprite.setAction(0);
					GameCanvas.effectSprite.paint(g, GameCanvas.targetSprite.x - GameState.renderer.cameraX,
							GameCanvas.targetSprite.y - 30 - 5 - GameState.renderer.cameraY);
					GameCanvas.effectSprite.nextFrame();
					return;
				}
				break;
			}
			case 2: {
				if (GameCanvas.bubbleActive) {
					GameCanvas.dialogBox.draw(g);
				}
				// Emote 35 px above hero focusIndex (1-based). When the animation is done, free
				// walking and the script resume.
				if (GameCanvas.spriteActive) {
					GameCanvas.effectSprite.setAction(this.focusStep);
					GameCanvas.effectSprite.setPosition(
							GameState.layers[this.focusIndex - 1].x - GameState.renderer.cameraX,
							GameState.layers[this.focusIndex - 1].y - 35 - GameState.renderer.cameraY);
					GameCanvas.effectSprite.paint(g);
					GameCanvas.effectSprite.nextFrame();
					if (GameCanvas.effectSprite.isDone()) {
						GameCanvas.spriteActive = false;
						GameCanvas.state = 1;
						GameCanvas.subState = 0;
					}
					return;
				}
				break;
			}
			case 3: {
				GameCanvas.menu.paint(g);
				return;
			}
			case 4: {
				GameCanvas.menu.paintMenu(g);
				return;
			}
			case 5: {
				return;
			}
			case 6: {
				GameCanvas.dialogBox.drawMessage(g);
				return;
			}
			// Map effect from setEffect, drawn at its map position minus the camera. When
			// EffectManager reports done, the script resumes.
			case 9: {
				if (GameCanvas.effectActive) {
					EffectManager.getInstance().draw(g, this.effectSet, this.effectAction,
							this.effectTargetX - GameState.renderer.cameraX,
							this.effectTargetY - GameState.renderer.cameraY);
					EffectManager.instance.sprite.nextFrame();
					if (EffectManager.getInstance().isDone()) {
						GameCanvas.effectActive = false;
						GameCanvas.subState = 0;
					}
				}
				// The fade bars reuse slideX, which startFade resets to 0. They slide 15 px left
				// per frame, and the script resumes once they reach -screenWidth.
				if (GameCanvas.fadeActive) {
					g.setColor(0);
					g.fillRect(GameCanvas.slideX, 0, GameState.screenWidth * 9 / 10, GameState.screenHeight);
					g.fillRect(GameCanvas.slideX + GameState.screenWidth * 9 / 10 + 2, 0, 10, GameState.screenHeight);
					g.fillRect(GameCanvas.slideX + GameState.screenWidth * 9 / 10 + 2 + 10 + 10, 0, 4,
							GameState.screenHeight);
					if (GameCanvas.slideX <= -GameState.screenWidth) {
						GameCanvas.subState = 0;
						GameCanvas.fadeActive = false;
						return;
					}
					GameCanvas.slideX -= 15;
				}
				break;
			}
			case 10: {
				this.choiceMenu.draw(g);
				return;
			}
			case 11: {
				return;
			}
			case 12: {
				GameState.shopMenu.paint(g);
				return;
			}
			// Save popup: a 96 x 44 box centred on screen with an 18 px highlight on dialogSelect.
			// After saving, a result box is shown instead.
			case 13: {
				g.setFont(GameState.font);
				if (!this.dialogOpen) {
					g.setColor(4596546);
					g.fillRect(GameState.screenWidth - 96 >> 1, GameState.screenHeight - 44 >> 1, 96, 44);
					g.setColor(5847464);
					g.fillRect((GameState.screenWidth - 96) / 2,
							this.dialogSelect * 18 + (GameState.screenHeight - 44) / 2 + 6, 96, 18);
					GfxUtil.drawTextLowered(g, "保存游戏", GameState.screenWidth >> 1,
							(GameState.screenHeight >> 1) - 15, 17);
					GfxUtil.drawTextLowered(g, "全体回复", GameState.screenWidth >> 1, GameState.screenHeight >> 1,
							17);
					break;
				}
				g.setColor(4596546);
				g.fillRect(GameState.screenWidth - 90 >> 1, GameState.screenHeight - 20 >> 1, 90, 20);
				GfxUtil.drawTextLowered(g, this.dialogSaved ? "存档成功" : "存档失败", GameState.screenWidth >> 1,
						GameState.screenHeight - 16 >> 1, 17);
				return;
			}
			// Full-screen picture: the image is centred horizontally at the top. The caption goes
			// in the space below when the picture is shorter than the screen and scrolls over it
			// otherwise; the skip label sits bottom left (anchor 36 is LEFT | BOTTOM).
			case 14: {
				final ImageEntry imgEn = this.imageEntry;
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.drawImage(imgEn.image, (GameState.screenWidth - imgEn.image.getWidth()) / 2, 0, 0);
				if (imgEn.tag * 3 < GameState.screenHeight / 2) {
					++imgEn.tag;
				}
				g.setColor(255, 255, 255);
				if (imgEn.image.getHeight() < GameState.screenHeight) {
					GfxUtil.drawScrollingLines(g, imgEn.label, 25, imgEn.image.getHeight() + 10,
							GameState.screenWidth - 25 * 2, GameState.screenHeight - imgEn.image.getHeight() - 10,
							16777215);
				} else {
					GfxUtil.drawScrollingText(g, imgEn.label, 3, 25, imgEn.image.getHeight() - 100,
							imgEn.image.getWidth(), 130 + imgEn.image.getHeight());
				}
				g.setColor(255, 255, 255);
				GfxUtil.drawTextLowered(g, "跳过", 0, GameState.screenHeight, 36);
				return;
			}
			case 15: {
				return;
			}
			case 16: {
				((unnamed.MapViewer) null).paint(g, GameState.font);
				return;
			}
			// Portrait slide from showPortraitIcon. Once drawSlideAnimation returns false, its
			// fields are cleared and control goes back to free walking and the script.
			case 17: {
				g.setColor(16777215);
				GfxUtil.drawText(g, "跳过", 0, 308, 0);
				if (!GfxUtil.drawSlideAnimation(g, this.portraitImage, this.portraitX, this.portraitY,
						this.portraitSpeed, this.portraitStep, this.portraitFrames)) {
					this.portraitImage = null;
					this.portraitX = 0;
					this.portraitY = 0;
					this.portraitSpeed = 0;
					this.portraitStep = 0;
					this.portraitFrames = 0;
					GameCanvas.subState = 0;
					GameCanvas.state = 1;
					return;
				}
				break;
			}
			default: {
				return;
			}
			}
			break;
		}
		case 7: {
			this.battleScene.paint(g);
			return;
		}
		// Asks whether to turn sound on. keyPressed takes -6 for the left label and -7 or -5 for
		// the right one.
		case 9: {
			BaseCanvas.fillBackground(g, 0);
			g.setFont(GameState.font);
			g.setColor(255, 255, 255);
			g.drawString("是否开启声音？", GameState.screenWidth / 2, GameState.screenHeight / 2, 33);
			g.drawString("是", 0, GameState.screenHeight, 36);
			g.drawString("否", GameState.screenWidth, GameState.screenHeight, 40);
			return;
		}
		case 11: {
			return;
		}
		default: {
			return;
		}
		}
	}

	/**
	 * Turns a walking leader into the standing pose of the same direction (the odd action minus
	 * one, e.g. 7 to 6) and copies it to heroDir, so the next moveHero call does not switch it
	 * back to walking.
	 */
	private static void stopLeaderWalking() {
		if (GameState.layers[0].sprite.getAction() % 2 != 0) {
			GameState.layers[0].setState(GameState.layers[0].sprite.getAction() - 1);
			GameCanvas.heroDir = GameState.layers[0].sprite.getAction();
		}
	}

	/**
	 * index is 1-based; mapFlags holds at least the eight entries that saveState writes.
	 */
	public static void setMapFlag(final byte index, final byte value) {
		GameState.mapFlags[index - 1] = value;
	}

	@Override
	protected final void pointerPressed(final int x, final int y) {
		// Touch is handled as a key: the point is mapped to a key code and treated like a press,
		// and the same code is kept for pointerReleased.
		this.keyPressed(GameCanvas.keyMapper.map(x, y));
		this.pointerKey = GameCanvas.keyMapper.map(x, y);
	}

	@Override
	protected final void pointerReleased(final int x, final int y) {
		this.keyReleased(this.pointerKey);
		this.pointerKey = 9999;
	}

	public final void keyPressed(int key) {
		// The first key after a pause only resumes the game; it is not handled any further.
		if (this.paused) {
			this.paused = false;
			this.restoreOnShow();
			return;
		}
		// Restores the walking speed that keyReleased set to 0, unless a scripted action (subState
		// 2) owns stepSize.
		if (GameCanvas.subState != 2) {
			if (!GameCanvas.flying) {
				this.stepSize = 6;
			} else {
				this.stepSize = GameState.lineHeight;
			}
		}
		switch (GameCanvas.screen) {
		case 1: {
			((Transition) null).skip();
			return;
		}
		case 2: {
			((Transition) null).skip();
			return;
		}
		case 3: {
			((Transition) null).skip();
			return;
		}
		case 4: {
			this.titleMenu.handleKey(key);
			return;
		}
		case 6: {
			// Map keys are ignored while the script runs (subState 0).
			if (GameCanvas.subState == 0) {
				return;
			}
			switch (GameCanvas.state) {
			case 1: {
				// No walking during the slide after a map load.
				if (GameCanvas.scrolling) {
					return;
				}
				if (key != 0) {
					GameCanvas.targetSprite = null;
				}
				switch (key) {
				// Key -7: stop the leader, store every party member's position and action in
				// GameState.saved*, and open menu state 4.
				case -7: {
					stopLeaderWalking();
					for (int i = 0; i < GameState.backLayers.length; ++i) {
						GameState.savedX[i] = GameState.backLayers[i].x;
						GameState.savedY[i] = GameState.backLayers[i].y;
						GameState.savedAction[i] = GameState.backLayers[i].sprite.getAction();
					}
					GameCanvas.menu.scene = GfxUtil.loadSprite("/sp/menu", (byte) 1);
					GameCanvas.state = 4;
					return;
				}
				// Key -6 opens the item menu (state 3). Party positions are stored as for -7,
				// reserve roles that are also in the party are enabled, and each reserve role gets
				// a mirrored battle sprite for the menu.
				case -6: {
					stopLeaderWalking();
					for (int i = 0; i < GameState.backLayers.length; ++i) {
						GameState.savedX[i] = GameState.backLayers[i].x;
						GameState.savedY[i] = GameState.backLayers[i].y;
						GameState.savedAction[i] = GameState.backLayers[i].sprite.getAction();
					}
					GameCanvas.menu.overlay = GfxUtil.loadSprite("/sp/menu", (byte) 4);
					GameCanvas.state = 3;
					GameCanvas.menu.refreshSlots();
					for (int i = 0; i < GameState.frontLayers.length; ++i) {
						for (int j = 0; j < GameState.backLayers.length; ++j) {
							if (GameState.frontLayers[i].id == GameState.backLayers[j].id) {
								GameState.frontLayers[i].enabled = true;
							}
						}
						System.out.println("角色" + i + "=" + GameState.frontLayers[i].enabled);
						System.out.println("角色" + i + "=" + GameState.frontLayers[i].x);
					}
					GameCanvas.menu.loadAchievements();
					for (int i = 0; i < GameState.frontLayers.length; ++i) {
						GameState.frontLayers[i].battleSprite = GfxUtil.loadSprite("/sp/brole",
								GameState.frontLayers[i].id);
						GameState.frontLayers[i].battleSprite.setTransform((byte) 1);
						GameState.frontLayers[i].battleSprite.setAction(0);
					}
					return;
				}
				// Talk: a probe based on the leader's hitbox is pushed 4 px toward the leader's
				// standing pose to find a marked entity. A monster or NPC found there is turned to
				// face the leader (NPC types 25 and 48 stay as they are), and the script jumps to
				// the label in the entity's first parameter.
				case -5:
				case 53: {
					if (!GameCanvas.flying) {
						this.heroRect = GameState.layers[0].getHitBox();
						switch (GameState.layers[0].sprite.getAction()) {
						// Standing facing down (0): the probe is 4 px taller, and a found NPC gets
						// action 2, facing up toward the leader.
						case 0: {
							this.hitEntry = GameState.renderer.findMarkedEntity(this.heroRect.x, this.heroRect.y,
									this.heroRect.width, this.heroRect.height + 4);
							if (this.hitEntry != null) {
								for (int i = 0; i < GameState.monsters.length; ++i) {
									if (GameState.monsters[i].entityId == this.hitEntry.id) {
										GameState.monsters[i].direction = 2;
										break;
									}
								}
								for (int i = 0; i < GameState.npcs.length; ++i) {
									if (GameState.npcs[i].entityId == this.hitEntry.id
											&& GameState.npcs[i].type != 25 && GameState.npcs[i].type != 48) {
										GameState.npcs[i].setAction(2);
										break;
									}
								}
							}
							break;
						}
						case 2: {
							this.hitEntry = GameState.renderer.findMarkedEntity(this.heroRect.x - 4,
									this.heroRect.y - 4, this.heroRect.width, this.heroRect.height);
							if (this.hitEntry != null) {
								for (int i = 0; i < GameState.monsters.length; ++i) {
									if (GameState.monsters[i].entityId == this.hitEntry.id) {
										GameState.monsters[i].direction = 0;
										GameState.monsters[i].frame = 0;
										break;
									}
								}
								for (int i = 0; i < GameState.npcs.length; ++i) {
									if (GameState.npcs[i].entityId == this.hitEntry.id
											&& GameState.npcs[i].type != 25 && GameState.npcs[i].type != 48) {
										GameState.npcs[i].setAction(0);
										break;
									}
								}
							}
							break;
						}
						case 4: {
							this.hitEntry = GameState.renderer.findMarkedEntity(this.heroRect.x - 4, this.heroRect.y,
									this.heroRect.width, this.heroRect.height);
							if (this.hitEntry != null) {
								for (int i = 0; i < GameState.monsters.length; ++i) {
									if (GameState.monsters[i].entityId == this.hitEntry.id) {
										GameState.monsters[i].direction = 6;
										GameState.monsters[i].frame = 0;
										break;
									}
								}
								for (int i = 0; i < GameState.npcs.length; ++i) {
									if (GameState.npcs[i].entityId == this.hitEntry.id
											&& GameState.npcs[i].type != 25 && GameState.npcs[i].type != 48) {
										GameState.npcs[i].setAction(6);
										break;
									}
								}
							}
							break;
						}
						case 6: {
							this.hitEntry = GameState.renderer.findMarkedEntity(this.heroRect.x, this.heroRect.y,
									this.heroRect.width + 4, this.heroRect.height);
							if (this.hitEntry != null) {
								for (int i = 0; i < GameState.monsters.length; ++i) {
									if (GameState.monsters[i].entityId == this.hitEntry.id) {
										GameState.monsters[i].direction = 4;
										GameState.monsters[i].frame = 0;
										break;
									}
								}
								for (int i = 0; i < GameState.npcs.length; ++i) {
									if (GameState.npcs[i].entityId == this.hitEntry.id
											&& GameState.npcs[i].type != 25 && GameState.npcs[i].type != 48) {
										GameState.npcs[i].setAction(4);
										break;
									}
								}
							}
							break;
						}
						default:
							break;
						}
						if (this.hitEntry != null) {
							GameCanvas.mapIndex = Integer.parseInt(this.hitEntry.params[0]);
							GameCanvas.interpreter.jumpTo((byte) GameCanvas.mapIndex);
							GameCanvas.subState = 0;
							return;
						}
					}
					return;
				}
				// Direction keys only choose the walking action (1 down, 3 up, 5 left, 7 right);
				// run moves the leader every frame until keyReleased. Each direction accepts a
				// negative device code and a keypad digit: 50 is '2', 52 '4', 54 '6', 56 '8'.
				case -4:
				case 54: {
					GameCanvas.heroDir = 7;
					return;
				}
				case -3:
				case 52: {
					GameCanvas.heroDir = 5;
					return;
				}
				case -2:
				case 56: {
					GameCanvas.heroDir = 1;
					return;
				}
				case -1:
				case 50: {
					GameCanvas.heroDir = 3;
					return;
				}
				// Key '0' (48) shows the current mission's hint through the item menu's state 18;
				// missionId is 1-based.
				case 48: {
					if (GameCanvas.state != 3 && GameCanvas.state != 4) {
						stopLeaderWalking();
						GameCanvas.state = 3;
						GameCanvas.menu.state = 18;
						GameCanvas.dialogBox.show((byte) 0, 1, 1, (byte) 10, GameState.layers[0].name,
								GameState.roleInfo.missions[GameCanvas.missionId - 1].hint);
						GameCanvas.menu.running = true;
					}
					return;
				}
				case 51:
				case 55:
				default: {
					return;
				}
				}
			}
			case 2: {
				GameCanvas.dialogBox.onKey(key);
				return;
			}
			case 3: {
				GameCanvas.menu.handleKey(key);
				return;
			}
			case 4: {
				GameCanvas.menu.handleMenuKey(key);
				return;
			}
			case 5: {
				return;
			}
			case 6: {
				GameCanvas.dialogBox.onMessageKey(key);
				return;
			}
			case 8: {
				return;
			}
			case 10: {
				this.choiceMenu.handleKey(GameCanvas.interpreter, GameCanvas.mapIndex, key);
				return;
			}
			case 12: {
				GameState.shopMenu.handleKey(key);
				return;
			}
			// Save-popup keys. -7 closes it. Confirm closes the result box together with the
			// popup, saves (item 0), or heals everyone and closes (item 1). Up and down wrap
			// between the two items.
			case 13: {
				switch (key) {
				case -7: {
					break;
				}
				case -5:
				case 53: {
					if (this.dialogOpen) {
						this.dialogOpen = false;
						break;
					}
					// Item 0 saves the game and shows whether it worked until the next confirm key.
					// Item 1 heals the whole roster to full.
					if (this.dialogSelect == 0) {
						GameState.renderer.refreshNpcPositions();
						this.dialogSaved = ItemMenuScreen.saveGame();
						this.dialogOpen = true;
						return;
					}
					for (int i = 0; i < GameState.layers.length; ++i) {
						GameState.layers[i].hp = GameState.layers[i].maxHp;
						GameState.layers[i].mp = GameState.layers[i].maxMp;
					}
					break;
				}
				case -2:
				case 56: {
					if (this.dialogSelect < 1) {
						++this.dialogSelect;
						return;
					}
					this.dialogSelect = 0;
					return;
				}
				case -1:
				case 50: {
					if (this.dialogSelect > 0) {
						--this.dialogSelect;
						return;
					}
					this.dialogSelect = 1;
					return;
				}
				default: {
					return;
				}
				}
				this.resetDialog();
				return;
			}
			// Key -6 skips the full-screen picture and returns control to walking and the script.
			case 14: {
				final ImageEntry imgEn = this.imageEntry;
				if (key == -6) {
					imgEn.code = 0;
					imgEn.image = null;
					imgEn.label = null;
					GameCanvas.subState = 0;
					GameCanvas.state = 1;
				}
				return;
			}
			case 15: {
				return;
			}
			// Map viewer: keys -6, -5, '5' and '7' leave it. Directions set pendingKey 1 up, 2
			// down, 3 left, 4 right until the key is released.
			case 16: {
				switch (key) {
				case -6:
				case -5:
				case 53:
				case 55: {
					GameCanvas.state = 1;
					return;
				}
				case -4:
				case 54: {
					this.pendingKey = 4;
					return;
				}
				case -3:
				case 52: {
					this.pendingKey = 3;
					return;
				}
				case -2:
				case 56: {
					this.pendingKey = 2;
					return;
				}
				case -1:
				case 50: {
					this.pendingKey = 1;
					return;
				}
				default: {
					return;
				}
				}
			}
			// Key -6 skips the portrait slide.
			case 17: {
				if (key == -6) {
					this.portraitImage = null;
					this.portraitX = 0;
					this.portraitY = 0;
					this.portraitSpeed = 0;
					this.portraitStep = 0;
					this.portraitFrames = 0;
					GameCanvas.subState = 0;
					GameCanvas.state = 1;
				}
				return;
			}
			// While PromptHandler is not done, -7 returns to the title. Once it is done, -6 sets
			// GameState.ready.
			case 19: {
				PromptHandler.getInstance().handle(key);
				if (PromptHandler.getInstance().isDone()) {
					if (key == -6 && !GameState.ready) {
						GameState.ready = true;
					}
				} else if (key == -7) {
					GameCanvas.screen = 8;
				}
				return;
			}
			case 20: {
				unnamed.GameManager.getInstance().handleKey(key);
				if (unnamed.GameManager.getInstance().isFinished()) {
					GameCanvas.state = 1;
				}
				return;
			}
			default: {
				return;
			}
			}
		}
		case 7: {
			this.battleScene.handleKey(key);
			return;
		}
		// Sound-prompt answer: -6 turns music on, -7 or -5 turns it off. Both start the startup
		// load (phase 0).
		case 9: {
			switch (key) {
			case -7:
			case -5: {
				GameCanvas.screen = 5;
				GameCanvas.loadPhase = 0;
				MusicPlayer.musicOn = 0;
				return;
			}
			case -6: {
				GameCanvas.screen = 5;
				GameCanvas.loadPhase = 0;
				MusicPlayer.musicOn = 1;
				return;
			}
			default: {
				return;
			}
			}
		}
		default: {
			return;
		}
		}
	}

	public final void keyReleased(final int keyCode) {
		// Every release stops the map-viewer scroll.
		this.pendingKey = 0;
		// Free walking only. stepSize 0 stops the leader at once, and heroDir becomes the standing
		// pose for the released direction (releasing '8' gives 0, facing down). moveHero keeps
		// running with a zero step and turns the sprite to that pose.
		if (GameCanvas.screen == 6 && GameCanvas.state == 1 && GameCanvas.subState == 1) {
			this.stepSize = 0;
			switch (keyCode) {
			case -2:
			case 56: {
				GameCanvas.heroDir = 0;
				break;
			}
			case -3:
			case 52: {
				GameCanvas.heroDir = 4;
				break;
			}
			case -1:
			case 50: {
				GameCanvas.heroDir = 2;
				break;
			}
			case -4:
			case 54: {
				GameCanvas.heroDir = 6;
				break;
			}
			case -5:
			case 53:
				break;
			default:
				break;
			}
		}
	}

	private void releaseResources() {
		// Waits GameState.maxItems / 4 frames first; with the 300 that showPicture sets, that is
		// 75 frames.
		if (this.fadeTicks < GameState.maxItems / 4) {
			++this.fadeTicks;
			return;
		}
		this.fadeTicks = 0;
		for (int i = 0; i < ((Object[]) null).length; ++i) {
			((Object[]) null)[i] = null;
		}
		this.tempImages = null;
		GameCanvas.state = 0;
		GameCanvas.subState = 0;
	}

	/**
	 * Loads /bg/cha<pictureId>.png and shows it as state 14 for GameState.maxItems frames (set to
	 * 300), counted by run in imageEntry.code. Key -6 ends it early.
	 */
	public final void showPicture(final int pictureId, final String text, final int maxItem) {
		this.imageEntry.image = GfxUtil.loadImage("/bg/cha" + pictureId + ".png");
		this.imageEntry.label = text;
		GameState.maxItems = 300;
		this.imageEntry.tag = 0;
		GameCanvas.subState = 2;
		GameCanvas.state = 14;
	}

	/**
	 * slot is 1-based, from 1 to 3.
	 */
	public static void setSlot(final int x, final int y, final byte flag, final byte slot) {
		GameCanvas.slotX[slot - 1] = x;
		GameCanvas.slotY[slot - 1] = y;
		GameCanvas.slotFlag[slot - 1] = flag;
	}

	public static void initAdHolder() {
		GameCanvas.adPopup = new AdPopup();
	}

	/**
	 * Releases the popup's sprite and drops its images and texts before dropping the popup itself.
	 */
	public static void releaseAd() {
		if (GameCanvas.adPopup != null) {
			if (GameCanvas.adPopup.sprite != null) {
				GameCanvas.adPopup.sprite.release();
			}
			GameCanvas.adPopup.sprite = null;
			GameCanvas.adPopup.background = null;
			GameCanvas.adPopup.title = null;
			GameCanvas.adPopup.content = null;
		}
		GameCanvas.adPopup = null;
	}

	/**
	 * tryFly reads this value for the current map; 1 allows flying.
	 */
	public static void setFlyMode(final byte id, final byte value) {
		GameState.mapSets.get(id).flyMode = value;
	}

	/**
	 * Aims the camera so that (x, y) sits at the screen centre, clamped to the map. With a 240 x
	 * 320 screen and an 800 x 600 map, (100, 500) gives scrollX -20, clamped to 0, and scrollY
	 * 340, clamped to 280. State 7 then pans there at speed pixels per frame.
	 */
	public final void focusCamera(final int x, final int y, final int speed) {
		this.scrollX = x - (BaseCanvas.screenWidth >> 1);
		this.scrollY = y - (BaseCanvas.screenHeight >> 1);
		if (this.scrollX < 0) {
			this.scrollX = 0;
		} else if (this.scrollX > GameState.renderer.getWidth() - BaseCanvas.screenWidth) {
			this.scrollX = GameState.renderer.getWidth() - BaseCanvas.screenWidth;
		}
		if (this.scrollY < 0) {
			this.scrollY = 0;
		} else if (this.scrollY > GameState.renderer.getHeight() - BaseCanvas.screenHeight) {
			this.scrollY = GameState.renderer.getHeight() - BaseCanvas.screenHeight;
		}
		this.scrollSpeed = speed;
		this.centering = true;
		GameCanvas.state = 7;
		GameCanvas.subState = 2;
	}

	public final void focusHero(final int speed, final boolean b) {
		// Pans to the leader's current position.
		this.focusCamera(GameState.layers[0].x, GameState.layers[0].y, speed);
		this.centering = true;
	}

	/**
	 * Queues one move for updateMoves: kind 0 moves a hero, any other kind an NPC group. actorId 0
	 * is not queued, but its kind still becomes eventId. The array holds ten moves, and
	 * updateMoves frees them only when all are done.
	 */
	public final void addWalker(final int kind, final int actorId, final int direction, final int distance,
			final int cameraFlag, final int step, final int finalDirection) {
		this.eventId = kind;
		if (actorId != 0) {
			this.walkers[this.walkerCount] = new Walker(kind, actorId, direction, distance, cameraFlag, step,
					finalDirection);
			++this.walkerCount;
		}
	}

	/**
	 * Starts the queued moves (state 11) with walking poses.
	 */
	public final void startFollow() {
		this.holdTarget = false;
		this.followingHero = true;
		GameCanvas.state = 11;
		GameCanvas.subState = 2;
	}

	/**
	 * Like startFollow, but the leader is put in its standing pose after each step.
	 */
	public final void startFollowStop() {
		this.holdTarget = true;
		this.followingHero = true;
		GameCanvas.state = 11;
		GameCanvas.subState = 2;
	}

	/**
	 * Labels and values are parallel comma-separated lists. The Menu shows the labels, and
	 * keyPressed passes the choice to the interpreter together with mapIndex.
	 */
	public final void showChoiceMenu(final String menuLabelList, final String menuValueList) {
		this.menuLabels = GfxUtil.splitByDelimiter(menuLabelList, ",");
		this.menuValues = GfxUtil.splitByDelimiter(menuValueList, ",");
		this.choiceMenu = new Menu(this.menuLabels, this.menuValues);
		GameCanvas.state = 10;
		GameCanvas.subState = 2;
	}

	/**
	 * Shakes the camera for length frames; run computes the offsets.
	 */
	public final void startShake(final int length) {
		this.shaking = true;
		this.wipeCount = 0;
		this.wipeSteps = length;
		this.wipeAmount = 10;
		this.wipeDecay = 3;
	}

	/**
	 * Walks role actorId in a straight line to (destX, destY) at walkSpeed px per frame, then
	 * faces finalDir (1 up, 2 down, 3 left, 4 right).
	 */
	public final void walkToActor(final int actorId, final int destX, final int destY, final int walkSpeed,
			final int finalDir) {
		GameCanvas.actorIndex = actorId;
		this.destX = destX;
		this.destY = destY;
		this.walkSpeed = walkSpeed;
		this.finalDir = finalDir;
		this.moveMode = 0;
		GameCanvas.state = 8;
		GameCanvas.subState = 2;
	}

	/**
	 * Three legs with directions 1 up, 2 down, 3 left, 4 right. moveHero moves by stepSize, which
	 * stepTo sets and which walkSteps and walkWith leave as it was.
	 */
	public final void walkSteps(final int actorId, final int walkDir, final int walkDistance, final int nextDir,
			final int nextDistance, final int thirdDir, final int thirdDistance, final int walkSpeed,
			final int finalDir) {
		GameCanvas.actorIndex = actorId;
		this.walkDir = walkDir;
		this.nextDir = nextDir;
		this.thirdDir = thirdDir;
		this.walkDistance = walkDistance;
		this.nextDistance = nextDistance;
		this.thirdDistance = thirdDistance;
		this.moveDist = 0;
		this.walkSpeed = walkSpeed;
		this.finalDir = finalDir;
		this.moveMode = 3;
		GameCanvas.state = 8;
		GameCanvas.subState = 2;
	}

	public final void walkWith(final int actorId, final int walkDir, final int walkDistance, final int nextDir,
			final int nextDistance, final int walkSpeed, final int finalDir) {
		GameCanvas.actorIndex = actorId;
		this.walkDir = walkDir;
		this.nextDir = nextDir;
		this.walkDistance = walkDistance;
		this.nextDistance = nextDistance;
		this.walkSpeed = walkSpeed;
		this.finalDir = finalDir;
		this.moveDist = 0;
		this.moveMode = 2;
		GameCanvas.state = 8;
		GameCanvas.subState = 2;
	}

	/**
	 * Single leg. It also sets stepSize, the distance moveHero uses, to the leg speed.
	 */
	public final void stepTo(final int actorId, final int walkDir, final int walkDistance, final int stepSpeed,
			final int finalDir) {
		GameCanvas.actorIndex = actorId;
		this.walkDir = walkDir;
		this.walkDistance = walkDistance;
		this.stepSize = stepSpeed;
		this.walkSpeed = stepSpeed;
		this.finalDir = finalDir;
		this.moveDist = 0;
		this.moveMode = 1;
		GameCanvas.state = 8;
		GameCanvas.subState = 2;
	}

	/**
	 * Advances the current leg by one frame; direction 1 to 4 becomes walking action 3, 1, 5, 7.
	 * While moveDist is below walkDistance + walkSpeed the role moves one step. Otherwise moveDist
	 * resets, the role takes the standing pose of finalDir, and a single-leg walk (mode 1) hands
	 * control back. With distance 12 and speed 6 the role moves at moveDist 0, 6, 12 (18 px) and
	 * stands on the fourth call.
	 */
	private void walkStep() {
		switch (this.walkDir) {
		case 1: {
			GameCanvas.heroDir = 3;
			break;
		}
		case 2: {
			GameCanvas.heroDir = 1;
			break;
		}
		case 3: {
			GameCanvas.heroDir = 5;
			break;
		}
		case 4: {
			GameCanvas.heroDir = 7;
			break;
		}
		default:
			break;
		}
		if (this.moveDist < this.walkDistance + this.walkSpeed) {
			this.hitEntry = null;
			this.moveHero();
			// With holdTarget set, the leader's walking action is lowered to the standing one
			// after every step.
			if (this.holdTarget && GameState.layers[0].sprite.getAction() > 0) {
				GameState.layers[0].setState(GameState.layers[0].sprite.getAction() - 1);
			}
			this.moveDist += this.walkSpeed;
			return;
		}
		this.moveDist = 0;
		switch (this.finalDir) {
		case 1: {
			GameCanvas.heroDir = 2;
			break;
		}
		case 2: {
			GameCanvas.heroDir = 0;
			break;
		}
		case 3: {
			GameCanvas.heroDir = 4;
			break;
		}
		case 4: {
			GameCanvas.heroDir = 6;
			break;
		}
		default:
			break;
		}
		GameState.layers[GameCanvas.actorIndex - 1].setState(GameCanvas.heroDir);
		if (this.moveMode == 1) {
			GameCanvas.state = 1;
			GameCanvas.subState = 0;
		}
	}

	/**
	 * Adds a role to backLayers, the party. A role already in it, or any role when the party
	 * already has three, is only hidden and parked at x 1000. Otherwise slot 0 is reset to the
	 * first role of layers, and the role is hidden, parked and appended.
	 */
	public static void mergeHero(final int rId) {
		System.out.println("需要合并的英雄ID=" + rId);
		System.out.println("当前队伍里面的英雄长度=" + GameState.backLayers.length);
		for (int i = 0; i < GameState.backLayers.length; ++i) {
			System.out.println("当前队伍里面的英雄ID=" + GameState.backLayers[i].id);
		}
		for (int a = 0; a < GameState.backLayers.length; ++a) {
			if (GameState.backLayers[a].id == rId) {
				GameState.backLayers[a].x = 1000;
				GameState.backLayers[a].visible = false;
				return;
			}
		}
		if (GameState.backLayers.length == 3) {
			GameState.layers[rId - 1].x = 1000;
			GameState.layers[rId - 1].visible = false;
			return;
		}
		Vector ve = new Vector();
		for (int m = 0; m < GameState.layers.length; ++m) {
			if (GameState.layers[m].id == rId) {
				final Role j = GameState.layers[m];
				j.visible = false;
				j.x = 1000;
				GameState.backLayers[0] = GameState.layers[0];
				for (int k = 0; k < GameState.backLayers.length; ++k) {
					ve.addElement(GameState.backLayers[k]);
				}
				ve.addElement(j);
				GameState.backLayers = new Role[ve.size()];
				for (int l = 0; l < GameState.backLayers.length; ++l) {
					GameState.backLayers[l] = (Role) ve.elementAt(l);
				}
			}
		}
	}

	/**
	 * Same scheme for frontLayers, the reserve. An id already present is ignored. Otherwise the
	 * role is hidden, parked at x 1000 and appended after slot 0 is reset to layers[0]; with three
	 * entries present, the role is first marked not enabled.
	 */
	public static void addToParty(final int rId) {
		for (int a = 0; a < GameState.frontLayers.length; ++a) {
			if (GameState.frontLayers[a].id == rId) {
				return;
			}
		}
		if (GameState.frontLayers.length == 3) {
			GameState.layers[rId - 1].enabled = false;
		}
		Vector ve = new Vector();
		for (int m = 0; m < GameState.layers.length; ++m) {
			if (GameState.layers[m].id == rId) {
				final Role j = GameState.layers[m];
				j.visible = false;
				j.x = 1000;
				GameState.frontLayers[0] = GameState.layers[0];
				for (int k = 0; k < GameState.frontLayers.length; ++k) {
					ve.addElement(GameState.frontLayers[k]);
				}
				ve.addElement(j);
				GameState.frontLayers = new Role[ve.size()];
				for (int l = 0; l < GameState.frontLayers.length; ++l) {
					GameState.frontLayers[l] = (Role) ve.elementAt(l);
				}
			}
		}
	}

	/**
	 * Role 1 is never removed; asking for it makes every other reserve role visible on the map
	 * instead. Any other id is removed from the party and from the reserve, and its role is made
	 * visible.
	 */
	public static void removeFromParty(final int rId) {
		if (rId == 1) {
			for (int i = 0; i < GameState.frontLayers.length; ++i) {
				if (GameState.frontLayers[i].id != rId) {
					GameState.layers[GameState.frontLayers[i].id - 1].visible = true;
				}
			}
			return;
		}
		Vector ve = new Vector();
		for (int j = 0; j < GameState.backLayers.length; ++j) {
			ve.addElement(GameState.backLayers[j]);
		}
		for (int k = 0; k < ve.size(); ++k) {
			if (((Role) ve.elementAt(k)).id == rId) {
				ve.removeElementAt(k);
				GameState.layers[rId - 1].visible = true;
			}
		}
		GameState.backLayers = new Role[ve.size()];
		for (int l = 0; l < GameState.backLayers.length; ++l) {
			GameState.backLayers[l] = (Role) ve.elementAt(l);
		}
		removeFromReserve(rId);
	}

	private static void removeFromReserve(final int rId) {
		Vector ve = new Vector();
		for (int j = 0; j < GameState.frontLayers.length; ++j) {
			ve.addElement(GameState.frontLayers[j]);
		}
		for (int k = 0; k < ve.size(); ++k) {
			if (((Role) ve.elementAt(k)).id == rId) {
				ve.removeElementAt(k);
				GameState.layers[rId - 1].visible = true;
			}
		}
		GameState.frontLayers = new Role[ve.size()];
		for (int l = 0; l < GameState.frontLayers.length; ++l) {
			GameState.frontLayers[l] = (Role) ve.elementAt(l);
		}
	}

	/**
	 * Three-leg NPC walk: the first leg starts now, and npcMode 3 lets run chain the rest.
	 */
	public final void startNpcThreeLegs(final int npcId, final int direction, final int length, final int nextDir,
			final int nextLength, final int thirdDir, final int thirdLength, final int cameraFlag, final int step,
			final int finalDir) {
		this.startNpc(npcId, direction, length, cameraFlag, step, finalDir);
		GameCanvas.npcMode = 3;
		this.npcNextDir = nextDir;
		this.npcNextLength = nextLength;
		this.npcThirdDir = thirdDir;
		this.npcThirdLength = thirdLength;
		this.npcFinalDir = finalDir;
	}

	public final void startNpcTwoLegs(final int npcId, final int direction, final int length, final int nextDir,
			final int nextLength, final int cameraFlag, final int step, final int finalDir) {
		// startNpcTwoLegs's first leg passes direction - 1 as its final facing. This value is
		// overwritten before it is used, because npcFinalDir is reassigned below.
		this.startNpc(npcId, direction, length, cameraFlag, step, direction - 1);
		GameCanvas.npcMode = 2;
		this.npcNextDir = nextDir;
		this.npcNextLength = nextLength;
		this.npcFinalDir = finalDir;
	}

	/**
	 * Starts one NPC leg for the group npcId. Direction 1 to 4 becomes walking action 3, 1, 5, 7;
	 * any other value keeps the previous npcDir. A non-zero cameraFlag makes the camera follow.
	 * State 9 with subState 2 begins only when focusSprite is set, which includes an NPC chosen
	 * earlier.
	 */
	public final void startNpc(final int npcId, final int direction, final int length, final int cameraFlag,
			final int step, final int finalDir) {
		this.npcId = npcId;
		switch (direction) {
		case 1: {
			this.npcDir = 3;
			break;
		}
		case 2: {
			this.npcDir = 1;
			break;
		}
		case 3: {
			this.npcDir = 5;
			break;
		}
		case 4: {
			this.npcDir = 7;
			break;
		}
		default:
			break;
		}
		this.npcFinalDir = finalDir;
		this.npcLength = length;
		this.npcCameraFlag = cameraFlag;
		this.npcProgress = 0;
		this.npcStep = step;
		GameCanvas.npcMode = 1;
		if (this.npcCameraFlag == 0) {
			this.npcReverse = false;
		} else {
			this.npcReverse = true;
		}
		// If several NPCs share the npc id, the last match wins. If there is no match,
		// focusSprite keeps its previous value.
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].group == npcId) {
				this.focusSprite = GameState.npcs[i];
			}
		}
		if (this.focusSprite != null) {
			if (this.focusSprite.sprite.getAction() != this.npcDir) {
				this.focusSprite.setAction(this.npcDir);
			}
			GameCanvas.subState = 2;
			GameCanvas.state = 9;
		}
	}

	/**
	 * Maps a final direction (1 up, 2 down, 3 left, 4 right) to standing action 2, 0, 4, 6. Other
	 * values leave npcDir unchanged.
	 */
	private void setNpcDir(final int n) {
		switch (n) {
		case 1: {
			this.npcDir = 2;
			return;
		}
		case 2: {
			this.npcDir = 0;
			return;
		}
		case 3: {
			this.npcDir = 4;
			return;
		}
		case 4: {
			this.npcDir = 6;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Moves focusSprite one npcStep in npcDir. When the camera follows, it scrolls with the NPC
	 * only once the NPC is at least 3 px past the screen centre in that direction and the camera
	 * has 4 px of room. The leg ends when npcProgress reaches npcLength + npcStep; the NPC then
	 * takes its final standing pose, its map entity is refreshed at the new spot, and control
	 * returns to walking and the script.
	 */
	private void stepNpc() {
		if (this.npcProgress < this.npcLength + this.npcStep) {
			switch (this.npcDir) {
			case 1: {
				if (this.npcReverse) {
					if (this.focusSprite.y - GameState.renderer.cameraY >= (GameState.screenHeight >> 1) + 3
							&& GameState.renderer.cameraY + 4 <= GameState.renderer.getHeight()
									- GameState.screenHeight) {
						GameState.renderer.scroll(0, this.npcStep);
						this.focusSprite.move(0, this.npcStep);
						break;
					}
					this.focusSprite.move(0, this.npcStep);
					break;
				} else {
					this.focusSprite.move(0, this.npcStep);
					break;
				}
			}
			case 3: {
				if (this.npcReverse) {
					if (this.focusSprite.y - GameState.renderer.cameraY <= (GameState.screenHeight >> 1) - 3
							&& GameState.renderer.cameraY - 4 >= 0) {
						GameState.renderer.scroll(0, -this.npcStep);
						this.focusSprite.move(0, -this.npcStep);
						break;
					}
					this.focusSprite.move(0, -this.npcStep);
					break;
				} else {
					this.focusSprite.move(0, -this.npcStep);
					break;
				}
			}
			case 5: {
				if (this.npcReverse) {
					if (this.focusSprite.x - GameState.renderer.cameraX <= (GameState.screenWidth >> 1) - 3
							&& GameState.renderer.cameraX - 4 >= 0) {
						GameState.renderer.scroll(-this.npcStep, 0);
						this.focusSprite.move(-this.npcStep, 0);
						break;
					}
					this.focusSprite.move(-this.npcStep, 0);
					break;
				} else {
					this.focusSprite.move(-this.npcStep, 0);
					break;
				}
			}
			case 7: {
				if (this.npcReverse) {
					if (this.focusSprite.x - GameState.renderer.cameraX >= (GameState.screenWidth >> 1) + 3
							&& GameState.renderer.cameraX + 4 <= GameState.renderer.getWidth()
									- GameState.screenWidth) {
						GameState.renderer.scroll(this.npcStep, 0);
					}
					this.focusSprite.move(this.npcStep, 0);
					break;
				} else {
					this.focusSprite.move(this.npcStep, 0);
					break;
				}
			}
			default:
				break;
			}
			this.npcProgress += this.npcStep;
			return;
		}
		this.npcStep = 0;
		this.setNpcDir(this.npcFinalDir);
		this.focusSprite.setAction(this.npcDir);
		GameState.renderer.refreshEntity(GameState.renderer.mapId, this.focusSprite.entityId);
		GameCanvas.state = 1;
		GameCanvas.subState = 0;
	}

	/**
	 * Moves the first NPC of group npcId to (x, y), turns it to direction 1 to 4 and refreshes its
	 * map entity. Later NPCs of the same group are left alone.
	 */
	public final void placeNpc(final int npcId, final int x, final int y, final int direction) {
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].group == npcId) {
				GameState.npcs[i].x = x;
				GameState.npcs[i].y = y;
				this.setNpcDir(direction);
				GameState.npcs[i].setAction(this.npcDir);
				GameState.renderer.refreshEntity(GameState.renderer.mapId, GameState.npcs[i].entityId);
				return;
			}
		}
	}

	/**
	 * Turns the last NPC matching group npcId to the standing pose for direction. The state is not
	 * changed, so the script carries on.
	 */
	public final void turnNpc(final int npcId, final int direction) {
		this.setNpcDir(direction);
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].group == npcId) {
				this.focusSprite = GameState.npcs[i];
			}
		}
		if (this.focusSprite != null) {
			this.focusSprite.setAction(this.npcDir);
		}
	}

	/**
	 * For each monster inside the camera view: an active one takes its own move, and its spawn
	 * point is set to 10 px up and left of where it ended. Every such monster's position is then
	 * copied into the renderer's entities.
	 */
	private static void checkEntityHits() {
		for (int i = 0; i < GameState.monsters.length; ++i) {
			if (GameState.monsters[i].contains(GameState.renderer.cameraX, GameState.renderer.cameraY)) {
				if (GameState.monsters[i].active) {
					final Monster mon = GameState.monsters[i];
					mon.move();
					mon.spawnX = mon.x - 10;
					mon.spawnY = mon.y - 10;
				}
				GameState.renderer.syncEntityPositions(GameState.monsters[i]);
			}
		}
	}

	/**
	 * Plays every queued move one step per frame. Each step re-arms the single-leg routine (stepTo
	 * or startNpc), which resets moveDist or npcProgress to 0, so the moving branch of walkStep or
	 * stepNpc always runs and walkers[i].progress is the real counter. A move goes on while
	 * progress is at most distance + step: distance 30 at step 6 moves at 0, 6, ... 36, seven
	 * steps or 42 px, and then step becomes 0 to mark it done.
	 */
	private void updateMoves() {
		if (this.followingHero) {
			for (int i = 0; i < this.walkerCount; ++i) {
				if (this.walkers[i].actorId != 0) {
					if (this.walkers[i].kind == 0) {
						if (this.walkers[i].progress <= this.walkers[i].distance + this.walkers[i].step) {
							this.stepTo(this.walkers[i].actorId, this.walkers[i].direction, this.walkers[i].distance,
									this.walkers[i].step, this.walkers[i].finalDir);
							this.walkStep();
							this.walkers[i].progress += this.walkers[i].step;
						} else {
							this.walkers[i].step = 0;
							switch (this.walkers[i].finalDir) {
							case 1: {
								GameCanvas.heroDir = 2;
								break;
							}
							case 2: {
								GameCanvas.heroDir = 0;
								break;
							}
							case 3: {
								GameCanvas.heroDir = 4;
								break;
							}
							case 4: {
								GameCanvas.heroDir = 6;
								break;
							}
							default:
								break;
							}
							GameState.layers[this.walkers[i].actorId - 1].setState(GameCanvas.heroDir);
						}
					} else if (this.walkers[i].progress <= this.walkers[i].distance + this.walkers[i].step) {
						this.startNpc(this.walkers[i].actorId, this.walkers[i].direction, this.walkers[i].distance,
								this.walkers[i].cameraFlag, this.walkers[i].step, this.walkers[i].finalDir);
						this.stepNpc();
						this.walkers[i].progress += this.walkers[i].step;
					} else {
						this.walkers[i].step = 0;
					}
				}
			}
			// stepTo and startNpc switch state to 8 or 9; setting it back to 11 keeps the group in
			// this routine.
			GameCanvas.state = 11;
		}
		// allSettled ends true only when every walker has step 0. With no walkers it keeps its
		// previous value.
		for (int i = 0; i < this.walkerCount; ++i) {
			if (this.walkers[i].step != 0) {
				this.allSettled = false;
				break;
			}
			this.allSettled = true;
		}
		// When all moves are done, NPC moves take their final facing, the slots are cleared for
		// reuse, and the script resumes.
		if (this.allSettled) {
			for (int i = 0; i < this.walkerCount; ++i) {
				if (this.walkers[i].kind == 1) {
					this.turnNpc(this.walkers[i].actorId, this.walkers[i].finalDir);
				}
				this.walkers[i].actorId = 0;
				this.walkers[i].progress = 0;
				this.walkers[i].distance = 0;
			}
			if (this.eventId != 0 && this.focusSprite != null) {
				GameState.renderer.refreshEntity(GameState.renderer.mapId, this.focusSprite.entityId);
			}
			this.walkerCount = 0;
			GameCanvas.subState = 0;
			GameCanvas.state = 1;
		}
	}

	/**
	 * Flying needs flyMode 1 on the current map's entry in mapSets. Otherwise a message is shown
	 * and nothing else changes.
	 */
	public static void tryFly() {
		if (GameState.mapSets.get(GameState.renderer.mapId).flyMode == 1) {
			GameCanvas.flying = true;
			GameCanvas.stepCount = 0;
			return;
		}
		showDialog("这里不能飞行!", false);
	}

	public static void cancelFly() {
		GameCanvas.flying = false;
	}

	/**
	 * Moves role actorIndex one stepSize in heroDir, handling collisions, camera follow and step
	 * triggers. The sprite is first switched to heroDir at frame 0 if it differs. dx and dy are
	 * the role's screen position before the move.
	 */
	private void moveHero() {
		if (GameState.layers[GameCanvas.actorIndex - 1].sprite.getAction() != GameCanvas.heroDir) {
			GameState.layers[GameCanvas.actorIndex - 1].setState(GameCanvas.heroDir);
			GameState.layers[GameCanvas.actorIndex - 1].sprite.setFrame(0);
		}
		final int dx = GameState.layers[GameCanvas.actorIndex - 1].x - GameState.renderer.cameraX;
		final int dy = GameState.layers[GameCanvas.actorIndex - 1].y - GameState.renderer.cameraY;

		// For each direction, the hitbox is probed one step ahead (findInteractable on foot,
		// findFlaggedEntity when flying). If nothing is found, the role moves, and the camera
		// scrolls too while the role is in the follow band and the camera has room. On type 18 the
		// role does not move. On types 1 and 4, on foot with one side free, the role hops sideways
		// past the obstacle's edge; anything else moves it up to the obstacle's edge. An NPC that
		// was hit becomes targetSprite.
		switch (GameCanvas.heroDir) {
		case 1: {
			this.heroRect = GameState.layers[GameCanvas.actorIndex - 1].getHitBox();
			if (!GameCanvas.flying) {
				this.hitEntry = GameState.renderer.findInteractable(this.heroRect.x, this.heroRect.y + this.stepSize,
						this.heroRect.width, this.heroRect.height);
			} else {
				this.hitEntry = GameState.renderer.findFlaggedEntity(this.heroRect.x, this.heroRect.y + this.stepSize,
						this.heroRect.width, this.heroRect.height);
			}
			if (this.hitEntry == null) {
				// Moving down: above the band the role walks alone; once dy is inside it, both
				// role and camera move, so dy then stays fixed. The band runs from half the screen
				// height to tilesAhead * stepSize - 1 px beyond it: with a 320 px screen and step
				// 6, that is 160 to 195.
				if (dy <= (GameState.screenHeight >> 1) + (this.tilesAhead * this.stepSize - 1)
						&& dy >= GameState.screenHeight >> 1
						&& GameState.renderer.cameraY + this.stepSize <= GameState.renderer.getHeight()
								- GameState.screenHeight) {
					GameState.renderer.scroll(0, this.stepSize);
					GameState.layers[GameCanvas.actorIndex - 1].move(0, this.stepSize);
					break;
				}
				GameState.layers[GameCanvas.actorIndex - 1].move(0, this.stepSize);
				break;
			}
			if (this.hitEntry == null || this.hitEntry.type == 18) {
				break;
			}
			// slide around the corner of the obstacle when the side is free
			if (!GameCanvas.flying
					&& GameState.renderer.findEntity(this.heroRect.x + 10, this.heroRect.y + this.stepSize,
							this.heroRect.width, this.heroRect.height) == null
					&& (this.hitEntry.type == 1 || this.hitEntry.type == 4)) {
				// Hop right: x becomes the obstacle's right edge plus 1 plus half the hitbox
				// width. With the obstacle at x 100, width 32, a hitbox 16 wide and the role at x
				// 120, the shift is 100 + 32 + 1 + 8 - 120 = 21, to x 141.
				final int i = this.hitEntry.x + this.hitEntry.width + 1 + this.heroRect.width / 2
						- GameState.layers[GameCanvas.actorIndex - 1].x;
				if (dx <= (GameState.screenWidth >> 1) + this.tilesAheadPx + i
						&& dx >= (GameState.screenWidth >> 1) - this.tilesAheadPx - i
						&& GameState.renderer.cameraX + i <= GameState.renderer.getWidth() - GameState.screenWidth) {
					GameState.renderer.scroll(i, 0);
					GameState.layers[GameCanvas.actorIndex - 1].move(i, 0);
				} else {
					if (dx <= (GameState.screenWidth >> 1) + this.tilesAheadPx + i
							&& dx >= (GameState.screenWidth >> 1) - this.tilesAheadPx - i
							&& GameState.renderer.cameraX + i <= GameState.renderer.getWidth() - GameState.screenWidth) {
						GameState.renderer.scroll(i, 0);
					}
					GameState.layers[GameCanvas.actorIndex - 1].move(i, 0);
				}
			} else if (!GameCanvas.flying
					&& GameState.renderer.findEntity(this.heroRect.x - 10, this.heroRect.y + this.stepSize,
							this.heroRect.width, this.heroRect.height) == null
					&& (this.hitEntry.type == 1 || this.hitEntry.type == 4)) {
				// Hop left: the shift is the distance from x to the obstacle's left edge minus 1
				// minus half the hitbox width.
				final int i = Math.abs(this.hitEntry.x - 1 - this.heroRect.width / 2
						- GameState.layers[GameCanvas.actorIndex - 1].x);
				if (dx <= (GameState.screenWidth >> 1) + this.tilesAheadPx + i
						&& dx >= (GameState.screenWidth >> 1) - this.tilesAheadPx - i
						&& GameState.renderer.cameraX - i >= 0) {
					GameState.renderer.scroll(-i, 0);
					GameState.layers[GameCanvas.actorIndex - 1].move(-i, 0);
				} else {
					if (dx <= (GameState.screenWidth >> 1) + this.tilesAheadPx + i
							&& dx >= (GameState.screenWidth >> 1) - this.tilesAheadPx - i
							&& GameState.renderer.cameraX - i >= 0) {
						GameState.renderer.scroll(-i, 0);
					}
					GameState.layers[GameCanvas.actorIndex - 1].move(-i, 0);
				}
			} else {
				// Close the gap: move down by the obstacle's top minus the hitbox's bottom. With
				// the obstacle at y 200 and a hitbox at y 170 with height 20, that is 10 px, so
				// the box ends touching the obstacle.
				if (dy <= (GameState.screenHeight >> 1) + (this.hitEntry.y - this.heroRect.y - this.heroRect.height - 1)
						&& dy >= (GameState.screenHeight >> 1)
								- (this.hitEntry.y - this.heroRect.y - this.heroRect.height - 1)
						&& GameState.renderer.cameraY + (this.hitEntry.y - this.heroRect.y
								- this.heroRect.height) <= GameState.renderer.getHeight() - GameState.screenHeight) {
					GameState.renderer.scroll(0, this.hitEntry.y - this.heroRect.y - this.heroRect.height);
				}
				GameState.layers[GameCanvas.actorIndex - 1].move(0,
						this.hitEntry.y - this.heroRect.y - this.heroRect.height);
			}
			// The last NPC whose entity was hit gets the marker in paint.
			for (int j = 0; j < GameState.npcs.length; ++j) {
				if (this.hitEntry != null && GameState.npcs[j].entityId == this.hitEntry.id) {
					GameCanvas.targetSprite = GameState.npcs[j];
				}
			}
			break;
		}
		// Up mirrors down: the probe sits one step above, the band runs from the centre up to
		// tilesAhead * stepSize - 1 px above it, and the camera needs cameraY - stepSize >= 0.
		case 3: {
			this.heroRect = GameState.layers[GameCanvas.actorIndex - 1].getHitBox();
			if (!GameCanvas.flying) {
				this.hitEntry = GameState.renderer.findInteractable(this.heroRect.x, this.heroRect.y - this.stepSize,
						this.heroRect.width, this.heroRect.height);
			} else {
				this.hitEntry = GameState.renderer.findFlaggedEntity(this.heroRect.x, this.heroRect.y - this.stepSize,
						this.heroRect.width, this.heroRect.height);
			}
			if (this.hitEntry == null) {
				if (dy <= GameState.screenHeight >> 1
						&& dy >= (GameState.screenHeight >> 1) - (this.tilesAhead * this.stepSize - 1)
						&& GameState.renderer.cameraY - this.stepSize >= 0) {
					GameState.renderer.scroll(0, -this.stepSize);
					GameState.layers[GameCanvas.actorIndex - 1].move(0, -this.stepSize);
					break;
				}
				GameState.layers[GameCanvas.actorIndex - 1].move(0, -this.stepSize);
				break;
			}
			if (this.hitEntry == null || this.hitEntry.type == 18) {
				break;
			}
			if (!GameCanvas.flying
					&& GameState.renderer.findEntity(this.heroRect.x + 10, this.heroRect.y - this.stepSize,
							this.heroRect.width, this.heroRect.height) == null
					&& (this.hitEntry.type == 1 || this.hitEntry.type == 4)) {
				System.out.println("向右");
				final int i = this.hitEntry.x + this.hitEntry.width + 1 + this.heroRect.width / 2
						- GameState.layers[GameCanvas.actorIndex - 1].x;
				if (dx <= (GameState.screenWidth >> 1) + this.tilesAheadPx + i
						&& dx >= (GameState.screenWidth >> 1) - this.tilesAheadPx - i
						&& GameState.renderer.cameraX + i <= GameState.renderer.getWidth() - GameState.screenWidth) {
					GameState.renderer.scroll(i, 0);
					GameState.layers[GameCanvas.actorIndex - 1].move(i, 0);
				} else {
					if (dx <= (GameState.screenWidth >> 1) + this.tilesAheadPx + i
							&& dx >= (GameState.screenWidth >> 1) - this.tilesAheadPx - i
							&& GameState.renderer.cameraX + i <= GameState.renderer.getWidth()
									- GameState.screenWidth) {
						GameState.renderer.scroll(i, 0);
					}
					GameState.layers[GameCanvas.actorIndex - 1].move(i, 0);
				}
			} else if (!GameCanvas.flying
					&& GameState.renderer.findEntity(this.heroRect.x - 10, this.heroRect.y - this.stepSize,
							this.heroRect.width, this.heroRect.height) == null
					&& (this.hitEntry.type == 1 || this.hitEntry.type == 4)) {
				System.out.println("向左");
				final int i = Math.abs(this.hitEntry.x - 1 - this.heroRect.width / 2
						- GameState.layers[GameCanvas.actorIndex - 1].x);
				if (dx <= (GameState.screenWidth >> 1) + this.tilesAheadPx + i
						&& dx >= (GameState.screenWidth >> 1) - this.tilesAheadPx - i
						&& GameState.renderer.cameraX - i >= 0) {
					GameState.renderer.scroll(-i, 0);
					GameState.layers[GameCanvas.actorIndex - 1].move(-i, 0);
				} else {
					if (dx <= (GameState.screenWidth >> 1) + this.tilesAheadPx + i
							&& dx >= (GameState.screenWidth >> 1) - this.tilesAheadPx - i
							&& GameState.renderer.cameraX - i >= 0) {
						GameState.renderer.scroll(-i, 0);
					}
					GameState.layers[GameCanvas.actorIndex - 1].move(-i, 0);
				}
			} else {
				if (dy <= (GameState.screenHeight >> 1) + (this.heroRect.y - this.hitEntry.y - this.hitEntry.height - 1)
						&& dy >= (GameState.screenHeight >> 1)
								- (this.heroRect.y - this.hitEntry.y - this.hitEntry.height - 1)
						&& GameState.renderer.cameraY
								- (this.heroRect.y - this.hitEntry.y - this.hitEntry.height) >= 0) {
					GameState.renderer.scroll(0, -(this.heroRect.y - this.hitEntry.y - this.hitEntry.height));
				}
				GameState.layers[GameCanvas.actorIndex - 1].move(0,
						-(this.heroRect.y - this.hitEntry.y - this.hitEntry.height));
			}
			for (int j = 0; j < GameState.npcs.length; ++j) {
				if (this.hitEntry != null && GameState.npcs[j].entityId == this.hitEntry.id) {
					GameCanvas.targetSprite = GameState.npcs[j];
				}
			}
			break;
		}
		// Left uses the same scheme on x. A blocked step tries a hop 10 px down, then up, with the
		// shift computed from the obstacle's bottom or top and the full hitbox height.
		case 5: {
			this.heroRect = GameState.layers[GameCanvas.actorIndex - 1].getHitBox();
			if (!GameCanvas.flying) {
				this.hitEntry = GameState.renderer.findInteractable(this.heroRect.x - this.stepSize, this.heroRect.y,
						this.heroRect.width, this.heroRect.height);
			} else {
				this.hitEntry = GameState.renderer.findFlaggedEntity(this.heroRect.x - this.stepSize, this.heroRect.y,
						this.heroRect.width, this.heroRect.height);
			}
			if (this.hitEntry == null) {
				if (dx <= GameState.screenWidth >> 1
						&& dx >= (GameState.screenWidth >> 1) - (this.tilesAhead * this.stepSize - 1)
						&& GameState.renderer.cameraX - this.stepSize >= 0) {
					GameState.renderer.scroll(-this.stepSize, 0);
					GameState.layers[GameCanvas.actorIndex - 1].move(-this.stepSize, 0);
					break;
				}
				GameState.layers[GameCanvas.actorIndex - 1].move(-this.stepSize, 0);
				break;
			}
			if (this.hitEntry == null || this.hitEntry.type == 18) {
				break;
			}
			if (!GameCanvas.flying
					&& GameState.renderer.findEntity(this.heroRect.x - this.stepSize, this.heroRect.y + 10,
							this.heroRect.width, this.heroRect.height) == null
					&& (this.hitEntry.type == 1 || this.hitEntry.type == 4)) {
				final int i = this.hitEntry.y + this.hitEntry.height + 1 + this.heroRect.height
						- GameState.layers[GameCanvas.actorIndex - 1].y;
				if (dy <= (GameState.screenHeight >> 1) + this.tilesAheadPx + i
						&& dy >= (GameState.screenHeight >> 1) - this.tilesAheadPx - i
						&& GameState.renderer.cameraY + i <= GameState.renderer.getHeight() - GameState.screenHeight) {
					GameState.renderer.scroll(0, i);
					GameState.layers[GameCanvas.actorIndex - 1].move(0, i);
				} else {
					if (dy <= (GameState.screenHeight >> 1) + this.tilesAheadPx + i
							&& dy >= (GameState.screenHeight >> 1) - this.tilesAheadPx - i
							&& GameState.renderer.cameraY + i <= GameState.renderer.getHeight() - GameState.screenHeight) {
						GameState.renderer.scroll(0, i);
					}
					GameState.layers[GameCanvas.actorIndex - 1].move(0, i);
				}
			} else if (!GameCanvas.flying
					&& GameState.renderer.findEntity(this.heroRect.x - this.stepSize, this.heroRect.y - 10,
							this.heroRect.width, this.heroRect.height) == null
					&& (this.hitEntry.type == 1 || this.hitEntry.type == 4)) {
				final int i = Math.abs(this.hitEntry.y - 1 - this.heroRect.height
						- GameState.layers[GameCanvas.actorIndex - 1].y);
				if (dy <= (GameState.screenHeight >> 1) + this.tilesAheadPx + i
						&& dy >= (GameState.screenHeight >> 1) - this.tilesAheadPx - i
						&& GameState.renderer.cameraY - i >= 0) {
					GameState.renderer.scroll(0, -i);
					GameState.layers[GameCanvas.actorIndex - 1].move(0, -i);
				} else {
					if (dy <= (GameState.screenHeight >> 1) + this.tilesAheadPx + i
							&& dy >= (GameState.screenHeight >> 1) - this.tilesAheadPx - i
							&& GameState.renderer.cameraY - i >= 0) {
						GameState.renderer.scroll(0, -i);
					}
					GameState.layers[GameCanvas.actorIndex - 1].move(0, -i);
				}
			} else {
				if (dx <= (GameState.screenWidth >> 1) + (this.heroRect.x - this.hitEntry.x - this.hitEntry.width) - 1
						&& dx >= (GameState.screenWidth >> 1)
								- (this.heroRect.x - this.hitEntry.x - this.hitEntry.width - 1)
						&& GameState.renderer.cameraX
								- (this.heroRect.x - this.hitEntry.x - this.hitEntry.width) >= 0) {
					GameState.renderer.scroll(-(this.heroRect.x - this.hitEntry.x - this.hitEntry.width), 0);
				}
				GameState.layers[GameCanvas.actorIndex - 1]
						.move(-(this.heroRect.x - this.hitEntry.x - this.hitEntry.width), 0);
			}
			for (int j = 0; j < GameState.npcs.length; ++j) {
				if (this.hitEntry != null && GameState.npcs[j].entityId == this.hitEntry.id) {
					GameCanvas.targetSprite = GameState.npcs[j];
				}
			}
			break;
		}
		// Right mirrors left, with the camera limited to the map width minus the screen width.
		case 7: {
			this.heroRect = GameState.layers[GameCanvas.actorIndex - 1].getHitBox();
			if (!GameCanvas.flying) {
				this.hitEntry = GameState.renderer.findInteractable(this.heroRect.x + this.stepSize, this.heroRect.y,
						this.heroRect.width, this.heroRect.height);
			} else {
				this.hitEntry = GameState.renderer.findFlaggedEntity(this.heroRect.x + this.stepSize, this.heroRect.y,
						this.heroRect.width, this.heroRect.height);
			}
			if (this.hitEntry == null) {
				if (dx <= (GameState.screenWidth >> 1) + this.tilesAhead * this.stepSize - 1
						&& dx >= GameState.screenWidth >> 1
						&& GameState.renderer.cameraX + this.stepSize <= GameState.renderer.getWidth()
								- GameState.screenWidth) {
					GameState.renderer.scroll(this.stepSize, 0);
					GameState.layers[GameCanvas.actorIndex - 1].move(this.stepSize, 0);
					break;
				}
				GameState.layers[GameCanvas.actorIndex - 1].move(this.stepSize, 0);
				break;
			}
			if (this.hitEntry == null || this.hitEntry.type == 18) {
				break;
			}
			if (!GameCanvas.flying
					&& GameState.renderer.findEntity(this.heroRect.x + this.stepSize, this.heroRect.y + 10,
							this.heroRect.width, this.heroRect.height) == null
					&& (this.hitEntry.type == 1 || this.hitEntry.type == 4)) {
				final int i = this.hitEntry.y + this.hitEntry.height + 1 + this.heroRect.height
						- GameState.layers[GameCanvas.actorIndex - 1].y;
				if (dy <= (GameState.screenHeight >> 1) + this.tilesAheadPx + i
						&& dy >= (GameState.screenHeight >> 1) - this.tilesAheadPx - i
						&& GameState.renderer.cameraY + i <= GameState.renderer.getHeight() - GameState.screenHeight) {
					GameState.renderer.scroll(0, i);
					GameState.layers[GameCanvas.actorIndex - 1].move(0, i);
				} else {
					if (dy <= (GameState.screenHeight >> 1) + this.tilesAheadPx + i
							&& dy >= (GameState.screenHeight >> 1) - this.tilesAheadPx - i
							&& GameState.renderer.cameraY + i <= GameState.renderer.getHeight()
									- GameState.screenHeight) {
						GameState.renderer.scroll(0, i);
					}
					GameState.layers[GameCanvas.actorIndex - 1].move(0, i);
				}
			} else if (!GameCanvas.flying
					&& GameState.renderer.findEntity(this.heroRect.x + this.stepSize, this.heroRect.y - 10,
							this.heroRect.width, this.heroRect.height) == null
					&& (this.hitEntry.type == 1 || this.hitEntry.type == 4)) {
				final int i = Math.abs(this.hitEntry.y - 1 - this.heroRect.height / 2
						- GameState.layers[GameCanvas.actorIndex - 1].y);
				if (dy <= (GameState.screenHeight >> 1) + this.tilesAheadPx + i
						&& dy >= (GameState.screenHeight >> 1) - this.tilesAheadPx - i
						&& GameState.renderer.cameraY - i >= 0) {
					GameState.renderer.scroll(0, -i);
					GameState.layers[GameCanvas.actorIndex - 1].move(0, -i);
				} else {
					if (dy <= (GameState.screenHeight >> 1) + this.tilesAheadPx + i
							&& dy >= (GameState.screenHeight >> 1) - this.tilesAheadPx - i
							&& GameState.renderer.cameraY - i >= 0) {
						GameState.renderer.scroll(0, -i);
					}
					GameState.layers[GameCanvas.actorIndex - 1].move(0, -i);
				}
			} else {
				if (dx <= (GameState.screenWidth >> 1) + (this.hitEntry.x - this.heroRect.x - this.heroRect.width) - 1
						&& dx >= (GameState.screenWidth >> 1)
								- (this.hitEntry.x - this.heroRect.x - this.heroRect.width - 1)
						&& GameState.renderer.cameraX + (this.hitEntry.x - this.heroRect.x
								- this.heroRect.width) <= GameState.renderer.getWidth() - GameState.screenWidth) {
					GameState.renderer.scroll(this.hitEntry.x - this.heroRect.x - this.heroRect.width, 0);
				}
				GameState.layers[GameCanvas.actorIndex - 1]
						.move(this.hitEntry.x - this.heroRect.x - this.heroRect.width, 0);
			}
			for (int j = 0; j < GameState.npcs.length; ++j) {
				if (this.hitEntry != null && GameState.npcs[j].entityId == this.hitEntry.id) {
					GameCanvas.targetSprite = GameState.npcs[j];
				}
			}
			break;
		}
		default:
			break;
		}
		// step triggers: fire once when the hero enters a new trigger area
		if (!GameCanvas.flying) {
			this.heroRect = GameState.layers[0].getHitBox();
			this.hitEntry = GameState.renderer.findTriggerEntity(this.heroRect.x - 5, this.heroRect.y - 5,
					this.heroRect.width + 4, this.heroRect.height + 4);
			// The probe is the leader's hitbox moved 5 px up and left and grown by 4, so it
			// reaches 5 px past the top and left edges. On a new area (none before, or a different
			// id) the leader stops and, unless a script already fired this visit, the script jumps
			// to params[0] and takes over. Only type 2 areas are remembered in lastEntry; on other
			// types the stop repeats every frame, while triggered keeps the script from
			// restarting.
			if (this.hitEntry != null) {
				if (this.lastEntry == null) {
					stopLeaderWalking();
					if (!this.triggered) {
						GameCanvas.mapIndex = Integer.parseInt(this.hitEntry.params[0]);
						GameCanvas.interpreter.jumpTo((byte) GameCanvas.mapIndex);
						this.stepSize = 0;
						this.triggered = true;
						GameCanvas.subState = 0;
					}
					if (this.hitEntry.type == 2) {
						this.lastEntry = this.hitEntry;
						return;
					}
					this.lastEntry = null;
					return;
				}
				if (this.lastEntry.id != this.hitEntry.id) {
					stopLeaderWalking();
					if (!this.triggered) {
						GameCanvas.mapIndex = Integer.parseInt(this.hitEntry.params[0]);
						GameCanvas.interpreter.jumpTo((byte) GameCanvas.mapIndex);
						this.stepSize = 0;
						this.triggered = true;
						GameCanvas.subState = 0;
					}
					if (this.hitEntry.type == 2) {
						this.lastEntry = this.hitEntry;
						return;
					}
					this.lastEntry = null;
					return;
				}
			} else {
				// Standing on no trigger area re-arms them all.
				this.lastEntry = null;
				this.triggered = false;
			}
		}
	}

	/**
	 * Shows a dialog bubble and lets the state 2 overlay in paint draw it.
	 */
	public static void showPortraitBubble(final byte sprite, final int offsetX, final int offsetY, final byte color,
			final String name, final String text) {
		GameCanvas.dialogBox.show(sprite, offsetX, offsetY, color, name, text);
		GameCanvas.bubbleActive = true;
	}

	public static void showDialog(final String s, final boolean left) {
		GameCanvas.dialogBox.showMessage(s, left);
	}

	public static void startTypewriter(final String s) {
		GameCanvas.dialogBox.showTypewriter(s);
	}

	public static void showFullScreen(final String s) {
		DialogBox.showFullScreen(s);
	}

	/**
	 * member is a 1-based party slot. A skill already known is not added; otherwise it goes into
	 * the first empty (0) slot, and a full list is left as it is. Skills {3, 0, 0} learning 5
	 * become {3, 5, 0}; learning 3 changes nothing.
	 */
	public static void learnSkill(final int member, final int skillId) {
		final Role role = GameState.backLayers[member - 1];
		int x = skillId;
		for (int i = 0; i < role.skillIds.length; ++i) {
			if (role.skillIds[i] == x) {
				x = 0;
			}
		}
		for (int i = 0; i < role.skillIds.length; ++i) {
			if (role.skillIds[i] == 0 && x != 0) {
				role.skillIds[i] = (byte) x;
				x = 0;
			}
		}
	}

	public static void giveConsumable(final int itemId) {
		GameState.layers[0].inventory.addItem(itemId);
	}

	public static void giveEquipment(final int itemId) {
		GameState.layers[0].inventory.addGoods(itemId);
	}

	/**
	 * Grows GameState.monsters by one through a Vector copy; the new monster comes last.
	 */
	private static void addMonster(final int entityId, final int kind, final int x, final int y) {
		final Vector ve = new Vector();
		final Monster mon = new Monster(entityId, kind, x, y);
		for (int i = 0; i < GameState.monsters.length; ++i) {
			ve.addElement(GameState.monsters[i]);
		}
		ve.addElement(mon);
		GameState.monsters = new Monster[ve.size()];
		for (int i = 0; i < GameState.monsters.length; ++i) {
			GameState.monsters[i] = (Monster) ve.elementAt(i);
		}
	}

	/**
	 * Places the monster at the centre of the rectangle, then makes the rectangle its roaming
	 * area.
	 */
	private static void addEntityWithRect(final int entityId, final int kind, final int x, final int y,
			final int width, final int height) {
		final Vector ve = new Vector();
		final Monster mon = new Monster(entityId, kind, x + width / 2, y + height / 2);
		for (int i = 0; i < GameState.monsters.length; ++i) {
			ve.addElement(GameState.monsters[i]);
		}
		ve.addElement(mon);
		GameState.monsters = new Monster[ve.size()];
		for (int i = 0; i < GameState.monsters.length; ++i) {
			GameState.monsters[i] = (Monster) ve.elementAt(i);
		}
		updateEntityRects(entityId, x, y, width, height);
	}

	/**
	 * Works like addEntityWithRect, and also registers a map entity of the given type at the
	 * monster's spawn point with its hit size, with params p3, kind, x, y.
	 */
	public final void addEntityAt(final int type, final int newId, final int p3, final int kind, final int x,
			final int y, final int width, final int height) {
		final Vector ve = new Vector();
		final Monster mon = new Monster(newId, kind, x + width / 2, y + height / 2);
		for (int i = 0; i < GameState.monsters.length; ++i) {
			ve.addElement(GameState.monsters[i]);
		}
		ve.addElement(mon);
		GameState.monsters = new Monster[ve.size()];
		for (int i = 0; i < GameState.monsters.length; ++i) {
			GameState.monsters[i] = (Monster) ve.elementAt(i);
		}
		updateEntityRects(newId, x, y, width, height);
		this.scratchRect = new Rect(mon.spawnX, mon.spawnY, mon.hitWidth, mon.hitHeight);
		this.hitEntry = new unnamed.MapEntity((short) newId, (short) this.scratchRect.x, (short) this.scratchRect.y,
				(short) this.scratchRect.width, (short) this.scratchRect.height, (byte) type, new String[] {
						new StringBuffer().append(p3).toString(),
						new StringBuffer().append(kind).toString(),
						new StringBuffer().append(x).toString(),
						new StringBuffer().append(y).toString() });
		GameState.renderer.addActiveEntity(this.hitEntry);
		this.scratchRect = null;
		this.hitEntry = null;
	}

	/**
	 * Sets the roaming area of the monsters with entityId. Then, for each monster, it rebuilds
	 * blockRects from every other map entity plus the four 1 px edges of that monster's range,
	 * centred on its position. Range 100 x 60 at (300, 200) gives top (250, 170, 100, 1), left
	 * (250, 170, 1, 60), right (350, 170, 1, 60) and bottom (250, 230, 100, 1). blockRects is
	 * overwritten on each pass, so it ends holding the last monster's set.
	 */
	public static void updateEntityRects(final int entityId, final int newBoundsX, final int newBoundsY,
			final int newBoundsW, final int newBoundsH) {
		for (int i = 0; i < GameState.monsters.length; ++i) {
			if (GameState.monsters[i].entityId == entityId) {
				GameState.monsters[i].originX = newBoundsX;
				GameState.monsters[i].originY = newBoundsY;
				GameState.monsters[i].rangeX = newBoundsW;
				GameState.monsters[i].rangeY = newBoundsH;
			}
			final Monster mon = GameState.monsters[i];
			GameCanvas.mapEntities = GameState.renderer.getAllEntities();
			final Vector ve = new Vector();
			for (int j = 0; j < GameCanvas.mapEntities.length; ++j) {
				if (GameCanvas.mapEntities[j].id != mon.entityId) {
					GameCanvas.tmpRect = new Rect(GameCanvas.mapEntities[j].x, GameCanvas.mapEntities[j].y,
							GameCanvas.mapEntities[j].width, GameCanvas.mapEntities[j].height);
					ve.addElement(GameCanvas.tmpRect);
				}
			}
			if (mon.rangeX > 0 && mon.rangeY > 0) {
				GameCanvas.edgeRects = new Rect[4];
				GameCanvas.edgeRects[0] = new Rect(mon.x - mon.rangeX / 2, mon.y - mon.rangeY / 2, mon.rangeX, 1);
				GameCanvas.edgeRects[1] = new Rect(mon.x - mon.rangeX / 2, mon.y - mon.rangeY / 2, 1, mon.rangeY);
				GameCanvas.edgeRects[2] = new Rect(mon.x - mon.rangeX / 2 + mon.rangeX, mon.y - mon.rangeY / 2,
						1, mon.rangeY);
				GameCanvas.edgeRects[3] = new Rect(mon.x - mon.rangeX / 2, mon.y - mon.rangeY / 2 + mon.rangeY,
						mon.rangeX, 1);
				for (int k = 0; k < 4; ++k) {
					ve.addElement(GameCanvas.edgeRects[k]);
				}
				for (int k = 0; k < 4; ++k) {
					GameCanvas.edgeRects[k] = null;
				}
				GameCanvas.edgeRects = null;
			}
			GameCanvas.blockRects = new Rect[ve.size()];
			for (int k = 0; k < GameCanvas.blockRects.length; ++k) {
				GameCanvas.blockRects[k] = (Rect) ve.elementAt(k);
			}
			GameCanvas.mapEntities = null;
			GameCanvas.tmpRect = null;
		}
	}

	/**
	 * roleId is 1-based and direction is 1 to 4 as in setActorState. heroDir follows the new pose,
	 * so the next moveHero keeps it.
	 */
	public static void setActorPos(final int roleId, final int x, final int y, final int direction) {
		GameState.layers[roleId - 1].x = x;
		GameState.layers[roleId - 1].y = y;
		setActorState(roleId, direction);
		GameCanvas.heroDir = GameState.layers[roleId - 1].sprite.getAction();
	}

	/**
	 * Maps 1 up, 2 down, 3 left, 4 right to standing actions 2, 0, 4, 6. Other values change
	 * nothing except stepCount.
	 */
	public static void setActorState(final int roleId, final int state) {
		GameCanvas.stepCount = 0;
		switch (state) {
		case 1: {
			GameState.layers[roleId - 1].setState(2);
			return;
		}
		case 2: {
			GameState.layers[roleId - 1].setState(0);
			return;
		}
		case 3: {
			GameState.layers[roleId - 1].setState(4);
			return;
		}
		case 4: {
			GameState.layers[roleId - 1].setState(6);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Plays effect action emote over hero heroId in state 2; paint ends it.
	 */
	public final void showHeroEmote(final int heroId, final int emote) {
		this.focusIndex = heroId;
		this.focusStep = emote;
		GameCanvas.spriteActive = true;
		GameCanvas.state = 2;
		GameCanvas.subState = 2;
	}

	public final void blackoutOn() {
		this.blackout = true;
	}

	public final void blackoutOff() {
		this.blackout = false;
	}

	/**
	 * Starts the 11-frame flash that paint runs.
	 */
	public final void startBlink() {
		this.blinking = true;
		this.blackout = true;
		this.blinkTick = 0;
	}

	/**
	 * Plays action on the last NPC matching group npcId and waits (npcMode 0) until its animation
	 * is done.
	 */
	public final void setNpcAction(final int npcId, final int action) {
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].group == npcId) {
				this.focusSprite = GameState.npcs[i];
			}
		}
		if (this.focusSprite != null) {
			this.focusSprite.setAction(action);
			GameCanvas.npcMode = 0;
			GameCanvas.subState = 2;
			GameCanvas.state = 9;
		}
	}

	/**
	 * Swaps the role's sprite set: flag 1 loads /sp/brole, flag 0 /sp/role, and other flags do
	 * nothing. The role is hidden while the sprite is replaced.
	 */
	public static void setHeroSprite(final int roleID, final int flag) {
		System.out.println("roleID=" + roleID);
		if (flag == 1) {
			for (int i = 0; i < GameState.layers.length; ++i) {
				if (GameState.layers[i].id == roleID) {
					GameState.layers[i].visible = false;
					GameState.layers[i].sprite = null;
					GameState.layers[i].sprite = GfxUtil.loadSprite("/sp/brole", (byte) roleID);
					GameState.layers[i].visible = true;
				}
			}
			return;
		}
		if (flag == 0) {
			for (int i = 0; i < GameState.layers.length; ++i) {
				if (GameState.layers[i].id == roleID) {
					GameState.layers[i].visible = false;
					GameState.layers[i].sprite = null;
					GameState.layers[i].sprite = GfxUtil.loadSprite("/sp/role", (byte) roleID);
					GameState.layers[i].visible = true;
				}
			}
		}
	}

	/**
	 * Plays an effect at map position (x, y) through state 9; paint draws it and resumes the
	 * script when it is done.
	 */
	public final void setEffect(final int set, final int action, final int x, final int y) {
		this.effectSet = (byte) set;
		this.effectAction = (byte) action;
		this.effectTargetX = x;
		this.effectTargetY = y;
		GameCanvas.npcMode = 4;
		GameCanvas.state = 9;
		GameCanvas.subState = 2;
	}

	public static void giveGold(final int n) {
		GameState.layers[0].gold += n;
	}

	public static void takeGold(final int n) {
		GameState.layers[0].gold -= n;
	}

	public static void takeMaterial(final byte itemId) {
		GameState.layers[0].inventory.removeMaterial(itemId);
	}

	public static void setNpcEffect(final byte id, final byte effect) {
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].group == id) {
				GameState.npcs[i].effect = effect;
			}
		}
	}

	/**
	 * Adds n experience to each party member, with at most one level per call. When exp reaches
	 * nextExp the level rises, the surplus carries over, a message is shown and refreshStats runs.
	 * With exp 90, nextExp 100 and n 30, the member gains a level and keeps 20.
	 */
	public static void addLevelProgress(final int n) {
		for (int i = 0; i < GameState.backLayers.length; ++i) {
			GameState.backLayers[i].exp += n;
			if (GameState.backLayers[i].nextExp <= GameState.backLayers[i].exp) {
				GameState.backLayers[i].level++;
				final String s = String.valueOf(GameState.backLayers[i].name) + "到达" + GameState.backLayers[i].level;
				GameState.backLayers[i].exp = GameState.backLayers[i].exp - GameState.backLayers[i].nextExp;
				showDialog(s, false);
				GameState.backLayers[i].refreshStats();
			}
		}
	}

	public static void addPartyLevels(final int n) {
		for (int i = 0; i < GameState.backLayers.length; ++i) {
			GameState.backLayers[i].level += n;
		}
	}

	/**
	 * Stores every role's position, parks the map in state 0 and starts battle loading (phase 2).
	 * nextMap and variant reach BattleScene at progress 10.
	 */
	public final void enterBattle(final int nextMapIndex, final int flags) {
		for (int i = 0; i < GameState.layers.length; ++i) {
			GameState.savedX[i] = GameState.layers[i].x;
			GameState.savedY[i] = GameState.layers[i].y;
		}
		GameCanvas.subState = 1;
		GameCanvas.state = 0;
		this.nextMap = nextMapIndex;
		GameCanvas.variant = flags;
		GameCanvas.subState = 1;
		GameCanvas.state = 0;
		GameCanvas.screen = 5;
		GameCanvas.loadPhase = 2;
		System.gc();
	}

	/**
	 * Same entry, but with a 15-frame intro first; the battle-intro code in paint switches to
	 * loading.
	 */
	public final void enterBattleIntro(final int nextMapIndex, final int flags) {
		for (int i = 0; i < GameState.layers.length; ++i) {
			GameState.savedX[i] = GameState.layers[i].x;
			GameState.savedY[i] = GameState.layers[i].y;
		}
		GameCanvas.battleIntro = true;
		GameCanvas.subState = 1;
		GameCanvas.state = 0;
		this.nextMap = nextMapIndex;
		GameCanvas.variant = flags;
	}

	/**
	 * Builds a battle enemy from template eqId; template id 24 gets hero battle sprite 3,
	 * mirrored. Otherwise the enemy uses a copy of the sprite of an enemy already in the list with
	 * the same spriteId (the last match), and a new sprite is loaded only if none exists. The
	 * enemy is appended and marked not special.
	 */
	public static void addEnemy(final int eqId) {
		final Monster2 mon2 = new Monster2();
		mon2.id = GameState.enemyTemplates.get(eqId).id;
		mon2.name = GameState.enemyTemplates.get(eqId).name;
		mon2.level = GameState.enemyTemplates.get(eqId).level;
		mon2.hp = GameState.enemyTemplates.get(eqId).hp;
		mon2.skillId = GameState.enemyTemplates.get(eqId).skillId;
		mon2.dropItem1 = GameState.enemyTemplates.get(eqId).dropItem1;
		mon2.defense = GameState.enemyTemplates.get(eqId).defense;
		mon2.minDamage = GameState.enemyTemplates.get(eqId).minDamage;
		mon2.dropItem3 = GameState.enemyTemplates.get(eqId).dropItem3;
		mon2.dropRate2 = GameState.enemyTemplates.get(eqId).dropRate2;
		mon2.dropRate1 = GameState.enemyTemplates.get(eqId).dropRate1;
		mon2.dropItem2 = GameState.enemyTemplates.get(eqId).dropItem2;
		mon2.elementType = GameState.enemyTemplates.get(eqId).elementType;
		mon2.gold = GameState.enemyTemplates.get(eqId).gold;
		mon2.exp = GameState.enemyTemplates.get(eqId).exp;
		mon2.maxDamage = GameState.enemyTemplates.get(eqId).maxDamage;
		mon2.category = GameState.enemyTemplates.get(eqId).category;
		mon2.speed = GameState.enemyTemplates.get(eqId).speed;
		mon2.skillChance = GameState.enemyTemplates.get(eqId).skillChance;
		mon2.rank = GameState.enemyTemplates.get(eqId).rank;
		mon2.rarity = GameState.enemyTemplates.get(eqId).rarity;
		mon2.moveType = GameState.enemyTemplates.get(eqId).moveType;
		mon2.dropRate3 = GameState.enemyTemplates.get(eqId).dropRate3;
		mon2.aiType = GameState.enemyTemplates.get(eqId).aiType;
		mon2.spriteId = GameState.enemyTemplates.get(eqId).spriteId;
		mon2.maxHp = mon2.hp;
		if (mon2.id == 24) {
			mon2.spriteId = 100;
			mon2.battleSprite = GfxUtil.loadSprite("/sp/brole", (byte) 3);
			mon2.battleSprite.setTransform((byte) 1);
		}
		// reuse an already loaded sprite of the same enemy type
		for (int i = 0; i < GameState.enemies.length; ++i) {
			if (GameState.enemies[i].spriteId == mon2.spriteId) {
				mon2.battleSprite = new unnamed.AnimSprite(GameState.enemies[i].battleSprite);
			}
		}
		if (mon2.battleSprite == null) {
			mon2.battleSprite = GfxUtil.loadSprite("/sp/enemy", mon2.spriteId);
		}
		final Vector ve = new Vector();
		for (int j = 0; j < GameState.enemies.length; ++j) {
			ve.addElement(GameState.enemies[j]);
		}
		ve.addElement(mon2);
		GameState.enemies = new Monster2[ve.size()];
		for (int j = 0; j < GameState.enemies.length; ++j) {
			GameState.enemies[j] = (Monster2) ve.elementAt(j);
		}
		GameState.enemies[GameState.enemies.length - 1].special = false;
	}

	/**
	 * Bosses use template eqId + 17 and are marked special.
	 */
	public final void addBoss(final int eqId) {
		System.out.println("添加boss：" + (eqId + 17));
		addEnemy(eqId + 17);
		GameState.enemies[GameState.enemies.length - 1].special = true;
	}

	/**
	 * id is 1-based into layers.
	 */
	public static void setLeader(final byte id) {
		GameState.backLayers[0] = GameState.layers[id - 1];
	}

	/**
	 * Creates a role unless one with that id exists, and appends it. When it is the first role, it
	 * is also placed in slot 0 of the reserve and party arrays, which must already have at least
	 * one slot.
	 */
	public static void addHero(final int id, final int nn, final int lv) {
		for (int i = 0; i < GameState.layers.length; ++i) {
			if (id == GameState.layers[i].id) {
				return;
			}
		}
		final Vector ve = new Vector();
		final Role role = new Role(id, nn, lv);
		role.refreshStats();
		for (int j = 0; j < GameState.layers.length; ++j) {
			ve.addElement(GameState.layers[j]);
		}
		ve.addElement(role);
		GameState.layers = new Role[ve.size()];
		for (int j = 0; j < GameState.layers.length; ++j) {
			GameState.layers[j] = (Role) ve.elementAt(j);
		}
		if (GameState.layers.length == 1) {
			GameState.frontLayers[0] = GameState.layers[0];
		}
		if (GameState.layers.length == 1) {
			GameState.backLayers[0] = GameState.layers[0];
		}
		System.out.println("总英雄长度=" + GameState.layers.length);
	}

	/**
	 * Adds an NPC unless one with the same entity id exists.
	 */
	private static void addNpcTo(final int npcId, final int type, final int x, final int y, final int action,
			final int entityId) {
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].entityId == entityId) {
				return;
			}
		}
		final Vector ve = new Vector();
		final NpcSprite npcSprite = new NpcSprite(npcId, type, x, y, entityId);
		npcSprite.setAction(action);
		for (int j = 0; j < GameState.npcs.length; ++j) {
			ve.addElement(GameState.npcs[j]);
		}
		ve.addElement(npcSprite);
		GameState.npcs = new NpcSprite[ve.size()];
		for (int k = 0; k < GameState.npcs.length; ++k) {
			GameState.npcs[k] = (NpcSprite) ve.elementAt(k);
		}
	}

	/**
	 * Adds an NPC and a map entity for it. The entity's params (p3, npcId, npcType, x, y, action)
	 * match the layout onMissionStart reads for entities with type bit 0x2.
	 */
	public static void addNpcEntity(final int type, final int newId, final int p3, final int npcId,
			final int npcType, final int x, final int y, final int action) {
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].entityId == newId) {
				return;
			}
		}
		final Vector ve = new Vector();
		final NpcSprite npcSprite = new NpcSprite(npcId, npcType, x, y, newId);
		npcSprite.setAction(action);
		for (int j = 0; j < GameState.npcs.length; ++j) {
			ve.addElement(GameState.npcs[j]);
		}
		ve.addElement(npcSprite);
		GameState.npcs = new NpcSprite[ve.size()];
		for (int k = 0; k < GameState.npcs.length; ++k) {
			GameState.npcs[k] = (NpcSprite) ve.elementAt(k);
		}

		final Rect rect = new Rect(npcSprite.hitX, npcSprite.hitY, npcSprite.hitWidth, npcSprite.hitHeight);
		final unnamed.MapEntity me2 = new unnamed.MapEntity((short) newId, (short) rect.x, (short) rect.y,
				(short) rect.width, (short) rect.height, (byte) type, new String[] {
						new StringBuffer().append(p3).toString(),
						new StringBuffer().append(npcId).toString(),
						new StringBuffer().append(npcType).toString(),
						new StringBuffer().append(x).toString(),
						new StringBuffer().append(y).toString(),
						new StringBuffer().append(action).toString() });
		GameState.renderer.addActiveEntity(me2);
	}

	/**
	 * Removes every NPC of group id.
	 */
	public static void removeNpc(final int id) {
		final Vector ve = new Vector();
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].group != id) {
				ve.addElement(GameState.npcs[i]);
			}
		}
		GameState.npcs = new NpcSprite[ve.size()];
		for (int j = 0; j < GameState.npcs.length; ++j) {
			GameState.npcs[j] = (NpcSprite) ve.elementAt(j);
		}
	}

	/**
	 * Stops the monsters with that entity id and makes their map entity non-interactive;
	 * findEntityById must return an entity.
	 */
	public static void removeMonster(final int id) {
		for (int i = 0; i < GameState.monsters.length; ++i) {
			if (GameState.monsters[i].entityId == id) {
				GameState.monsters[i].active = false;
			}
		}
		GameState.renderer.findEntityById(GameState.renderer.mapId, id).interactive = false;
	}

	/**
	 * Plays action 1 on each NPC with that entity id, counts each one in statistics 13 and 14, and
	 * removes the entity from the map.
	 */
	public static void killNpc(final int id) {
		for (int i = 0; i < GameState.npcs.length; ++i) {
			if (GameState.npcs[i].entityId == id) {
				GameState.npcs[i].setAction(1);
				GameState.statistics[13]++;
				GameState.statistics[14]++;
			}
		}
		GameState.renderer.removeEntity(GameState.renderer.mapId, id);
	}

	public static void addStats() {
		GameState.statistics[15]++;
		GameState.statistics[16]++;
		GameState.statistics[17]++;
	}

	/**
	 * id is 1-based. A visible role plays action on its field sprite. A hidden role plays it on
	 * its battle sprite, and subState 2 pauses the script.
	 */
	public static void setHeroState(final int id, final int action) {
		if (!GameState.layers[id - 1].hidden) {
			GameState.layers[id - 1].setState(action);
			GameState.layers[id - 1].spriteDone = true;
			return;
		}
		GameState.layers[id - 1].battleSprite.setAction(action);
		GameState.layers[id - 1].spriteDone = false;
		GameCanvas.subState = 2;
	}

	/**
	 * State 12 hands keys and drawing to the shop until it changes state.
	 */
	public static void openShop(final int id, final int level) {
		GameState.shopMenu.open(id, level);
		GameCanvas.subState = 2;
		GameCanvas.state = 12;
	}

	/**
	 * id 0 shows /bg/1.png over the map; any other id removes it.
	 */
	public final void setBackground(final byte id) {
		if (id == 0) {
			this.backgroundImage = GfxUtil.loadImage("/bg/1.png");
			this.hasBackground = true;
			return;
		}
		this.hasBackground = false;
		if (this.backgroundImage != null) {
			this.backgroundImage = null;
		}
	}

	/**
	 * Draws everything on the map in painter's order. Before sorting, the list holds map objects,
	 * then monsters, NPCs and heroes; skipped counts the entries left out, so the kept ones stay
	 * packed at the front.
	 */
	private void drawEntities(final Graphics g) {
		this.skipped = 0;
		this.heroDrawCount = GameState.layers.length;
		this.npcCount = GameState.npcs.length;
		this.monsterCount = GameState.monsters.length;
		this.entityCount = GameState.renderer.mapObjects.length;
		this.totalDraw = this.heroDrawCount + this.npcCount + this.monsterCount + this.entityCount;
		if (this.drawables.length != this.totalDraw) {
			this.drawables = new Renderable[this.totalDraw];
		}
		// collect map objects, monsters, NPCs and heroes; off-screen objects and monsters are skipped
		for (int i = 0; i < this.totalDraw; ++i) {
			if (i < this.entityCount) {
				if (GameState.renderer.mapObjects[i].contains(GameState.renderer.cameraX, GameState.renderer.cameraY)) {
					this.drawables[i - this.skipped] = GameState.renderer.mapObjects[i];
				} else {
					++this.skipped;
				}
			} else if (i > this.entityCount - 1 && i < this.monsterCount + this.entityCount) {
				if (GameState.monsters[i - this.entityCount].contains(GameState.renderer.cameraX,
						GameState.renderer.cameraY)) {
					this.drawables[i - this.skipped] = GameState.monsters[i - this.entityCount];
				} else {
					++this.skipped;
				}
			} else if (i > this.entityCount + this.monsterCount - 1
					&& i < this.monsterCount + this.entityCount + this.npcCount) {
				this.drawables[i - this.skipped] = GameState.npcs[i - (this.entityCount + this.monsterCount)];
			} else {
				this.drawables[i - this.skipped] = GameState.layers[i
						- (this.monsterCount + this.entityCount + this.npcCount)];
				if (GameState.layers[i - (this.monsterCount + this.entityCount + this.npcCount)].id == 1) {
					this.playerIndex = i - this.skipped;
				}
			}
		}
		this.totalDraw -= this.skipped;
		// insertion sort by y, then x; while flying the player is not moved
		this.sortIndex = 1;
		// Insertion sort keeps equal entries in their order. An entity with a greater y is drawn
		// later, and so in front: y 120 covers y 100. For equal y, the one with the greater x is
		// drawn later.
		while (this.sortIndex < this.totalDraw) {
			this.insertPos = this.sortIndex;
			this.sortTemp = this.drawables[this.sortIndex];
			if (!GameCanvas.flying) {
				while (this.insertPos > 0 && (this.drawables[this.insertPos - 1].getY() > this.sortTemp.getY()
						|| (this.drawables[this.insertPos - 1].getY() == this.sortTemp.getY()
								&& this.drawables[this.insertPos - 1].getX() > this.sortTemp.getX()))) {
					this.drawables[this.insertPos] = this.drawables[this.insertPos - 1];
					--this.insertPos;
				}
			} else if (this.sortIndex != this.playerIndex) {
				while (this.insertPos > 0 && (this.drawables[this.insertPos - 1].getY() > this.sortTemp.getY()
						|| (this.drawables[this.insertPos - 1].getY() == this.sortTemp.getY()
								&& this.drawables[this.insertPos - 1].getX() > this.sortTemp.getX()))) {
					this.drawables[this.insertPos] = this.drawables[this.insertPos - 1];
					--this.insertPos;
				}
			}
			this.drawables[this.insertPos] = this.sortTemp;
			this.sortTemp = null;
			++this.sortIndex;
		}
		for (int i = 0; i < this.totalDraw; ++i) {
			this.drawables[i].draw(g, GameState.renderer.cameraX, GameState.renderer.cameraY);
		}
	}

	/**
	 * The transition is drawn on map frames until loadMap or loadMapAt clears it.
	 */
	public static void startSlide() {
		GameCanvas.transitionActive = true;
		GameCanvas.transitionStep = 0;
	}

	/**
	 * Eight pie slices start 45 degrees apart, and their sweep is (step + 1) * 9 with step rising
	 * by 2 per frame: 9, 27, 45 degrees. From the third frame the slices meet and the screen is
	 * black; from step 16 a plain black fill is drawn instead.
	 */
	private static void drawTransition(final Graphics g) {
		System.out.println("切换地图");
		if (GameCanvas.transitionStep < 15) {
			for (int i = 0; i < 8; ++i) {
				GfxUtil.fillPieSlice(BaseCanvas.screenWidth / 2 - 250, BaseCanvas.screenHeight / 2 + 250, 500, 500,
						i * 45, (GameCanvas.transitionStep + 1) * 9, true, 0, g);
			}
		} else {
			BaseCanvas.fillBackground(g, 0);
		}
		GameCanvas.transitionStep += 2;
	}

	/**
	 * Fade bars in state 9; paint moves them and resumes the script.
	 */
	public static void startFade() {
		GameCanvas.slideX = 0;
		GameCanvas.npcMode = 5;
		GameCanvas.state = 9;
		GameCanvas.subState = 2;
	}

	/**
	 * Letterbox bars; subState 2 holds the script until they reach barTarget.
	 */
	public final void startBars(final int barTarget, final int barStep) {
		this.letterbox = true;
		this.barHeight = 0;
		this.barTarget = barTarget;
		this.barStep = barStep;
		GameCanvas.subState = 2;
	}

	public final void stopBars() {
		this.letterbox = false;
		this.barHeight = 0;
	}

	/**
	 * Character portrait. Direction 1 enters from x -60; any other value slides it out from x 240.
	 * Ids 1 to 4 use the animated /p<n>.sprite with action animId, other ids a still /p<n>.png.
	 * The script waits until paint finishes the slide.
	 */
	public final void showPortrait(final int n, final int direction, final int animId) {
		if (direction == 1) {
			this.introX = -60;
			this.introExiting = false;
		} else {
			this.introX = 240;
			this.introExiting = true;
		}
		this.introActive = true;
		if (n > 0 && n <= 4) {
			this.introUsesSprite = true;
			this.introSprite = new Effect("/p" + n + ".sprite", "/p" + n + ".png");
			this.introSprite.setAction(animId);
		} else {
			this.introUsesSprite = false;
			this.introImage = GfxUtil.loadImage("/p" + n + ".png");
		}
		GameCanvas.subState = 2;
	}

	/**
	 * Begins map loading (phase 1) for index. It clears the NPC marker and any running transition,
	 * and picks the tip text for the loading screen.
	 */
	public static void loadMap(final int index) {
		GameCanvas.targetSprite = null;
		System.out.println("loadingmap");
		GameCanvas.levelIndex = index;
		GameCanvas.transitionActive = false;
		GameCanvas.loadLines1 = GfxUtil.splitTextByFont(
				GameCanvas.tips[GfxUtil.randomInt(GameCanvas.tips.length - 1)], 160, GameState.font);
		GameCanvas.loadLines2 = GfxUtil.splitTextByFont(GameCanvas.tips[GameCanvas.tips.length - 1], 160,
				GameState.font);
		GameCanvas.screen = 5;
		GameCanvas.loadPhase = 1;
	}

	/**
	 * Works like loadMap, but the camera is centred on (x, y) at step 55.
	 */
	public static void loadMapAt(final int index, final int x, final int y) {
		System.out.println("loadingmap2");
		GameCanvas.targetSprite = null;
		GameCanvas.levelIndex = index;
		GameCanvas.transitionActive = false;
		GameCanvas.mapX = x;
		GameCanvas.mapY = y;
		GameCanvas.useSpawn = true;
		GameCanvas.loadLines1 = GfxUtil.splitTextByFont(
				GameCanvas.tips[GfxUtil.randomInt(GameCanvas.tips.length - 1)], 160, GameState.font);
		GameCanvas.loadLines2 = GfxUtil.splitTextByFont(GameCanvas.tips[GameCanvas.tips.length - 1], 160,
				GameState.font);
		GameCanvas.screen = 5;
		GameCanvas.loadPhase = 1;
	}

	/**
	 * Map loading, one step per progress value. 15 loads the map file, 25 empties the NPC and
	 * monster lists, 30 builds them from the map's entities, 55 loads the level script and places
	 * the camera, 60 shows the map and ends flying, and 70 restores saved NPC flags and starts the
	 * slide-in bars.
	 */
	private static void onMissionStart() {
		System.out.println("missionID=" + GameCanvas.missionId);
		switch (GameCanvas.progress) {
		case 15: {
			GameCanvas.state = 0;
			GameCanvas.musicPlayer.stop();
			GameState.renderer.mapId = (byte) GameCanvas.levelIndex;
			GameState.renderer.loadMap(String.valueOf(GameState.mapPath) + GameCanvas.levelIndex + ".map");
			return;
		}
		case 25: {
			GameState.npcs = new NpcSprite[0];
			GameState.monsters = new Monster[0];
			return;
		}
		case 30: {
			// Entity type bits: 0x10 marks a monster. With 0x2 as well, it roams a rectangle (kind
			// in params[1], area from the entity's origin fields); without it, it stands at
			// params[1], params[2] with kind in params[0]. Otherwise 0x2 marks an NPC at
			// params[3], params[4], and anything else an NPC at the entity's own position.
			final unnamed.MapEntity[] entities = GameState.renderer.activeEntities;
			if (entities != null) {
				for (int i = 0; i < entities.length; ++i) {
					if ((entities[i].type & 0x10) != 0x0) {
						if ((entities[i].type & 0x2) != 0x0) {
							Integer.parseInt(entities[i].params[0]);
							final int kind = Integer.parseInt(entities[i].params[1]);
							Integer.parseInt(entities[i].params[2]);
							Integer.parseInt(entities[i].params[3]);
							Integer.parseInt(entities[i].params[4]);
							Integer.parseInt(entities[i].params[5]);
							entities[i].interactive = true;
							final short rectX = entities[i].originX;
							final short rectY = entities[i].originY;
							final short rectWidth = entities[i].originWidth;
							final short rectHeight = entities[i].originHeight;
							addEntityWithRect(entities[i].id, kind, rectX, rectY, rectWidth, rectHeight);
						} else {
							final int kind = Integer.parseInt(entities[i].params[0]);
							final int x = Integer.parseInt(entities[i].params[1]);
							final int y = Integer.parseInt(entities[i].params[2]);
							addMonster(entities[i].id, kind, x, y);
						}
					} else if ((entities[i].type & 0x2) != 0x0) {
						final int npcId = Integer.parseInt(entities[i].params[1]);
						final int type = Integer.parseInt(entities[i].params[2]);
						addNpcTo(npcId, type, Integer.parseInt(entities[i].params[3]),
								Integer.parseInt(entities[i].params[4]), Integer.parseInt(entities[i].params[5]),
								entities[i].id);
						// NPC types above 42, except 46, are not interactive.
						if (type > 42 && type != 46) {
							entities[i].interactive = false;
						}
					} else {
						final int npcId = Integer.parseInt(entities[i].params[0]);
						final int type = Integer.parseInt(entities[i].params[1]);
						Integer.parseInt(entities[i].params[2]);
						Integer.parseInt(entities[i].params[3]);
						final int action = Integer.parseInt(entities[i].params[4]);
						addNpcTo(npcId, type, entities[i].x, entities[i].y, action, entities[i].id);
						if (type > 42 && type != 46) {
							entities[i].interactive = false;
						}
					}
				}
				return;
			}
			break;
		}
		case 55: {
			// The level script is loaded here only when the map is already visible. The camera is
			// centred once on the loadMapAt spawn point, and otherwise on (0, 0).
			if (GameCanvas.mapVisible) {
				GameCanvas.interpreter.loadScript(GameCanvas.levelIndex);
				GameCanvas.mapIndex = 0;
				GameCanvas.interpreter.jumpTo((byte) GameCanvas.mapIndex);
				if (GameCanvas.useSpawn) {
					GameState.renderer.centerOn(GameCanvas.mapX, GameCanvas.mapY);
					GameCanvas.useSpawn = false;
					return;
				}
				GameState.renderer.centerOn(0, 0);
				return;
			}
			break;
		}
		case 60: {
			GameCanvas.mapVisible = true;
			GameCanvas.flying = false;
			return;
		}
		case 70: {
			// Saved NPC flags are matched by entity id, not by position.
			if (GameCanvas.fromSave) {
				for (int i = 0; i < GameState.npcs.length; ++i) {
					for (int i2 = 0; i2 < GameCanvas.savedIds.length; ++i2) {
						if (GameState.npcs[i].entityId == GameCanvas.savedIds[i2]) {
							GameState.npcs[i].effect = GameCanvas.savedFlags[i2];
						}
					}
				}
			}
			GameCanvas.mapReady = true;
			GameCanvas.scrolling = true;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Serializes the game into a byte array. loadState reads the same fields in the same order and
	 * widths, so both must change together; writeByte and writeShort keep only the low 8 and 16
	 * bits. pl is expected to be GameState.layers, since mpTier and hold are taken from layers at
	 * the same index.
	 */
	public static byte[] saveState(final Role[] pl) {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(GameCanvas.levelIndex);
			dos.writeByte(GameCanvas.mapIndex);
			dos.writeByte(GameCanvas.missionId);
			dos.writeShort(GameState.renderer.cameraX);
			dos.writeShort(GameState.renderer.cameraY);
			dos.writeByte(pl.length);
			for (int i = 0; i < pl.length; ++i) {
				dos.writeByte(pl[i].id);
				dos.writeShort(pl[i].x);
				dos.writeShort(pl[i].y);
				dos.writeUTF(pl[i].name);
				dos.writeByte(pl[i].level);
				dos.writeShort(pl[i].hp);
				dos.writeShort(pl[i].maxHp);
				dos.writeShort(pl[i].mp);
				dos.writeShort(pl[i].maxMp);
				dos.writeShort(pl[i].minDamage);
				dos.writeShort(pl[i].defense);
				dos.writeShort(pl[i].maxDamage);
				dos.writeShort(pl[i].resist);
				dos.writeShort(pl[i].speed);
				dos.writeByte(pl[i].skillPoints);
				dos.writeShort(pl[i].baseDamage);
				dos.writeShort(pl[i].attackTier);
				dos.writeShort(pl[i].hpTier);
				dos.writeByte(pl[i].weaponId);
				dos.writeByte(pl[i].armorId);
				dos.writeByte(pl[i].helmId);
				dos.writeByte(pl[i].accessoryId);
				dos.writeByte(pl[i].bootsId);
				dos.writeInt(pl[i].exp);
				dos.writeInt(pl[i].gold);
				dos.writeByte(pl[i].bonusTierC);
				dos.writeInt(pl[i].nextExp);
				dos.writeBoolean(pl[i].visible);
				// The skill count is written before the action and the other fields, and the skill
				// ids after them; loadState follows the same order.
				dos.writeByte(pl[i].skillIds.length);
				dos.writeByte(pl[i].sprite.getAction());
				dos.writeByte(pl[i].job);
				dos.writeByte(pl[i].bonusTierD);
				dos.writeByte(GameState.layers[i].mpTier);
				dos.writeByte(GameState.layers[i].hold);
				for (int j = 0; j < pl[i].skillIds.length; ++j) {
					dos.writeByte(pl[i].skillIds[j]);
				}
			}
			// loadState reads 23 achievements and 23 statistics, so the saved arrays must have
			// that length.
			for (int i = 0; i < 8; ++i) {
				dos.writeByte(GameState.mapFlags[i]);
			}
			for (int i = 0; i < GameState.achievements.length; ++i) {
				dos.writeBoolean(GameState.achievements[i]);
			}
			for (int i = 0; i < GameState.statistics.length; ++i) {
				dos.writeByte(GameState.statistics[i]);
			}
			dos.writeInt(GameState.cameraY);
			// Three inventory categories of the leader, each stored as id and count pairs.
			for (int i = 0; i < 3; ++i) {
				for (int j = 0; j < pl[0].inventory.ids[i].length; ++j) {
					dos.writeByte(pl[0].inventory.ids[i][j]);
					dos.writeByte(pl[0].inventory.counts[i][j]);
				}
			}
			dos.writeByte(GameState.backLayers.length);
			for (int i = 0; i < GameState.backLayers.length; ++i) {
				dos.writeByte(GameState.backLayers[i].id);
			}
			dos.writeByte(GameState.frontLayers.length);
			for (int i = 0; i < GameState.frontLayers.length; ++i) {
				dos.writeByte(GameState.frontLayers[i].id);
			}
			// NPC flags stored by entity id, read back into savedIds and savedFlags.
			dos.writeByte(GameState.npcs.length);
			for (int i = 0; i < GameState.npcs.length; ++i) {
				dos.writeInt(GameState.npcs[i].entityId);
				dos.writeByte(GameState.npcs[i].effect);
			}
			final byte[] b = bos.toByteArray();
			bos.close();
			return b;
		} catch (Throwable ex) {
			// Rethrows any failure unchecked, so callers see the original exception.
			throw rethrow(ex);
		}
	}

	/**
	 * Restores a save made by saveState, then starts loading its map. Roles are rebuilt from the
	 * stream; party and reserve are stored as ids and resolved against the new roles, and an id
	 * with no match leaves null. Any exception is printed, and the fields read so far stay in
	 * place.
	 */
	public static void loadState(final byte[] d) {
		final ByteArrayInputStream bis = new ByteArrayInputStream(d);
		final DataInputStream dis = new DataInputStream(bis);
		try {
			GameCanvas.levelIndex = dis.readByte();
			GameCanvas.mapIndex = dis.readByte();
			// The saved label is discarded; the map script starts again from label 0.
			GameCanvas.mapIndex = 0;
			GameCanvas.missionId = dis.readByte();
			GameState.renderer.cameraX = dis.readShort();
			GameState.renderer.cameraY = dis.readShort();
			GameState.layers = new Role[dis.readByte()];
			for (int i = 0; i < GameState.layers.length; ++i) {
				// The id given to the constructor is overwritten by the stored one below.
				GameState.layers[i] = new Role(i + 1, 0, 0);
				GameState.layers[i].id = dis.readByte();
				GameState.layers[i].x = dis.readShort();
				GameState.layers[i].y = dis.readShort();
				GameState.layers[i].name = dis.readUTF();
				GameState.layers[i].level = dis.readByte();
				GameState.layers[i].hp = dis.readShort();
				GameState.layers[i].maxHp = dis.readShort();
				GameState.layers[i].mp = dis.readShort();
				GameState.layers[i].maxMp = dis.readShort();
				GameState.layers[i].minDamage = dis.readShort();
				GameState.layers[i].defense = dis.readShort();
				GameState.layers[i].maxDamage = dis.readShort();
				GameState.layers[i].resist = dis.readShort();
				GameState.layers[i].speed = dis.readShort();
				GameState.layers[i].skillPoints = dis.readByte();
				GameState.layers[i].baseDamage = dis.readShort();
				// Tiers were written as shorts and are narrowed back to bytes.
				GameState.layers[i].attackTier = (byte) dis.readShort();
				GameState.layers[i].hpTier = (byte) dis.readShort();
				GameState.layers[i].weaponId = dis.readByte();
				GameState.layers[i].armorId = dis.readByte();
				GameState.layers[i].helmId = dis.readByte();
				GameState.layers[i].accessoryId = dis.readByte();
				GameState.layers[i].bootsId = dis.readByte();
				GameState.layers[i].exp = dis.readInt();
				GameState.layers[i].gold = dis.readInt();
				GameState.layers[i].bonusTierC = dis.readByte();
				GameState.layers[i].nextExp = dis.readInt();
				GameState.layers[i].visible = dis.readBoolean();
				GameState.layers[i].skillIds = new byte[dis.readByte()];
				GameState.layers[i].setState(dis.readByte());
				GameState.layers[i].job = dis.readByte();
				GameState.layers[i].bonusTierD = dis.readByte();
				GameState.layers[i].mpTier = dis.readByte();
				GameState.layers[i].hold = dis.readByte();
				for (int j = 0; j < GameState.layers[i].skillIds.length; ++j) {
					GameState.layers[i].skillIds[j] = dis.readByte();
				}
			}
			for (int i = 0; i < 8; ++i) {
				GameState.mapFlags[i] = dis.readByte();
			}
			for (int i = 0; i < 23; ++i) {
				GameState.achievements[i] = dis.readBoolean();
			}
			for (int i = 0; i < 23; ++i) {
				GameState.statistics[i] = dis.readByte();
			}
			GameState.cameraY = dis.readInt();
			for (int i = 0; i < 3; ++i) {
				for (int j = 0; j < GameState.layers[0].inventory.ids[i].length; ++j) {
					GameState.layers[0].inventory.ids[i][j] = dis.readByte();
					GameState.layers[0].inventory.counts[i][j] = dis.readByte();
				}
			}
			GameState.backLayers = new Role[dis.readByte()];
			for (int i = 0; i < GameState.backLayers.length; ++i) {
				final byte readByte = dis.readByte();
				for (int k = 0; k < GameState.layers.length; ++k) {
					if (GameState.layers[k].id == readByte) {
						GameState.backLayers[i] = GameState.layers[k];
					}
				}
			}
			GameState.frontLayers = new Role[dis.readByte()];
			for (int i = 0; i < GameState.frontLayers.length; ++i) {
				final byte readByte2 = dis.readByte();
				for (int k = 0; k < GameState.layers.length; ++k) {
					if (GameState.layers[k].id == readByte2) {
						GameState.frontLayers[i] = GameState.layers[k];
					}
				}
			}
			System.out.println("hp:" + GameState.layers[0].hp);
			System.out.println("mp:" + GameState.layers[0].mp);
			for (int i = 0; i < GameState.layers.length; ++i) {
				GameState.layers[i].refreshStats();
			}
			System.out.println("hp1:" + GameState.layers[0].hp);
			System.out.println("mp1:" + GameState.layers[0].mp);
			// loadMap only switches the screen to loading; the map is built over later frames,
			// after the NPC flags below have been read.
			loadMap(GameCanvas.levelIndex);
			// The map loop turns the leader to heroDir every frame: it takes the saved facing.
			GameCanvas.heroDir = GameState.layers[0].sprite.getAction();

			// The NPC flags are kept until onMissionStart applies them at step 70.
			final byte cnt = dis.readByte();
			GameCanvas.savedFlags = new byte[cnt];
			GameCanvas.savedIds = new int[cnt];
			for (int i = 0; i < cnt; ++i) {
				GameCanvas.savedIds[i] = dis.readInt();
				GameCanvas.savedFlags[i] = dis.readByte();
			}
			GameState.currentMap = GameCanvas.levelIndex;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * x is the right edge: the image is placed so that it ends there. frames is divided by 3, so
	 * 30 gives 10. The slide runs in state 17 until drawSlideAnimation finishes or -6 is pressed.
	 */
	public final void showPortraitIcon(final byte portraitId, final int x, final int y, final byte speed,
			final byte step, final byte frames) {
		this.portraitImage = GfxUtil.loadImage("/shi/" + portraitId + ".png");
		this.portraitX = x - this.portraitImage.getWidth();
		this.portraitY = y;
		this.portraitSpeed = speed;
		this.portraitStep = step;
		this.portraitFrames = (byte) (frames / 3);
		GameCanvas.state = 17;
		GameCanvas.subState = 2;
	}

	/**
	 * Asks the platform to open GameState.serverUrl, then quits; failures are only printed.
	 */
	public static void openPlatform() {
		try {
			GameCanvas.midlet.platformRequest(GameState.serverUrl);
			GameCanvas.midlet.quit();
			GameCanvas.midlet.destroyApp(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called when the canvas is hidden.
	 */
	protected final void hideNotify() {
		saveOnHide();
	}

	public final void saveOnHide() {
		// A walking leader (odd action 1, 3, 5, 7) gets the release of its direction key, so it is
		// left standing. The game then pauses, and the current track is stopped and remembered.
		switch (GameState.layers == null || GameState.layers.length == 0 || GameState.layers[0].sprite == null ? 0
				: GameState.layers[0].sprite.getAction()) {
		case 1: {
			keyReleased(-2);
			break;
		}
		case 3: {
			keyReleased(-1);
			break;
		}
		case 5: {
			keyReleased(-3);
			break;
		}
		case 7: {
			keyReleased(-4);
			break;
		}
		default:
			break;
		}
		this.paused = true;
		if (GameCanvas.musicPlayer != null) {
			GameCanvas.musicPlayer.stop();
			this.savedMusic = (byte) GameCanvas.musicPlayer.currentTrack;
		}
	}

	/**
	 * keyPressed calls this after clearing paused, so the remembered track starts again.
	 */
	public final void restoreOnShow() {
		if (!this.paused && GameCanvas.musicPlayer != null) {
			GameCanvas.musicPlayer.play(this.savedMusic);
		}
	}

	/**
	 * Removes n copies of item id from the leader's inventory.
	 */
	public static void removeEquipN(final byte id, final byte n) {
		for (int i = 0; i < n; ++i) {
			GameState.layers[0].inventory.removeItem(id);
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable leave without a throws clause. The
	 * RuntimeException return type only lets callers write throw rethrow(ex).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
