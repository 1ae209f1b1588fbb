/*
 * Runs the title flow as a byte state machine in which handleKey changes `state`, `selected` and
 * `scroll` on key codes and paint draws whatever the current state shows, so both methods share
 * those fields and the text lines. The constructor loads every sprite and image up front and
 * preselects the second menu entry when a save slot exists. Starting a new game or resuming hands
 * control to GameCanvas and then drops the menu graphics. States 8 and 9 forward both input and
 * drawing to the GameManager singleton until it reports finished, at which point paint puts the
 * screen back on the main menu. State 0 shows a logo, 1 is the main menu, 2 to 4 are help, about
 * and sound settings, and 5 to 7 draw confirmation screens built from the icon images.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AnimSprite;
import unnamed.GameManager;

/**
 * Full-screen title and options menu whose behaviour depends only on the `state` byte, so every
 * new screen needs a case in both handleKey and paint.
 */
public final class MenuScreen extends BaseCanvas {
    /**
     * Five images loaded from a_0 to a_4. Index 4 is drawn centred, while pairs 0/1 and 2/3 are
     * drawn in the bottom corners of states 5 to 7.
     */
    private Image[] menuIcons;
    /**
     * 0 logo, 1 main menu, 2 help, 3 about, 4 sound settings, 5 to 7 confirmation screens, 8 and 9
     * GameManager pages.
     */
    public byte state;
    private AnimSprite mainMenu;

    /**
     * Split into 150-pixel-wide lines only when the help entry (index 7) is chosen, then drawn in
     * state 2.
     */
    public static String helpText = "方向键上(或2键):菜单指令向上/角色向上移动N"
            + "方向键下(或8键):菜单指令向下/角色向下移动N"
            + "方向键左(或4键):菜单指令向左/角色向左移N"
            + "方向键右(或6键):菜单指令向右/角色向右移动N"
            + "方向键中(或5键):确定/对话/开启宝箱N"
            + "左软键:确定/游戏中调出人物菜单N"
            + "右软键:返回/游戏中调出系统菜单N"
            + "本游戏具有互动功能，使用互动功能将会产生流量，流量资费按中国移动流量资费标准收取N";

    /**
     * Split the same way when the about entry (index 6) is chosen, then drawn in state 3.
     */
    private String aboutText = "内容提供:星河互娱工作室N"
            + "蓝海传媒代理发行N客服联系人:张明N电话:4000000000Nemail: support@publisher.exampleN";

    /**
     * Main-menu selection wraps within 0 to optionCount - 1, and the selection switch handles
     * indices 0 to 8 to match.
     */
    private static byte optionCount = 9; // Total menu options

    /**
     * Index of the highlighted entry, also passed to mainMenu.setAction so the sprite's animation
     * shows the highlight.
     */
    private byte selected;
    /**
     * Help page index, kept at 0 or 1; each step moves the text up by 153 pixels, the height of
     * the clip box.
     */
    private int scroll;
    private String soundLabel = "";
    /**
     * Filled on entering help or about; paint in states 2 and 3 dereferences it, so it must be set
     * before those states are reached.
     */
    private String[] textLines;
    private Image logoImage;
    private Image menuBackground;
    private AnimSprite npcSpriteA;
    private AnimSprite npcSpriteB;
    private AnimSprite roleSpriteA;
    private AnimSprite roleSpriteB;
    private AnimSprite roleSpriteC;

    /**
     * Stays 0 until the first paint or key in state 0 advances it.
     */
    private byte introFrame = 0;

