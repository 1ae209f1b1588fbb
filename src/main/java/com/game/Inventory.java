package com.game;

// Define a class called "Inventory"
public final class Inventory {

    // Define two 2D arrays of bytes, one for item IDs and one for their quantities
    byte[][] ids = new byte[3][55]; // 3x55 array for item IDs
    /**
     * Row 0 holds goods, 1 equipment, 2 materials; ID 0 marks an empty slot. Counts are
     * bytes, so a stack overflows past 127 to negative.
     */
    byte[][] counts = new byte[3][55]; // 3x55 array for item quantities

    // Define a method called "addMaterial" that adds a material to the inventory with a given ID
    public final void addMaterial(byte id) {

        // Loop through the materials array and increment the quantity of any existing items with the same ID
        for (int i = 0; i < ids[2].length; i++) {
            // Clearing id after the first match prevents any later duplicate slot from also being
            // counted.
            if (ids[2][i] == id && id != 0) {
                counts[2][i]++;
                System.out.println(new StringBuffer("添加材料=").append(GameState.materials.get(id).slot).toString());
                id = 0; // Set the ID to 0 to indicate that the item was stacked
            }
        }

        // If no items were incremented, add the item to the first empty slot in the materials array
        if (id != 0) {
            // When all 55 slots are taken the item is silently dropped.
            for (int i = 0; i < ids[2].length; i++) {
                if (ids[2][i] == 0) {
                    ids[2][i] = id;
                    counts[2][i]++;
                    System.out.println(new StringBuffer("添加材料=").append(GameState.materials.get(id).slot).toString());
                    return;
                }
            }
        }
    }

    // Define a method called "removeMaterial" that removes a material from the inventory with a given ID
    public final void removeMaterial(byte id) {

        // Loop through the materials array and decrement the quantity of any items with the given ID
        for (int i = 0; i < ids[2].length; i++) {
            // Every slot holding this ID is decremented, not just the first. Passing 0 clears the
            // counts of empty slots, which are already 0.
            if (ids[2][i] == id) {
                if (counts[2][i] > 1) {
                    counts[2][i]--;
                } else {
                    counts[2][i] = 0;
                    ids[2][i] = 0;
                }
            }
        }
    }

    // Define a method called "addGoods" that adds goods to the inventory with a given ID
    public final void addGoods(int id){

        // Loop through the goods array and increment the quantity of any existing items with the same ID
        for (int i = 0; i < ids[0].length; i++) {
            // The int ID is compared against a byte slot, so IDs above 127 never match a stored
            // entry and are stored truncated.
            if (ids[0][i] == id && id != 0) {
                counts[0][i]++;
                id = 0; // Set the ID to 0 to indicate that the item was stacked
            }
        }

        // If no items were incremented, add the item to the first empty slot in the goods array
        if (id != 0) {
            for (int i = 0; i < ids[0].length; i++) {
                if (ids[0][i] == 0) {
                    ids[0][i] = (byte) id;
                    counts[0][i]++;
                    return;
                }
            }
        }
    }

    // Define a method called "addItem" that adds a piece of equipment to the inventory with a given ID
    public final void addItem(int id) {

        // Loop through the equipment array and increment the quantity of any existing items with the same ID
        for (int i = 0; i < ids[1].length; i++) {
            if (ids[1][i] == id && id != 0) {
                counts[1][i]++;
                id = 0; // Set the ID to 0 to indicate that the item was stacked
            }
        }

        // If no items were incremented, add the item to the first empty slot in the equipment array
        if (id != 0) {
            for (int i = 0; i < ids[1].length; i++) {
                if (ids[1][i] == 0) {
                    ids[1][i] = (byte) id;
                    counts[1][i]++;
                    return;
                }
            }
        }
    }

    // Define a method called "consume" that removes goods from the inventory with a given ID
    public final void consume(int id) {

        // Loop through the goods array and decrement the quantity of any items with the given ID
        for (int i = 0; i < ids[0].length; i++) {
            if (ids[0][i] == id) {
                if (counts[0][i] > 1) {
                    counts[0][i]--;
                } else {
                    counts[0][i] = 0;
                    ids[0][i] = 0;
                }
            }
        }
    }

