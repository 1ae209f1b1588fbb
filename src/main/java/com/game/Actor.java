package com.game;

import unnamed.AnimSprite;

/**
 * A fighter: a hero (Role) or an enemy (Monster2), as the battle holds them side by side.
 */
public abstract class Actor {
    /**
     * hp and mp pair with maxHp and maxMp, but nothing here keeps them within those caps, so
     * whoever changes them must clamp them.
     */
    public byte id;
    public String name;
    public int x;
    public int y;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int minDamage;
    public int maxDamage;
    public int defense;
    public int exp;
    public int gold;
    public int atkTurns;
    public int boostTurns;
    public int evadeTurns;
    public int guardTurns;
    public int reviveTicks;
    public int statusTurns;
    public int state;
    /** Battle sprite. */
    public AnimSprite battleSprite;
    /** Map sprite. */
    public AnimSprite sprite;

    /** One attack's damage, from minDamage to maxDamage. */
    public abstract int rollDamage();
}
