import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The data tables under /bin/, in the layouts their loaders read (GameState.init, RoleInfo, ItemDef,
 * Weapon, GoodsTable, EnemyTable, Role, ShopScreen). One record a line, fields split on '|'; each
 * table's comment names its columns in file order. Ids are 1-based and listed in order.
 */
public class Tables {
	/** mapset.bin, 23 maps: id | name | fly allowed | save allowed (1 = yes). */
	static final String MAPSET =
		"1|青石村|1|1\n2|幽暗洞|0|0\n3|竹林|1|1\n4|古墓|0|0\n5|云城|1|1\n6|荒原|1|0\n7|寒潭|0|1\n8|火山|1|0\n"
		+ "9|天宫|0|1\n10|东岸|1|1\n11|西岭|1|0\n12|南沼|0|1\n13|北原|1|1\n14|石林|1|0\n15|雪谷|0|1\n16|沙城|1|1\n"
		+ "17|迷雾林|0|0\n18|灵山|1|1\n19|魔窟|0|0\n20|海岛|1|1\n21|天梯|0|1\n22|神殿|0|0\n23|终焉之地|0|0";

	/** renwu.bin, 29 missions: id | map | title | hint shown by the '0' key. */
	static final String MISSIONS =
		"1|1|初入江湖|去村口找村长谈谈。\n2|1|试炼|打败村外游荡的怪物。\n3|1|采药|给药铺老板带回灵草。\n"
		+ "4|2|探洞|进入幽暗洞一探究竟。\n5|2|洞中妖|击败洞底的妖王。\n6|3|竹林迷踪|穿过竹林找到隐士。\n"
		+ "7|3|拜师|向隐士请教剑法。\n8|4|古墓|寻找古墓的入口。\n9|4|墓中宝|取得墓中的宝物。\n10|5|云城|前往云城打听消息。\n"
		+ "11|5|城主|拜见云城城主。\n12|6|荒原|护送商队穿过荒原。\n13|7|寒潭|在寒潭边寻找玄铁。\n14|8|火山|平息火山的异动。\n"
		+ "15|9|天宫|登上天宫。\n16|10|东岸|去东岸码头。\n17|11|西岭|翻过西岭。\n18|12|南沼|穿过南沼。\n19|13|北原|在北原扎营。\n"
		+ "20|14|石林|找到石林的出口。\n21|15|雪谷|救出雪谷的猎户。\n22|16|沙城|在沙城补给。\n23|17|迷雾林|驱散迷雾。\n"
		+ "24|18|灵山|上灵山求药。\n25|19|魔窟|闯入魔窟。\n26|20|海岛|渡海前往海岛。\n27|21|天梯|攀上天梯。\n"
		+ "28|22|神殿|打开神殿之门。\n29|23|终焉之地|击败最后的魔王。";

	/** stuff.bin, 8 materials: id | name | description | icon. 6, 7 and 8 are the refine materials. */
	static final String MATERIALS =
		"1|铁矿石|普通的铁矿。|0\n2|兽皮|结实的兽皮。|1\n3|木材|上好的木料。|2\n4|灵草|带着灵气的草药。|3\n"
		+ "5|玉石|温润的玉石。|4\n6|精炼石|炼化武器和护甲的材料。|5\n7|玄铁|炼化头盔的材料。|6\n8|灵玉|炼化饰品的材料。|7";

	/**
	 * goods.bin, 6 medicines: id | name | description | effect (1 HP% one, 2 HP all, 3 MP one, 4 MP all,
	 * 9 HP one, 10 MP% one) | HP amount | MP amount | price | icon (0 HP, 1 MP).
	 */
	static final String GOODS =
		"1|金创药|恢复一人30%生命。|1|30|0|50|0\n2|回气丹|恢复一人50点气。|3|0|50|50|1\n"
		+ "3|大还丹|恢复全队200点生命。|2|200|0|200|0\n4|聚灵散|恢复全队100点气。|4|0|100|200|1\n"
		+ "5|九转丹|恢复一人500点生命。|9|500|0|300|0\n6|凝神露|恢复一人50%的气。|10|0|50|300|1";

