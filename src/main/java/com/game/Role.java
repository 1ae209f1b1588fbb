/*
 * Models a playable character: the constructor reads its base stats and starting gear from a
 * bundled /bin/role<id>.bin resource, and the rest of the class derives its fighting stats and
 * draws it. refreshEquipment is the hub: it looks up each equipped id in GameState.weapons, sums
 * item bonuses through applyEquipment, recomputes level- and tier-based base values with
 * computeBaseStats, and writes the final maxima, damage, speed, defence, resist and skill points.
 * levelUp and refreshStats both end in that path, so level and the tier fields must be set before
 * either is called. draw picks the map or battle sprite from GameCanvas.screen and can clear
 * GameCanvas.subState when a one-shot battle animation ends.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Role extends Actor implements Renderable {
	/**
	 * Every stat formula and skill table reads this; the constructor sets it to 1 only for ids 1
	 * to 4.
	 */
	public int level;
	public byte job;

	public int nextExp;
	public int baseDamage;
	public int speed;

	public int resist;
	public int skillPoints;
	public int hold;
	public byte weaponId;
	public byte armorId;
	public byte helmId;
	public byte bootsId;
	public byte accessoryId;
	/**
	 * Four skill slots; levelUp fills them by id and level, with 0 in slots not yet unlocked.
	 */
	public byte[] skillIds;
	public int value;
	public boolean visible = true;
	public boolean boosted;
	public boolean enabled;

	public int score;

	Inventory inventory;
	public boolean dirty;

	/**
	 * Slots 0 to 4 follow the order weapon, armor, helm, boots, accessory; refreshEquipment
	 * rebuilds them, leaving null where the id is 0.
	 */
	public DataRecord[] equipment;

	/**
	 * Set first from the resource file and later overwritten by computeBaseStats; final stats add
	 * the bonus fields below.
	 */
	private int baseHp;
	private int baseMp;
	private int baseSpeed;
	private int baseDefense;
	private int baseResist;
	private byte baseSkillPoints;

	/**
	 * Running sums of item bonuses, zeroed and rebuilt on each refreshEquipment call.
	 */
	private int hpBonus;
	private int mpBonus;
	private int defenseBonus;
	private int resistBonus;
	private int minBonus;
	private int maxBonus;
	private int speedBonus;
	private byte skillBonus;

	/**
	 * One reused rectangle; getHitBox hands out this same instance every time.
	 */
	private Rect hitBox;

	/**
	 * Multiplier applied by getEffectiveSpeed while boosted is set.
	 */
	private byte boostFactor;

	public boolean hidden;
	public boolean spriteDone;

	public byte attackTier = 0; // 攻击阶位
	public byte hpTier = 0; // 生命阶位
	public byte bonusTierC = 0; // 强化阶位C
	public byte bonusTierD = 0; // 强化阶位D
	public byte mpTier = 0; // 技能点阶位

	/**
	 * The resource path is built from roleId before the file's first byte replaces id.
	 */
	public Role(int roleId, int x, int y) {
		this.hidden = false;

		this.spriteDone = true;
		this.boostFactor = 30;
		super.id = (byte) roleId;
		super.x = x;
		super.y = y;
		// The sprite is loaded only while the inherited field is still null.
		if (sprite == null) {
			sprite = GfxUtil.loadSprite("/sp/role", (byte) roleId);
		}
		skillIds = new byte[4];
		inventory = new Inventory();
		equipment = new DataRecord[5];
		Role role = this;
		StringBuffer sb = new StringBuffer("/bin/role");
		sb.append(role.id);
		sb.append(".bin");

		// Fields are read in fixed order: id byte, UTF name, hp and mp ints, two damage ints of
		// which the second is kept, speed, skill point and defence bytes, resist int, then the job
		// and five gear bytes.
		InputStream stream = (getClass()).getResourceAsStream(sb.toString());
		DataInputStream data_input_stream = new DataInputStream(stream);
		try {
			role.id = data_input_stream.readByte();
			role.name = data_input_stream.readUTF();
			role.baseHp = data_input_stream.readInt();
			role.baseMp = data_input_stream.readInt();
			role.baseDamage = data_input_stream.readInt();
			role.baseDamage = data_input_stream.readInt();
			role.baseSpeed = data_input_stream.readByte();
			role.baseSkillPoints = data_input_stream.readByte();
			role.baseDefense = data_input_stream.readByte();
			role.baseResist = data_input_stream.readInt();
			// The job byte comes just before the five equipment ids.
			role.job = data_input_stream.readByte();
			role.weaponId = data_input_stream.readByte();
			role.armorId = data_input_stream.readByte();
			role.helmId = data_input_stream.readByte();
			role.bootsId = data_input_stream.readByte();
			role.accessoryId = data_input_stream.readByte();
			// Ids 1 to 4 start at level 1 with hp and mp full at the file's base values; other ids
			// leave level, hp and mp as they were.
			if (role.id == 1) {
				role.level = 1;
				role.exp = 0;
				role.hp = role.baseHp;
				role.mp = role.baseMp;
				System.out.println(new StringBuffer("hp3=").append(role.hp).toString());
				System.out.println(new StringBuffer("mp3=").append(role.mp).toString());
				role.exp = 0;
			}
			if (role.id == 2) {
				role.level = 1;

				role.hp = role.baseHp;
				role.mp = role.baseMp;
				role.exp = 0;
			}
			if (role.id == 3) {
				role.level = 1;
				role.hp = role.baseHp;
				role.mp = role.baseMp;
				role.exp = 0;
			}
			if (role.id == 4) {
				role.level = 1;

				role.hp = role.baseHp;
				role.mp = role.baseMp;
				role.exp = 0;
			}
			// Reached only when every read succeeded; an IOException skips the remaining reads and
			// this line.
			role.skillPoints = 5;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closing sits in its own try so it runs even after a read failure.
		try {
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.boosted = false;
	}

	/**
	 * A 20 by 13 box whose top-left is 10 left of and 10 above the role; at (100, 60) it spans x
	 * 90 to 110 and y 50 to 63. Callers share the returned object, so the next call moves it.
	 */
	public final Rect getHitBox() {
		if (hitBox == null) {
			hitBox = new Rect(x - 10, y - 10, 20, 13);
		} else {
			hitBox.x = x - 10;
			hitBox.y = y - 10;
			hitBox.height = 13;
			hitBox.width = 20;
		}
		return hitBox;
	}

	public final void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void draw(Graphics graphics, int cameraX, int cameraY) {
		// Off screen 7 and when not hidden the map sprite is drawn camera-relative, and only if
		// visible; on screen 7 or when hidden the battle sprite is drawn instead.
		if (GameCanvas.screen != 7 && !this.hidden) {
			if (this.visible) {
				sprite.setPosition(x - cameraX, y - cameraY);
				sprite.paint(graphics);
				sprite.nextFrame();
			}
		} else {
			// During actions 3, 4 and 5 the battle sprite keeps its own position instead of
			// following the role.
			if (battleSprite.getAction() != 3 && battleSprite.getAction() != 4 && battleSprite.getAction() != 5) {
				battleSprite.setPosition(x - cameraX, y - cameraY);
			}
			battleSprite.paint(graphics);
			battleSprite.nextFrame();
			// When a one-shot effect finishes it resets to action 0 and clears
			// GameCanvas.subState, releasing whatever waited on it.
			if (!this.spriteDone) {
				if (battleSprite.isDone()) {
					battleSprite.setAction(0);
					spriteDone = true;
					GameCanvas.subState = 0;
				}
			}
		}
	}

	// 重新计算所有属性
	public final void refreshStats() {
		// refreshEquipment recomputes the base stats again before combining them with item
		// bonuses.
		computeBaseStats();
		refreshEquipment();
	}

	// 计算基础属性（不含装备加成，基于等级和阶位）
	private void computeBaseStats() {
		// Each id has a linear formula in level, and each tier adds 500 hp or 400 damage; id 1 at
		// level 3 with no tiers gets baseHp 190 + 2*180 = 550 and baseDamage 106 + (3<<4) = 154.
		// Ids outside 1 to 4 keep their previous base values.
		if (id == 1) {
			baseHp = 190 + (level - 1) * 180 + hpTier * 500;
			baseMp = 30 + (level - 1) * 5;
			baseSkillPoints = (byte) (5 + mpTier * 5);
			baseDamage = 106 + (level << 4) + attackTier * 400;
		} else if (id == 2) {
			baseHp = 110 + (level - 1) * 45 + hpTier * 500;
			baseMp = 35 + (level - 1) * 5;
			baseSkillPoints = (byte) (5 + mpTier * 5);
			baseDamage = 125 + (level - 1) * 15 + attackTier * 400;
		} else if (id == 3) {
			baseHp = 90 + (level - 1) * 30 + hpTier * 500;
			baseMp = 70 + (level - 1) * 10;
			baseSkillPoints = (byte) (5 + mpTier * 5);
			baseDamage = 210 + level * 20 + attackTier * 400;
		} else if (id == 4) {
			baseHp = 135 + (level - 1) * 60 + hpTier * 500;
			baseDamage = 73 + (level - 1) * 15 + attackTier * 400;
			baseMp = 56 + (level - 1) * 6;
			baseSkillPoints = (byte) (5 + mpTier * 5);
		}
		// Example: level 2 needs 40*2 + 10 = 90 exp for the next level.
		nextExp = 40 * level + 10;
	}

	// 角色升级
	public final void levelUp() {

		// level is not changed here; every formula uses whatever level is already set.
		if (id == 1) {
			maxHp += 180 + hpTier * 400;
			maxMp += 5;
			minDamage += 15;
			maxDamage += 18;
			baseDamage = 106 + (level << 4) + attackTier * 400;
		} else if (id == 2) {
			maxHp += 45 + hpTier * 400;
			maxMp += 5;
			minDamage += 13;
			maxDamage += 25;
			baseDamage = 134 + level * 19 + attackTier * 400;
		} else if (id == 3) {
			maxHp += 30 + hpTier * 400;
			maxMp += 10;
			minDamage += 5;
			maxDamage += 10;
			baseDamage = 66 + level * 9 + attackTier * 400;
		} else if (id == 4) {
			maxHp += 60 + hpTier * 400;
			maxMp += 6;
			minDamage += 11;
			maxDamage += 16;
			baseDamage = 73 + level * 14 + attackTier * 400;
		}
		nextExp = 40 * level + 10;
		// refreshEquipment at the end rewrites maxHp, maxMp and damage from the base formulas and
		// gear, and keeps hp and mp full only where they reach the new base values.
		hp = maxHp;
		mp = maxMp;
		if (minBonus > 0) {
			minDamage = baseDamage + minBonus;
			maxDamage = baseDamage + maxBonus;
		} else {
			minDamage = baseDamage;
			maxDamage = baseDamage + 10;
		}
		// Skill sets follow level thresholds per id: id 1 at level 12 gets {1, 4, 7, 0}, and from
		// level 30 on {3, 6, 9, 12}. Id 4 has no case, so its skillIds stay unchanged.
		switch (id) {
		case 1:
			if (level >= 1 && level < 5) {
				byte[] skills = new byte[4];
				skills[0] = 1;
				skillIds = skills;
			} else if (level < 11) {
				byte[] skills = new byte[4];
				skills[0] = 1;
				skills[1] = 4;
				skillIds = skills;
			} else if (level < 15) {
				byte[] skills = new byte[4];
				skills[0] = 1;
				skills[1] = 4;
				skills[2] = 7;
				skillIds = skills;
			} else if (level < 16) {
				skillIds = new byte[] { 1, 4, 7, 10 };
			} else if (level < 18) {
				skillIds = new byte[] { 1, 5, 7, 10 };
			} else if (level < 20) {
				skillIds = new byte[] { 2, 5, 7, 10 };
			} else if (level < 23) {
				skillIds = new byte[] { 2, 5, 7, 11 };
			} else if (level < 26) {
				skillIds = new byte[] { 2, 5, 8, 11 };
			} else if (level < 28) {
				skillIds = new byte[] { 3, 6, 8, 11 };
			} else if (level < 30) {
				skillIds = new byte[] { 3, 6, 9, 11 };
			} else {
				skillIds = new byte[] { 3, 6, 9, 12 };
			}
			break;
		case 2:
			if (level >= 1 && level < 5) {
				byte[] skills = new byte[4];
				skills[0] = 13;
				skillIds = skills;
			} else if (level < 11) {
				byte[] skills = new byte[4];
				skills[0] = 13;
				skills[1] = 16;
				skillIds = skills;
			} else if (level < 15) {
				byte[] skills = new byte[4];
				skills[0] = 13;
				skills[1] = 16;
				skills[2] = 19;
				skillIds = skills;
			} else if (level < 16) {
				skillIds = new byte[] { 13, 16, 19, 22 };
			} else if (level < 18) {
				skillIds = new byte[] { 13, 17, 19, 22 };
			} else if (level < 20) {
				skillIds = new byte[] { 14, 17, 19, 22 };
			} else if (level < 23) {
				skillIds = new byte[] { 14, 17, 20, 22 };
			} else if (level < 24) {
				skillIds = new byte[] { 14, 17, 20, 23 };
			} else if (level < 26) {
				skillIds = new byte[] { 14, 18, 20, 23 };
			} else if (level < 28) {
				skillIds = new byte[] { 15, 18, 20, 23 };
			} else if (level < 30) {
				skillIds = new byte[] { 15, 18, 21, 23 };
			} else {
				skillIds = new byte[] { 15, 18, 21, 24 };
			}
			break;
		case 3:
			// Id 3 unlocks its second skill at level 8, not 5.
			if (level >= 1 && level < 8) {
				byte[] skills = new byte[4];
				skills[0] = 25;
				skillIds = skills;
			} else if (level < 11) {
				byte[] skills = new byte[4];
				skills[0] = 25;
				skills[1] = 28;
				skillIds = skills;
			} else if (level < 14) {
				byte[] skills = new byte[4];
				skills[0] = 25;
				skills[1] = 28;
				skills[2] = 31;
				skillIds = skills;
			} else if (level < 16) {
				skillIds = new byte[] { 25, 28, 31, 34 };
			} else if (level < 18) {
				skillIds = new byte[] { 26, 28, 31, 34 };
			} else if (level < 20) {
				skillIds = new byte[] { 26, 29, 31, 34 };
			} else if (level < 23) {
				skillIds = new byte[] { 26, 29, 32, 34 };
			} else if (level < 24) {
				skillIds = new byte[] { 26, 29, 32, 35 };
			} else if (level < 26) {
				skillIds = new byte[] { 27, 29, 32, 35 };
			} else if (level < 28) {
				skillIds = new byte[] { 27, 30, 32, 35 };
			} else if (level < 30) {
				skillIds = new byte[] { 27, 30, 33, 35 };
			} else {
				skillIds = new byte[] { 27, 30, 33, 36 };
			}
			break;
		}
		refreshEquipment();
	}

	// 重新计算装备属性和最终属性
	public final void refreshEquipment() {
		// 填充装备引用
		if (weaponId != 0) {
			// Every slot, whatever its kind, is looked up in GameState.weapons.
			equipment[0] = GameState.weapons.get(weaponId);
		} else {
			equipment[0] = null;
		}

		if (armorId != 0) {
			equipment[1] = GameState.weapons.get(armorId);
		} else {
			equipment[1] = null;
		}

		if (helmId != 0) {
			equipment[2] = GameState.weapons.get(helmId);
		} else {
			equipment[2] = null;
		}

		if (bootsId != 0) {
			equipment[3] = GameState.weapons.get(bootsId);
		} else {
			equipment[3] = null;
		}

		if (accessoryId != 0) {
			equipment[4] = GameState.weapons.get(accessoryId);
		} else {
			equipment[4] = null;
		}

		// 清空加成
		hpBonus = 0;
		// Zeroing first stops repeated calls from stacking bonuses.
		mpBonus = 0;
		minBonus = 0;
		maxBonus = 0;
		defenseBonus = 0;
		resistBonus = 0;
		skillBonus = 0;
		speedBonus = 0;

		// 累加装备加成
		applyEquipment(weaponId);
		applyEquipment(armorId);
		applyEquipment(helmId);
		applyEquipment(bootsId);
		applyEquipment(accessoryId);

		// 重新计算基础属性
		computeBaseStats();

		// 计算最终属性
		maxHp = baseHp + hpBonus;
		maxMp = baseMp + mpBonus;
		// 当前HP/MP不低于基础上限时补满到新上限
		if (hp >= baseHp)
			hp = maxHp;
		// mp follows the same rule as hp: with baseHp 550 and hpBonus 50, maxHp is 600, so hp 550
		// rises to 600 while hp 300 stays 300.
		if (mp >= baseMp)
			mp = maxMp;
		speed = baseSpeed + speedBonus;
		defense = baseDefense + defenseBonus;
		resist = baseResist + resistBonus;
		// 攻击力
		if (minBonus > 0 || maxBonus > 0) {
			// Any positive bonus switches to gear bounds: baseDamage 154 with minBonus 5 and
			// maxBonus 20 gives 159 to 174; with no bonus it is 154 to 164.
			minDamage = baseDamage + minBonus;
			maxDamage = baseDamage + maxBonus;
		} else {
			minDamage = baseDamage;
			maxDamage = baseDamage + 10;
		}
		// Only mpTier and gear set skill points; level does not change them.
		skillPoints = baseSkillPoints + skillBonus;
	}

	private void applyEquipment(byte equipId) {
		// Ids that are 0 or negative as bytes add nothing, though a negative id still fills its
		// equipment slot above.
		if (equipId > 0) {
			DataRecord item = GameState.weapons.get(equipId);
			minBonus += item.minDamage;
			maxBonus += item.maxDamage;
			defenseBonus += item.defense;
			resistBonus += item.resist;
			skillBonus += item.skillPoints;
			speedBonus += item.speed;
			hpBonus += item.hp;
			mpBonus += item.mp;
		}
	}

	public final boolean isDead() {
		// Negative hp also counts as dead.
		if (hp <= 0)
			return true;
		return false;
	}

	public final void playStatusAnim() {
		// hp exactly 0 plays action 8, 1 to 49 plays 7, and anything else, negative hp included,
		// plays 0.
		if (this.hp == 0) {
			battleSprite.setAction(8);
		} else if (this.hp > 0 && this.hp < 50) {
			battleSprite.setAction(7);
		} else {
			battleSprite.setAction(0);
		}
	}

	public final int rollDamage() {
		int damage;
		// The spread is 10 when no gear bonus applies; min 154 and max 164 pass 10 to
		// GfxUtil.randomInt.
		int range = maxDamage - minDamage;
		damage = minDamage + GfxUtil.randomInt(range);
		return damage;
	}

	public final int getEffectiveSpeed() {
		if (this.boosted) {
			// With boostFactor 30 a boosted speed is 31 times the base: speed 4 returns 4 + 120 =
			// 124.
			return speed + (speed * this.boostFactor);
		}
		return speed;
	}

	public final void setState(int state) {
		// States 4 and 5 set transform 1 on the map sprite; any other state resets it to 0.
		if (state == 5 || state == 4) {
			sprite.setTransform((byte) 1);
		} else {
			sprite.setTransform((byte) 0);
		}
		sprite.setAction(state);
	}
}
