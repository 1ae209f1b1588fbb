package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

// Weapon definitions loaded from /bin/weapon.bin
public final class Weapon extends DataRecord {

    /**
     * Record fields read after the shared DataRecord fields; see load for their byte widths and
     * order.
     */
    public int category;  // The category of weapon
    public int minDamage;  // The minimum amount of damage the weapon can do
    public int maxDamage;  // The maximum amount of damage the weapon can do
    public int speed;  // The speed at which the weapon attacks
    public int cooldown;  // The time it takes to recover from an attack
    public int price;  // The price of the weapon
    public int weight;  // The weight of the weapon
    public int durability;  // The durability of the weapon
    public int level;  // The level requirement to use the weapon

    private Weapon[] weapons;  // Array to store all weapon definitions

    // This method loads all weapon definitions from a binary file
    public final void load() {
        if (weapons == null) {
            // Exactly 34 records are expected; a short file stops the loop at the first failed
            // read and leaves later slots null.
            weapons = new Weapon[34];
        }
        // The stream is never closed here, unlike ItemDef.load.
        InputStream inputStream = getClass().getResourceAsStream("/bin/weapon.bin");
        DataInputStream input = new DataInputStream(inputStream);

        try {
            for(int i = 0; i < weapons.length; ++i) {
                weapons[i] = new Weapon();
                // The read order fixes the file layout: byte, UTF, byte, byte, UTF, four ints, two
                // bytes, three ints, two bytes, then one trailing byte skipped. Reordering breaks
                // every record after the first.
                weapons[i].type = input.readByte();
                weapons[i].item = input.readUTF();
                weapons[i].value = input.readByte();
                weapons[i].category = input.readByte();
                weapons[i].description = input.readUTF();
                weapons[i].power = input.readInt();
                weapons[i].bonus = input.readInt();
                weapons[i].minDamage = input.readInt();
                weapons[i].maxDamage = input.readInt();
                weapons[i].speed = input.readByte();
                weapons[i].cooldown = input.readByte();
                weapons[i].price = input.readInt();
                weapons[i].weight = input.readInt();
                weapons[i].durability = input.readInt();
                weapons[i].level = input.readByte();
                weapons[i].quality = input.readByte();
                input.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // This method returns a weapon definition by its ID number
    public final Weapon get(int id) {
        // IDs are 1-based, so valid arguments are 1 to 34.
        Weapon weapon = this.weapons[id - 1];
        return weapon;
    }
}
