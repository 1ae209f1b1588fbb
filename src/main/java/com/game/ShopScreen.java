/*
 * Reads a skill table of 36 records from /bin/skill.bin into an array that this instance keeps,
 * each record being another ShopScreen with its fields filled. load must run before getSkill,
 * which looks a record up by its 1-based id.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The skill table, read from /bin/skill.bin; getSkill takes a 1-based id.
 */
public final class ShopScreen {
    public String name;
    public String description;
    /** 0-3 attacks, 4-6 healing and revival, 7-10 three-round buffs. */
    public int type;
    /** MP spent. */
    public int cost;
    public int power;
    public int effectId;
    /** 0 none, 1-3 a screen effect. */
    public int screenEffect;
    private ShopScreen[] skills;

    public final void load() {
        if (skills == null) {
            // The array is made once, so a second load refills the same 36 slots.
            skills = new ShopScreen[36];
        }
        InputStream inputStream = getClass().getResourceAsStream("/bin/skill.bin");
        DataInputStream input = new DataInputStream(inputStream);
        try {
            for (int i = 0; i < skills.length; ++i) {
                skills[i] = new ShopScreen();
                // Each record starts with a byte that is read and dropped. The reads below must
                // follow the file's field order.
                input.readByte();
                skills[i].name = input.readUTF();
                skills[i].description = input.readUTF();
                skills[i].type = input.readByte();
                skills[i].cost = input.readInt();
                skills[i].power = input.readInt();
                skills[i].effectId = input.readByte();
                skills[i].screenEffect = input.readByte();
            }
        } catch (Exception e) {
            // A failed read ends the loop, leaving later slots as they were, still null on a first
            // load.
            e.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final ShopScreen getSkill(int id) {
        // Id 1 is skills[0]; id 0 or above 36 throws.
        return skills[id - 1];
    }
}
