/*
 * Reads weapon records from the /bin/weapon.bin resource into a table and looks them up by 1-based
 * ID, so load must run before get. Fields are read in a fixed order per record. An exception stops
 * reading and prints its trace.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

// Weapon definitions loaded from /bin/weapon.bin
public final class Weapon extends DataRecord {

    public int category;  // The category of weapon

    private Weapon[] weapons;  // Array to store all weapon definitions

    // This method loads all weapon definitions from a binary file
    public final void load() {
        if (weapons == null) {
            // The table is sized once at 34 and reused on later loads, so the resource needs at
            // least 34 records, or the catch below prints an EOFException.
            weapons = new Weapon[34];
        }
        InputStream inputStream = getClass().getResourceAsStream("/bin/weapon.bin");
        DataInputStream input = new DataInputStream(inputStream);

        try {
            for(int i = 0; i < weapons.length; ++i) {
                weapons[i] = new Weapon();
                weapons[i].id = input.readByte();
                weapons[i].name = input.readUTF();
                weapons[i].kind = input.readByte();
                weapons[i].category = input.readByte();
                weapons[i].description = input.readUTF();
                weapons[i].hp = input.readInt();
                weapons[i].mp = input.readInt();
                weapons[i].minDamage = input.readInt();
                weapons[i].maxDamage = input.readInt();
                weapons[i].speed = input.readByte();
                weapons[i].skillPoints = input.readByte();
                weapons[i].price = input.readInt();
                weapons[i].defense = input.readInt();
                weapons[i].resist = input.readInt();
                weapons[i].level = input.readByte();
                weapons[i].slot = input.readByte();
                // One trailing byte per record is read and dropped so that the next record starts
                // at its id byte.
                input.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // This method returns a weapon definition by its ID number
    public final Weapon get(int id) {
        // get(1) returns weapons[0]. An ID of 0 or above 34 throws ArrayIndexOutOfBoundsException,
        // and a call before load throws NullPointerException.
        return this.weapons[id - 1];
    }
}
