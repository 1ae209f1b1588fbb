package com.game;

/**
 * One record of an item table (goods, equipment, materials). Each meaning has one field here, so a
 * record read through DataRecord shows what its table loaded.
 */
public class DataRecord {
    /**
     * A byte, so ids above 127 read back negative.
     */
    public byte id;
    public String name;
    public String description;
    /** 0 goods, 1-4 equipment, 5 material. */
    public int kind;
    public byte slot;
    public int price;
    public int count;
    public int level;
    public int minDamage;
    public int maxDamage;
    public int speed;
    public int hp;
    public int mp;
    public int defense;
    public int resist;
    public int skillPoints;
}