    public MenuScreen() {
        mainMenu = GfxUtil.loadSprite("/sp/mainmenu", (byte) 0);
        this.npcSpriteA = GfxUtil.loadSprite("/sp/npc", (byte) 1);
        this.npcSpriteB = GfxUtil.loadSprite("/sp/npc", (byte) 2);
        this.roleSpriteA =
                GfxUtil.loadSprite("/sp/role", (byte) 1);
        this.roleSpriteB =
                GfxUtil.loadSprite("/sp/role", (byte) 2);
        this.roleSpriteC =
                GfxUtil.loadSprite("/sp/role", (byte) 3);

        // Resets the static count on every construction, so all instances share the same value.
        optionCount = 9;

        this.state = 0;
        this.logoImage = GfxUtil.loadImage("/logo/pslogo.png");
        this.menuBackground = GfxUtil.loadImage("/logo/menubg.png");
        this.menuIcons = new Image[5];
        // Loop index over menuIcons. When it reaches the array length, the loop chooses the
        // initial selection and returns from the constructor.
        byte b = 0;

        while (true) {
            if (b >= this.menuIcons.length) {
                // Preselect "continue" when a saved game exists
                if (ItemMenuScreen.slotExists(GameState.recordStore,
                        GameState.recordStoreName)) {
                    this.selected = 1;
                } else {
                    this.selected = 0;
                }
                // Applies the preselection to the sprite before the first paint, so the menu opens
                // already highlighting it.
                this.mainMenu.setAction(this.selected);
                return;
            }

            this.menuIcons[b] = GfxUtil.loadImage("/logo/a_" + b + ".png");
            b += 1;
        }
    }

