/*
 * Draws and drives the in-game menu tabs (stats, equipment, items, skills, achievements,
 * refining), a separate system menu (save, load, sound, help, return), and the record-store save
 * and load behind it. handleKey moves tab, state, running and the panel cursors, and paint reads
 * them each frame. Some paint branches also write back: blink counters, the inventory slot under
 * the cursor, and closing popups, so both must run in step. paintMenu, handleMenuKey and
 * handleSaveLoad do the same for the system menu through screen, busy, saved and exiting. overlay,
 * scene and each hero's battle sprite must be set before painting.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.AnimSprite;
import unnamed.GameManager;
import unnamed.GameMap;

/**
 * 游戏内菜单的绘制与按键处理，包括系统菜单（存档、读档、设置、帮助、返回主菜单）。
 */
public final class ItemMenuScreen {
    /**
     * Backdrop sprite of the system menu. paintMenu centres it, paints it and steps it one frame
     * whenever no panel hides the list. Key -7 in handleMenuKey sets it to null, so it has to be
     * assigned again before paintMenu next draws the list.
     */
    public AnimSprite scene;

    /**
     * Selects the open panel for paint and handleKey. Entering a tab sets it from tab: 0 gives 1
     * (stats), 1 gives 22 (equipment), 2 gives 2 (items), 3 gives 4 (skills), 4 gives 23
     * (achievements) and 5 gives 25 (refining). Value 18 shows only the dialog box, 24 toggles
     * which roles are enabled, and any other value falls through to the last branch of handleKey.
     */
    public byte state;

    /**
     * Tab frame sprite, drawn centred on every paint except in state 18. The tab keys keep its
     * frame index equal to tab through setFrame, and panels step it with nextFrame only while
     * running is true.
     */
    public AnimSprite overlay;

    /**
     * Six images loaded from /ui/mu0.png to /ui/mu5.png. Index 0 is a strip whose top and bottom
     * halves are drawn as two separate pieces. Index 1 is the box behind popup messages, 2 is the
     * selection frame, and 3 is drawn before the hero level.
     */
    public Image[] menuImages;

    /**
     * Left and right halves of sheet tb1; the medicine grid picks one by the slot field of the
     * goods record.
     */
    public Image[] toggleImages;

    /**
     * False while the player is choosing a tab, true once a panel has been entered. handleKey
     * sends every key to the tab chooser while it is false and to the handler for state once it is
     * true. paint uses it to decide whether the overlay animates and whether selection frames
     * appear.
     */
    public boolean running=false;

    /**
     * Three equal-width thirds of sheet tb3. They are used for inventory equipment whose slotType
     * is 1 and for the item in equipment[0].
     */
    public Image[] headerImages;

    /**
     * Nine slices of sheet tb2, each width / 9 wide, used for materials, which sit in inventory
     * category 2.
     */
    public Image[] gemImages;

    /**
     * The four source sheets tb0 to tb3. sliceImages cuts them into the icon arrays and then sets
     * every entry to null, so they hold images only between loading and slicing.
     */
    private Image[] tabSheets;

    /**
     * Full panel image, drawn centred behind the sound and help panels.
     */
    private Image background;

    /**
     * Top-level tab, 0 to 5. The up and down keys wrap it while no panel is running.
     */
    private int tab;

    /**
     * Offset added to almost every panel coordinate. loadImages sets it to (32, 56), so a point
     * drawn at 41 + originX lands at x 73.
     */
    private int originX;
    private int originY;
    /**
     * Settings labels. Only index 2 is read, for the sound row, and its trailing spaces are part
     * of the width measured to centre it.
     */
    private String[] labels;

    /**
     * Four equal-width quarters of sheet tb0. They are used for equipment that is not slotType 1
     * and for equipment slots 1 to 4.
     */
    public Image[] itemIcons;

    /**
     * System menu cursor, 0 to 4 in the order of menuItems. handleMenuKey and handleSaveLoad both
     * switch on it, so the two switches and menuItems must stay in the same order.
     */
    private int menuIndex=0;

    /**
     * Frame counter behind the blinking frames. With a limit of 3 the frame is drawn while the
     * count goes 0, 1, 2 and skipped on the frame that resets it, so it shows on three frames of
     * every four. drawCharacter uses a limit of 2, which gives two frames of every three.
     */
    private int blinkCount=0;

    /**
     * Writes the map bytes from GameState.renderer as record 1 and the role bytes from
     * GameState.layers as record 2. A store that already holds records is overwritten in place
     * with setRecord. An empty store gets two addRecord calls, which in a newly created store
     * receive ids 1 and 2, the ids loadGame reads. Returns true once the store closes and false
     * after any exception; the opened store is kept in GameState.recordStore.
     */
    public static boolean saveGame(){
        try{
            GameState.recordStore = RecordStore.openRecordStore(GameState.recordStoreName, true);
            byte[] mapData=GameState.renderer.toBytes();
            byte[] layerData=GameCanvas.saveState(GameState.layers);
            // setRecord needs ids 1 and 2 to exist. If either is absent it throws, and the catch
            // returns false without adding any record.
            if(GameState.recordStore.getNumRecords()!=0){
                GameState.recordStore.setRecord(1, mapData, 0, mapData.length);
                GameState.recordStore.setRecord(2, layerData, 0, layerData.length);
            }else{
                GameState.recordStore.addRecord(mapData, 0, mapData.length);
                GameState.recordStore.addRecord(layerData, 0, layerData.length);
            }
            // true is returned only after this close succeeds, because a failing close also lands
            // in the catch and yields false.
            GameState.recordStore.closeRecordStore();
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            // On an exception the store is closed too, and false tells the caller the save failed.
            try{
                GameState.recordStore.closeRecordStore();
            }catch(Exception e){
            }
            return false;
        }
    }

