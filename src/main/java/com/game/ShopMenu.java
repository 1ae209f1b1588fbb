/*
 * Runs a shop screen with three states: a tab screen that picks buy, sell or leave, a buy grid,
 * and a sell grid built from the player's inventory. open loads the two sprites and fills items
 * for the shop type. handleKey moves the state, cursor and quantities, and applies each purchase
 * or sale to the inventory and gold of GameState.layers[0]. paint draws the current state and also
 * writes selectedItem for the cell under the cursor. handleKey only confirms when selectedItem
 * equals cursor, so a frame has to be painted after each cursor move before a choice takes effect.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import unnamed.AnimSprite;

public final class ShopMenu
{
    /**
     * In buy mode this holds the shop's catalogue from open. In sell mode loadOwnedItems replaces
     * it with the owned records, of which only the first itemCount are filled.
     */
    private DataRecord[] items;
    
    private boolean closing;
    /**
     * True while the quantity dialog of the buy grid is open.
     */
    private boolean purchasing;
    /**
     * Set by paint each frame from the current cost. handleKey reads it to stop raising
     * buyQuantity once the cost is above the player's gold.
     */
    private boolean notEnoughGold;
    /**
     * Number of filled entries in items after loadOwnedItems. The sell grid draws only these, and
     * selling can only start on a cursor below it.
     */
    private int    itemCount;
    private int    sellQuantity;
    private int    buyQuantity;
    /**
     * Shop type given to open. Only 0 and 1 fill items there, while handleKey also tests for 4 and
     * 5.
     */
    private int    menuType;
    private String goldText;
    /**
     * Counts 0 to 2 to make the cursor frame flash red on one frame in three.
     */
    private byte   blinkTick;
    /**
     * True after a purchase went through, until a confirm key closes the success message.
     */
    private boolean purchased;
    private byte state;
    /**
     * Grid cell index 0-15 on a 4x4 grid: column is cursor % 4 and row is cursor / 4.
     */
    private int cursor;
    /**
     * Index into items of the record under the cursor, as last written by paint or paintSell.
     */
    private int selectedItem;
    private boolean selling;           
    /**
     * 0 is buy, 1 is sell and 2 is leave. It is also used as the tab sprite's frame number.
     */
    private int     tabIndex;   
    /**
     * Holds one of the ACTION_ constants to pick the inventory call for a buy or sell.
     */
    private int actionType;
    /**
     * Top-left origin of the grid and the text placed around it, in screen pixels.
     */
    private int offsetX;
    private int offsetY;    
    /**
     * Cycles 0 to 4 and shifts the quantity arrows by that many pixels.
     */
    private int scrollTick;        
    
    private AnimSprite bgSprite;
    private AnimSprite animSprite;
    
    /**
     * Values of state: tab screen, buy grid, sell grid.
     */
    private static final byte STATE_TAB          = 0;
    private static final byte STATE_BUY          = 1;
    private static final byte STATE_SELL         = 2;
    /**
     * Inventory list a record goes to, chosen from its kind.
     */
    private static final byte ACTION_GOODS       = 0;
    private static final byte ACTION_EQUIPMENT   = 1;
    private static final byte ACTION_MATERIAL    = 2;
    
    public ShopMenu()
    {
        purchasing = false;
        purchased = false;
        blinkTick = 0;
        offsetX = 32;        
        offsetY = 56;
        scrollTick = 0;
        selling = false;
        closing = false;
    }
    
    /**
     * Must be called before paint or handleKey, since paint uses both sprites and the buy grid
     * reads items.
     */
    public final void open(final int type, final int defaultMenu)
    {
        animSprite = GfxUtil.loadSprite("/sp/menu", (byte)5);
        bgSprite = GfxUtil.loadSprite("/sp/menu", (byte)6);
        menuType = type;
        switch (menuType) 
        {
            case 0: 
                // Type 0 holds 14 entries: slots 0-5 come from goods ids 1-6, and slots
                // 6-13 from materials ids 1-8.
                items = new DataRecord[14];
                for (int i = 0; i < 6; i++) {                    
                    items[i] = GameState.goods.getGoods(i + 1);
                }
                for (int i = 6; i < items.length; i++) { 
                    items[i] = GameState.materials.get(i - 5);
                }
                // The eight material entries get their shop prices here, written onto the records
                // materials.get returned.
                items[6].price  = 50;
                items[7].price = 100;
                items[8].price = 200;
                items[9].price = 300;
                items[10].price = 500;
                items[11].price = 500;
                items[12].price = 500;
                items[13].price = 500;
                state = STATE_TAB;
                break;
            case 1:
                items = new DataRecord[7];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new DataRecord();
                    // The new DataRecord is overwritten right away by the looked-up record. Only
                    // the value from weapons.get is kept.
                    items[i] = GameState.weapons.get(i + 1);
                }
                state = STATE_TAB;
                break;
            // Any other type leaves items as it was and state unchanged.
            default:
                break;
        }
    }
    
    /**
     * The key codes 50, 52, 53, 54 and 56 are the MIDP Canvas codes for the number keys 2, 4, 5, 6
     * and 8. They are paired here with negative codes for the same moves.
     */
    public final void handleKey(final int key)
    {
        switch (state) 
        {
            case STATE_TAB:
                switch (key) 
                {
                    // Leaves the shop from the tab screen: tabIndex goes back to 0 and GameCanvas
                    // is set to state 1, sub-state 0.
                    case -7:
                        tabIndex = 0;
                        state = STATE_TAB;
                        GameCanvas.subState = 0;
                        GameCanvas.state = 1;
                        break;
                    case -1:
                    case 50:
                        // Moves the tab back, wrapping from 0 to 2.
                        if (tabIndex > 0) {
                            tabIndex--;
                        } else {                        	
                        	tabIndex = 2;
                        }
                        break;
                    case -2:
                    case 56:
                        // Moves the tab forward, wrapping from 2 to 0.
                        if (tabIndex < 2) {
                            tabIndex++;
                        } else {
                        	tabIndex = 0;
                        }                                               
                        break;
                    case -5:
                    case 53:
                    case -6:
                        // Tab 0 opens the buy grid and tab 1 builds the sell list before opening
                        // the sell grid. Tab 2 leaves the shop the same way as the key above.
                        if (tabIndex == 0) {
                            state = STATE_BUY;
                        } else if (tabIndex == 1) {
                            state = STATE_SELL;
                            loadOwnedItems();
                        } else {
                        	tabIndex = 0;
                        	GameCanvas.subState = 0;
                        	GameCanvas.state = 1;
                        }
                        break;
                }
                break;
            case STATE_BUY:
                if (purchasing) 
                {
                    // After a purchase only a confirm key does anything: it closes the dialog and
                    // clears the quantity. Shop type 5 ignores every key here.
                    if (purchased) {
                    	if (menuType == 5)
                    		break;
                        switch (key) 
                        {
                            case -6:
                            case -5:
                            case 53:
                                purchasing = false;
                                buyQuantity = 0;                     
                                purchased = false;
                                break;
                        }
                    } else {
                        switch (key) 
                        {
                            case -4:
                            case 54:
                            	// notEnoughGold comes from the last painted frame, so the quantity
                            	// can go one step past what gold covers before it is blocked. With
                            	// price 50 and 120 gold, quantity 3 costs 150 and is reached; the
                            	// next paint sets the flag and further presses stop. The quantity
                            	// is capped at 99.
                            	if (!notEnoughGold && buyQuantity < 99) {
                            		buyQuantity++;
                            	}
                            	break;
                            case -3:
                            case 52:
                                if (buyQuantity > 0) {
                                    buyQuantity--;
                                } else { 
                                    buyQuantity = 0;
                                }
                                break;
                            case -7:
                                purchasing = false;
                                buyQuantity = 0;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // The purchase needs a positive quantity and a total cost no
                                // greater than current gold. Quantity 2 at price 50 with 120 gold
                                // costs 100 and goes through, leaving 20.
                                if ((buyQuantity * items[selectedItem].price <= GameState.layers[0].gold) && buyQuantity > 0)
                                {	
                                	if (buyQuantity > 0) {
                                		// Kind decides which inventory list gets the item: 5 goes
                                		// to materials, 1-4 to equipment, and anything else to goods.
                                		if (items[selectedItem].kind == 5) {
                                			actionType = ACTION_MATERIAL;
                                		} else if (items[selectedItem].kind > 0 && items[selectedItem].kind < 5) {
                                			actionType = ACTION_EQUIPMENT;
                                		} else {
                                			actionType = ACTION_GOODS;
                                		}
                                		// The chosen inventory call is made once per unit, so
                                		// buying 3 adds the id three times.
                                		switch (actionType) {
                                        	case ACTION_GOODS:
                                        		for (int i = 0; i < buyQuantity; i++) {
                                        			GameState.layers[0].inventory.addGoods(items[selectedItem].id);
                                        		}
                                        		break;
                                        	case ACTION_EQUIPMENT:
                                        		for (int i = 0; i < buyQuantity; i++) {
                                        			GameState.layers[0].inventory.addItem(items[selectedItem].id);
                                        		}
                                        		break;
                                        	case ACTION_MATERIAL:
                                        		for (int i = 0; i < buyQuantity; i++) {
                                        			GameState.layers[0].inventory.addMaterial(items[selectedItem].id);
                                        		}
                                         		break;
                                		}
                                		// Gold is taken after the items are added. purchased then
                                		// switches the dialog to the success message until a
                                		// confirm key.
                                		GameState.layers[0].gold -= (buyQuantity * items[selectedItem].price);
                                		purchased = true;
                                		buyQuantity = 0;
                                	} 
                                }
                                break;
                        }
                    }
                    
                } else {
                    switch (key) 
                    {
                        case -3:	
                        case 52:
                            // The cursor wraps over all 16 cells even when fewer items exist.
                            cursor--;
                            if (cursor < 0) { 
                                cursor = 15;
                            }
                            break;
                        case -4:
                        case 54:
                            cursor++;
                            if (cursor > 15) {
                                cursor = 0;
                            }
                            break;
                        case -5:
                        case 53: 
                        case -6:
                            // paint only updates selectedItem for cells that hold an item. On an
                            // empty cell the two differ, so the dialog does not open.
                            if (selectedItem == cursor) 
                            {
                                purchasing = true;
                            }
                            break;
                        // Leaving the buy grid: shop type 4 returns through BattleScene.goBack and
                        // keeps the sprites and items. Every other type releases them and sets
                        // GameCanvas back to state 1.
                        case -7:
                            buyQuantity = 0;
                            cursor = 0;                       
                            purchasing = false;
                            closing = false;
                            if (menuType == 4) {
                            	BattleScene.goBack();
                            } else {
                            	release();
	                            GameCanvas.subState = 0;	                            
	                            GameCanvas.state = 1;
	                            break;                        	
                            }                            
                    }                   
                }
                break;
            case STATE_SELL:
                // While the sell dialog is open the keys change sellQuantity, confirm the sale or
                // cancel it.
                if (selling) {
                    switch (key) 
                    {
                        case -7:
                            selling = false;
                            sellQuantity = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // The same kind split as buying picks which inventory list loses the
                            // units.
                            if (items[cursor].kind == 5) {
                    			actionType = ACTION_MATERIAL;
                    		} else if (items[cursor].kind > 0 && items[cursor].kind < 5) {
                    			actionType = ACTION_EQUIPMENT;
                    		} else {
                    			actionType = ACTION_GOODS;
                    		}
                    		// One removal call is made per unit sold. Confirming with a quantity
                    		// of 0 removes nothing and adds no gold.
                    		switch (actionType) {
                    			case ACTION_GOODS:
                    				for (int i = 0; i < sellQuantity; i++) {
                    					GameState.layers[0].inventory.consume(items[cursor].id);
                    				}
                    				break;
                    			case ACTION_EQUIPMENT:
                    				for (int i = 0; i < sellQuantity; i++) {
                    					GameState.layers[0].inventory.removeItem(items[cursor].id);
                    				}
                    				break;
                    			case ACTION_MATERIAL:
                    				for (int i = 0; i < sellQuantity; i++) {
                    					GameState.layers[0].inventory.removeMaterial(items[cursor].id);
                    				}
                    				break;	                        		
                    		}
                    		// items sell for half their price
                    		GameState.layers[0].gold += (items[cursor].price * sellQuantity / 2);
                    		// The payout above is rounded down by integer division: price 25 times
                    		// 3 is 75, which gives 37 gold. The dialog then closes, the cursor
                    		// returns to 0 and the list is rebuilt, so an entry sold out drops
                    		// from the grid.
                    		selling = false;
                    		sellQuantity = 0;
                    		cursor = 0;
                    		loadOwnedItems();
                    		break;	                    	                        
                        case -4:
                        case 54:
                            // The sell quantity cannot go above the count that loadOwnedItems
                            // copied from the inventory.
                            if (sellQuantity < items[cursor].count) {
                                sellQuantity++;
                            } 
                            break;
                        case -3:
                        case 52:
                            if (sellQuantity > 0) {
                                sellQuantity--;
                            } else {
                            	sellQuantity = 0;
                            } 
                            break;
                    }
                    break;
                }
                switch (key) 
                {
                    case -3:
                    case 52:
                        cursor--;
                        if (cursor < 0) {
                            cursor = 15;
                        } 
                        break;   
                    case -4:
                    case 54:
                        cursor++;
                        if (cursor > 15) {
                            cursor = 0;
                        } 
                        break;
                    case -5:
                    case 53:
                    case -6:
                    	// Selling starts only when paintSell has marked this cell and the cell is
                    	// below itemCount, that is, it holds an owned entry.
                    	if (selectedItem == cursor && cursor < itemCount) {
                    		selling = true;
                    	} 
                    	break;                  
                    // Leaves the sell grid the same way as the buy grid: shop type 4 uses
                    // BattleScene.goBack and the others release and reset GameCanvas.
                    case -7:
                        cursor = 0;
                        buyQuantity = 0;                       
                        selling = false;
                        closing = false;
                        if (menuType == 4) {
                        	BattleScene.goBack();
                        } else {
                        	release();
                            GameCanvas.subState = 0;                     
                            GameCanvas.state = 1;
                            break; 
                        }                        
                }
                break;         
        }
    }
    
    public final void paint(final Graphics g2)
    {
        switch (state) 
        {
            case STATE_BUY: 
                // Both buy and sell draw the background sprite centred and advance its animation
                // each frame.
                bgSprite.setPosition(GameState.screenWidth / 2, GameState.screenHeight / 2);            
                bgSprite.paint(g2);
                bgSprite.nextFrame();
                // The gold amount is turned into text again every frame, so it shows the latest
                // value after a trade.
                goldText = String.valueOf(GameState.layers[0].gold);
                g2.setColor(52187);
                GfxUtil.drawText(g2, goldText, 89 + offsetX, 156 + offsetY, 3);
                int itemSlot = 0;
                switch (menuType) 
                {
                    case 0:
                        for (int i = 0; i < items.length; i++) 
                        {
                            // In shop type 0 the first six cells are goods and use toggleImages.
                            // The rest are materials and use gemImages, each chosen by the
                            // record's slot.
                            if (i < 6) {
                                g2.drawImage(GameCanvas.menu.toggleImages[items[i].slot], 38 + offsetX + (itemSlot % 4) * 23, 23 + offsetY + (itemSlot / 4) * 19, 0);
                            } else {
                                g2.drawImage(GameCanvas.menu.gemImages[items[i].slot], 38 + offsetX + (itemSlot % 4) * 23, 23 + offsetY + (itemSlot / 4) * 19, 0);
                            }
                            // This is where selectedItem follows the cursor, and it is also where
                            // the name and description are shown. Cursors 14 and 15 match no item
                            // in type 0, so selectedItem keeps its last value.
                            if (itemSlot == cursor) {
                                selectedItem = i;
                                GfxUtil.drawScrollingLines(g2, items[cursor].name + ":" + items[cursor].description, 35 + offsetX, 104 + offsetY, 106, 35, 0xcad948);
                            }
                            itemSlot++;
                        }
                        break;
                    case 1:
                        for (int i = 0; i < items.length; i++) 
                        {
                            // In shop type 1 the image set is picked by id: ids below 4 use
                            // headerImages and the rest use itemIcons.
                            if (items[i].id < 4) {
                                g2.drawImage(GameCanvas.menu.headerImages[items[i].slot], 38 + offsetX + (itemSlot % 4) * 23, 23 + offsetY + (itemSlot / 4) * 19, 0);
                            } else {
                                g2.drawImage(GameCanvas.menu.itemIcons[items[i].slot], 38 + offsetX + (itemSlot % 4) * 23, 23 + offsetY + (itemSlot / 4) * 19, 0);
                            }
                            if (itemSlot == cursor) {
                                selectedItem = i;
                                GfxUtil.drawScrollingLines(g2, items[cursor].name + ":" + items[cursor].description, 35 + offsetX, 104 + offsetY, 106, 35, 0xcad948);
                            }
                            itemSlot++;
                        }
                        break;
                }
                // blinkTick goes 0, 1, 2 with the normal colour on two frames. On the third frame
                // it draws red and resets.
                if (blinkTick < 2) {
                    blinkTick++;
                    g2.setColor(52187);
                } else {
                    g2.setColor(0xff4040);
                    blinkTick = 0;
                }
                // Two rectangles, the second grown by one pixel on each side, give the cursor a
                // two-pixel frame.
                for (int i = 0; i < 2; i++) {
                    g2.drawRect(38 + offsetX + (cursor % 4) * 23 - i, 24 + offsetY + (cursor / 4) * 19 - i, 19 + (i << 1), 17 + (i << 1));
                }
                if (purchasing) 
                {
                    // The panel image is drawn to the left of the centre, then drawn again
                    // mirrored (transform 2 is Sprite.TRANS_MIRROR) to the right, forming one
                    // symmetric box.
                    g2.drawImage(GameCanvas.menu.menuImages[4], GameState.screenWidth / 2, GameState.screenHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
                    g2.drawRegion(GameCanvas.menu.menuImages[4], 0, 0, GameCanvas.menu.menuImages[4].getWidth(), GameCanvas.menu.menuImages[4].getHeight(), 2, GameState.screenWidth / 2, GameState.screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
                    if (!purchased) 
                    {
                        // This check sets notEnoughGold, which handleKey reads on the next key
                        // press to block raising the quantity.
                        if (buyQuantity * items[selectedItem].price > GameState.layers[0].gold) {
                        	notEnoughGold = true;
                        	g2.setColor(0);
                            GfxUtil.drawTextLowered(g2, "您的金钱", (GameState.screenWidth - TextMeasurer.getInstance().stringWidth("您的金钱")) >> 1, (10 + (GameState.screenHeight - 60)) >> 1, 20);
                            GfxUtil.drawTextLowered(g2, "不足！",(GameState.screenWidth - TextMeasurer.getInstance().stringWidth("不足！")) >> 1, (40 + (GameState.screenHeight - 60)) >> 1, 20);                           	
                        } else {
                        	notEnoughGold = false;
                        	g2.setColor(0x4BCBE6);
                        	GfxUtil.drawTextLowered(g2, items[selectedItem].name, (GameState.screenWidth - TextMeasurer.getInstance().stringWidth(items[selectedItem].name)) >> 1, (11 + (GameState.screenHeight - 60)) >> 1, 20);
	                        // The x position is taken from a fixed sample string, not from the
	                        // real text, so the line starts at the same place whatever the cost.
	                        GfxUtil.drawTextLowered(g2, "花费：" + buyQuantity * items[selectedItem].price, (GameState.screenWidth - TextMeasurer.getInstance().stringWidth("花费：200")) >> 1, (39 + (GameState.screenHeight - 60)) >> 1, 0);	                       
	                        GfxUtil.drawTextLowered(g2, "数量：", (GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1, (69 + (GameState.screenHeight - 60)) >> 1, 0);
	                        // scrollTick runs 0 to 4 and then resets, so the arrows step four
	                        // pixels and jump back.
	                        if (scrollTick > 3) {
	                        	scrollTick = 0;
	                        } else {
	                        	scrollTick++;
	                        }
	                        // A two-digit quantity needs more room, so the right arrow starts 7
	                        // pixels further right.
	                        if (buyQuantity > 9) {
	                        	g2.drawImage(GameCanvas.menu.menuImages[5], (((GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1) + 67) - scrollTick, (69 + (GameState.screenHeight - 60)) >> 1, 0);
	                        } else {
	                        	g2.drawImage(GameCanvas.menu.menuImages[5], (((GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1) + 60) - scrollTick, (69 + (GameState.screenHeight - 60)) >> 1, 0);
	                        }	                       
	                        // The mirrored arrow on the left moves right as scrollTick grows,
	                        // while the right one moves left, so both move toward the number.
	                        g2.drawRegion(GameCanvas.menu.menuImages[5], 0, 0, GameCanvas.menu.menuImages[5].getWidth(), GameCanvas.menu.menuImages[5].getHeight(), 2, (((GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1) + 35) + scrollTick, (69 + (GameState.screenHeight - 60)) >> 1, 0);
	                        GfxUtil.drawTextLowered(g2, String.valueOf(buyQuantity), ((GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1) + 49, (69 + (GameState.screenHeight - 60)) >> 1, 0);	  
                        }
                        
                    }
                    if (purchased) {                    	
                        g2.setColor(0);
                        GfxUtil.drawTextLowered(g2, "购买成功！", (GameState.screenWidth - TextMeasurer.getInstance().stringWidth("购买成功！")) >> 1, 80 + offsetY, 20);
                    }
                }                
                break;
            case STATE_SELL:
                paintSell(g2);
                break;
            case STATE_TAB:
                // The tab sprite's frame is taken from tabIndex, so the highlighted tab follows
                // the key presses.
                if (animSprite.getFrame() != tabIndex) {
                	animSprite.setFrame(tabIndex);
                }
                animSprite.setPosition(GameState.screenWidth / 2, GameState.screenHeight / 2);
                animSprite.paint(g2);
                animSprite.nextFrame();
                break;
        }
    }
    
    private void paintSell(final Graphics g2)
    {
    	bgSprite.setPosition(GameState.screenWidth / 2, GameState.screenHeight / 2);            
        bgSprite.paint(g2);
        bgSprite.nextFrame();
        goldText = String.valueOf(GameState.layers[0].gold);
        g2.setColor(52187);
        GfxUtil.drawText(g2, goldText, 89 + offsetX, 156 + offsetY, 3);
        int itemSlot = 0;
        // Clip to the 4x4 grid area. The list can hold more than 16 entries, but cells past row 4
        // are cut off.
        g2.setClip(37 + offsetX, 22 + offsetY, 90, 78);
        for (int i = 0; i < itemCount; i++) 
        {                        
            // Kind picks the image set for each owned entry: 0 uses toggleImages, 1 uses
            // headerImages and anything else uses itemIcons.
            if (items[i].kind == 0) {
                g2.drawImage(GameCanvas.menu.toggleImages[items[i].slot], 38 + offsetX + (itemSlot % 4) * 23, 23 + offsetY + (itemSlot / 4) * 19, 0);
            } else if (items[i].kind == 1) {
                g2.drawImage(GameCanvas.menu.headerImages[items[i].slot], 38 + offsetX + (itemSlot % 4) * 23, 23 + offsetY + (itemSlot / 4) * 19, 0);
            } else {
                g2.drawImage(GameCanvas.menu.itemIcons[items[i].slot], 38 + offsetX + (itemSlot % 4) * 23, 23 + offsetY + (itemSlot / 4) * 19, 0);
            }
            // The owned count is drawn at the lower right of each cell.
            GfxUtil.drawNumber(g2, items[i].count, 56 + offsetX + (itemSlot % 4) * 23, 34 + offsetY + (itemSlot / 4) * 19, GameCanvas.numberImages[0], 6, 7, 40);
            // The sell grid marks selectedItem the same way as the buy grid. Only cells below
            // itemCount are visited, so an empty cell never matches.
            if (itemSlot == cursor) {
                selectedItem = i;
                GfxUtil.drawScrollingLines(g2, items[cursor].name + ":" + items[cursor].description, 35 + offsetX, 104 + offsetY, 106, 35, 0xcad948);
            }
            itemSlot++;
        }
        // The clip is set back to the full screen so the cursor frame and the dialog are not cut
        // off by the grid clip.
        g2.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (blinkTick < 2) {
            blinkTick++;
            g2.setColor(52187);
        } else {
            g2.setColor(0xff4040);
            blinkTick = 0;
        }
        for (int i = 0; i < 2; i++) {
            g2.drawRect(38 + offsetX + (cursor % 4) * 23 - i, 24 + offsetY + (cursor / 4) * 19 - i, 19 + (i << 1), 17 + (i << 1));
        }
        if (selling) {
        	g2.drawImage(GameCanvas.menu.menuImages[4], GameState.screenWidth / 2, GameState.screenHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
            g2.drawRegion(GameCanvas.menu.menuImages[4], 0, 0, GameCanvas.menu.menuImages[4].getWidth(), GameCanvas.menu.menuImages[4].getHeight(), 2, GameState.screenWidth / 2, GameState.screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
            g2.setColor(0x4BCBE6);
            GfxUtil.drawTextLowered(g2, items[selectedItem].name, (GameState.screenWidth - TextMeasurer.getInstance().stringWidth(items[selectedItem].name)) >> 1, (11 + (GameState.screenHeight - 60)) >> 1, 20);
            // The shown payout uses the same half-price integer formula as the sale in handleKey.
            GfxUtil.drawTextLowered(g2, "卖得：" + sellQuantity * items[selectedItem].price / 2, (GameState.screenWidth - TextMeasurer.getInstance().stringWidth("花费：200")) >> 1, (39 + (GameState.screenHeight - 60)) >> 1, 0);	                       
            GfxUtil.drawTextLowered(g2, "数量：", (GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1, (69 + (GameState.screenHeight - 60)) >> 1, 0);
            if (scrollTick > 3) {
            	scrollTick = 0;
            } else {
            	scrollTick++;
            }
            // The same arrow animation as the buy dialog, driven by sellQuantity.
            if (sellQuantity > 9) {
            	g2.drawImage(GameCanvas.menu.menuImages[5], (((GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1) + 67) - scrollTick, (69 + (GameState.screenHeight - 60)) >> 1, 0);
            } else {
            	g2.drawImage(GameCanvas.menu.menuImages[5], (((GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1) + 60) - scrollTick, (69 + (GameState.screenHeight - 60)) >> 1, 0);
            }	                       
            g2.drawRegion(GameCanvas.menu.menuImages[5], 0, 0, GameCanvas.menu.menuImages[5].getWidth(), GameCanvas.menu.menuImages[5].getHeight(), 2, (((GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1) + 35) + scrollTick, (69 + (GameState.screenHeight - 60)) >> 1, 0);
            GfxUtil.drawTextLowered(g2, String.valueOf(sellQuantity), ((GameState.screenWidth - TextMeasurer.getInstance().stringWidth("数量：200")) >> 1) + 49, (69 + (GameState.screenHeight - 60)) >> 1, 0);	
           
        }
    }
    
    /**
     * Builds the sell list from goods (row 0) and equipment (row 1) inventory, skipping ids or counts
     * of zero. Row 2 is skipped. The array has a place for every slot of rows 0 and 1.
     */
    private void loadOwnedItems()
    {
        itemCount = 0;
        // Goods and equipment rows together give the largest number of entries that can qualify.
        items = new DataRecord[GameState.layers[0].inventory.ids[0].length + GameState.layers[0].inventory.ids[1].length];
        // Row 2 is visited but adds nothing, so itemCount never goes past the array length.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < GameState.layers[0].inventory.ids[i].length; j++) {
                if (GameState.layers[0].inventory.ids[i][j] != 0 && GameState.layers[0].inventory.counts[i][j] != 0) {
                    switch (i) {
                        case 0:
                            items[itemCount] = GameState.goods.getGoods(GameState.layers[0].inventory.ids[i][j]);
                            // count is written onto the record returned by getGoods.
                            items[itemCount].count = GameState.layers[0].inventory.counts[i][j];
                            itemCount++;
                            break;
                        case 1:
                            // Equipment entries come from weapons.get and carry their count the
                            // same way as goods.
                            items[itemCount] = GameState.weapons.get(GameState.layers[0].inventory.ids[i][j]);
                            items[itemCount].count = GameState.layers[0].inventory.counts[i][j];
                            itemCount++;
                            break;
                        case 2:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Drops the sprites and the item list. open has to be called again before this menu is painted
     * or receives keys.
     */
    private void release()
    {        
        bgSprite = null;
        animSprite = null;
        for (int i = 0; i < items.length; i++) {
        	items[i] = null;
        }
        items = null;
    }
}