	/**
	 * weapon.bin, 34 pieces: id | name | kind (1 weapon, 3 helm/armour, 4 necklace/treasure) | icon (weapon:
	 * job - 1; 0 helm, 1 armour, 2 necklace, 3 treasure) | level | price | hp | mp | min | max | speed
	 * (damage taken -%) | armour break | crit % (defense) | crit damage (resist) | description.
	 * Refine chains (ItemMenuScreen): 1-8-11-18-21-28, 2-9-12-19-22-29, 3-10-13-20-23-30 (material 6),
	 * 4-14-24-31 (material 7), 6-16-26-33 (material 8).
	 */
	static final String WEAPONS =
		"1|铁剑|1|0|1|100|0|0|10|20|0|0|0|0|一把普通的铁剑。\n"
		+ "2|短刀|1|1|1|100|0|0|12|20|0|0|0|0|轻巧的短刀。\n"
		+ "3|木杖|1|2|1|100|0|0|8|16|0|0|0|0|桃木削成的手杖。\n"
		+ "4|布帽|3|0|1|80|30|0|0|0|1|0|0|0|粗布缝的帽子。\n"
		+ "5|布衣|3|1|1|80|50|0|0|0|2|0|0|0|粗布缝的衣服。\n"
		+ "6|木珠链|4|2|1|120|0|20|0|0|0|1|0|0|木珠串成的项链。\n"
		+ "7|护身符|4|3|2|120|0|0|0|0|0|0|2|10|求来的护身符。\n"
		+ "8|青钢剑|1|0|5|300|0|0|30|45|0|0|0|0|青钢打造的剑。\n"
		+ "9|柳叶刀|1|1|5|300|0|0|32|45|0|0|0|0|形如柳叶的刀。\n"
		+ "10|桃木杖|1|2|5|300|0|10|25|40|0|0|0|0|辟邪的桃木杖。\n"
		+ "11|寒光剑|1|0|10|800|0|0|60|80|0|0|0|0|寒光逼人的剑。\n"
		+ "12|追风刀|1|1|10|800|0|0|62|80|0|0|0|0|快如疾风的刀。\n"
		+ "13|灵木杖|1|2|10|800|0|20|55|75|0|0|0|0|灵木制成的手杖。\n"
		+ "14|皮盔|3|0|8|300|80|0|0|0|2|0|0|0|兽皮制成的头盔。\n"
		+ "15|皮甲|3|1|8|300|120|0|0|0|4|0|0|0|兽皮制成的护甲。\n"
		+ "16|玉坠|4|2|8|400|0|50|0|0|0|2|0|0|温润的玉坠。\n"
		+ "17|八卦镜|4|3|8|400|0|0|0|0|0|0|4|20|能照妖邪的镜子。\n"
		+ "18|赤霄剑|1|0|15|1500|0|0|100|130|0|0|0|0|赤红的名剑。\n"
		+ "19|破浪刀|1|1|15|1500|0|0|105|130|0|0|0|0|能劈开浪头的刀。\n"
		+ "20|紫竹杖|1|2|15|1500|0|40|90|120|0|0|0|0|紫竹制成的手杖。\n"
		+ "21|龙吟剑|1|0|20|3000|0|0|150|190|0|0|0|0|出鞘如龙吟。\n"
		+ "22|雷鸣刀|1|1|20|3000|0|0|155|190|0|0|0|0|挥动时雷声隐隐。\n"
		+ "23|玄玉杖|1|2|20|3000|0|60|140|180|0|0|0|0|玄玉镶顶的手杖。\n"
		+ "24|铁盔|3|0|16|800|150|0|0|0|3|0|0|0|精铁打造的头盔。\n"
		+ "25|锁子甲|3|1|16|800|250|0|0|0|6|0|0|0|铁环相扣的护甲。\n"
		+ "26|灵珠链|4|2|16|1000|0|100|0|0|0|3|0|0|灵珠串成的项链。\n"
		+ "27|聚灵珠|4|3|16|1000|0|0|0|0|0|0|6|30|聚集灵气的宝珠。\n"
		+ "28|天罡剑|1|0|25|5000|0|0|220|270|0|0|0|0|传说中的神剑。\n"
		+ "29|斩月刀|1|1|25|5000|0|0|225|270|0|0|0|0|传说中的宝刀。\n"
		+ "30|太乙杖|1|2|25|5000|0|100|200|250|0|0|0|0|传说中的法杖。\n"
		+ "31|金冠|3|0|24|2000|300|0|0|0|5|0|0|0|黄金打造的头冠。\n"
		+ "32|金鳞甲|3|1|24|2000|500|0|0|0|8|0|0|0|金鳞缀成的宝甲。\n"
		+ "33|龙珠链|4|2|24|2500|0|200|0|0|0|5|0|0|龙珠串成的项链。\n"
		+ "34|乾坤袋|4|3|24|2500|0|0|0|0|0|0|10|50|能装下天地的袋子。";

