package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Enemy records read from /bin/enemy.bin; get takes a 1-based id.
 */
public final class EnemyTable {
    private Monster2[] a;

    public final void load() {
        if (a == null) {
            // Fixed at 33 records; the file must hold at least that many in this field order.
            a = new Monster2[33];
        }
        InputStream fis = getClass()
                .getResourceAsStream("/bin/enemy.bin");

        DataInputStream dis = new DataInputStream(fis);

        for (int j = 0; j < a.length; j++) {

            // A failed read leaves the record partly filled and the loop continues, so every later
            // read also fails once the stream ends.
            try {
                a[j] = new Monster2();
                a[j].id = dis.readByte();
                a[j].name = dis.readUTF(); // 名称
                a[j].spriteId = dis.readByte();
                a[j].hp = dis.readInt(); // Hp
                a[j].exp = dis.readInt(); // Exp
                a[j].gold = dis.readInt(); // 金钱
                a[j].dropRate1 = dis.readInt(); // 道具掉落率
                a[j].dropItem1 = dis.readByte();
                a[j].category = dis.readByte(); // 怪物种类
                a[j].minDamage = dis.readInt();
                a[j].maxDamage = dis.readInt(); // Ap
                a[j].defense = dis.readInt(); // Dp
                a[j].dropRate2 = dis.readByte();
                a[j].dropItem2 = dis.readByte();

                a[j].moveType = dis.readByte(); // 行动标志
                a[j].elementType = dis.readByte(); // 属性标志
                a[j].dropRate3 = dis.readByte();
                a[j].dropItem3 = dis.readByte();
                a[j].speed = dis.readByte(); // 速度字节
                a[j].skillChance = dis.readByte();
                a[j].level = dis.readByte(); // 等级字节
                a[j].rank = dis.readByte();
                a[j].rarity = dis.readByte();

                // Loaded hp is the starting full health.
                a[j].maxHp = a[j].hp;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            fis.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public final Monster2 get(int id) {
        // id must be 1 to 33, and load must have run first.
        return a[id - 1];
    }
}
