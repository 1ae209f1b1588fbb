/*
 * Reads 33 enemy records from the /bin/enemy.bin resource into Monster2 objects and hands them out
 * by 1-based id. load() must run before get(). Each record is read field by field with
 * DataInputStream, so the read order below is the file layout and has to match it exactly.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class EnemyTable {
    private Monster2[] enemies;

    public final void load() {
        if (enemies == null) {
            enemies = new Monster2[33];
        }
        InputStream fis = getClass()
                .getResourceAsStream("/bin/enemy.bin");

        DataInputStream dis = new DataInputStream(fis);

        // A failed read is printed and the loop moves to the next record, which reads on from
        // wherever the stream stopped.
        for (int j = 0; j < enemies.length; j++) {

            try {
                enemies[j] = new Monster2();
                enemies[j].id = dis.readByte();
                // readUTF expects a two-byte length followed by modified UTF-8, as
                // DataOutputStream.writeUTF writes it.
                enemies[j].name = dis.readUTF(); // 名称
                enemies[j].spriteId = dis.readByte();
                enemies[j].hp = dis.readInt(); // Hp
                enemies[j].exp = dis.readInt(); // Exp
                enemies[j].gold = dis.readInt(); // 金钱
                enemies[j].dropRate1 = dis.readInt(); // 道具掉落率
                enemies[j].dropItem1 = dis.readByte();
                enemies[j].category = dis.readByte(); // 怪物种类
                enemies[j].minDamage = dis.readInt();
                enemies[j].maxDamage = dis.readInt(); // Ap
                enemies[j].defense = dis.readInt(); // Dp
                enemies[j].dropRate2 = dis.readByte();
                enemies[j].dropItem2 = dis.readByte();

                enemies[j].moveType = dis.readByte(); // 行动标志
                enemies[j].elementType = dis.readByte(); // 属性标志
                enemies[j].dropRate3 = dis.readByte();
                enemies[j].dropItem3 = dis.readByte();
                enemies[j].speed = dis.readByte(); // 速度字节
                enemies[j].skillChance = dis.readByte();
                enemies[j].level = dis.readByte(); // 等级字节
                enemies[j].rank = dis.readByte();
                enemies[j].rarity = dis.readByte();

                // maxHp starts equal to the loaded hp.
                enemies[j].maxHp = enemies[j].hp;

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
        // id 1 maps to enemies[0], so valid ids run from 1 to 33.
        return enemies[id - 1];
    }
}