	/**
	 * enemy.bin, 33 enemies (18-33 are the bosses addBoss(1..16) adds): id | name | sprite row | hp | exp
	 * | gold | min | max damage | defense (%) | skill chance (%) | level | drops as rate:id for a material,
	 * a medicine and an equipment piece.
	 */
	static final String ENEMIES =
		"1|野狗|0|120|12|10|15|22|5|0|1|20:1|30:1|5:4\n"
		+ "2|山贼|1|160|16|20|18|26|8|10|2|20:2|30:2|5:5\n"
		+ "3|毒蛇|2|140|18|15|20|28|5|10|3|20:4|30:1|5:6\n"
		+ "4|蝙蝠|3|100|15|12|16|24|3|0|3|20:3|30:2|5:7\n"
		+ "5|树妖|4|260|25|30|22|32|12|10|4|20:3|30:1|5:1\n"
		+ "6|野猪|5|300|30|35|25|35|10|0|5|20:2|30:3|5:2\n"
		+ "7|狼妖|6|340|35|40|28|40|12|15|6|20:2|30:1|5:3\n"
		+ "8|石怪|7|420|40|45|30|42|20|10|7|20:1|30:4|5:14\n"
		+ "9|骷髅兵|8|380|45|50|34|48|15|15|8|20:5|30:3|5:15\n"
		+ "10|幽魂|9|360|50|55|38|52|10|20|9|20:4|30:2|5:16\n"
		+ "11|蛇妖|10|500|60|65|42|58|15|20|10|20:6|30:5|5:17\n"
		+ "12|熊精|11|650|70|80|48|66|20|15|12|20:2|30:5|5:8\n"
		+ "13|火鸦|12|550|75|85|52|70|12|20|13|20:7|30:6|5:9\n"
		+ "14|冰魄|13|600|80|90|55|75|18|20|14|20:7|30:4|5:10\n"
		+ "15|魔将|14|800|100|120|60|85|25|25|16|20:6|30:5|5:24\n"
		+ "16|夜叉|15|900|120|140|70|95|25|25|18|20:8|30:6|5:25\n"
		+ "17|修罗|16|1100|150|180|80|110|30|30|20|20:8|30:5|5:26\n"
		+ "18|狼王|17|900|120|200|40|55|15|20|6|100:6|100:3|30:8\n"
		+ "19|洞妖王|18|1400|180|300|55|75|20|25|9|100:6|100:3|30:9\n"
		+ "20|竹林怪|19|1600|200|350|60|80|20|25|10|100:7|100:5|30:10\n"
		+ "21|墓主|20|2000|250|400|70|95|25|25|12|100:7|100:5|30:11\n"
		+ "22|云中魔|21|2400|300|500|80|105|25|25|14|100:8|100:5|30:12\n"
		+ "23|荒原霸主|22|2800|350|600|90|120|30|30|16|100:8|100:6|30:13\n"
		+ "24|黑衣剑客|3|3000|400|700|100|130|30|30|17|100:6|100:6|30:18\n"
		+ "25|寒潭龙|23|3500|450|800|110|140|30|30|18|100:7|100:6|30:19\n"
		+ "26|火麒麟|24|4000|500|900|120|155|35|30|20|100:8|100:6|30:20\n"
		+ "27|天兵统领|25|4500|550|1000|130|165|35|30|21|100:6|100:6|30:21\n"
		+ "28|石林老妖|26|5000|600|1100|140|175|35|30|22|100:7|100:6|30:22\n"
		+ "29|雪山妖姬|27|5500|650|1200|150|185|40|30|23|100:8|100:6|30:23\n"
		+ "30|沙城魔头|28|6000|700|1300|160|200|40|35|24|100:6|100:6|30:28\n"
		+ "31|魔窟之主|29|7000|800|1500|180|220|40|35|26|100:7|100:6|30:29\n"
		+ "32|海妖王|30|8000|900|1700|200|240|45|35|28|100:8|100:6|30:30\n"
		+ "33|魔王|31|10000|1000|2000|230|280|50|40|30|100:8|100:6|30:34";