    // Define a method called "removeItem" that removes a piece of equipment from the inventory with a given ID
    public final void removeItem(int id) {

        // Loop through the equipment array and decrement the quantity of any items with the given ID
        for (int i = 0; i < ids[1].length; i++) {
            if (ids[1][i] == id) {
                if (counts[1][i] > 1) {
                    counts[1][i]--;
                } else {
                    counts[1][i] = 0;
                    ids[1][i] = 0;
                }
            }
        }
    }

    // Define a method called "itemAt" that returns the name of an item in the inventory with a given ID and index
    public final String itemAt(int i, int j){
        // i selects the row and its lookup source; j must be 0 to 54. An empty slot or unknown row
        // returns null.
        switch (i) {
            case 0: {
                String name;
                if (ids[i][j] !=0){
                    name = GameState.goods.getGoods(ids[i][j]).name;
                } else {
                    name = null;
                }
                return name;
            }
            case 1: {
                String name;
                if (ids[i][j] !=0){
                    name = GameState.weapons.get(ids[i][j]).name;
                } else {
                    name = null;
                }
                return name;
            }
            case 2: {
                String name;
                if (ids[i][j] != 0) {
                    name = GameState.materials.get(ids[i][j]).name;
                } else {
                    name = null;
                }
                return name;
            }
        }
        return null;
    }

    // Define a method called "slotImage" that returns the quality of an item in the inventory with a given ID and index
    public final int slotImage(int i, int j) {
        // Returns 0 both for an empty slot and an unknown row, so 0 cannot be told apart from a
        // real quality of 0.
        switch (i) {
            case 0: {
                int quality;
                if (ids[i][j] != 0) {
                    quality = GameState.goods.getGoods(ids[i][j]).slot;
                } else {
                    quality = 0;
                }
                return quality;
            }
            case 1: {
                int quality;
                if (ids[i][j] != 0) {
                    quality = GameState.weapons.get(ids[i][j]).slot;
                } else {
                    quality = 0;
                }
                return quality;
            }
            case 2: {
                int quality;
                if (ids[i][j] != 0) {
                    quality = GameState.materials.get(ids[i][j]).slot;
                } else {
                    quality = 0;
                }
                return quality;
            }
        }
        return 0;
    }

    // Define a method called "slotId" that returns the type of an item in the inventory with a given ID and index
    public final int slotId(int i, int j) {
        switch (i) {
            case 0: {
                int type;
                if (ids[i][j] != 0) {
                    type = GameState.goods.getGoods(ids[i][j]).id;
                } else {
                    type = 0;
                }
                return type;
            }
            case 1: {
                int type;
                if (ids[i][j] != 0) {
                    type = GameState.weapons.get(ids[i][j]).id;
                } else {
                    type = 0;
                }
                return type;
            }
            case 2: {
                int type;
                if (ids[i][j] != 0) {
                    type = GameState.materials.get(ids[i][j]).id;
                } else {
                    type = 0;
                }
                return type;
            }
        }
        return 0;
    }

    // Define a method called "slotDescription" that returns the description of an item in the inventory with a given ID and index
    public final String slotDescription(int i, int j){
        switch (i) {
            case 0: {
                String description;
                if (ids[i][j] != 0) {
                    description = GameState.goods.getGoods(ids[i][j]).description;
                } else {
                    description = null;
                }
                return description;
            }
            case 1: {
                String description;
                if (ids[i][j] != 0) {
                    description = GameState.weapons.get(ids[i][j]).description;
                } else {
                    description = null;
                }
                return description;
            }
            case 2: {
                String description;
                if (ids[i][j] != 0) {
                    description = GameState.materials.get(ids[i][j]).description;
                } else {
                    description = null;
                }
                return description;
            }
        }
        return null;
    }

    // Define a method called "slotType" that returns the value of an item in the inventory with a given ID and index
    public final int slotType(int i, int j){
        switch (i) {
            case 0: {
                int value;
                if (ids[i][j] != 0) {
                    value = GameState.goods.getGoods(ids[i][j]).kind;
                } else {
                    value = 0;
                }
                return value;
            }
            case 1: {
                int value;
                if (ids[i][j] != 0) {
                    value = GameState.weapons.get(ids[i][j]).kind;
                } else {
                    value = 0;
                }
                return value;
            }
            case 2: {
                int value;
                // Unlike the other branches this tests greater than zero, so negative byte IDs in
                // the materials row report value 0.
                if (ids[i][j] > 0) {
                    value = GameState.materials.get(ids[i][j]).kind;
                } else {
                    value = 0;
                }
                return value;
            }
        }
        return 0;
    }
}
