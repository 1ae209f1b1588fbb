/*
 * Drives a monster that chases the player while the player's box overlaps its roaming rectangle,
 * and otherwise wanders to random points inside it. move steers it one step per call, switching
 * between chasing, picking a target and walking to it. draw paints it with a shadow when on
 * screen. The constructor copies the sprite of a same-type entry in GameState.monsters when one
 * exists, else loads it. originX/originY and rangeX/rangeY define the roaming rectangle and are
 * read by isPlayerNear and resetTarget.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimSprite;

public final class Monster implements Renderable {
    public int x;
    public int y;
    public int direction;
    public int frame;
    public int entityId;
    public int spawnX;
    public int spawnY;
    public int hitWidth;
    public int hitHeight;
    public int originX;
    public int originY;
    public int rangeX;
    public int rangeY;
    public AnimSprite sprite;
    public boolean active;
    byte type;
    /**
     * Wandering step in pixels; chasing moves speed << 2, so 8 pixels per step at the default of
     * 2.
     */
    private byte speed = 2;
    /**
     * True while walking to the current random target; cleared on arrival or when the player comes
     * near.
     */
    private boolean returning;
    private int targetX;
    private int targetY;

    public Monster(int entityId, int id, int sx, int sy) {
        this.x = sx;
        this.y = sy;
        this.entityId = entityId;
        this.type = (byte)id;
        this.spawnX = sx;
        this.spawnY = sy;
        this.hitWidth = 18;
        this.hitHeight = 15;
        this.resetTarget();
        this.active = true;

        // reuse the sprite of an already loaded monster of the same type
        for(int i = 0; i < GameState.monsters.length; ++i) {
            // Each match overwrites sprite, so the last same-type monster in the array is copied;
            // no match leaves sprite null for the load below.
            if (GameState.monsters[i].type == id) {
                this.sprite = new AnimSprite(GameState.monsters[i].sprite);
            }
        }

        if (this.sprite == null) {
            this.sprite = GfxUtil.loadSprite("/sp/npc", (byte)id);
        }

    }

    public final void move() {
        if (this.isPlayerNear()) {
            this.returning = false;
            // Faces along the axis with the larger gap to layer 0: 5 when the player has smaller
            // x, 7 larger x, 3 smaller y, 1 otherwise.
            if (Math.abs(this.x - GameState.layers[0].x) > Math.abs(this.y - GameState.layers[0].y)) {
                if (this.x > GameState.layers[0].x) {
                    this.setDirection(5);
                } else {
                    this.setDirection(7);
                }
            } else if (this.y > GameState.layers[0].y) {
                this.setDirection(3);
            } else {
                this.setDirection(1);
            }

            // Each axis closes by speed << 2 and is clamped at the player's coordinate; e.g. x
            // 100, player 95, speed 2 gives 92, clamped to 95.
            if (this.x > GameState.layers[0].x) {
                this.x -= this.speed << 2;
                if (this.x < GameState.layers[0].x) {
                    this.x = GameState.layers[0].x;
                }
            } else if (this.x < GameState.layers[0].x) {
                this.x += this.speed << 2;
                if (this.x > GameState.layers[0].x) {
                    this.x = GameState.layers[0].x;
                }
            }

            if (this.y > GameState.layers[0].y) {
                this.y -= this.speed << 2;
                if (this.y < GameState.layers[0].y) {
                    this.y = GameState.layers[0].y;
                }
            } else if (this.y < GameState.layers[0].y) {
                this.y += this.speed << 2;
                if (this.y > GameState.layers[0].y) {
                    this.y = GameState.layers[0].y;
                }
            }
        } else if (!this.returning) {
            // First step after losing the player picks a new random target and enters returning
            // mode.
            this.resetTarget();
            this.returning = true;
        } else if (this.x == this.targetX && this.y == this.targetY) {
            // Exact arrival clears returning, so the next call picks a fresh target.
            this.returning = false;
        } else {
            // Wandering steps by speed per axis with the same clamping, which is what lets the
            // exact-arrival test above succeed.
            if (this.x > this.targetX) {
                this.x -= this.speed;
                if (this.x < this.targetX) {
                    this.x = this.targetX;
                }
            } else if (this.x < this.targetX) {
                this.x += this.speed;
                if (this.x > this.targetX) {
                    this.x = this.targetX;
                }
            }

            if (this.y > this.targetY) {
                this.y -= this.speed;
                if (this.y < this.targetY) {
                    this.y = this.targetY;
                }
            } else if (this.y < this.targetY) {
                this.y += this.speed;
                if (this.y > this.targetY) {
                    this.y = this.targetY;
                }
            }
        }

    }

    public final void draw(Graphics g, int ox, int oy) {
        // Culled against the screen rectangle at ox/oy using frame 0's width and the height above
        // the foot point; inactive monsters are not drawn.
        if (GfxUtil.rectsIntersect(this.x, this.y - this.sprite.getFrameBounds(0)[3], this.sprite.getFrameBounds(0)[2], this.sprite.getFrameBounds(0)[3], ox, oy, GameState.screenWidth, GameState.screenHeight) && this.active) {
            g.drawImage(GameCanvas.shadowImage, this.x - 10 - ox, this.y - 5 - oy, 0);
            this.sprite.setAction(this.direction);
            this.sprite.setFrame(0);
            this.sprite.setPosition(this.x - ox, this.y - oy);
            this.sprite.paint(g);
            this.sprite.nextFrame();
        }

    }

    public final boolean contains(int mx, int my) {
        // Tests against a screen-sized rectangle anchored at mx,my, not a single point.
        return GfxUtil.rectsIntersect(this.x, this.y - this.sprite.getFrameBounds(0)[3], this.sprite.getFrameBounds(0)[2], this.sprite.getFrameBounds(0)[3], mx, my, GameState.screenWidth, GameState.screenHeight);
    }

    public final boolean isPlayerNear() {
        // The player's box is 20 by 13, offset -10,-10 from layer 0's position.
        return GfxUtil.rectsIntersect(GameState.layers[0].x - 10, GameState.layers[0].y - 10, 20, 13, this.originX, this.originY, this.rangeX, this.rangeY);
    }

    private void resetTarget() {
        // Target is the origin plus random offsets with bounds rangeX + 1 and rangeY + 1; facing
        // then follows the same axis rule as move.
        int dx = GfxUtil.randomInt(this.rangeX + 1);
        int dy = GfxUtil.randomInt(this.rangeY + 1);
        this.targetX = this.originX + dx;
        this.targetY = this.originY + dy;
        if (Math.abs(this.x - this.targetX) > Math.abs(this.y - this.targetY)) {
            if (this.x > this.targetX) {
                this.setDirection(5);
            } else {
                this.setDirection(7);
            }
        } else if (this.y > this.targetY) {
            this.setDirection(3);
        } else {
            this.setDirection(1);
        }

    }

    private void setDirection(int d) {
        this.direction = d;
        // Changing direction restarts the frame counter.
        this.frame = 0;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