    /**
     * Reports whether the named store holds any record. recordStore is a plain parameter, so the
     * store opened into it is not handed back to the caller. Opening with create set to true makes
     * an empty store when none exists, so the first check creates one and returns false. Any
     * exception also returns false.
     */
    public static boolean slotExists(RecordStore recordStore, String recordStoreName){
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if (recordStore.getNumRecords()!= 0) {
                recordStore.closeRecordStore();
                return true;
            } else {
                recordStore.closeRecordStore();
                return false;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Restores a save when the named store holds records. Saved skills reload first if
     * GameState.skills exists, then fromSave is raised, record 1 goes to renderer.fromBytes,
     * record 2 goes to GameCanvas.loadState, and GameCanvas.loadPhase becomes 1. An empty store is
     * only opened and closed, leaving the game as it was. As in slotExists, the recordStore
     * parameter is reassigned only locally.
     */
    public static void loadGame(RecordStore recordStore, String recordStoreName, GameMap renderer){
        try{
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if(recordStore.getNumRecords()!=0){
                if(GameState.skills!=null){
                    GameState.skills.load();
                }
                // Like continue on the title, the map reload then skips the entry script and puts
                // the saved NPC marks back.
                GameCanvas.fromSave=true;
                renderer.fromBytes(recordStore.getRecord(1));
                GameCanvas.loadState(recordStore.getRecord(2));
                GameCanvas.loadPhase=1;
            }
            recordStore.closeRecordStore();
        }catch(Exception ex){
            ex.printStackTrace();
            try{
                recordStore.closeRecordStore();
            }catch(Exception e){
            }
        }
    }

    /**
     * Shared counter with two meanings. In the items panel it is the role chosen to receive a
     * medicine, cycled through frontLayers. In the equipment panel it is the number of entries
     * refreshItemMenu placed in items.
     */
    private int count=0;

    /**
     * Equipment records offered for the current slot, packed from index 0 to count - 1 by
     * refreshItemMenu; entries from count onward stay null.
     */
    private DataRecord[] items;

    /**
     * The array sizes match the loops in loadImages, which load four tb sheets and six mu images
     * by index.
     */
    public ItemMenuScreen() {
        this.tabSheets = new Image[4];
        this.menuImages = new Image[6];
        loadImages();
    }

    /**
     * Loads every image by a path built from its index, plus the background and the settings
     * labels, then slices the sheets. originX and originY are fixed here, before any drawing reads
     * them. sliceImages must come last, since it reads tabSheets and then clears it.
     */
    private void loadImages() {
        originX = 32;
        originY = 56;
        for (int i=0;i<menuImages.length;i++) {
            menuImages[i] = GfxUtil.loadImage("/ui/mu"+i+".png");
        }
        for (int i=0;i<tabSheets.length;i++) {
            tabSheets[i] = GfxUtil.loadImage("/ui/tb"+i+".png");
        }
        background=GfxUtil.loadImage("/ui/bg.png");
        labels=new String[]{"存档","读档","声音     ","帮助","返回主菜单"};
        sliceImages();
    }

    /**
     * Cuts each sheet into equal-width frames with MIDP's Image.createImage(source, x, y, width,
     * height, transform); transform 0 leaves them unrotated. Frame i starts at i times the frame
     * width: for a tb2 sheet 90 pixels wide, each gem is 10 pixels and gem 3 starts at x 30.
     * Integer division drops any leftover pixels at the right edge. Because the sheets are nulled
     * at the end, this can run only once after loadImages.
     */
    private void sliceImages() {
        toggleImages = new Image[2];
        for (int i=0;i<toggleImages.length;i++) {
            // The product i * width is taken before dividing by 2. For an odd width of 41 the
            // second half starts at x 20 and is 20 wide, so the last column is dropped.
            toggleImages[i] = Image.createImage(tabSheets[1],i*tabSheets[1].getWidth()/2,0,tabSheets[1].getWidth()/2,tabSheets[1].getHeight(),0);
        }

        int w=tabSheets[2].getWidth()/9;
        int h=tabSheets[2].getHeight();
        gemImages=new Image[9];
        for (int i=0;i<gemImages.length;i++) {
            gemImages[i]=Image.createImage(tabSheets[2],i*w,0,w,h,0);
        }
        headerImages = new Image[3];
        for (int i=0;i<headerImages.length;i++) {
            headerImages[i] = Image.createImage(tabSheets[3],i*tabSheets[3].getWidth()/3,0,tabSheets[3].getWidth()/3,tabSheets[3].getHeight(),0);
        }

        itemIcons = new Image[4];
        for (int i=0;i<itemIcons.length;i++) {
            itemIcons[i] = Image.createImage(tabSheets[0],i*tabSheets[0].getWidth()/4,0,tabSheets[0].getWidth()/4,tabSheets[0].getHeight(),0);
        }
        for (int i=0;i<tabSheets.length;i++) {
            tabSheets[i]=null;
        }
    }


    /**
     * In the items panel it picks the category, 0 to 2, indexing categories. In refining, 0 and 1
     * pick the equipment or material box and 2 picks the start label. In achievements it is the
     * column, 0 to 3, within the page.
     */
    private byte category;
    /**
     * Slot chosen inside a hero panel: equipment slot 0 to 4 in state 22, skill slot 0 to 3 in
     * state 4. Every key in tab mode and every hero change resets it to 0.
     */
    private byte submenu;
    /**
     * Grid position in the items panel (0 to 11, three per row), list position in equipment phase
     * 2, and role index in state 24.
     */
    private byte cursor;

    /**
     * Set by the first confirm inside the items panel. While it is true, left and right move
     * cursor instead of the category, and paint shows the frame and the description of the cell
     * under cursor.
     */
    private boolean selecting;

    /**
     * Draws the dialog box alone in state 18. Otherwise it draws the overlay, the two halves of
     * menuImages[0] along the bottom, and the body of the current tab. It is not a pure draw:
     * several branches step sprite frames and blink counters and record the inventory slot under
     * the cursor. Some popups also act when drawn, so it must be called once per frame between key
     * events.
     */
    public void paint(Graphics graphics) {
        if(state==18){
            switch(state){
                case 18:
                    GameCanvas.dialogBox.draw(graphics);
                    break;
            }
        }else{
            overlay.setPosition(GameState.screenWidth / 2, GameState.screenHeight / 2);
            overlay.paint(graphics);
            // menuImages[0] holds two stacked pieces of equal height. The top half goes to x
            // originX + 6 and the bottom half to originX + 145, both on the row at originY + 172.
            graphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight() / 2, 0, originX + 6, originY + 172, 0);
            graphics.drawRegion(menuImages[0], 0, menuImages[0].getHeight() / 2, menuImages[0].getWidth(), menuImages[0].getHeight() / 2, 0, originX + 145, originY + 172, 0);
            switch (tab) {
                case 0: {
                    graphics.drawImage(menuImages[3], 43 + originX, 12 + originY, 0);
                    // Values, name and sprite all come from frontLayers[heroIndex].
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].level, 43 + originX + menuImages[3].getWidth() + 10, 13 + originY, GameCanvas.numberImages[1], 7, 11, 40);
                    graphics.setColor(16107356);
                    GfxUtil.drawText(graphics, GameState.frontLayers[heroIndex].name, 113 + originX, 26 + originY, 3);
                    // Both branches place, draw and advance the battle sprite; state 1 adds only
                    // the overlay step while running. The hero therefore animates even before the
                    // panel is entered.
                    switch (state) {
                        case 1:
                            if (running) {
                                overlay.nextFrame();
                            }
                            GameState.frontLayers[heroIndex].battleSprite.setPosition(63 + originX, 86 + originY);
                            GameState.frontLayers[heroIndex].battleSprite.paint(graphics);
                            GameState.frontLayers[heroIndex].battleSprite.nextFrame();
                            break;
                        default:
                            GameState.frontLayers[heroIndex].battleSprite.setPosition(63 + originX, 86 + originY);
                            GameState.frontLayers[heroIndex].battleSprite.paint(graphics);
                            GameState.frontLayers[heroIndex].battleSprite.nextFrame();
                    }
                    // HP row: the current value is drawn at x 108, and the slash and the maximum
                    // at x 115. The MP row repeats this 22 pixels lower, at 68 instead of 46 below
                    // originY.
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].hp, 108 + originX, 46 + originY, GameCanvas.numberImages[1], 7, 11, 24);
                    graphics.setColor(11135054);
                    GfxUtil.drawText(graphics, "/", 115 + originX, 45 + originY, 24);
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].maxHp, 115 + originX, 46 + originY, GameCanvas.numberImages[1], 7, 11, 20);

                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].mp, 108 + originX, 39 + originY + 29, GameCanvas.numberImages[1], 7, 11, 24);
                    graphics.setColor(11135054);
                    GfxUtil.drawText(graphics, "/", 115 + originX, 39 + originY + 29, 24);
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].maxMp, 115 + originX, 39 + originY + 29, GameCanvas.numberImages[1], 7, 11, 20);

                    // Resist, skill points and speed sit in one column at originX + 109, one row
                    // every 25 pixels (171, 146 and 121 below originY). The damage range above
                    // them, at 98, puts the minimum at 106, the dash at 109 and the maximum at
                    // 112.
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].resist, originX + 8 + 27 + 44 + 30, 164 + originY + 7, GameCanvas.numberImages[1], 7, 11, 3);
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].skillPoints, originX + 8 + 27 + 44 + 30, 139 + originY + 7, GameCanvas.numberImages[1], 7, 11, 3);
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].speed, originX + 8 + 27 + 44 + 30, 114 + originY + 7, GameCanvas.numberImages[1], 7, 11, 3);
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].minDamage, originX + 8 + 27 + 41 + 30, 91 + originY + 7, GameCanvas.numberImages[1], 7, 11, 10);
                    graphics.setColor(11135054);
                    GfxUtil.drawText(graphics, "-", originX + 8 + 27 + 44 + 30, 97 + originY + 7, 3);
                    GfxUtil.drawNumber(graphics, GameState.frontLayers[heroIndex].maxDamage, originX + 8 + 27 + 47 + 30, 91 + originY + 7, GameCanvas.numberImages[1], 7, 11, 6);
                    break;
                }
                case 1:
                    drawCharacter(graphics);
                    break;
                case 2: {
                    // Items tab. The title comes from categories, so category must stay within 0
                    // to 2.
                    GfxUtil.drawWrappedText(graphics, categories[category], 45 + originX, 24 + originY);
                    switch (state) {
                        case 2:
                            if (running) {
                                overlay.nextFrame();
                                // Blink: the 2-pixel frame at (41, 13) from the origin is drawn on
                                // three frames of every four while the panel runs.
                                if (blinkCount < 3) {
                                    blinkCount++;
                                    graphics.setColor(52187);
                                    for (int i = 0; i < 2; i++) {
                                        graphics.drawRect(i + 73 - 32 + originX, i + 69 - 56 + originY, 19 - (i << 1), 61 - (i << 1));
                                    }
                                } else {
                                    blinkCount = 0;
                                }
                            }
                            // Medicines come from the compact arrays built by refreshSlots, not
                            // from the inventory directly. Cells sit three to a row, 24 pixels
                            // apart, with rows 22 pixels apart. Index 4 is column 1, row 1, so its
                            // icon sits at (90, 36) from the origin.
                            if (category == 0) {
                                for (int i = 0; i < slotTotal; i++) {
                                    // Each cell is clipped to the 68 by 86 grid box starting at
                                    // (66, 13). Rows start at 14, 36, 58 and 80; a fifth row would
                                    // start at 102, below the box's bottom edge at 99. Only
                                    // indexes 0 to 11 can therefore be seen, which is the range
                                    // the cursor wraps over.
                                    graphics.setClip(66 + originX, 13 + originY, 68, 86);
                                    graphics.drawImage(toggleImages[GameState.goods.getGoods(slotIds[i]).slot], 98 + (i % 3) * 24 - 32 + originX, 14 + originY + i / 3 * 22, 0);
                                    GfxUtil.drawNumber(graphics, slotCounts[i], 85 + originX + (i % 3) * 24, 80 + i / 3 * 22 - 56 + originY, GameCanvas.numberImages[0],6,7,40);
                                    // The clip is restored before the description so the text
                                    // below the grid is not cut off.
                                    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                                    // lastIndex keeps the position under the cursor for handleKey.
                                    // Here it is an index into slotIds, which the confirm key
                                    // reads back.
                                    if(selecting&&i==cursor){
                                        lastIndex=i;
                                        GfxUtil.drawScrollingLines(graphics, GameState.goods.getGoods(slotIds[i]).name+":"+GameState.goods.getGoods(slotIds[i]).description, 41 + originX, 134 + originY, 98, 52, 2346659);
                                    }
                                }
                            } else {
                                // Equipment and materials are read from the inventory itself. i
                                // walks every slot of the row and n counts only filled slots, so n
                                // gives the grid cell and lastIndex gets the slot i. The length of
                                // row 0 is used as the slot count for every category.
                                int n=0;
                                for (int i = 0; i < GameState.layers[0].inventory.ids[0].length; i++) {
                                    if(GameState.layers[0].inventory.itemAt(category, i)!=null){
                                        graphics.setClip(66 + originX, 13 + originY, 68, 86);
                                        switch(category){
                                            case 1:
                                                // Equipment whose slotType is 1 uses headerImages
                                                // and other equipment uses itemIcons; category 2
                                                // always uses gemImages.
                                                if(GameState.layers[0].inventory.slotType(category,i)==1){
                                                    graphics.drawImage(headerImages[GameState.layers[0].inventory.slotImage(category,i)],98+(n % 3)*24-32+originX,13+originY+(n/3)*22,0);
                                                }else{
                                                    graphics.drawImage(itemIcons[GameState.layers[0].inventory.slotImage(category,i)],98+(n%3)*24-32+originX,13+originY+(n/3)*22,0);
                                                }
                                                break;
                                            case 2:
                                                graphics.drawImage(gemImages[GameState.layers[0].inventory.slotImage(category,i)],98+(n%3)*24-32+originX,13+originY+(n/3)*22,0);
                                                break;
                                        }
                                        GfxUtil.drawNumber(graphics, GameState.layers[0].inventory.counts[category][i], 117 + (n % 3) * 24 - 32 + originX, 24 + originY + n/3 * 22, GameCanvas.numberImages[0],6,7,40);
                                        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                                        if(selecting&&n==cursor){
                                            lastIndex=i;
                                            GfxUtil.drawScrollingLines(graphics, GameState.layers[0].inventory.itemAt(category,i)+":"+GameState.layers[0].inventory.slotDescription(category,i), 41 + originX, 134 + originY, 98, 52, 2346659);
                                        }
                                        n++;
                                    }
                                }
                            }
                            break;
                    }
                    if (selecting) {//选择时显示选框
                        // The selection frame follows cursor on the same 24 by 22 grid as the
                        // icons, with cell 0 at (79, 26) from the origin.
                        graphics.drawImage(menuImages[2], 111 + (cursor % 3) * 24 - 32 + originX, 26 + originY + cursor / 3 * 22, 0);
                    }
                    switch (subState) {
                        case 0:
                            break;
                        case 1: {//显示使用/返回
                            graphics.setColor(5847464);
                            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                            if (category == 0) {//药品才显示
                                GfxUtil.drawStyledBox(graphics, originX + 58, originY + 90, 47, 48,1,8328531,GameCanvas.rectImages[0]);
                                graphics.setColor(52187);
                                // The highlight bar moves 31 pixels per subCursor step, from 93
                                // for use to 124 for back. Both labels are drawn in the same
                                // places either way, and both are centred with the width of the
                                // first label.
                                graphics.fillRect(originX + 61, originY + 93 + subCursor * 31, 52, 21);
                                if (subCursor == 0) {
                                    graphics.setColor(0);
                                    GfxUtil.drawTextLowered(graphics, "使用", originX + 60 + (50 - TextMeasurer.getInstance().stringWidth("使用")) / 2, 89 + originY + (30 - TextMeasurer.getInstance().height()) / 2, Graphics.LEFT|Graphics.TOP);
                                    GfxUtil.drawTextLowered(graphics, "返回", originX + 60 + (50 - TextMeasurer.getInstance().stringWidth("使用")) / 2, 119 + originY + (30 - TextMeasurer.getInstance().height()) / 2, Graphics.LEFT|Graphics.TOP);
                                } else if (subCursor == 1) {
                                    graphics.setColor(0);
                                    GfxUtil.drawTextLowered(graphics, "使用", originX + 60 + (50 - TextMeasurer.getInstance().stringWidth("使用")) / 2, 89 + originY + (30 - TextMeasurer.getInstance().height()) / 2, Graphics.LEFT|Graphics.TOP);
                                    GfxUtil.drawTextLowered(graphics, "返回", originX + 60 + (50 - TextMeasurer.getInstance().stringWidth("使用")) / 2, 119 + originY + (30 - TextMeasurer.getInstance().height()) / 2, Graphics.LEFT|Graphics.TOP);
                                }
                            }
                            break;
                        }
                        case 2://选择角色
                            switch (subCursor) {
                                case 0:
                                    graphics.setColor(20844);
                                    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                                    // The box grows 44 pixels per role. Role i has its name at 46
                                    // + 45 * i, and the highlight bar for count starts at 47 + 45
                                    // * count.
                                    GfxUtil.drawStyledBox(graphics,originX+58,originY+44,70,44*GameState.frontLayers.length,1,8328531,GameCanvas.rectImages[0]);
                                    graphics.setColor(52187);
                                    graphics.fillRect(originX + 61, count * 45 + 103 - 56 + originY, 75, 46);
                                    for(int i=0;i<GameState.frontLayers.length;i++){
                                        graphics.setColor(0);
                                        GfxUtil.drawTextLowered(graphics,GameState.frontLayers[i].name, originX + 66+(60- TextMeasurer.getInstance().stringWidth(GameState.frontLayers[i].name))/2,46+originY+45*i,0);
                                        GfxUtil.drawNumber(graphics,GameState.frontLayers[i].hp,originX+93,65+originY+45*i,GameCanvas.numberImages[0],6,7,40);
                                        GfxUtil.drawNumber(graphics,GameState.frontLayers[i].maxHp,originX+96,65+originY+45*i,GameCanvas.numberImages[0],6,7,36);
                                        GfxUtil.drawNumber(graphics,GameState.frontLayers[i].mp,originX+93,78+originY+45*i,GameCanvas.numberImages[0],6,7,40);
                                        GfxUtil.drawNumber(graphics,GameState.frontLayers[i].maxMp,originX+96,78+originY+45*i,GameCanvas.numberImages[0],6,7,36);
                                    }
                                    break;
                                // Choosing back in the use box leaves subCursor at 1. The next
                                // confirm still raises subState to 2, and this branch then closes
                                // the picker by resetting subState, subCursor and count to 0, so
                                // the back choice takes effect on the following paint.
                                case 1:
                                    subCursor=0;
                                    subState = 0;
                                    count = 0;
                                    break;
                            }
                            break;
                    }
                    break;
                }
                case 3:
                    drawSkills(graphics);
                    break;
                case 4:
                    drawAchievements(graphics);
                    break;
                case 5:
                    drawRefine(graphics);
                    break;
            }
        }
    }


    /**
     * Number of filled entries at the front of slotIds and slotCounts.
     */
    private byte slotTotal;

    /**
     * Medicine ids packed by refreshSlots in inventory order; only indexes below slotTotal are
     * meaningful.
     */
    private byte[] slotIds;

    /**
     * Counts paired with slotIds by index.
     */
    private byte[] slotCounts;

    /**
     * Step of the equipment panel: 0 choosing a slot, 1 the action box (change, remove, back), 2
     * acting on that choice, 3 the level-too-low notice.
     */
    private int phase;

    /**
     * Row in a small popup: use or back in the items panel, and change, remove or back in the
     * equipment panel.
     */
    private int subCursor;

    private String[] categories={"药品","装备","材料"};

    /**
     * Rebuilds the medicine list. Each non-zero id in inventory row 0 is copied, with its count,
     * to the next free place in slotIds and slotCounts, and slotTotal counts them. Ids {0, 5, 0,
     * 7} give slotIds {5, 7, 0, 0} and slotTotal 2. Both arrays are reallocated at the row's
     * length on each call, so they never overflow. handleKey calls it on opening the items tab and
     * after every use.
     */
    public void refreshSlots(){
        slotTotal=0;
        slotIds = new byte[GameState.layers[0].inventory.ids[0].length];
        slotCounts = new byte[GameState.layers[0].inventory.ids[0].length];
        for(int i=0;i<GameState.layers[0].inventory.ids[0].length;i++){
            if(GameState.layers[0].inventory.ids[0][i]!=0){
                byte x=GameState.layers[0].inventory.ids[0][i];
                byte y=GameState.layers[0].inventory.counts[0][i];
                slotIds[slotTotal]=x;
                slotCounts[slotTotal]=y;
                slotTotal++;
            }
        }
    }

    /**
     * Equipment tab body: the hero's sprite and name in the middle and one icon per filled slot
     * around them. While running, it adds the blinking slot frame and the description, then the
     * popup for the current phase. In phase 2 with subCursor 1 it also removes the item from the
     * slot while drawing.
     */
    private void drawCharacter(Graphics graphics) {
        GameState.frontLayers[heroIndex].battleSprite.setPosition(GameState.screenWidth / 2 + 2, 93 + originY);
        GameState.frontLayers[heroIndex].battleSprite.paint(graphics);
        GameState.frontLayers[heroIndex].battleSprite.nextFrame();
        GfxUtil.drawText(graphics, GameState.frontLayers[heroIndex].name, GameState.screenWidth / 2 + 3, 122 + originY, 3);
        // Icon positions by equipment index, all from the origin: 0 at (116, 89) with
        // headerImages, 1 at (41, 51), 2 at (41, 15), 3 at (42, 89) and 4 at (115, 21).
        for(int i=0;i<5;i++){
            if(GameState.frontLayers[heroIndex].equipment[i]!=null){
                if(i==0){
                    graphics.drawImage(headerImages[GameState.frontLayers[heroIndex].equipment[i].slot], 116 + originX, 89 + originY, 0);
                }else if(i==1){
                    graphics.drawImage(itemIcons[GameState.frontLayers[heroIndex].equipment[i].slot],41+originX,51+originY,0);
                }else if(i==2){
                    graphics.drawImage(itemIcons[GameState.frontLayers[heroIndex].equipment[i].slot],41+originX,15+originY,0);
                }else if(i==3){
                    graphics.drawImage(itemIcons[GameState.frontLayers[heroIndex].equipment[i].slot],42+originX,89+originY,0);
                }else if(i==4){
                    graphics.drawImage(itemIcons[GameState.frontLayers[heroIndex].equipment[i].slot],115+originX,21+originY,0);
                }
            }
        }
        if (state == 22 && running) {
            overlay.nextFrame();
            if (blinkCount < 2) {//闪烁选框
                graphics.setColor(52187);
                blinkCount++;
                // submenu and equipment indexes differ: submenu 0, 1, 2, 3, 4 frame the icons of
                // equipment 2, 1, 3, 4, 0. The descriptions below and applyItem use the same
                // pairing, so a slot change must be made in all three places.
                switch (submenu) {
                    case 0:
                        graphics.drawRect(40 + originX, 16 + originY, 21, 18);
                        graphics.drawRect(40 + originX + 1, 16 + originY + 1, 21, 18);
                        break;
                    case 1:
                        graphics.drawRect(40 + originX, 51 + originY, 21, 18);
                        graphics.drawRect(40 + originX + 1, 51 + originY + 1, 21, 18);
                        break;
                    case 2:
                        graphics.drawRect(40 + originX, 89 + originY, 21, 18);
                        graphics.drawRect(40 + originX + 1, 89 + originY + 1, 21, 18);
                        break;
                    case 3:
                        graphics.drawRect(114 + originX, 21 + originY, 21, 18);
                        graphics.drawRect(114 + originX + 1, 21 + originY + 1, 21, 18);
                        break;
                    case 4:
                        graphics.drawRect(114 + originX, 90 + originY, 21, 18);
                        graphics.drawRect(114 + originX + 1, 90 + originY + 1, 21, 18);
                        break;
                }
            } else {
                blinkCount = 0;
            }
            if (phase != 2) {//显示当前装备的说明
                switch (submenu) {
                    case 0:
                        if (GameState.frontLayers[heroIndex].equipment[2] != null) {
                            GfxUtil.drawScrollingLines(graphics, GameState.frontLayers[heroIndex].equipment[2].description, 41 + originX, 134 + originY, 98, 52, 1809396);
                        }
                        break;
                    case 1:
                        if (GameState.frontLayers[heroIndex].equipment[1] != null) {
                            GfxUtil.drawScrollingLines(graphics, GameState.frontLayers[heroIndex].equipment[1].description, 41 + originX, 134 + originY, 98, 52, 1809396);
                        }
                        break;
                    case 2:
                        if (GameState.frontLayers[heroIndex].equipment[3] != null) {
                            GfxUtil.drawScrollingLines(graphics, GameState.frontLayers[heroIndex].equipment[3].description, 41 + originX, 134 + originY, 98, 52, 1809396);
                        }
                        break;
                    case 3:
                        if (GameState.frontLayers[heroIndex].equipment[4] != null) {
                            GfxUtil.drawScrollingLines(graphics, GameState.frontLayers[heroIndex].equipment[4].description, 41 + originX, 134 + originY, 98, 52, 1809396);
                        }
                        break;
                    case 4:
                        if (GameState.frontLayers[heroIndex].equipment[0] != null) {
                            GfxUtil.drawScrollingLines(graphics, GameState.frontLayers[heroIndex].equipment[0].description, 41 + originX, 134 + originY, 98, 52, 1809396);
                        }
                        break;
                }
            }
        }
        switch(phase){
            case 0:
                break;
            case 1:{//选择动作
                int x=68;
                int y=44;
                GfxUtil.drawStyledBox(graphics,originX+x,originY+y,34,54,1,8328531,GameCanvas.rectImages[0]);
                graphics.setColor(52187);
                // Rows are 20 pixels apart: change at 48, remove at 68 and back at 88 below
                // originY, and subCursor picks which row gets the bar. All three labels are
                // centred with the width of the first.
                graphics.fillRect(originX+x+3,originY+y+3+subCursor*20,39,18);
                graphics.setColor(0);
                GfxUtil.drawTextLowered(graphics,"更换",originX+x+2+(40- TextMeasurer.getInstance().stringWidth("更换"))/2,originY+y+4,20);
                GfxUtil.drawTextLowered(graphics,"卸下",originX+x+2+(40- TextMeasurer.getInstance().stringWidth("更换"))/2,originY+y+24,20);
                GfxUtil.drawTextLowered(graphics,"返回",originX+x+2+(40- TextMeasurer.getInstance().stringWidth("更换"))/2,originY+y+44,20);
                break;
            }
            case 2://选择道具
                // subCursor carries over from the action box. 0 (change) shows the list, 1
                // (remove) empties the slot here during paint and returns to phase 0, and 2 (back)
                // only returns. Remove and back therefore take effect on the first paint after the
                // confirm that opened phase 2.
                switch (subCursor) {
                    case 0:
                        graphics.setColor(4007289);
                        if (count > 0) {
                            GfxUtil.drawStyledBox(graphics,originX+10,134+originY,59,46,1,8328531,GameCanvas.rectImages[0]);
                            GfxUtil.drawStyledBox(graphics,originX+80,134+originY,80,46,1,8328531,GameCanvas.rectImages[0]);
                            // Only two names fit. Once cursor reaches 2 the window shows cursor -
                            // 1 and cursor: with five items and cursor 3 it shows items 2 and 3,
                            // with the cursor on the lower row. Below 2 it shows items 0 and 1.
                            if (count > 2) {
                                if (cursor < 2) {
                                    for (int i = 0; i < 2; i++) {
                                        if (i != cursor) {
                                            graphics.setColor(0);
                                            GfxUtil.drawTextLowered(graphics, items[i].name, originX + 10 + 30 + 2, 139 + originY + i * 18, 17);
                                        } else {
                                            graphics.setColor(0xff);
                                            GfxUtil.drawTextLowered(graphics, items[i].name, originX + 10 + 30 + 2, 139 + originY + i * 18, 17);
                                        }
                                    }
                                } else {
                                    for (int i = cursor - 2 + 1; i < cursor + 1; i++) {
                                        if (i != cursor) {
                                            graphics.setColor(0);
                                            GfxUtil.drawTextLowered(graphics, items[i].name, originX + 10 + 30 + 2, 139 + originY + (i - (cursor - 2 + 1)) * 18, 17);
                                        } else {
                                            graphics.setColor(0xff);
                                            GfxUtil.drawTextLowered(graphics, items[i].name, originX + 10 + 30 + 2, 139 + originY + (i - (cursor - 2 + 1)) * 18, 17);
                                        }
                                    }
                                }
                            } else {
                                for (int i = 0; i < count; i++) {
                                    if (i != cursor) {
                                        graphics.setColor(0);
                                        GfxUtil.drawTextLowered(graphics, items[i].name, originX + 10 + 30 + 2, 139 + originY + i * 18, 17);
                                    } else {
                                        graphics.setColor(0xff);
                                        GfxUtil.drawTextLowered(graphics, items[i].name, originX + 10 + 30 + 2, 139 + originY + i * 18, 17);
                                    }
                                }
                            }
                            // The description always follows items[cursor], whichever rows are
                            // visible.
                            GfxUtil.drawScrollingLines(graphics,items[cursor].description,originX+83,139+originY,83,43,0);
                            break;
                        } else {//没有可用的装备时
                            GfxUtil.drawStyledBox(graphics,originX+58,34+originY,60,60,3,8328531,GameCanvas.rectImages[1]);
                            graphics.setColor(0);
                            GfxUtil.drawTextLowered(graphics, "没有可", originX + 72, 40+originY, 0);
                            GfxUtil.drawTextLowered(graphics, "更换的", originX + 72, 57+originY, 0);
                            GfxUtil.drawTextLowered(graphics, "装备！", originX + 72, 74+originY, 0);
                        }
                        break;
                    case 1:
                        applyItem(false);
                        // After removing, every role refreshes its equipment, since an id field
                        // has changed.
                        for (int i = 0; i<GameState.frontLayers.length; i++) {
                            GameState.frontLayers[i].refreshEquipment();
                        }
                        phase=0;
                        subCursor=0;
                        break;
                    case 2:
                        phase=0;
                        break;
                }
                break;
            case 3:{//显示等级不够
                Role player=GameState.frontLayers[heroIndex];
                // The level is read from the weapons record for the item's id, the same lookup
                // used by the confirm key.
                DataRecord item=GameState.weapons.get(items[cursor].id);
                // Phase 3 is entered only after the confirm key finds the level too low by this
                // same test. The notice stays until the next confirm returns to phase 0.
                if(player.level<item.level){
                    GfxUtil.drawStyledBox(graphics,originX+33,originY+94,80,20,3,52187,GameCanvas.rectImages[1]);
                    graphics.setColor(0);
                    GfxUtil.drawTextLowered(graphics,"等级不够!",originX+33+12,originY+94+5,0);
                }
                break;
            }
        }
    }

    private boolean toggled=false;

    private boolean wasOpen=false;

    private byte heroIndex;

    /**
     * Skills tab: the hero name at the top and each non-zero skill in a row. While running, the
     * frame sits on submenu, 25 pixels per slot from x 52 past the origin, and the description of
     * that skill is shown if the slot holds one.
     */
    private void drawSkills(Graphics graphics) {
        graphics.setColor(4596546);
        GfxUtil.drawText(graphics, GameState.frontLayers[heroIndex].name, GameState.screenWidth / 2, 22 + originY, 3);
        for(int i=0;i<GameState.frontLayers[heroIndex].skillIds.length;i++) {
            if (GameState.frontLayers[heroIndex].skillIds[i] != 0) {
                // Non-zero skill ids are looked up through GameState.skills.getSkill and drawn 26 px
                // apart.
                GfxUtil.drawWrappedText(graphics, GameState.skills.getSkill(GameState.frontLayers[heroIndex].skillIds[i]).name, 42 + 32 + i * 26 - 32 + originX, 42 + originY);
            }
        }
        switch(state){
            case 4:
                if(running){
                    overlay.nextFrame();
                    graphics.setColor(52187);
                }else{
                    graphics.setColor(0);
                }
                // Here blinkCount changes only the current colour; the frame image is drawn on
                // every frame. The colour is then replaced by white before the description.
                if (running) {
                    if(blinkCount<3) {
                        blinkCount++;
                        graphics.setColor(52187);
                    }else{
                        blinkCount=0;
                    }
                    graphics.drawImage(menuImages[2], 84 + submenu * 25 - 32 + originX, 99 + originY, 0);
                    graphics.setColor(0xffffff);
                    if(GameState.frontLayers[heroIndex].skillIds[submenu]!=0){
                        GfxUtil.drawScrollingLines(graphics, GameState.skills.getSkill(GameState.frontLayers[heroIndex].skillIds[submenu]).description, 41 + originX, 134 + originY, 98, 52, 2346659);
                    }
                }
                break;
        }
    }

    /**
     * Grid cursor of the refining panel, 0 to 11, with four cells to a row and the same wrap in
     * both directions.
     */
    private byte cursor2;

    /**
     * equipChosen says the cursor is on a real entry, and paint sets it; equipDone says that entry
     * was confirmed. The material pair works the same way.
     */
    private boolean equipChosen;
    private boolean equipDone;

    private boolean materialChosen;
    private boolean materialDone;

    /**
     * Inventory slot under the cursor, written by drawRefine as it draws the grid. handleKey reads
     * it when confirming and when refining, so it holds the value from the last painted frame.
     */
    private int pickedEquipIdx;
    private int pickedMatIdx;

    private Placeholder refiner;

    /**
     * Inventory position under the cursor in the items panel, written by paint. For medicines it
     * indexes slotIds; for other categories it indexes the inventory row.
     */
    private int lastIndex;

    /**
     * Open selection grids. At most one is true at a time, because confirm opens one only when
     * neither is open.
     */
    private boolean selectingEquip;
    private boolean selectingMaterial;

    /**
     * Popup of the refining panel: 0 none, 1 the confirm question, 2 success, 3 not enough
     * material. The confirm key moves 1 to 2 on a matching pair and 1 to 3 otherwise. A further
     * confirm or key -7 closes 2 or 3.
     */
    private int dialogState;

    /**
     * Refining tab body: the picked equipment and material icons, or their labels until picked,
     * and the start label. While running it adds the blink frames, whichever selection grid is
     * open, and the popup. The grids also write pickedEquipIdx, pickedMatIdx and the chosen flags,
     * so the confirm key depends on a paint having run since the cursor moved.
     */
    private void drawRefine(Graphics graphics) {
        graphics.setColor(16556031);
        if(equipDone&&!selectingEquip) {
            if(GameState.layers[0].inventory.slotType(1,pickedEquipIdx)==1) {
                graphics.drawImage(headerImages[GameState.layers[0].inventory.slotImage(1, pickedEquipIdx)], 56 + originX, 20 + originY, 0);
            }else{
                graphics.drawImage(itemIcons[GameState.layers[0].inventory.slotImage(1, pickedEquipIdx)], 56 + originX, 20 + originY, 0);
            }
        }else{
            GfxUtil.drawText(graphics,"装备",66+originX,30+originY,3);
        }
        if(materialDone&&!selectingMaterial){
            graphics.drawImage(gemImages[GameState.layers[0].inventory.slotImage(2,pickedMatIdx)],56+originX,52+originY,0);
        }else{
            GfxUtil.drawText(graphics,"材料",66+originX,62+originY,3);
        }
        GfxUtil.drawWrappedText(graphics,"开始炼化",107+originX,13+originY);
        switch(state){
            case 25:
                if(running){
                    if(blinkCount<3) {//闪烁动画
                        blinkCount++;
                        graphics.setColor(1809396);
                        // Categories 0 and 1 frame the two boxes 32 pixels apart (category << 5),
                        // so category 1 frames the material box at y 45; category 2 frames the
                        // start label.
                        if(category<2) {
                            graphics.drawRect(47 + originX, 13 + originY + (category << 5), 37, 32);
                            graphics.drawRect(48 + originX, 14 + originY + (category << 5), 35, 30);
                        }else{//选择开始炼化
                            graphics.drawRect(103 + originX, 15 + originY, 19, 61);
                            graphics.drawRect(104 + originX, 16 + originY, 17, 59);
                        }
                        if (selectingEquip||selectingMaterial) {
                            for (int i = 0; i < 2; i++) {
                                // The grid frame uses four columns 24 pixels apart and rows 22
                                // pixels apart, so cursor2 5 (column 1, row 1) sits at (66, 145)
                                // from the origin. The second rectangle is one pixel larger on
                                // each side than the first.
                                graphics.drawRect(42 + originX + (cursor2 % 4) * 24 - i, 123 + originY + cursor2 / 4 * 22 - i, 20 + (i << 1), 18 + (i << 1));
                            }
                        }
                    }else{
                        blinkCount=0;
                    }
                    if(selectingEquip){//选择装备
                        int n = 0;
                        for (int j = 0; j < GameState.layers[0].inventory.ids[0].length; j++) {
                            if (GameState.layers[0].inventory.itemAt(1, j) != null) {
                                if(GameState.layers[0].inventory.slotType(1,j)==1){
                                    graphics.drawImage(headerImages[GameState.layers[0].inventory.slotImage(1, j)], 42 + originX + n % 4 * 24, 123 + originY + n / 4 * 22, 0);
                                }else{
                                    graphics.drawImage(itemIcons[GameState.layers[0].inventory.slotImage(1, j)], 42 + originX + n % 4 * 24, 123 + originY + n / 4 * 22, 0);
                                }
                                GfxUtil.drawNumber(graphics, GameState.layers[0].inventory.counts[1][j], 42 + originX + 19 + n % 4 * 24, 123 + originY + 11 + n / 4 * 22, GameCanvas.numberImages[0], 6, 7, 40);
                                if (n == cursor2) {
                                    pickedEquipIdx = j;
                                    graphics.setColor(8328531);
                                    GfxUtil.drawScrollingText(graphics, GameState.layers[0].inventory.itemAt(1, j) + ":" + GameState.layers[0].inventory.slotDescription(1, j), 3, 43 + originX, 86 + originY, 92, 20);
                                }
                                n++;
                                // After the loop, equipChosen is true only when cursor2 is below
                                // the number of entries. With three pieces of equipment and
                                // cursor2 at 5 it ends false, and confirm is ignored. When the
                                // category holds nothing, the loop body never runs and the flag
                                // keeps its previous value.
                                if(cursor2<n){
                                    equipChosen=true;
                                }else{
                                    equipChosen=false;
                                }
                            }
                        }
                    }
                    if(selectingMaterial){//选择材料
                        int n = 0;
                        for (int j = 0; j < GameState.layers[0].inventory.ids[0].length; j++) {
                            if (GameState.layers[0].inventory.itemAt(2, j) != null) {
                                graphics.drawImage(gemImages[GameState.layers[0].inventory.slotImage(2, j)], 42 + originX + n % 4 * 24, 122 + originY + n / 4 * 22, 0);
                                GfxUtil.drawNumber(graphics, GameState.layers[0].inventory.counts[2][j], 42 + originX + 19 + n % 4 * 24, 123 + originY + 11 + n / 4 * 22, GameCanvas.numberImages[0], 6, 7, 40);
                                if (n == cursor2) {
                                    pickedMatIdx = j;
                                    graphics.setColor(8328531);
                                    GfxUtil.drawScrollingText(graphics, GameState.layers[0].inventory.itemAt(2, j) + ":" + GameState.layers[0].inventory.slotDescription(2, j), 3, 43 + originX, 86 + originY, 92, 20);
                                }
                                n++;
                                if(cursor2<n){
                                    materialChosen=true;
                                }else{
                                    materialChosen=false;
                                }
                            }
                        }
                    }
                }
                break;
        }
        graphics.setColor(52187);
        // The popups share the box menuImages[1] centred on the screen, with the message 10 pixels
        // above centre.
        switch(dialogState){
            case 0:
                break;
            case 1:
                graphics.drawImage(menuImages[1],GameState.screenWidth / 2,GameState.screenHeight / 2,3);
                GfxUtil.drawTextLowered(graphics,"确定炼化吗?",GameState.screenWidth / 2,GameState.screenHeight / 2-10,3);
                break;
            case 2:
                graphics.drawImage(menuImages[1],GameState.screenWidth / 2,GameState.screenHeight / 2,3);
                GfxUtil.drawTextLowered(graphics,"炼化成功",GameState.screenWidth / 2,GameState.screenHeight / 2-10,3);
                break;
            case 3:
                graphics.drawImage(menuImages[1],GameState.screenWidth / 2,GameState.screenHeight / 2,3);
                GfxUtil.drawTextLowered(graphics,"材料不足",GameState.screenWidth / 2,GameState.screenHeight / 2-10,3);
                break;
        }
    }

    /**
     * Builds the 23 achievement records, pairing names and conditions by index, with ids starting
     * at 1. It must run before the achievements tab is painted or receives keys, since both read
     * achievementList. The statistics and achievements arrays are indexed the same way.
     */
    public void loadAchievements(){
        achievementNames=new String[]{
                "侠义仁心","驱鬼散魂","崭露头角","业有所成","勇冠三军","报仇雪耻","两不相欠","仇深似海",
                "千年情愫","仙侣奇缘","大闹地府","魔界圣使","名震三界","探宝者","藏宝者","运气使然",
                "突发奇想","有心为之","敲敲打打","能工巧匠","妙手丹心","巧夺天工","天下无双"
        };
        achievementConditions=new String[]{
                "杀死十五个山贼","杀死十五个囚徒冤魂","杀死十个剑鸣弟子","击败灵目守护",
                "杀死三十个剑鸣弟子","击败傲啸青云","击败张笑天","击败司空豪","解救枯叶",
                "解救慕容蕊","杀死二十个冤魂","击败魔界三圣","击败魔王","找到五个宝箱","找到十个宝箱",
                "找到一个秘密宝箱","找到两个秘密宝箱","找到三个秘密宝箱","炼化一件装备",
                "炼化三件装备","炼化七件装备","炼化九件装备","炼化十二件装备"
        };
        achievementList=new DataRecord[23];
        for(int i=0;i<achievementList.length;i++){
            achievementList[i]=new DataRecord();
            // Ids start at 1, so achievement i has id i + 1.
            achievementList[i].id=(byte)(i+1);
            achievementList[i].name=achievementNames[i];
            achievementList[i].description=achievementConditions[i];
        }
    }

    /**
     * Popup of the achievements tab: 0 none, 1 reward given, 2 conditions not met. Any confirm or
     * key -7 while it is 1 or 2 closes it, and while it is non-zero, left and right do nothing.
     */
    private byte rewardState;

    private String[] achievementNames;
    private String[] achievementConditions;
    private DataRecord[] achievementList;
    /**
     * Page of four achievements; the shown index is page * 4 + category.
     */
    private int page;

    /**
     * Lays all 23 names out in one row, 26 pixels apart, and shifts the row left by 104 pixels per
     * page inside a 97-pixel clip, so three to four names show. On page 1, entry 4 lands where
     * entry 0 sits on page 0. While running it adds the frame over the column, the condition text,
     * and the claim label, coloured by whether it was claimed. It also draws the popup.
     */
    private void drawAchievements(Graphics graphics) {
        graphics.setClip(39+originX,15+originY,97,60);
        for(int i=0;i<achievementList.length;i++) {
            GfxUtil.drawWrappedText(graphics,achievementList[i].name, 42 + originX + i * 26 - (page << 2) * 26, 12 + originY);
        }
        graphics.setClip(0,0,GameState.screenWidth,GameState.screenHeight);
        switch(state){
            case 23:
                if(running){
                    overlay.nextFrame();
                    graphics.drawImage(menuImages[2],51+originX+category*26,71+originY,0);
                    GfxUtil.drawScrollingLines(graphics,achievementList[(page << 2) + category].description,43+originX,133+originY,100,54,1809396);
                    if(GameState.achievements[(page << 2) + category]){
                        graphics.setColor(20844);
                        GfxUtil.drawText(graphics,"领取",91+originX,98+originY,3);
                    }else{
                        graphics.setColor(0xff);
                        GfxUtil.drawText(graphics,"领取",91+originX,98+originY,3);
                    }
                    switch(rewardState){
                        case 0:
                            break;
                        case 1:
                            graphics.drawImage(menuImages[1],GameState.screenWidth / 2,GameState.screenHeight / 2,3);
                            GfxUtil.drawText(graphics,"领取成功",GameState.screenWidth / 2,GameState.screenHeight / 2-10,3);
                            break;
                        case 2:
                            graphics.drawImage(menuImages[1],GameState.screenWidth / 2,GameState.screenHeight / 2,3);
                            GfxUtil.drawText(graphics,"条件未满足",GameState.screenWidth / 2,GameState.screenHeight / 2-10,3);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Routes each key using the panel fields. While running is false, keys choose and enter a tab.
     * Otherwise the branch for state handles them, each with its own back, confirm and arrow
     * behaviour. The last branch serves the hero panels (states 1, 4, 22 and 8).
     */
    public void handleKey(int keyCode) {
        if(!running) {
            switch (keyCode) {
                case -7:
                    // Leaving the in-game menu drops the heroes' sprites and the overlay, so they
                    // must be rebuilt before this screen is painted again.
                    for(int i=0;i<GameState.frontLayers.length;i++){
                        GameState.frontLayers[i].battleSprite =null;
                    }
                    tab=0;
                    heroIndex=0;
                    overlay=null;
                    GameCanvas.state = 1;
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    // Entering a tab maps it to its panel state and sets running. The items tab
                    // rebuilds its medicine list first, and the refining tab makes a new
                    // Placeholder.
                    switch (tab) {
                        case 0:
                            state=1;
                            heroIndex=0;
                            break;
                        case 1:
                            state=22;
                            heroIndex=0;
                            break;
                        case 2:
                            state=2;
                            refreshSlots();
                            break;
                        case 3:
                            state = 4;
                            heroIndex = 0;
                            break;
                        case 4:
                            state = 23;
                            break;
                        case 5:
                            state = 25;
                            refiner = new Placeholder();
                            break;
                        case 6:
                            state = 23;
                            break;
                    }
                    running = true;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // Leaving the stats tab, in either direction, resets the hero to the first.
                    if (tab == 0) {
                        heroIndex = 0;
                    }
                    // Pre-increment and then wrap keeps tab in 0 to 5: tab 5 goes to 0, and the up
                    // key takes 0 back to 5. setFrame keeps the overlay frame equal to tab.
                    tab=(++tab)%6;
                    overlay.setFrame(tab);
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (tab == 0) {
                        heroIndex = 0;
                    }
                    tab--;
                    if(tab<0){
                        tab=5;
                    }
                    overlay.setFrame(tab);
                    break;
            }
            // Any key in tab mode, even one with no case, resets submenu.
            submenu=0;
        }else if(state==18){
            // Any key closes the dialog, leaves the panel and sets GameCanvas.state to 1.
            GameCanvas.dialogBox.clearState();
            state=0;
            running=false;
            GameCanvas.state=1;
        }else if(state==2){
            // Key -7 backs out one level at a time: from the role picker or the use box to the
            // grid, from the grid to category choice, and from there out of the panel. Leaving the
            // panel resets every panel field, including saved and exiting from the system menu,
            // and puts each role back at its saved position and action.
            switch (keyCode) {
                case -7:
                    if (running) {
                        if (selecting) {
                            if(subState!=0){
                                subState=0;
                            }else{
                                selecting=false;
                                cursor=0;
                            }
                            break;
                        }
                        running = false;
                        wasOpen=false;
                        category = 0;
                        cursor=0;
                        subCursor=0;
                        subState=0;
                        count=0;
                        phase=0;
                        saved=false;
                        exiting = false;
                        for(int i=0;i<GameState.frontLayers.length;i++){
                            // Closing a panel writes back the saved position and action of each role
                            // from GameState.savedX, savedY and savedAction.
                            GameState.frontLayers[i].setPosition(GameState.savedX[i],GameState.savedY[i]);
                            GameState.frontLayers[i].setState(GameState.savedAction[i]);
                        }
                    }
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    // The first confirm only enters the grid at cell 0. Later confirms step
                    // subState from 0 to 1 (use box) and from 1 to 2 (role picker); at 2 the item
                    // is applied.
                    if(!selecting) {
                        selecting=true;
                        cursor=0;
                    }else{//已经选中
                        switch(subState){
                            case 0:
                                // Only medicines act, and only on a filled cell. lastIndex was set
                                // by paint to the slotIds index under the cursor. Goods categories
                                // 2 and 4 jump straight from 0 to 2.
                                if(category==0&&cursor<slotTotal) {
                                    byte id = slotIds[lastIndex];
                                    GoodsTable item = GameState.goods.getGoods(id);
                                    if (item != null) {
                                        if(item.category==2||item.category==4){//全队药品直接使用，无需选择角色
                                            subState+=2;
                                        }else {
                                            subState++;
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if(category==0) {
                                    subState++;
                                }
                                break;
                            // count is the role highlighted in the picker. The effect depends on
                            // the goods category. In each handled case the item is consumed from
                            // frontLayers[0]'s inventory, whichever role was the target; other
                            // categories change nothing.
                            case 2:
                                int target=count;
                                if (category == 0) {
                                    byte x = slotIds[lastIndex];
                                    {//使用药品
                                        GoodsTable item = GameState.goods.getGoods(x);
                                        if (item.category==1){
                                            // Category 1 heals requiredLevel percent of maximum
                                            // HP, rounded down and capped at the maximum. With 30
                                            // and maxHp 500 it adds 150; from hp 400 the sum 550
                                            // exceeds 500, so hp becomes 500. The product is taken
                                            // before the division.
                                            if(GameState.frontLayers[target].hp+item.requiredLevel*GameState.frontLayers[target].maxHp/100<=GameState.frontLayers[target].maxHp){
                                                GameState.frontLayers[target].hp+=item.requiredLevel*GameState.frontLayers[target].maxHp/100;
                                            }else{
                                                GameState.frontLayers[target].hp=GameState.frontLayers[target].maxHp;
                                            }
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                        }
                                        else if(item.category==3){
                                            // Category 3 adds maxOwned points of MP, capped at
                                            // maxMp.
                                            if(GameState.frontLayers[target].mp+item.maxOwned<=GameState.frontLayers[target].maxMp){
                                                GameState.frontLayers[target].mp+=item.maxOwned;
                                            }else{
                                                GameState.frontLayers[target].mp=GameState.frontLayers[target].maxMp;
                                            }
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                        }
                                        else if(item.category==2){
                                            // Categories 2 and 4 act on every role, adding
                                            // requiredLevel HP or maxOwned MP, each capped at that
                                            // role's maximum.
                                            for(int i=0;i<GameState.frontLayers.length;i++){
                                                if(GameState.frontLayers[i].hp+item.requiredLevel<=GameState.frontLayers[i].maxHp){
                                                    GameState.frontLayers[i].hp+=item.requiredLevel;
                                                }else{
                                                    GameState.frontLayers[i].hp=GameState.frontLayers[i].maxHp;
                                                }
                                            }
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                        }
                                        else if(item.category==4){
                                            for(int i=0;i<GameState.frontLayers.length;i++){
                                                if(GameState.frontLayers[i].mp+item.maxOwned<=GameState.frontLayers[i].maxMp){
                                                    GameState.frontLayers[i].mp+=item.maxOwned;
                                                }else{
                                                    GameState.frontLayers[i].mp=GameState.frontLayers[i].maxMp;
                                                }
                                            }
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                        }
                                        else if(item.category==5){
                                            GameState.frontLayers[target].attackTier++;
                                            GameState.frontLayers[target].baseDamage+=200;
                                            // baseDamage rises by 200, is copied to score and then
                                            // straight back, so it ends 200 higher. For example,
                                            // 300 becomes 500, with minDamage 500 and maxDamage
                                            // 510, before refreshEquipment runs.
                                            GameState.frontLayers[target].score=GameState.frontLayers[target].baseDamage;
                                            GameState.frontLayers[target].minDamage=GameState.frontLayers[target].baseDamage;
                                            GameState.frontLayers[target].maxDamage=GameState.frontLayers[target].baseDamage+10;
                                            GameState.frontLayers[target].baseDamage=GameState.frontLayers[target].score;
                                            GameState.frontLayers[target].refreshEquipment();
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                            GameCanvas.showDialog("攻击力提升200",false);
                                        }
                                        else if(item.category==6){
                                            // Categories 6, 8 and 11 raise a tier counter and
                                            // recompute stats with refreshStats, and the message
                                            // shown states the gain. Category 7 raises level by
                                            // one and runs levelUp.
                                            GameState.frontLayers[target].hpTier++;
                                            GameState.frontLayers[target].refreshStats();
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                            GameCanvas.showDialog("生命值上限提升500",false);
                                        }
                                        else if(item.category==7){
                                            GameState.frontLayers[target].bonusTierC++;
                                            GameState.frontLayers[target].level++;
                                            GameState.frontLayers[target].levelUp();
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                            GameCanvas.showDialog("等级提升一级",false);
                                        }
                                        else if(item.category==8){
                                            GameState.frontLayers[target].bonusTierD++;
                                            GameState.frontLayers[target].refreshStats();
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                            GameCanvas.showDialog("气值上限提升150",false);
                                        }
                                        else if(item.category==9){
                                            // Category 9 adds requiredLevel HP as a flat amount,
                                            // and category 10 adds maxOwned percent of maxMp; both
                                            // are capped.
                                            if(GameState.frontLayers[target].hp+item.requiredLevel<=GameState.frontLayers[target].maxHp){
                                                GameState.frontLayers[target].hp+=item.requiredLevel;
                                            }else{
                                                GameState.frontLayers[target].hp=GameState.frontLayers[target].maxHp;
                                            }
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                        }
                                        else if(item.category==10){
                                            if(GameState.frontLayers[target].mp+item.maxOwned*GameState.frontLayers[target].maxMp/100<=GameState.frontLayers[target].maxMp){
                                                GameState.frontLayers[target].mp+=item.maxOwned*GameState.frontLayers[target].maxMp/100;
                                            }else{
                                                GameState.frontLayers[target].mp=GameState.frontLayers[target].maxMp;
                                            }
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                        }
                                        else if(item.category==11){
                                            GameState.frontLayers[target].mpTier++;
                                            GameState.frontLayers[target].refreshStats();
                                            GameState.frontLayers[0].inventory.consume(item.id);
                                            GameCanvas.showDialog("永久提升5点破防",false);
                                        }
                                        // Rebuilding the list after a use keeps counts and cells
                                        // in step with the inventory, including an item that ran
                                        // out.
                                        refreshSlots();
                                    }
                                }
                                // After the third confirm the picker closes and its counters
                                // reset, whether or not anything was used.
                                subState=0;
                                subCursor=0;
                                count=0;
                                break;
                        }
                    }
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    if(!selecting) {
                        // With no selection, right steps the category 0, 1, 2, 0 and resets the
                        // cell. With a selection, left and right move through the 12 cells unless
                        // the use box or the picker is open.
                        category = (byte) ((++category) % 3);
                        cursor=0;
                        submenu=0;
                    }
                    else{
                        if(subState!=1&&subState!=2){
                            cursor++;
                            if (cursor > 11) {
                                cursor = 0;
                            }
                        }
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if(!selecting) {
                        category--;
                        cursor=0;
                        if (category < 0) {
                            category = 2;
                        }
                        submenu=0;
                    }else{
                        if(subState!=1&&subState!=2){
                            cursor--;
                            if (cursor < 0) {
                                cursor = 11;
                            }
                        }
                    }
                    break;
                case -2:
                case 2:
                case Canvas.KEY_NUM8:
                    if(selecting){
                        switch(subState){
                            case 1:
                                // Up and down move within the open popup, wrapping both ways:
                                // subCursor between use and back, and count through the roles.
                                subCursor=(byte)((++subCursor)%2);
                                break;
                            case 2:
                                count=(byte)((++count)%GameState.frontLayers.length);
                                break;
                            default:break;
                        }
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if(selecting){
                        switch(subState){
                            case 1:
                                subCursor--;
                                if(subCursor<0){
                                    subCursor=1;
                                }
                                break;
                            case 2:
                                count--;
                                if(count<0){
                                    count=GameState.frontLayers.length-1;
                                }
                                break;
                            default:break;
                        }
                    }
                    break;
            }
        }else if(state==25){//炼器界面
            // Key -7 backs out one level. It closes an open grid first. Otherwise it clears both
            // picks and closes a popup, and only when no popup is open does it leave the panel.
            switch (keyCode) {
                case -7:
                    if (running) {
                        if(selectingEquip){
                            selectingEquip=false;
                            equipChosen=false;
                            cursor2=0;
                        }else if(selectingMaterial){
                            materialChosen = false;
                            selectingMaterial=false;
                            cursor2=0;
                        }else {
                            selectingEquip = false;
                            selectingMaterial = false;
                            equipChosen = false;
                            materialChosen = false;
                            equipDone = false;
                            materialDone = false;
                            cursor2 = 0;
                            if(dialogState>0){
                                dialogState=0;
                            }else {
                                dialogState=0;
                                category = 0;
                                running = false;
                            }
                        }
                    }
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    // The first confirm starts the panel. With no grid open, category 0 or 1 opens
                    // the equipment or material grid at cell 0, and category 2 steps the popup.
                    // The question opens only when both picks are confirmed.
                    if(!running){
                        running=true;
                    }else if(!selectingEquip&&!selectingMaterial) {
                        switch (category) {
                            case 0:
                                selectingEquip = true;
                                cursor2 = 0;
                                break;
                            case 1:
                                selectingMaterial = true;
                                cursor2 = 0;
                                break;
                            case 2:
                                switch (dialogState) {
                                    case 0:
                                        if(equipDone && materialDone) {
                                            dialogState++;
                                        }
                                        break;
                                    case 1: {
                                        // Recipe lookup by item id: i is the picked equipment's id
                                        // in inventory row 1 and j the material's id in row 2. A
                                        // matching pair adds the result and removes both; for
                                        // example, equipment 1 with material 6 gives item 8.
                                        // Material 6 serves most rows, 7 serves equipment 4, 14
                                        // and 24, and 8 serves 6, 16 and 26. Any other pair
                                        // changes nothing and leads to the not-enough-material
                                        // popup.
                                        int i = GameState.layers[0].inventory.slotId(1, pickedEquipIdx);
                                        int j = GameState.layers[0].inventory.slotId(2, pickedMatIdx);
                                        System.out.println("a=" + i);
                                        System.out.println("b=" + j);
                                        boolean validMaterial;
                                        // 装备与材料的组合决定炼化结果
                                        switch (i) {
                                            case 1:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(8);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 2:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(9);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 3:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(10);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 4:
                                                if (j == 7) {
                                                    GameState.layers[0].inventory.addItem(14);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 6:
                                                if (j == 8) {
                                                    GameState.layers[0].inventory.addItem(16);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 8:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(11);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 9:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(12);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 10:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(13);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 11:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(18);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 12:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(19);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 13:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(20);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 14:
                                                if (j == 7) {
                                                    GameState.layers[0].inventory.addItem(24);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 16:
                                                if (j == 8) {
                                                    GameState.layers[0].inventory.addItem(26);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 18:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(21);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 19:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(22);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 20:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(23);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 21:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(28);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 22:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(29);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 23:
                                                if (j == 6) {
                                                    GameState.layers[0].inventory.addItem(30);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 24:
                                                if (j == 7) {
                                                    GameState.layers[0].inventory.addItem(31);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            case 26:
                                                if (j == 8) {
                                                    GameState.layers[0].inventory.addItem(33);
                                                    GameState.layers[0].inventory.removeItem(i);
                                                    GameState.layers[0].inventory.removeMaterial((byte) j);
                                                    validMaterial = true;
                                                    break;
                                                }
                                                validMaterial = false;
                                                break;
                                            default:
                                                validMaterial = false;
                                                break;
                                        }
                                        if (validMaterial) {
                                            // A success raises counters 18 to 22 together. The
                                            // achievements with those indexes check them against
                                            // 1, 3, 7, 9 and 12.
                                            GameState.statistics[18]++;
                                            GameState.statistics[19]++;
                                            GameState.statistics[20]++;
                                            GameState.statistics[21]++;
                                            GameState.statistics[22]++;
                                            // Clearing the picks empties both boxes for the next
                                            // refine.
                                            equipChosen = false;
                                            materialChosen = false;
                                            equipDone = false;
                                            materialDone = false;
                                            dialogState++;
                                        } else {
                                            // Adding 2 to 1 gives 3, the not-enough-material
                                            // popup. Both picks stay set, so only the pair needs
                                            // changing to try again.
                                            dialogState += 2;
                                        }
                                        break;
                                    }
                                    case 2:
                                        dialogState=0;
                                        break;
                                    case 3:
                                        dialogState=0;
                                        break;
                                }
                                break;
                        }
                    }else{//正在选
                        // Confirm inside a grid is accepted only when paint found an entry under
                        // the cursor. It then closes the grid and marks that pick as done, keeping
                        // the slot index that paint stored.
                        if(selectingEquip&&equipChosen){
                            selectingEquip=false;
                            equipDone=true;
                            System.out.println("装备ID="+GameState.layers[0].inventory.slotId(1,pickedEquipIdx));
                        }
                        if(selectingMaterial&&materialChosen){
                            materialDone=true;
                            selectingMaterial=false;
                            System.out.println("材料ID="+GameState.layers[0].inventory.slotId(2,pickedMatIdx));
                        }
                    }
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    if(selectingEquip||selectingMaterial) {
                        // cursor2 wraps over 0 to 11 whether or not that many entries exist.
                        cursor2 = (byte) (cursor2 + 1);
                        if(cursor2>11){
                            cursor2=0;
                        }
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if(selectingEquip||selectingMaterial) {
                        cursor2 = (byte) (cursor2 - 1);
                        if(cursor2<0){
                            cursor2=11;
                        }
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // Up and down move between the equipment box, the material box and the start
                    // label, but only when no popup or grid is open.
                    if(dialogState<=0&&!selectingEquip&&!selectingMaterial) {
                        category = (byte) (category + 1);
                        if (category > 2) {
                            category = 0;
                        }
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if(dialogState<=0&&!selectingEquip&&!selectingMaterial) {
                        category = (byte) (category - 1);
                        if (category < 0) {
                            category = 2;
                        }
                    }
                    break;
            }
        }
        else if(state==23) {//成就奖励
            switch (keyCode) {
                case -7:
                    // Key -7 closes the popup first. With none open, it leaves the panel and
                    // returns to page 0, column 0.
                    switch(rewardState){
                        case 0:
                            running = false;
                            page = 0;
                            category = 0;
                            break;
                        case 1:
                            rewardState=0;
                            break;
                        case 2:
                            rewardState=0;
                            break;
                    }
                    break;
                case -5:
                case Canvas.KEY_NUM5://领取奖励
                    if(!running){
                        running=true;
                    }else{
                        switch(rewardState){
                            case 0:
                                int index;
                                boolean success=false;
                                // The achievement index is page * 4 + category, with 4 entries per
                                // page. For example, page 2, category 1 gives index 9. Each reward
                                // is granted only once: the flag is set only when the counter in
                                // statistics[index] reaches its threshold.
                                if(!GameState.achievements[index=(page << 2) + category]) {
                                    // Each index has its own counter threshold and reward. For
                                    // example, index 13 needs statistics[13] of at least 5 and
                                    // gives 200 gold. Index 9 has no case, so it falls to default,
                                    // success stays false and the failure popup shows.
                                    switch (index) {
                                        case 0:
                                            if(GameState.statistics[index]>=15){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(3);
                                                success=true;
                                            }
                                            break;
                                        case 1:
                                            if(GameState.statistics[index]>=15){
                                                GameState.achievements[index]=true;
                                                GameCanvas.giveGold(300);
                                                success=true;
                                            }
                                            break;
                                        case 2:
                                            if(GameState.statistics[index]>=15){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(15);
                                                success=true;
                                            }
                                            break;
                                        case 3:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(17);
                                                success=true;
                                            }
                                            break;
                                        case 4:
                                            if(GameState.statistics[index]>=30){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addMaterial((byte)6);
                                                GameState.layers[0].inventory.addMaterial((byte)7);
                                                success=true;
                                            }
                                            break;
                                        case 5:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addMaterial((byte)8);
                                                success=true;
                                            }
                                            break;
                                        case 6:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(25);
                                                success=true;
                                            }
                                            break;
                                        case 7:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(27);
                                                success=true;
                                            }
                                            break;
                                        case 8:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addGoods(6);
                                                GameState.layers[0].inventory.addGoods(6);
                                                GameState.layers[0].inventory.addGoods(6);
                                                GameState.layers[0].inventory.addGoods(6);
                                                GameState.layers[0].inventory.addGoods(6);
                                                success=true;
                                            }
                                            break;
                                        case 10:
                                            if(GameState.statistics[index]>=20){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(32);
                                                success=true;
                                            }
                                            break;
                                        case 11:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameCanvas.giveGold(1000);
                                                success=true;
                                            }
                                            break;
                                        case 12:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(34);
                                                success=true;
                                            }
                                            break;
                                        case 13:
                                            if(GameState.statistics[index]>=5){
                                                GameState.achievements[index]=true;
                                                GameCanvas.giveGold(200);
                                                success=true;
                                            }
                                            break;
                                        case 14:
                                            if(GameState.statistics[index]>=10){
                                                GameState.achievements[index]=true;
                                                GameCanvas.giveGold(400);
                                                success=true;
                                            }
                                            break;
                                        case 15:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(25);
                                                success=true;
                                            }
                                            break;
                                        case 16:
                                            if(GameState.statistics[index]>=2){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addItem(27);
                                                success=true;
                                            }
                                            break;
                                        case 17:
                                            if(GameState.statistics[index]>=3){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addMaterial((byte)6);
                                                GameState.layers[0].inventory.addMaterial((byte)7);
                                                GameState.layers[0].inventory.addMaterial((byte)8);
                                                success=true;
                                            }
                                            break;
                                        case 18:
                                            if(GameState.statistics[index]>=1){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addMaterial((byte)6);
                                                success=true;
                                            }
                                            break;
                                        case 19:
                                            if(GameState.statistics[index]>=3){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addMaterial((byte)7);
                                                success=true;
                                            }
                                            break;
                                        case 20:
                                            if(GameState.statistics[index]>=7){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addMaterial((byte)8);
                                                success=true;
                                            }
                                            break;
                                        case 21:
                                            if(GameState.statistics[index]>=9){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addMaterial((byte)6);
                                                GameState.layers[0].inventory.addMaterial((byte)7);
                                                success=true;
                                            }
                                            break;
                                        case 22:
                                            if(GameState.statistics[index]>=12){
                                                GameState.achievements[index]=true;
                                                GameState.layers[0].inventory.addMaterial((byte)7);
                                                GameState.layers[0].inventory.addMaterial((byte)8);
                                                success=true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // A claim that passes shows popup 1, and one that fails shows
                                    // popup 2. An achievement already claimed skips the whole
                                    // block, so rewardState stays 0 and the press shows nothing.
                                    if(success){
                                        rewardState++;
                                    }else{
                                        rewardState+=2;
                                    }
                                }
                                break;
                            case 1:
                                rewardState=0;
                                break;
                            case 2:
                                rewardState=0;
                                break;
                        }
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    // Moving right stops at index achievementList.length - 1, which is 22. (category + 5) %
                    // 4 is category + 1, wrapped. Leaving column 3 moves to the next page: for
                    // example, page 1, column 3 becomes page 2, column 0, which is index 8.
                    if(rewardState==0&&(page << 2) + category<achievementList.length-1) {
                        if(category==3){//翻到下一页
                            page++;
                        }
                        category = (byte) ((category+5)%4);
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    // Left stops at index 0. From column 0 it goes to column 3 of the previous
                    // page, since (0 + 3) % 4 is 3: page 2, column 0 becomes page 1, column 3,
                    // which is index 7.
                    if(rewardState==0&&(page>0||category>0)) {
                        if(category==0){//翻到上一页
                            page--;
                        }
                        category = (byte) ((category + 3) % 4);
                    }
                    break;
            }
        }else if(state==24){
            switch (keyCode) {
                case -7:
                    if(running){
                        cursor=0;
                        running = false;
                    }
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    if(!running){
                        cursor=0;
                        running=true;
                    }else{
                        // The role under the cursor is switched. A disabled role, or any role with
                        // job 1, is enabled while fewer than three roles are in backLayers. An
                        // enabled role is disabled only while more than one remains. A job 1 role
                        // therefore cannot be switched off here.
                        if(!GameState.frontLayers[cursor].enabled||GameState.frontLayers[cursor].job==1) {
                            if(GameState.backLayers.length<3) {
                                GameState.frontLayers[cursor].enabled = true;
                            }
                        }else {
                            if(GameState.backLayers.length>1) {
                                GameState.frontLayers[cursor].enabled = false;
                            }
                        }
                        // backLayers is then rebuilt from the enabled roles in frontLayers order.
                        // With three roles and the second disabled, it holds the first and the
                        // third.
                        int total=0;
                        for(int i=0;i<GameState.frontLayers.length;i++){
                            if(GameState.frontLayers[i].enabled){
                                total++;
                            }
                        }
                        if (GameState.backLayers != null) {
                            GameState.backLayers = null;
                        }
                        int a=0;
                        GameState.backLayers=new Role[total];
                        for(int i=0;i<GameState.frontLayers.length;i++){
                            if(GameState.frontLayers[i].enabled){
                                GameState.backLayers[a]=GameState.frontLayers[i];
                                a++;
                            }
                        }
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // cursor wraps over the roles in both directions.
                    cursor++;
                    if(cursor>GameState.frontLayers.length-1){
                        cursor=0;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    cursor--;
                    if(cursor<0){
                        cursor=(byte)(GameState.frontLayers.length-1);
                    }
                    break;
            }
        }
        else{
            switch(keyCode){
                // In a hero panel with running true, key -7 leaves the panel, resets the cursors
                // and phase, and restores each role's saved position and action.
                case -7:
                    switch(state){
                        case 1:
                        case 4:
                        case 22:
                            if (running) {
                                running = false;
                                wasOpen=false;
                                submenu = 0;
                                cursor=0;
                                subCursor=0;
                                subState=0;
                                count=0;
                                phase=0;
                                for(int i=0;i<GameState.frontLayers.length;i++){
                                    GameState.frontLayers[i].setPosition(GameState.savedX[i],GameState.savedY[i]);
                                    GameState.frontLayers[i].setState(GameState.savedAction[i]);
                                }
                                break;
                            }
                            heroIndex=0;
                            break;
                    }
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    switch(state){
                        case 2:
                            break;
                        // In state 8, the confirm key and key -6 both flip toggled.
                        case 8:
                            if(toggled){
                                toggled=false;
                            }else{
                                toggled=true;
                            }
                            break;
                        case 22:
                            // Equipment panel steps. Phase 0 builds the list for the slot and
                            // opens the action box, and phase 1 moves to phase 2, where paint acts
                            // on subCursor. In phase 2 the chosen item is equipped if the hero's
                            // level reaches the level in its weapons record; otherwise the level
                            // notice shows. With an empty list, phase 2 returns to phase 0, and
                            // phase 3 closes the notice.
                            switch(phase){
                                case 0:
                                    refreshItemMenu();
                                    phase++;
                                    break;
                                case 1:
                                    phase++;
                                    break;
                                case 2:
                                    if(count>0) {//物品数量>0
                                        if (GameState.frontLayers[heroIndex].level >= GameState.weapons.get(items[cursor].id).level) {//等级条件满足
                                            applyItem(true);
                                            phase = 0;
                                            cursor=0;
                                            subCursor=0;
                                        } else {
                                            phase += 1;
                                        }
                                        // Every role is refreshed, not only the hero, and the list
                                        // is rebuilt, because equipping changes both the id fields
                                        // and the shared inventory.
                                        for (int i = 0; i < GameState.frontLayers.length; i++) {
                                            GameState.frontLayers[i].refreshEquipment();//涉及物品id的改变，都需要刷新
                                        }
                                        refreshItemMenu();//更新道具列表
                                        break;
                                    }
                                    subCursor=0;
                                    cursor=0;
                                    phase=0;
                                    break;
                                case 3:
                                    subCursor=0;
                                    cursor=0;
                                    phase=0;
                                    break;
                            }
                            break;
                    }
                    break;
                case -4:
                case Canvas.KEY_NUM6://下一个角色
                    switch(state){
                        case 1:
                        case 4:
                        case 8:
                            // Next hero for stats, skills and state 8. In the equipment panel the
                            // hero changes only at phase 0, and the list is rebuilt because the
                            // weapon choices depend on the hero's job.
                            heroIndex = (byte) ((++heroIndex) % GameState.frontLayers.length);
                            submenu = 0;
                            break;
                        case 22:
                            if(phase==0) {
                                heroIndex = (byte) ((++heroIndex) % GameState.frontLayers.length);
                                submenu = 0;
                                refreshItemMenu();
                            }
                            break;
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4://上一个角色
                    switch(state){
                        case 1:
                        case 4:
                            heroIndex--;
                            if (heroIndex < 0) {
                                heroIndex = (byte) (GameState.frontLayers.length - 1);
                            }
                            submenu = 0;
                            break;
                        case 22:
                            if(phase==0) {
                                heroIndex--;
                                if (heroIndex < 0) {
                                    heroIndex = (byte) (GameState.frontLayers.length - 1);
                                }
                                refreshItemMenu();
                                submenu = 0;
                            }
                            break;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    switch(state){
                        case 4:
                            if(!saved) {
                                // In the skills panel the slot wraps over 0 to 3; it does not move
                                // while the system menu's saved flag is true.
                                submenu = (byte) ((++submenu) % 4);
                                toggled=false;
                            }
                            break;
                        case 22:
                            if(phase==0) {//选择装备种类
                                // In the equipment panel the slot wraps over 0 to 4 at phase 0,
                                // the action over 0 to 2 at phase 1, and the list entry over 0 to
                                // count - 1 at phase 2. The count check avoids a division by zero
                                // on an empty list.
                                submenu = (byte) ((++submenu) % 5);
                            }
                            else if(phase==1){//选择行为
                                subCursor = (byte) ((++subCursor) % 3);
                            }
                            else if(phase==2){//选择道具
                                if(count!=0) {
                                    cursor = (byte) ((++cursor) % count);
                                }
                            }
                            break;
                    }
                    break;
                case -6:
                    if(state==8){
                        if(toggled){
                            toggled=false;
                        }else{
                            toggled=true;
                        }
                    }
                    // Key -6 repeats the confirm behaviour of state 22.
                    if(state==22){
                        switch(phase){
                            case 0:
                                refreshItemMenu();
                                phase++;
                                break;
                            case 1:
                                phase++;
                                break;
                            case 2:
                                if(count>0) {
                                    if (GameState.frontLayers[heroIndex].level >= GameState.weapons.get(items[cursor].id).level) {
                                        applyItem(true);
                                        phase = 0;
                                        cursor=0;
                                        subCursor=0;
                                    } else {
                                        phase += 1;
                                    }
                                    for (int i = 0; i < GameState.frontLayers.length; i++) {
                                        GameState.frontLayers[i].refreshEquipment();
                                    }
                                    refreshItemMenu();
                                    break;
                                }
                                subCursor=0;
                                cursor=0;
                                phase=0;
                                break;
                            case 3:
                                subCursor=0;
                                cursor=0;
                                phase=0;
                                break;
                        }
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    switch(state){
                        case 4:
                        case 8:
                        case 50:
                            // Up mirrors down for the skills slot, wrapping to 3, and also serves
                            // states 8 and 50.
                            if(!saved) {
                                submenu--;
                                toggled=false;
                                if (submenu < 0) {
                                    submenu = 3;
                                }
                            }
                            break;
                        case 22:
                            if(phase==0) {//选择装备种类
                                submenu--;
                                if (submenu < 0) {
                                    submenu = 4;
                                }
                            }
                            else if(phase==1){//选择行为
                                subCursor--;
                                if(subCursor<0){
                                    subCursor=2;
                                }
                            }
                            else if(phase==2){//选择道具
                                cursor--;
                                if(cursor<0){
                                    cursor=(byte)(count-1);
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    }

    private boolean exiting;

    private String[] lines;

    private String message;

    private int scroll;

    /**
     * Changes the slot chosen by submenu for the current hero. With equip true, the item in the id
     * field, if any, goes back to the inventory, and items[cursor] takes its place and leaves the
     * inventory. With equip false, the item in the matching equipment entry returns to the
     * inventory and the id becomes 0. Slots pair as follows: 0 helmId with equipment[2], 1 armorId
     * with [1], 2 bootsId with [3], 3 accessoryId with [4], 4 weaponId with [0].
     */
    private void applyItem(boolean equip) {
        switch (submenu) {
            case 0: {
                if(equip) {
                    if (GameState.frontLayers[heroIndex].helmId != 0) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].helmId);
                    }
                    GameState.frontLayers[heroIndex].helmId = items[cursor].id;
                    GameState.frontLayers[0].inventory.removeItem(items[cursor].id);
                }else{
                    if(GameState.frontLayers[heroIndex].equipment[2]!=null) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].equipment[2].id);
                    }
                    GameState.frontLayers[heroIndex].helmId=0;
                }
                break;
            }
            case 1: {
                if(equip) {
                    if (GameState.frontLayers[heroIndex].armorId != 0) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].armorId);
                    }
                    GameState.frontLayers[heroIndex].armorId = items[cursor].id;
                    GameState.frontLayers[0].inventory.removeItem(items[cursor].id);
                }else{
                    if(GameState.frontLayers[heroIndex].equipment[1]!=null) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].equipment[1].id);
                    }
                    GameState.frontLayers[heroIndex].armorId=0;
                }
                break;
            }
            case 2: {//项链
                if(equip) {
                    if (GameState.frontLayers[heroIndex].bootsId != 0) {//已经装备有道具，丢背包
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].bootsId);
                    }
                    GameState.frontLayers[heroIndex].bootsId = items[cursor].id;
                    System.out.println("necklace1name:" + items[cursor].name);
                    GameState.frontLayers[0].inventory.removeItem(items[cursor].id);
                }else{
                    if(GameState.frontLayers[heroIndex].equipment[3]!=null) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].equipment[3].id);
                    }
                    GameState.frontLayers[heroIndex].bootsId=0;
                }
                break;
            }
            case 3: {//法宝
                if(equip) {
                    if (GameState.frontLayers[heroIndex].accessoryId != 0) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].accessoryId);
                    }
                    GameState.frontLayers[heroIndex].accessoryId = items[cursor].id;
                    System.out.println("treasurename:" + items[cursor].name);
                    GameState.frontLayers[0].inventory.removeItem(items[cursor].id);
                }else{
                    if(GameState.frontLayers[heroIndex].equipment[4]!=null) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].equipment[4].id);
                    }
                    GameState.frontLayers[heroIndex].accessoryId=0;
                }
                break;
            }
            case 4: {
                if(equip) {
                    if (GameState.frontLayers[heroIndex].weaponId != 0) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].weaponId);
                    }
                    GameState.frontLayers[heroIndex].weaponId = items[cursor].id;
                    GameState.frontLayers[0].inventory.removeItem(items[cursor].id);
                }else{
                    if(GameState.frontLayers[heroIndex].equipment[0]!=null) {
                        GameState.frontLayers[0].inventory.addItem((int) GameState.frontLayers[heroIndex].equipment[0].id);
                    }
                    GameState.frontLayers[heroIndex].weaponId=0;
                }
                break;
            }
        }
        refreshItemMenu();
    }

    private byte subState;

    /**
     * Lists the equipment in inventory row 1 that fits slot submenu, reading each id's weapons
     * record. Slot 0 needs kind 3 and slot 0, slot 1 kind 3 and slot 1, slot 2 kind 4 and slot 2,
     * and slot 3 kind 4 and slot 3. Slot 4 needs kind 1 with the slot given by the hero's job: job
     * 1 slot 0, job 2 slot 1, job 3 slot 2; other jobs get an empty list. items is sized to the
     * whole row, so it cannot overflow, and count ends as the number found.
     */
    private void refreshItemMenu() {
        items = new DataRecord[GameState.frontLayers[0].inventory.ids[1].length];
        count=0;
        System.out.println("itemMenuIndex="+submenu);
        for(int i=0;i<GameState.frontLayers[0].inventory.ids[1].length;i++) {
            if (GameState.frontLayers[0].inventory.ids[1][i] != 0) {
                switch (submenu) {
                    case 0:
                        if (GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).kind == 3&&GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).slot==0) {
                            items[count]= GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]);
                            count++;
                        }
                        break;
                    case 1:
                        if (GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).kind == 3&&GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).slot==1) {
                            items[count]= GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]);
                            count++;
                        }
                        break;
                    case 2:
                        if (GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).kind == 4&&GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).slot==2) {
                            items[count]= GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]);
                            count++;
                        }
                        break;
                    case 3:
                        if (GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).kind == 4&&GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).slot==3) {
                            items[count]= GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]);
                            count++;
                        }
                        break;
                    case 4:
                        if (GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).kind == 1) {
                            switch(GameState.frontLayers[heroIndex].job){
                                case 1:
                                    if(GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).slot==0) {
                                        items[count] = GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]);
                                        count++;
                                    }
                                    break;
                                case 2:
                                    if(GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).slot==1) {
                                        items[count] = GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]);
                                        count++;
                                    }
                                    break;
                                case 3:
                                    if(GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]).slot==2) {
                                        items[count] = GameState.weapons.get(GameState.frontLayers[0].inventory.ids[1][i]);
                                        count++;
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * System menu mode: false while the cursor moves over the five entries, true while a message
     * or panel takes the keys.
     */
    private boolean busy;

    /**
     * Open system panel: 0 the save message, 1 load, 2 sound, 3 help, 4 the return question, 5 the
     * screen run by GameManager.
     */
    private byte screen;

    /**
     * Menu labels, in the order of the menuIndex cases in handleMenuKey and handleSaveLoad.
     */
    private String[] menuItems = {"存档","读档","设置","帮助","主菜单"};

    /**
     * showScroll and showSound hide the list and the scene while the help or sound panel is open.
     */
    private boolean showScroll;

    private boolean showSound;

    /**
     * Draws the system menu: the scene and the five entries, with the current one in a different
     * colour, unless help or sound covers them. It then draws the layer for screen. For screen 0
     * the message shows only while saved is true, and for screen 4 the question shows only while
     * exiting is true.
     */
    public void paintMenu(Graphics graphics) {
        if(!showScroll&&!showSound) {
            scene.setPosition(GameState.screenWidth / 2, GameState.screenHeight / 2);
            scene.paint(graphics);
            scene.nextFrame();
            for (int i = 0; i < menuItems.length; i++) {
                if (menuIndex == i) {
                    graphics.setColor(1809396);
                } else {
                    graphics.setColor(16107356);
                }
                GfxUtil.drawText(graphics, menuItems[i], GameState.screenWidth / 2, originY + 48 + i*24, 3);
            }
        }
        switch (screen) {
            case 0:
                if (saved) {
                    graphics.drawImage(menuImages[1], GameState.screenWidth / 2, 64 + originY, 17);
                    graphics.setColor(16777215);
                    // Subtraction binds tighter than the shift, so x is (screenWidth - width) / 2:
                    // on a 240-pixel screen an 80-pixel message starts at 80.
                    GfxUtil.drawTextLowered(graphics, message, GameState.screenWidth - TextMeasurer.getInstance().stringWidth(message) >> 1, 79 + originY, 0);
                }
                break;
            case 1://读档
                break;
            case 2://设置面板
                if (showSound) {
                    graphics.drawImage(background, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
                    graphics.setColor(16049801);
                    // The sound label is centred in a 160-pixel span. The on or off word sits 42
                    // pixels to its right, placed using the same label width.
                    GfxUtil.drawTextLowered(graphics, labels[2], originX + 8+(160- TextMeasurer.getInstance().stringWidth(labels[2]))/2, originY + 30 + 60, 0);
                    if(MusicPlayer.musicOn==0){
                        GfxUtil.drawTextLowered(graphics, "关", originX + 50+(160- TextMeasurer.getInstance().stringWidth(labels[2]))/2, originY + 30 + 60, 0);
                    }
                    if(MusicPlayer.musicOn==1){
                        GfxUtil.drawTextLowered(graphics, "开", originX + 50+(160- TextMeasurer.getInstance().stringWidth(labels[2]))/2, originY + 30 + 60, 0);
                    }
                    // The two halves of menuImages[0] sit at 28 and 118 from the origin here, on
                    // the row at 165.
                    graphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight() / 2, 0, 28 + originX, 165 + originY, 0);
                    graphics.drawRegion(menuImages[0], 0, menuImages[0].getHeight() / 2, menuImages[0].getWidth(), menuImages[0].getHeight() / 2, 0, 118 + originX, 165 + originY, 0);
                }
                break;
            case 3://帮助面板
                if (showScroll) {
                    graphics.drawImage(background, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
                    graphics.setColor(0xffffff);
                    graphics.setClip(26+originX,38+originY,126,136);
                    for(int i=0;i<lines.length;i++) {
                        GfxUtil.drawTextLowered(graphics, lines[i], GameState.screenWidth / 2 - background.getWidth()/2 + 10, 38+originY + 11 + i * 17 - scroll * 136, 36);
                    }
                    graphics.setClip(0,0,GameState.screenWidth,GameState.screenHeight);
                    // Only the bottom half of menuImages[0] is drawn, placed so that it meets the
                    // bottom-right corner of the screen.
                    graphics.drawRegion(menuImages[0], 0, menuImages[0].getHeight() / 2, menuImages[0].getWidth(), menuImages[0].getHeight() / 2, 0, GameState.screenWidth - menuImages[0].getWidth(), GameState.screenHeight - menuImages[0].getHeight() / 2, 20);
                }
                break;
            case 4://主菜单
                if(exiting){
                    graphics.drawImage(menuImages[1], GameState.screenWidth / 2, 64 + originY, 17);
                    graphics.setColor(0xffffff);
                    GfxUtil.drawTextLowered(graphics, "确定返回？", GameState.screenWidth - TextMeasurer.getInstance().stringWidth("确定返回？") >> 1, 79 + originY, 0);
                }
                break;
            case 5:
                GameManager.getInstance().paint(graphics);
                break;
        }
    }

    private boolean saved;

    /**
     * Handles system menu keys. While busy is false, up and down wrap menuIndex, confirm opens the
     * choice, and key -7 drops the scene and sets GameCanvas.state to 1. While busy is true, the
     * open screen takes the keys.
     */
    public void handleMenuKey(int keyCode) {
        if(!busy) {
            switch (keyCode) {
                case -1:
                case Canvas.KEY_NUM2:
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 4;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // menuIndex indexes menuItems, which has 5 entries, so it wraps over 0 to 4.
                    menuIndex = ++menuIndex % 5;
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    switch (menuIndex) {
                        case 0:
                            screen = 0;
                            // Save and return act at once through handleSaveLoad, while sound and
                            // help only open their panels.
                            handleSaveLoad(GameState.recordStore,GameState.recordStoreName, GameState.renderer);
                            break;
                        case 1:
                            screen=1;
                            handleSaveLoad(GameState.recordStore,GameState.recordStoreName, GameState.renderer);
                            break;
                        case 2:
                            screen = 2;
                            showSound = true;
                            break;
                        case 3:
                            // The help text is split once, at width 100, when help opens;
                            // paintMenu then draws the stored lines.
                            lines = GfxUtil.splitTextByWidth(MenuScreen.helpText, 100);
                            screen = 3;
                            showScroll = true;
                            break;
                        case 4:
                            screen = 4;
                            handleSaveLoad(GameState.recordStore,GameState.recordStoreName, GameState.renderer);
                            break;
                    }
                    // Loading finishes in one call, so the menu is not marked busy for menuIndex 1.
                    // Every other choice opens a panel or dialog that takes further keys.
                    if(menuIndex!=1) {
                        busy = true;
                    }
                    break;
                case -7:
                    scene = null;
                    GameCanvas.state = 1;
                    break;
            }
        }else{
            if (screen == 3) {
                switch (keyCode) {
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Help scrolls over 0 to 2, and key -7 closes it and returns to the first
                        // page.
                        if (scroll > 0) {
                            scroll--;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (scroll < 2) {
                            scroll++;
                        }
                        break;
                    case -7:
                        showScroll = false;
                        busy=false;
                        scroll=0;
                        break;
                }
            }else if(screen==2){
                switch(keyCode){
                    case -7:
                        showSound=false;
                        busy=false;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if(busy&&showSound){
                            // The sound switch flips MusicPlayer.musicOn between 0 and 1, stopping
                            // the player or restarting the map music.
                            if(MusicPlayer.musicOn==1){
                                MusicPlayer.musicOn=0;
                                GameCanvas.musicPlayer.stop();
                            }else{
                                MusicPlayer.musicOn=1;
                                GameCanvas.playMapMusic();
                            }
                        }
                        break;
                }
            }
            else if (screen == 5) {
                // Every key goes to GameManager until it reports finished. screen then becomes 4,
                // and since exiting is still true, paintMenu shows the return question.
                GameManager.getInstance().handleKey(keyCode);
                if (GameManager.getInstance().isFinished()) {
                    screen = 4;
                }
            }else{
                switch(keyCode) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // For the save message and the return question, confirm calls
                        // handleSaveLoad again to close or finish. Key -7 cancels: it clears saved
                        // and exiting and restores each role's saved position and action.
                        handleSaveLoad(GameState.recordStore,GameState.recordStoreName, GameState.renderer);
                        break;
                    case -7:
                        busy=false;
                        saved=false;
                        exiting=false;
                        for(int i=0;i<GameState.frontLayers.length;i++){
                            GameState.frontLayers[i].setPosition(GameState.savedX[i],GameState.savedY[i]);
                            GameState.frontLayers[i].setState(GameState.savedAction[i]);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs the choice in menuIndex. Save takes two presses: the first saves, or refuses on a map
     * whose saveAllowed is not 1, and shows the message; the second clears saved and busy. Load
     * runs loadGame and leaves the menu ready at once. Return opens the GameManager screen and
     * sets exiting; the call after that sets GameCanvas.screen to 8 and resets both flags. The
     * three parameters are passed only to loadGame.
     */
    private void handleSaveLoad(RecordStore recordStore, String recordStoreName, GameMap renderer) {
        if(!exiting) {
            switch (menuIndex) {
                case 0:
                    if (GameState.mapSets.get(GameState.renderer.mapId).saveAllowed == 1) {//允许储存
                        if (!saved) {
                            // NPC positions are refreshed before saveGame, which serialises the
                            // same GameState.renderer.
                            GameState.renderer.refreshNpcPositions();
                            saved = true;
                            message = saveGame() ? "存档成功！" : "存档失败！";
                        } else {//结束状态
                            saved = false;
                            busy = false;
                        }
                    } else {//不允许储存
                        if (!saved) {
                            saved = true;
                            message = "此地不能存档！";
                        } else {
                            saved = false;
                            busy = false;
                        }
                    }
                    break;
                case 1:
                    loadGame(recordStore, recordStoreName,renderer);
                    busy=false;
                    saved = false;
                    break;
                case 2:
                    screen = 2;
                    break;
                case 3:
                    screen = 3;
                    break;
                case 4:
                    if (!exiting) {
                        screen = 5;
                        // The GameManager screen starts with the level of the first role layer.
                        // exiting is raised so that the next confirm on screen 4 completes the
                        // return.
                        GameManager.getInstance().start(GameState.layers[0].level);
                        exiting = true;
                    }
                    break;
            }
        }else{
            GameCanvas.screen=8;
            exiting=false;
            busy=false;
        }
    }
}