	/** role<n>.bin: id | name | hp | mp | damage | speed | armour break | crit % | crit damage | job | weapon. */
	static final String ROLES =
		"1|林风|190|30|122|10|5|10|150|1|1\n2|苏晴|110|35|125|8|5|15|160|2|2\n"
		+ "3|玄清|90|70|230|5|5|5|150|3|3\n4|石虎|135|56|73|12|5|8|140|2|2";

	/**
	 * skill.bin, 36 skills (1-12 role 1, 13-24 role 2, 25-36 role 3; Role.levelUp hands them out): id |
	 * name | description | type (0 one enemy, 1 two, 2 three, 4 heal one, 5 revive, 6 heal all, 7 attack
	 * guard, 8 boost, 9 evade, 10 guard) | MP cost | power | effect (action of /spx/e<role>) | screen effect
	 * (0 none, 1 shake, 2 flash, 3 hit flash).
	 */
	static final String SKILLS =
		"1|破军斩|全力劈向一个敌人。|0|8|60|0|0\n2|破军斩·贰|更猛烈地劈向一个敌人。|0|16|150|0|0\n3|破军斩·叁|开山裂石的一击。|0|30|300|0|1\n"
		+ "4|横扫|横扫两个敌人。|1|12|40|1|0\n5|横扫·贰|更猛烈地横扫两个敌人。|1|24|110|1|0\n6|横扫·叁|横扫千军。|1|40|240|1|1\n"
		+ "7|战意|三回合内减轻所受伤害。|7|10|10|2|2\n8|战意·贰|三回合内大幅减轻所受伤害。|7|20|20|2|2\n9|战意·叁|三回合内极大减轻所受伤害。|7|30|30|2|2\n"
		+ "10|天崩|攻击三个敌人。|2|30|100|3|1\n11|天崩·贰|更猛烈地攻击三个敌人。|2|50|250|3|1\n12|天崩·叁|天崩地裂。|2|80|450|3|1\n"
		+ "13|疾风刺|快速刺向一个敌人。|0|8|70|0|3\n14|疾风刺·贰|更快地刺向一个敌人。|0|16|160|0|3\n15|疾风刺·叁|快如闪电的一刺。|0|30|320|0|3\n"
		+ "16|分影斩|分身斩向两个敌人。|1|12|45|1|0\n17|分影斩·贰|分身斩向两个敌人。|1|24|120|1|0\n18|分影斩·叁|分身斩向两个敌人。|1|40|250|1|1\n"
		+ "19|幻影步|三回合内更易暴击。|9|10|10|2|2\n20|幻影步·贰|三回合内更易暴击。|9|20|20|2|2\n21|幻影步·叁|三回合内更易暴击。|9|30|30|2|2\n"
		+ "22|凝气诀|三回合内提升攻击。|8|12|20|3|2\n23|凝气诀·贰|三回合内提升攻击。|8|24|35|3|2\n24|凝气诀·叁|三回合内提升攻击。|8|36|50|3|2\n"
		+ "25|回春术|恢复一人30%生命。|4|10|30|0|0\n26|回春术·贰|恢复一人50%生命。|4|20|50|0|0\n27|回春术·叁|恢复一人80%生命。|4|35|80|0|2\n"
		+ "28|甘霖术|恢复全队20%生命。|6|20|20|1|0\n29|甘霖术·贰|恢复全队35%生命。|6|35|35|1|0\n30|甘霖术·叁|恢复全队50%生命。|6|50|50|1|2\n"
		+ "31|还魂术|复活一人并恢复30%生命。|5|30|30|2|0\n32|还魂术·贰|复活一人并恢复50%生命。|5|45|50|2|0\n33|还魂术·叁|复活一人并恢复全部生命。|5|60|100|2|2\n"
		+ "34|金刚护体|三回合内更难被击破。|10|10|10|3|2\n35|金刚护体·贰|三回合内更难被击破。|10|20|20|3|2\n36|金刚护体·叁|三回合内更难被击破。|10|30|30|3|2";

