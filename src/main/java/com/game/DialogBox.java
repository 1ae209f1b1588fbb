/*
 * Shows NPC dialogue in two ways that share the static lines array. show() builds a translucent
 * text backing image, wraps the content, places an expression icon above the speaker relative to
 * the camera and switches GameCanvas to state 2. draw() paints that bubble, and onKey() pages
 * through it two lines at a time before close() returns to state 1. showMessage(),
 * showTypewriter() and showFullScreen() instead switch to state 6, where drawMessage() paints a
 * centred panel, a letter-by-letter reveal or a full-screen list, and onMessageKey() advances or
 * calls closeMessage(). show() and showTypewriter() only wrap text when lines is null, so onKey,
 * clearState or closeMessage has to clear it before new content can appear.
 */
package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    private Image titleImage;
    private Image frameImage;
    /**
     * Width in pixels used for the message panel; showMessage sets it to 165 whenever it receives
     * text.
     */
    private int messageWidth = 15;
    private int faceX;
    private int faceY;
    private Font font;
    private int[] pixels;
    private static int[] panelPixels;
    /**
     * Typewriter wrap width; showTypewriter wraps lines at this minus 15, which is 155 pixels.
     */
    private int typewriterWidth;
    /**
     * Static and shared by the bubble and typewriter modes; null means the next show or
     * showTypewriter call wraps fresh text.
     */
    private static String[] lines;
    /**
     * Row within the current two-line page, 0 or 1, that typewriter mode is still revealing.
     */
    private int typeRow;
    /**
     * Characters of the current typewriter row drawn so far; drawMessage raises it by one per
     * call.
     */
    private int typeCharCount;
    /**
     * Index of the first visible line; each page turn moves it by 2.
     */
    private int topLine;
    /**
     * Set by drawMessage once the last row of a typewriter page is fully shown; onMessageKey waits
     * for it before turning the page.
     */
    private boolean pageComplete;
    private String speakerName;
    private Image portrait;
    private Image background;
    private int cameraX;
    private int cameraY;
    private byte faceIndex;
    private static boolean fullScreen = false;
    private static String[] messageLines;
    /**
     * When true, closeMessage puts GameCanvas.subState back to 0.
     */
    private static boolean restoreKeyMode;
    private int panelWidth;
    private int panelHeight;
    /**
     * Message lines beyond the first, each adding 20 pixels to panelHeight.
     */
    private int extraLines;
    private boolean typewriter;

    public DialogBox() {
        GameState.font.getHeight();
        typewriterWidth = 170;
        // The title tab and frame images loaded here fix the bubble's vertical layout in draw,
        // which measures everything up from the screen bottom by their heights.
        titleImage = GfxUtil.loadImage("/mainui/u3.png");
        frameImage = GfxUtil.loadImage("/mainui/u4.png");
        font = GameState.font;
    }

    /* ═════════════════════  PUBLIC: show / draw  ═════════════════════ */

    /**
     * 显示对话框.
     *
     * @param posType
     *            定位方式: 0 时 target 为 npcs 下标+1, 否则为 layers 或 npcs 中对象的 id
     * @param target
     *            定位对象
     * @param portraitIndex
     *            立绘编号, 0 为无立绘
     * @param face
     *            表情编号, 小于 10 时绘制
     * @param name
     *            说话者名字
     * @param content
     *            对话内容
     */
    public final void show(byte posType, int target, int portraitIndex, byte face, String name, String content) {
        /* ── background box ── */
        pixels = new int[(GameState.screenWidth - 4) * (frameImage.getHeight() - 4)];
        // Every pixel gets ARGB 0xBB0B0B0B, a partly transparent near-black, so the scene shows
        // through; the image is 4 pixels smaller than the screen width and frame height, and draw
        // places it 2 pixels inside the frame.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xBB0B0B0B;
        }
        background = Image.createRGBImage(pixels, GameState.screenWidth - 4, frameImage.getHeight() - 4, true);
        pixels = null;

        /* ── text parsing ── */
        if (lines == null) {
            // Wrapped 20 pixels narrower than the screen; lines left over from an unclosed dialog
            // are kept and the new content is not used.
            lines = splitToLines(content, GameState.screenWidth - 20, font);
        }

        /* ── position ── */
        speakerName = name;
        faceIndex = face;
        cameraX = GameState.renderer.cameraX;
        cameraY = GameState.renderer.cameraY;
        if (posType != 0) {
            // Scans up to the longer of the two arrays and tests the layer before the npc at each
            // index, so the lowest matching index wins and a layer beats an npc at the same index;
            // if nothing matches, faceX and faceY keep their previous values.
            for (int i = 0; i < (GameState.layers.length > GameState.npcs.length ? GameState.layers.length
                    : GameState.npcs.length); i++) {
                if (i < GameState.layers.length && GameState.layers[i].id == target) {
                    faceX = GameState.layers[i].x - cameraX;
                    // Places the face above the sprite using frame 0 height from getFrameBounds;
                    // layers and npcs taken by index sit 8 lower, npcs found by id 5 higher.
                    faceY = GameState.layers[i].y - cameraY - GameState.layers[i].sprite.getFrameBounds(0)[3] + 8;
                    break;
                }
                if (i < GameState.npcs.length && GameState.npcs[i].group == target) {
                    faceX = GameState.npcs[i].x - cameraX;
                    faceY = GameState.npcs[i].y - cameraY - GameState.npcs[i].sprite.getFrameBounds(0)[3] - 5;
                    break;
                }
            }
        } else {
            // Here target is 1-based: target 1 means npcs[0].
            faceX = GameState.npcs[target - 1].x - cameraX;
            faceY = GameState.npcs[target - 1].y - cameraY
                    - GameState.npcs[target - 1].sprite.getFrameBounds(0)[3] + 8;
        }

        /* ── portrait ── */
        if (portraitIndex > 0 && portraitIndex <= 3) {
            // Indices 1 to 3 and indices above 3 both load /bg/p<n>.png, so any positive index
            // loads a portrait; a negative index leaves the previous portrait in place.
            portrait = GfxUtil.loadImage("/bg/p" + portraitIndex + ".png");
        } else if (portraitIndex == 0) {
            portrait = null;
        } else if (portraitIndex > 3) {
            portrait = GfxUtil.loadImage("/bg/p" + portraitIndex + ".png");
        }

        // State 3 is left as it is; in any other state both state and subState become 2.
        if (GameCanvas.state != 3) {
            GameCanvas.subState = 2;
            GameCanvas.state = 2;
        }
    }

    /** 按宽度拆分文本, 颜色控制符 & ~ / 不计宽度 */
    private static String[] splitToLines(String text, int maxWidth, Font font) {
        // A non-positive width yields null, and null or empty text yields a single empty line.
        if (maxWidth <= 0) {
            return null;
        }
        if (text == null || text.equals("")) {
            return new String[] { "" };
        }
        // Markers are not drawn, so the width of each one is taken back out of the measured width,
        // using the width of '&' for all three kinds.
        int markerWidth = font.charWidth('&');
        String[] result = null;
        int markers = 0;
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&' || text.charAt(i) == '~' || text.charAt(i) == '/') {
                markers++;
            }
            buffer.append(text.charAt(i));
            // An overflowing character is removed, the buffer becomes a new line, the marker count
            // restarts and i-- makes the loop take the same character again as the start of the
            // next line. With 12-pixel characters and maxWidth 100, eight characters (96) fit, the
            // ninth makes 108, so the line keeps eight and the ninth opens the next line.
            if (font.stringWidth(buffer.toString()) - markerWidth * markers > maxWidth) {
                buffer.deleteCharAt(buffer.length() - 1);
                if (result == null) {
                    result = new String[1];
                } else {
                    // The result array grows by one slot per line, with the earlier lines copied
                    // across.
                    String[] grown = new String[result.length + 1];
                    System.arraycopy(result, 0, grown, 0, result.length);
                    result = grown;
                }
                result[result.length - 1] = buffer.toString();
                markers = 0;
                buffer.delete(0, buffer.length());
                i--;
            }
        }
        // Whatever remains after the loop becomes the last line.
        if (buffer.length() > 0) {
            if (result == null) {
                result = new String[1];
            } else {
                String[] grown = new String[result.length + 1];
                System.arraycopy(result, 0, grown, 0, result.length);
                result = grown;
            }
            result[result.length - 1] = buffer.toString();
        }
        return result;
    }

    public final void draw(Graphics g) {
        /* ── face expression ── */
        if (faceIndex < 10) {
            GameCanvas.effectSprite.setAction(faceIndex);
            GameCanvas.effectSprite.paint(g, faceX, faceY);
            GameCanvas.effectSprite.nextFrame();
        }
        /* ── bubble rendering ── */
        g.setFont(font);
        if (portrait != null) {
            // The portrait is right-aligned, with its bottom edge on the top of the frame.
            g.drawImage(portrait, GameState.screenWidth - portrait.getWidth(),
                    GameState.screenHeight - portrait.getHeight() - frameImage.getHeight(), 0);
        }
        g.drawImage(titleImage, 0, GameState.screenHeight - frameImage.getHeight() - titleImage.getHeight(), 0);
        // Transform 2 mirrors the image, so a flipped copy of the title tab sits right after the
        // original and forms a symmetric tab; the speaker name is centred (anchor 17) on their
        // seam at x = titleImage width.
        g.drawRegion(titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 2, titleImage.getWidth(),
                GameState.screenHeight - frameImage.getHeight() - titleImage.getHeight(), 0);
        g.drawImage(background, 2, GameState.screenHeight - frameImage.getHeight() + 2, 0);
        g.drawImage(frameImage, 0, GameState.screenHeight - frameImage.getHeight(), 0);
        // The frame is completed the same way, by a mirrored copy that overlaps the original by 12
        // pixels.
        g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2,
                frameImage.getWidth() - 12, GameState.screenHeight - frameImage.getHeight(), 0);
        GfxUtil.drawShadowString(speakerName, titleImage.getWidth(),
                GameState.screenHeight - frameImage.getHeight() - titleImage.getHeight() + 4, 17, 16561991, g);
        // Text starts 15 pixels below the frame top and 9 pixels from the left edge.
        drawLines(g, font, topLine, lines, GameState.screenHeight - frameImage.getHeight() + 15, 9, 16777215);
    }

    /** 绘制两行可见的对话文本, topLine 为首行下标 */
    private void drawLines(Graphics g, Font font, int topLine, String[] text, int y, int x, int color) {
        g.setColor(color);
        int lineHeight = font.getHeight();
        // The clip is two lines high, and every line is shifted up by topLine lines, so only lines
        // topLine and topLine+1 show.
        g.setClip(x, y, GameState.screenWidth, lineHeight << 1);
        for (int i = 0; i < text.length; i++) {
            // Lines with colour markers are drawn character by character and get no shadow.
            if (hasColorCode(text[i])) {
                drawColoredLine(g, font, text[i], x, y + i * lineHeight - topLine * lineHeight, color);
            } else {
                // Plain lines get a black copy one pixel down and to the right, drawn behind the
                // coloured text.
                g.setColor(0);
                g.drawString(text[i], x + 1, y + 1 + i * lineHeight - topLine * lineHeight, 20);
                g.setColor(color);
                g.drawString(text[i], x, y + i * lineHeight - topLine * lineHeight, 20);
            }
        }
    }

    /**
     * True when the string holds any of the markers &, ~ or /.
     */
    private static boolean hasColorCode(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&' || text.charAt(i) == '~' || text.charAt(i) == '/') {
                return true;
            }
        }
        return false;
    }

    /** & 与 ~ 切换高亮颜色, / 恢复默认颜色 */
    private static void drawColoredLine(Graphics g, Font font, String text, int x, int y, int defaultColor) {
        // Each character is drawn on its own, so markers can change the colour mid-line and take
        // up no width.
        StringBuffer[] chars = new StringBuffer[text.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = new StringBuffer();
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
            chars[i].append(text.charAt(i));
        }
        int drawX = x;
        // The colour starts as whatever the Graphics already holds, so a highlight opened on one
        // marked line stays active into the next marked line until a / resets it.
        for (int i = 0; i < length; i++) {
            if (!chars[i].toString().equals("&") && !chars[i].toString().equals("~")
                    && !chars[i].toString().equals("/")) {
                g.drawString(chars[i].toString(), drawX, y, 20);
                // drawX advances only by the widths of characters that are actually drawn.
                drawX += font.charWidth(chars[i].charAt(0));
            } else if (chars[i].toString().equals("&")) {
                g.setColor(-12862209);
            } else if (chars[i].toString().equals("~")) {
                g.setColor(318973);
            } else if (chars[i].toString().equals("/")) {
                g.setColor(defaultColor);
            }
        }
    }

    /* ═════════════════════  PUBLIC: close / state  ═════════════════════ */

    /** 退出对话框 */
    public final void close() {
        System.out.println("退出对话");
        // Drops the dialog's images and text, clears both bubble flags and returns GameCanvas to
        // state 1 with subState 0.
        clearState();
        GameCanvas.bubbleActive = false;
        GameCanvas.quickDialog = false;
        GameCanvas.subState = 0;
        GameCanvas.state = 1;
    }

    /**
     * Only releases references; topLine and the typewriter counters keep their values.
     */
    public final void clearState() {
        background = null;
        lines = null;
        speakerName = null;
        pixels = null;
        portrait = null;
    }

    /* ═════════════════════  PUBLIC: input handling  ═════════════════════ */

    public final void onKey(int keyCode) {
        // Key codes -5 and 53 advance the dialog; every other key is ignored.
        switch (keyCode) {
        case -5:
        case 53:
            // A quick dialog closes on the first press. Otherwise pages is the line count halved
            // and rounded up, and each press moves topLine by 2 until it reaches pages*2. With 5
            // lines pages is 3, presses move topLine 0→2→4→6, and at 6 the counters and lines
            // reset and the dialog closes.
            if (!GameCanvas.quickDialog) {
                int pages = lines.length / 2;
                if (lines.length % 2 != 0) {
                    pages++;
                }
                if (topLine < (pages << 1)) {
                    topLine += 2;
                }
                if (topLine != pages << 1) {
                    break;
                }
                typeRow = 0;
                topLine = 0;
                typeCharCount = 0;
                lines = null;
            }
            close();
            break;
        default:
            break;
        }
    }

    /* ═════════════════════  PUBLIC: quest dialog / typewriter / full screen  ═════════════════════ */

    /** 打字机方式显示 */
    public final void showTypewriter(String text) {
        typewriter = true;
        if (lines == null) {
            // Wraps only when lines is null, so text already held in lines is shown instead of the
            // argument.
            lines = GfxUtil.splitTextByFont(text, typewriterWidth - 15, font);
        }
        restoreKeyMode = true;
        GameCanvas.state = 6;
        GameCanvas.subState = 2;
    }

    /** 显示全屏内容 */
    public static void showFullScreen(String text) {
        // Sets the flags and lines used by the full-screen branch of drawMessage, and enters state
        // 6 with subState 2 like the other message modes.
        fullScreen = true;
        restoreKeyMode = true;
        messageLines = GfxUtil.splitTextByFont(text, 165, GameState.font);
        GameCanvas.state = 6;
        GameCanvas.subState = 2;
    }

    public final void showMessage(String text, boolean resetKeyMode) {
        restoreKeyMode = resetKeyMode;
        typewriter = false;
        fullScreen = false;
        // A null text keeps the previous messageLines, width and line count, so the panel is
        // rebuilt at its last size.
        if (text != null) {
            messageLines = GfxUtil.splitTextByFont(text, 165, GameState.font);
            messageWidth = 165;
            extraLines = messageLines.length - 1;
        }
        // With messageWidth 165 this gives 16*10+25 = 185; the height is 32 plus 20 per extra
        // line, so 3 lines give 32+40 = 72.
        panelWidth = messageWidth / 10 * 10 + 25;
        panelHeight = 32 + extraLines * 20;
        panelPixels = new int[panelWidth * panelHeight];
        for (int i = 0; i < panelPixels.length; i++) {
            panelPixels[i] = 0xBB0B0B0B;
        }
        Image.createRGBImage(panelPixels, panelWidth, panelHeight, true);
        GameCanvas.state = 6;
        // subState becomes 2 only when resetKeyMode is set, the same flag that later makes
        // closeMessage restore subState 0.
        if (resetKeyMode) {
            GameCanvas.subState = 2;
        }
        panelPixels = null;
    }

    public final void drawMessage(Graphics g) {
        g.setFont(GameState.font);
        // Full-screen mode fills the screen with one colour and hands messageLines to
        // GfxUtil.drawScrollingMenu.
        if (fullScreen) {
            g.setFont(GameState.font);
            g.setColor(16728128);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(16777215);
            GfxUtil.drawScrollingMenu(g, messageLines, 45, 30, 210, 200);
            return;
        }
        if (!typewriter) {
            // The box is centred horizontally at y 150 and is 10 pixels smaller than panelWidth
            // and panelHeight; each line is centred 20 pixels below the last, starting at y 156.
            GfxUtil.drawStyledBox(g, GameState.screenWidth - panelWidth >> 1, 150, panelWidth - 10, panelHeight - 10,
                    1, 8328531, GameCanvas.rectImages[0]);
            g.setFont(GameState.font);
            for (int i = 0; i < messageLines.length; i++) {
                GfxUtil.drawShadowString(messageLines[i], GameState.screenWidth >> 1, 156 + i * 20, 17, 16777215, g);
            }
            return;
        }
        // Typewriter mode draws on black. On row 0 a growing prefix of lines[topLine] shows; on
        // row 1 the first line is shown whole and the second grows.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (typeRow == 0) {
            GfxUtil.drawShadowString(lines[topLine].substring(0, typeCharCount), 10, 135, 20, 16777215, g);
        } else {
            GfxUtil.drawShadowString(lines[topLine], 10, 135, 20, 16777215, g);
            GfxUtil.drawShadowString(lines[topLine + 1].substring(0, typeCharCount), 10, 155, 20, 16777215, g);
        }
        // Each call reveals one more character until the count equals the row's length. For "abc"
        // the prefixes are "", "a", "ab", "abc", and the call that draws "abc" moves on to the
        // next row.
        if (typeCharCount <= lines[topLine + typeRow].length() - 1) {
            typeCharCount++;
            return;
        }
        typeRow++;
        // The next row starts only if it is the page's second row and such a line exists;
        // otherwise typeRow steps back so the last row stays fully drawn, and the page is marked
        // complete.
        if (typeRow <= 1 && topLine + typeRow <= lines.length - 1) {
            typeCharCount = 0;
            return;
        }
        typeRow--;
        pageComplete = true;
    }

    /** 对话面板方式输入&输出事件 */
    public final void onMessageKey(int keyCode) {
        switch (keyCode) {
        case -5:
        case 53:
            if (typewriter && !fullScreen) {
                // While the current row is still growing, a press jumps to one character short of
                // its end, and the next drawMessage call finishes the row.
                if (typeCharCount <= lines[topLine + typeRow].length() - 1) {
                    typeCharCount = lines[topLine + typeRow].length() - 1;
                    return;
                }
                // On a finished page, a line beyond the one shown opens the next page two lines
                // on; otherwise the typewriter state and lines are cleared and the message closes.
                // A press while neither case holds does nothing.
                if (pageComplete) {
                    pageComplete = false;
                    if (topLine + typeRow < lines.length - 1) {
                        topLine += 2;
                        typeRow = 0;
                        typeCharCount = 0;
                        return;
                    }
                    typeRow = 0;
                    topLine = 0;
                    typeCharCount = 0;
                    lines = null;
                    closeMessage();
                }
                break;
            }
            // Panel and full-screen messages close on the first -5 or 53 press.
            closeMessage();
            return;
        default:
            break;
        }
    }

    public static void closeMessage() {
        // Also clears the shared lines, so the next bubble or typewriter call wraps its text
        // again; subState goes back to 0 only if the opening call set restoreKeyMode.
        panelPixels = null;
        messageLines = null;
        fullScreen = false;
        lines = null;
        if (restoreKeyMode) {
            GameCanvas.subState = 0;
        }
        GameCanvas.state = 1;
    }

}
