/*
 * Represents an NPC placed on the map: the constructor records position and a 20 by 15 hit box
 * offset -10,-10 from it, and copies the sprite of a same-type entry in GameState.npcs or loads
 * one. draw paints it when on screen, overlays a marker image chosen by effect, and resyncs the
 * hit box to x and y after move shifts the position.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimSprite;

public final class NpcSprite implements Renderable {
    public int slot;
    public int group;
    public int entityId;
    public int type;
    public int x;
    public int y;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public AnimSprite sprite;
    public byte effect;
    public byte savedDir;

    /**
     * param becomes entityId and slot becomes type.
     */
    public NpcSprite(int group, int slot, int x, int y, int param) {
        this.group = group;
        this.entityId = param;
        this.x = x;
        this.y = y;
        this.type = slot;
        this.hitX = x - 10;
        this.hitY = y - 10;
        this.hitWidth = 20;
        this.hitHeight = 15;
        this.effect = 0;
        // Type 25 skips the sharing search and always loads its own sprite.
        if (slot != 25) {
            // reuse the sprite of an already loaded NPC of the same type
            for(int i = 0; i < GameState.npcs.length; ++i) {
                // The last match wins; with none, sprite stays null and is loaded below.
                if (GameState.npcs[i].type == slot) {
                    this.sprite = new AnimSprite(GameState.npcs[i].sprite);
                }
            }

            if (this.sprite == null) {
                this.sprite = GfxUtil.loadSprite("/sp/npc", (byte)slot);
                System.out.println("载入NPC");
            }
        } else if (this.sprite == null) {
            this.sprite = GfxUtil.loadSprite("/sp/npc", (byte)slot);
            System.out.println("载入宝箱");
        }

    }

    public final void draw(Graphics g, int ox, int oy) {
        // Culled with a fixed 20 by 30 box rising from the foot point rather than frame bounds.
        if (GfxUtil.rectsIntersect(this.x, this.y - 30, 20, 30, ox, oy, GameState.screenWidth, GameState.screenHeight)) {
            this.sprite.setPosition(this.x - ox, this.y - oy);
            this.sprite.paint(g);
            this.sprite.nextFrame();
            // effect 1 to 4 picks a marker drawn 15 pixels above the top of frame 0; 0 or any
            // other value draws none.
            switch(this.effect) {
                case 1:
                    g.drawImage(GameCanvas.gantImage, this.x - 12 - ox, this.y - this.sprite.getFrameBounds(0)[3] - oy - 15, 0);
                    break;
                case 2:
                    g.drawImage(GameCanvas.titleBars[0], this.x - 10 - ox, this.y - this.sprite.getFrameBounds(0)[3] - oy - 15, 0);
                    break;
                case 3:
                    g.drawImage(GameCanvas.titleBars[1], this.x - 10 - ox, this.y - this.sprite.getFrameBounds(0)[3] - oy - 15, 0);
                    break;
                case 4:
                    g.drawImage(GameCanvas.titleBars[2], this.x - 11 - ox, this.y - this.sprite.getFrameBounds(0)[3] - oy - 15, 0);
            }
        }

        // Recomputed on every draw, even off screen, so the hit box follows any move made since.
        this.hitX = this.x - 10;
        this.hitY = this.y - 10;
    }

    public final void setAction(int id) {
        // animations 4 and 5 are drawn mirrored
        if (id != 5 && id != 4) {
            this.sprite.setTransform((byte)0);
        } else {
            this.sprite.setTransform((byte)1);
        }

        this.sprite.setAction(id);
    }

    public final void move(int dx, int dy) {
        // Only x and y change here; the hit box catches up at the next draw.
        this.x += dx;
        this.y += dy;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
