package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

// This class represents an item definition
public final class ItemDef extends DataRecord {
    // Array to store all item definitions
    private ItemDef[] items;

    // Method to load item definitions from a binary file
    public final void load() {
        // Initialize the items array if not already done
        if (items == null) {
            // Exactly 8 records are read; the file must hold at least 8, or the loop stops at the
            // first short read and later slots stay null.
            items = new ItemDef[8];
        }
        // Read item definitions from the binary file
        InputStream inputStream = getClass().getResourceAsStream("/bin/stuff.bin");
        // A missing resource gives a null stream, and the first read then throws into the catch
        // below, leaving every slot null.
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            for (int i = 0; i < items.length; i++) {
                items[i] = new ItemDef();
                items[i].id = dataInputStream.readByte(); // Read item type
                items[i].name = dataInputStream.readUTF(); // Read item name
                items[i].description = dataInputStream.readUTF(); // Read item description
                items[i].slot = dataInputStream.readByte(); // Read item quality
                // Kind is not stored in the file; every item gets 5 (material) regardless of
                // record contents.
                items[i].kind = 5; // Set item kind
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            // Close the input stream
            inputStream.close();

        } catch (Exception exception2) {
            exception2.printStackTrace();
        }
    }

    // Method to retrieve an item definition by ID
    public final ItemDef get(int i) {
        // IDs are 1-based: get(1) returns items[0]. ID 0 or above 8 throws
        // ArrayIndexOutOfBoundsException.
        // Return the item definition for the given ID
        return items[i - 1];
    }
}