    /**
     * Dispatches first on `state`, then on keyCode. Keys a state does not handle are ignored, and
     * every branch returns straight away.
     */
    public final void handleKey(int keyCode) {
        switch (this.state) {
            case 0:
                // Any key leaves the logo screen; bumping introFrame also keeps paint from
                // returning to its first-frame branch.
                this.introFrame += 1;
                this.state = 1;
                return;
            case 1:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        return;
                    case -5:
                    case 53:
                        // Acts on the highlighted entry; indices outside 0 to 8 fall to default
                        // and do nothing.
                        switch (this.selected) {
                            case 0:
                                // Order matters: music stops and GameState is reinitialised before
                                // the mission restarts, and the menu's references are dropped only
                                // once control has been handed over.
                                GameCanvas.musicPlayer.stop();
                                GameState.init();
                                GameCanvas.restartMission();
                                releaseResources();
                                return;
                            case 1:
                                // Without a save slot, "continue" leaves the screen on the main
                                // menu unchanged.
                                if (!ItemMenuScreen.slotExists(GameState.recordStore,
                                        GameState.recordStoreName)) {
                                    return;
                                }

                                GameState.resume();
                                releaseResources();
                                return;
                            case 2:
                                GameCanvas.openPlatform();
                                return;
                            case 3:
                                GameManager.getInstance().openFirstPage();
                                // From here both keys and painting go to GameManager until paint
                                // sees isFinished().
                                this.state = 8;
                                return;
                            case 4:
                                GameManager.getInstance().openSecondPage();
                                this.state = 9;
                                return;
                            case 5:
                                // Builds the label from the current setting before showing the
                                // settings screen, so it matches what a toggle would change.
                                if (MusicPlayer.musicOn == 1) {
                                    this.soundLabel = "声音：开 ";
                                } else {
                                    this.soundLabel = "声音：关 ";
                                }

                                this.state = 4;
                                return;
                            case 6:
                                // The split width of 150 sits inside the 168-pixel clip box that
                                // state 3 draws into.
                                this.textLines = GfxUtil.splitTextByWidth(this.aboutText, 150);
                                this.state = 3;
                                return;
                            case 7:
                                this.textLines = GfxUtil.splitTextByWidth(helpText, 150);
                                this.state = 2;
                                return;
                            case 8:
                                this.state = 6;
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case 54:
                        // Wraps forward: with optionCount 9, selected 8 becomes 9, which exceeds
                        // 8, so it resets to 0.
                        ++this.selected;

                        if (this.selected > optionCount - 1) {
                            this.selected = 0;
                        }

                        this.mainMenu.setAction(this.selected);
                        return;
                    case -3:
                    case 52:
                        // Wraps backward: selected 0 becomes -1, which is valid because byte is
                        // signed, and is then set to optionCount - 1 = 8.
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = (byte) (optionCount - 1);
                        }

                        this.mainMenu.setAction(this.selected);
                        return;
                }
                return;
            case 2:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        // Reset so the help text opens at its first page next time.
                        this.scroll = 0;
                        return;
                    case -2:
                    case 56:
                        // Caps scrolling at page 1. At 17 pixels per line, one page of 153 pixels
                        // shifts the text by exactly 9 lines.
                        if (this.scroll < 1) {
                            ++this.scroll;
                            return;
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.scroll > 0) {
                            --this.scroll;
                            return;
                        }
                        return;
                }
                return;
            case 3:
                switch (keyCode) {
                    case -7:
                        this.scroll = 0;
                        this.state = 1;
                        return;
                }
                return;
            case 4:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Flips the flag and the player together, so the label, the stored setting
                        // and the audio stay in step; turning sound on restarts track 0.
                        if (MusicPlayer.musicOn == 1) {
                            MusicPlayer.musicOn = 0;
                            GameCanvas.musicPlayer.stop();
                            this.soundLabel = "声音：关";

                        } else {
                            MusicPlayer.musicOn = 1;
                            this.soundLabel = "声音：开";
                            GameCanvas.musicPlayer.play(0);
                        }
                        return;
                }
                return;
            case 5:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        GameCanvas.openPlatform();
                        return;
                }
                return;
            case 6:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Confirming the exit question moves on to state 7, where another key
                        // chooses between exiting and the platform.
                        this.state = 7;
                        return;
                }
                return;
            case 7:
                switch (keyCode) {
                    case -7:
                        // If exitGame throws MIDletStateChangeException, the exception is only
                        // printed and the screen stays in state 7.
                        try {
                            GameCanvas.exitGame(true);
                            return;
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                            return;
                        }
                    case -6:
                    case -5:
                    case 53:
                        GameCanvas.openPlatform();
                        return;
                }
                return;
            case 8:
            case 9:
                // Only input is forwarded here; the return to the menu happens in paint once
                // GameManager reports finished.
                GameManager.getInstance().handleKey(keyCode);
                return;
        }
    }

    /**
     * Draws the current state only. Animated sprites advance one frame per call, so animation
     * speed follows the repaint rate.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                switch (this.introFrame) {
                    // The first paint only advances introFrame and falls through to default,
                    // drawing nothing; later paints draw the logo with anchor 0 at the top left.
                    case 0:
                        this.introFrame += 1;
                    default:
                        return;
                    case 1:
                        graphics.drawImage(this.logoImage, 0, 0, 0);
                        return;
                }
            case 1:
                // Clears to black before drawing the background image, so any area it does not
                // cover is black.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.drawImage(this.menuBackground, 0, 0, 0);
                // The menu sprite is centred horizontally at y 90; the NPC and role sprites below
                // use fixed pixel positions.
                this.mainMenu.setPosition(GameState.screenWidth / 2, 90);
                this.mainMenu.paint(graphics);

                this.mainMenu.nextFrame();
                this.npcSpriteA.setPosition(80, 200);
                this.npcSpriteA.paint(graphics);
                this.npcSpriteA.nextFrame();
                this.npcSpriteB.setPosition(160, 200);
                this.npcSpriteB.paint(graphics);
                this.npcSpriteB.nextFrame();
                this.roleSpriteA.setPosition(120, 220);
                this.roleSpriteA.paint(graphics);
                this.roleSpriteA.nextFrame();
                this.roleSpriteB.setPosition(75, 250);
                this.roleSpriteB.paint(graphics);
                this.roleSpriteB.nextFrame();
                this.roleSpriteC.setPosition(165, 250);
                this.roleSpriteC.paint(graphics);
                this.roleSpriteC.nextFrame();
                return;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.setColor(0xffffff);
                GfxUtil.drawTextLowered(graphics,
                        "帮助", GameState.screenWidth / 2 - TextMeasurer.getInstance().stringWidth("帮助") / 2, GameState.frameRate - 4, 20);
                graphics.setColor(0xffffff);
                // Clips the text to a 165 by 153 box starting at frameRate + 28, hiding lines that
                // scroll above or below it.
                graphics.setClip(GameState.tileSizePx + 2, GameState.frameRate + 28, 165, 153);

                for (byte b0 = 0; b0 < this.textLines.length; ++b0) {
                    GfxUtil.drawTextLowered(graphics,
                            this.textLines[b0],
                            GameState.tileSizePx + 8,
                            GameState.frameRate + 42 + b0 * 17 - this.scroll * 153,
                            36);
                }

                // Restores the full clip before drawing the back label, otherwise it would be cut
                // off at the bottom corner.
                graphics.setClip(0, 0, GameState.screenWidth,
                        GameState.screenHeight);
                GfxUtil.drawText(graphics,
                        "返回",
                        GameState.screenWidth - 30,
                        GameState.screenHeight - 20,
                        0);
                return;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.setColor(0xffffff);
                GfxUtil.drawTextLowered(graphics,
                        "关于",
                        GameState.screenWidth / 2 - TextMeasurer.getInstance().stringWidth("帮助") / 2,
                        GameState.frameRate - 4,
                        20);
                graphics.setColor(0xffffff);
                // Same layout as help but 168 pixels wide. The about screen has no scroll keys, so
                // scroll stays 0 here.
                graphics.setClip(GameState.tileSizePx + 2,
                        GameState.frameRate + 28,
                        168,
                        153);

                for (byte b1 = 0; b1 < this.textLines.length; ++b1) {
                    GfxUtil.drawTextLowered(graphics,
                            this.textLines[b1],
                            GameState.tileSizePx + 8,
                            GameState.frameRate + 42 + b1 * 17 - this.scroll * 153,
                            36);
                }

                graphics.setClip(0, 0, GameState.screenWidth,
                        GameState.screenHeight);
                GfxUtil.drawText(graphics,
                        "返回",
                        GameState.screenWidth - 30,
                        GameState.screenHeight - 20,
                        0);
                return;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.setColor(0xffffff);
                GfxUtil.drawTextLowered(graphics,
                        "设置",
                        GameState.screenWidth / 2 - TextMeasurer.getInstance().stringWidth("帮助") / 2,
                        GameState.frameRate - 4,
                        20);
                graphics.setColor(0xffffff);
                GfxUtil.drawTextLowered(graphics,
                        this.soundLabel,
                        GameState.screenWidth - GameState.font.stringWidth(this.soundLabel) >> 1,
                        GameState.frameRate + 100,
                        36);
                GfxUtil.drawText(graphics,
                        "返回",
                        GameState.screenWidth - 30,
                        GameState.screenHeight - 20,
                        0);
                return;
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                // Anchor 3 is HCENTER|VCENTER, putting icon 4 at the screen centre. Anchors 36
                // (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the next two icons to the bottom
                // corners.
                graphics.drawImage(this.menuIcons[4],
                        GameState.screenWidth >> 1,
                        GameState.screenHeight >> 1,
                        3);
                graphics.drawImage(this.menuIcons[1],
                        0,
                        GameState.screenHeight,
                        36);
                graphics.drawImage(this.menuIcons[0],
                        GameState.screenWidth,
                        GameState.screenHeight,
                        40);
                return;
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.setColor(0xffffff);
                // Anchor 17 is TOP|HCENTER, so the question's top edge sits at mid-screen, centred
                // horizontally.
                graphics.drawString("是否退出游戏？",
                        GameState.screenWidth >> 1,
                        GameState.screenHeight >> 1,
                        17);
                graphics.drawImage(this.menuIcons[1],
                        0,
                        GameState.screenHeight,
                        36);
                graphics.drawImage(this.menuIcons[0],
                        GameState.screenWidth,
                        GameState.screenHeight,
                        40);
                return;
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

                graphics.drawImage(this.menuIcons[4],
                        GameState.screenWidth >> 1,
                        GameState.screenHeight >> 1,
                        3);
                // State 7 uses corner icons 3 and 2 where states 5 and 6 use 1 and 0.
                graphics.drawImage(this.menuIcons[3],
                        0,
                        GameState.screenHeight,
                        36);
                graphics.drawImage(this.menuIcons[2],
                        GameState.screenWidth,
                        GameState.screenHeight,
                        40);
                return;
            case 8:
            case 9:
                GameManager.getInstance().paint(graphics);
                // Checked after GameManager has painted, so the frame it finishes on is still
                // shown before the menu returns on the next paint.
                if (GameManager.getInstance().isFinished()) {
                    this.state = 1;
                }
                return;
            default:
        }
    }

    /**
     * Drops references to the logo, background, sprites and text so System.gc can reclaim them,
     * while menuIcons stays loaded. Afterwards the state-1 paint path and the arrow keys would
     * dereference null sprites, so this is called only when leaving for gameplay.
     */
    private void releaseResources() {
        this.logoImage = null;
        this.menuBackground = null;
        this.mainMenu = null;
        this.textLines = null;

        this.npcSpriteA = null;
        this.npcSpriteB = null;
        this.roleSpriteA = null;
        this.roleSpriteB = null;
        this.roleSpriteC = null;
        System.gc();
    }
}