	/**
	 * Every file under bin is rewritten from the tables below. Each byte layout here must match
	 * its loader field for field, so a column change needs the same change on the reading side.
	 */
	public static void write(File root) throws IOException {
		File bin = new File(root, "bin");
		// mkdirs returns false when bin already exists, and that result is not checked. A
		// directory that cannot be made shows up later as FileNotFoundException from open.
		bin.mkdirs();
		DataOutputStream out = open(bin, "mapset.bin");
		for (String[] f : rows(MAPSET)) {
			// writeByte keeps only the low 8 bits, so an id or flag above 255 would wrap without
			// error. writeUTF writes a 2-byte length first and throws past 65535 encoded bytes.
			out.writeByte(i(f[0])); out.writeUTF(f[1]); out.writeByte(i(f[2])); out.writeByte(i(f[3]));
		}
		out.close();
		out = open(bin, "renwu.bin");
		for (String[] f : rows(MISSIONS)) {
			// The mission id and its map id are single bytes; the title and hint follow as UTF
			// strings.
			out.writeByte(i(f[0])); out.writeByte(i(f[1])); out.writeUTF(f[2]); out.writeUTF(f[3]);
		}
		out.close();
		out = open(bin, "stuff.bin");
		for (String[] f : rows(MATERIALS)) {
			out.writeByte(i(f[0])); out.writeUTF(f[1]); out.writeUTF(f[2]); out.writeByte(i(f[3]));
		}
		out.close();
		out = open(bin, "goods.bin");
		for (String[] f : rows(GOODS)) {
			// Effect and icon are bytes. HP, MP and price are 4-byte ints, so 500 HP or a price of
			// 300 fits where a byte would wrap.
			out.writeByte(i(f[0])); out.writeUTF(f[1]); out.writeUTF(f[2]); out.writeByte(i(f[3]));
			out.writeInt(i(f[4])); out.writeInt(i(f[5])); out.writeInt(i(f[6])); out.writeByte(i(f[7]));
		}
		out.close();
		out = open(bin, "weapon.bin");
		for (String[] f : rows(WEAPONS)) {
			// File order differs from column order: id, name, kind, zero byte, description, hp,
			// mp, min, max, speed, armour break, price, crit, crit damage, level, icon, zero byte.
			out.writeByte(i(f[0])); out.writeUTF(f[1]); out.writeByte(i(f[2])); out.writeByte(0); out.writeUTF(f[14]);
			out.writeInt(i(f[6])); out.writeInt(i(f[7])); out.writeInt(i(f[8])); out.writeInt(i(f[9]));
			out.writeByte(i(f[10])); out.writeByte(i(f[11])); out.writeInt(i(f[5])); out.writeInt(i(f[12]));
			out.writeInt(i(f[13])); out.writeByte(i(f[4])); out.writeByte(i(f[3])); out.writeByte(0);
		}
		out.close();
		out = open(bin, "enemy.bin");
		for (String[] f : rows(ENEMIES)) {
			// Each drop is rate:id, and a drop without a colon throws. The material's rate is an
			// int and its id a byte, then one zero byte. The medicine's and equipment's rate and
			// id are bytes, followed by two and one zero bytes.
			String[] m = f[11].split(":"), g = f[12].split(":"), w = f[13].split(":");
			// The sprite row is a byte. HP, exp and gold are ints, and so are min, max and defense
			// below.
			out.writeByte(i(f[0])); out.writeUTF(f[1]); out.writeByte(i(f[2])); out.writeInt(i(f[3]));
			out.writeInt(i(f[4])); out.writeInt(i(f[5])); out.writeInt(i(m[0])); out.writeByte(i(m[1]));
			out.writeByte(0); out.writeInt(i(f[6])); out.writeInt(i(f[7])); out.writeInt(i(f[8]));
			out.writeByte(i(g[0])); out.writeByte(i(g[1])); out.writeByte(0); out.writeByte(0);
			// Skill chance and level are bytes; two zero bytes end the record.
			out.writeByte(i(w[0])); out.writeByte(i(w[1])); out.writeByte(0); out.writeByte(i(f[9]));
			out.writeByte(i(f[10])); out.writeByte(0); out.writeByte(0);
		}
		out.close();
		for (String[] f : rows(ROLES)) {
			// There is one file per role, named by its id, so row 1 becomes role1.bin.
			out = open(bin, "role" + f[0] + ".bin");
			out.writeByte(i(f[0])); out.writeUTF(f[1]); out.writeInt(i(f[2])); out.writeInt(i(f[3]));
			out.writeInt(i(f[4])); out.writeInt(i(f[4])); out.writeByte(i(f[5])); out.writeByte(i(f[6]));
			out.writeByte(i(f[7])); out.writeInt(i(f[8])); out.writeByte(i(f[9])); out.writeByte(i(f[10]));
			// Four zero bytes close every role file.
			for (int k = 0; k < 4; k++) {
				out.writeByte(0);
			}
			out.close();
		}
		out = open(bin, "skill.bin");
		for (String[] f : rows(SKILLS)) {
			out.writeByte(i(f[0])); out.writeUTF(f[1]); out.writeUTF(f[2]); out.writeByte(i(f[3]));
			// Type, action and screen effect are bytes; MP cost and power are ints.
			out.writeInt(i(f[4])); out.writeInt(i(f[5])); out.writeByte(i(f[6])); out.writeByte(i(f[7]));
		}
		out.close();
	}

	/**
	 * FileOutputStream creates the file or truncates an existing one, so a rerun replaces old
	 * output instead of appending to it.
	 */
	static DataOutputStream open(File dir, String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(dir, name)));
	}

	static String[][] rows(String table) {
		// split drops trailing empty strings, so a final newline adds no row. A blank line inside
		// a table still fails the id check with NumberFormatException.
		String[] lines = table.split("\n");
		String[][] rows = new String[lines.length][];
		for (int k = 0; k < lines.length; k++) {
			// Trailing empty fields are dropped too, so an empty last column shortens the row and
			// indexing that column throws.
			rows[k] = lines[k].split("\\|");
			// Ids must equal the row's position: ids 1, 2, 4 stop at the third line.
			if (i(rows[k][0]) != k + 1) {
				throw new IllegalStateException("ids must run 1, 2, 3...: " + lines[k]);
			}
		}
		return rows;
	}

	static int i(String s) {
		// Spaces around a number are tolerated. Anything non-numeric throws NumberFormatException
		// and stops generation.
		return Integer.parseInt(s.trim());
	}
}
