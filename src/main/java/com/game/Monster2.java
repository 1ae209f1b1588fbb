/*
 * Holds a monster's battle stats and drives its battle sprite: draw and setPosition keep the
 * sprite at the actor's x and y, attack switches the sprite's action, rollDamage picks a hit
 * within the damage bounds, and isDefeated reads hp.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Monster2 extends Actor {
    // 构造函数，初始化怪物的状态
    public Monster2() {
        this.state = 1;
    }
    // 怪物属性
    public byte spriteId;
    public byte moveType;
    public byte elementType;
    public byte category;
    public int dropRate1;
    public byte dropItem1;
    public byte dropRate2;
    public byte dropItem2;
    public byte dropRate3;
    public byte dropItem3;
    public byte speed;
    public byte skillChance;
    public byte level;
    public byte rank;
    public byte rarity;
    public byte aiType;
    public byte skillId;
    public boolean special;

    // 怪物的绘制方法，接受一个Graphics参数
    public final void draw(Graphics g) {
        // 设置怪物的坐标，绘制怪物并推进动画帧
        battleSprite.setPosition(this.x, this.y);
        battleSprite.paint(g);
        // Moving to the next frame after each paint steps the animation once per draw call, so its
        // speed follows how often draw runs.
        battleSprite.nextFrame();
    }


    // 处理攻击
    public final int rollDamage() {
        // Damage falls from minDamage to maxDamage inclusive; with 10 and 20 the spread is
        // randomInt(11) added to 10, and equal bounds give that one value.
        int damage = this.minDamage + GfxUtil.randomInt(this.maxDamage - this.minDamage + 1);

        return damage;
    }

    // 处理移动
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // The sprite moves along with the stored x and y, so they agree even before the next draw
        // sets its position again.
        battleSprite.setPosition(x, y);
    }

    // 处理死亡
    public final boolean isDefeated() {
        // This is true only when hp is exactly 0.
        if (hp == 0) {
            return true;
        }
        return false;
    }

    // 处理攻击动作
    public final void attack(int actionId) {
        System.out.println(new StringBuffer("怪物攻击动作ID=").append(actionId).toString());
        System.out.println(new StringBuffer("怪物总动作长度=").append(battleSprite.getActionCount()).toString());
        System.out.println(new StringBuffer("怪物ID=").append(this.id).toString());
        System.out.println(new StringBuffer("怪物名字=").append(this.name).toString());

        // The action index is passed straight to the sprite; the logged action count shows the
        // valid range.
        battleSprite.setAction(actionId);
    }

}
