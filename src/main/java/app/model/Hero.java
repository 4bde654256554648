package app.model;

import app.equipment.Armor;
import app.equipment.PlayerEquipment;
import app.equipment.QuestItem;
import app.equipment.Skill;
import app.equipment.Weapon;
import app.util.PacketBuffer;
import game.EquipmentEnhancementClient;
import game.WingClient;

import java.util.Vector;

/**
 * The player's own hero: a scene player with equipment, skills and the stats derived from them.
 * Each attack pair is kept twice, as the first and the second copy that the client code reads.
 */
public class Hero extends ClassNames {

	/** Milliseconds per step, and the bonus added to it. */
	public int walkSpeed, walkBonus;
	public int attackTime, attackDelay, attackRange;
	public int minPhysicalAttack, maxPhysicalAttack, physicalDefense;
	public int minMagicAttack, maxMagicAttack, magicDefense;
	public int hit, evade;
	public int strength, dexterity, wisdom;
	public int bonusStrength, bonusAgility, bonusIntellect, bonusVitality;
	/** Attribute points left to distribute. */
	public int points;
	public int exp;
	public int minAttack, maxAttack, minMagic, maxMagic, defense, resistance;
	public PlayerEquipment equipment;
	public SkillBook skills;
	public Shortcuts shortcuts;
	public QuestLog quests;
	public Relations relations;
	public Shop shop;
	/** The ids of the 20 item slots another player's gear is listed with (message 295). */
	public int[] slots;
	/** Rebirth count. */
	public int rebirth;
	/** Above 0 for a GM. */
	public int gmLevel;
	public boolean flag;
	/** When false, the path finder treats every cell as free. */
	public boolean pathBlocking;
	/** Active buffs; each one above 0 shows an icon on the status bar. */
	public int firstBuff, secondBuff, thirdBuff;
	/** Stats inherited for good on rebirth: min/max physical, min/max magic, defences, life, mana. */
	public int inheritedMinPhysical, inheritedMaxPhysical, inheritedMinMagic, inheritedMaxMagic,
			inheritedPhysicalDefense, inheritedMagicDefense, inheritedLife, inheritedMana;
	/**
	 * What the client bonuses added last time to the stats refresh does not derive: walk speed,
	 * attack time, attack delay and attack range. Taken off again before they are re-added, so
	 * that repeated refreshes do not pile them up.
	 */
	private final int[] clientBonus = new int[4];

	public Hero() {
		equipment = new PlayerEquipment();
		skills = new SkillBook();
		shortcuts = new Shortcuts();
		quests = new QuestLog();
		relations = new Relations();
		shop = new Shop();
		// Sized for the 20 item slots that message 295 lists.
		slots = new int[20];
		// Path blocking starts on; only turning it off makes every cell free.
		pathBlocking = true;
	}

	public void setHp(int value) {
		hp = value;
	}

	/** Adds experience the server awarded (message 513). */
	public void setExp(int gained) {
		exp += gained;
	}

	/** Message 525: the new rebirth count. */
	public void rebirth(int count) {
		rebirth = count;
	}

	/** Milliseconds an attack takes. */
	public int attackInterval() {
		return attackTime;
	}

	/** Milliseconds to wait after an attack before the next one. */
	public int recoveryInterval() {
		return attackDelay;
	}

	/**
	 * Recomputes the derived stats from the primary attributes, the equipment and the inherited
	 * stats. Weights: strength 2/5 physical and 45 life, dexterity 2 physical, 2 defence and 1
	 * hit/evade, wisdom 3/5 magic, 2 magic defence and 25 mana. Ends with the client bonuses of
	 * wing, aura, title, frame, fashion, collection, mount and treasures (WingClient).
	 */
	public void refresh() {
		// These come off before anything below reads the four fields, so the bonus hooks always
		// start from the base values.
		walkSpeed -= clientBonus[0];
		attackTime -= clientBonus[1];
		attackDelay -= clientBonus[2];
		attackRange -= clientBonus[3];
		PlayerEquipment e = equipment;
		// Example: strength 10 and dexterity 5 add 30 to the minimum and 60 to the maximum, on top
		// of equipment, pet and inherited values.
		minAttack = e.getMinAttack() + e.getPetBonus(this) + strength * 2 + dexterity * 2 + inheritedMinPhysical;
		maxAttack = e.getMaxAttack() + e.getPetBonus(this) + strength * 5 + dexterity * 2 + inheritedMaxPhysical;
		minMagic = e.getMinDefense() + e.getPetSkillBonus(this) + wisdom * 3 + inheritedMinMagic;
		maxMagic = e.getMaxDefense() + e.getPetSkillBonus(this) + wisdom * 5 + inheritedMaxMagic;
		defense = e.getAttackDamage(this, false) + dexterity * 2 + inheritedPhysicalDefense;
		resistance = e.getDefenseRating(this, false) + wisdom * 2 + inheritedMagicDefense;
		// Both copies of each attack and defence pair always hold the same value after a refresh.
		minPhysicalAttack = minAttack;
		maxPhysicalAttack = maxAttack;
		minMagicAttack = minMagic;
		maxMagicAttack = maxMagic;
		physicalDefense = defense;
		magicDefense = resistance;
		// The maxima are set here and may still change in the hooks below; hp and mana are clamped
		// to them only at the end.
		maxHp = e.getArmorRating(false) + strength * 45 + inheritedLife;
		maxMana = e.getResistanceTotal(false) + wisdom * 25 + inheritedMana;
		// Hit from the weapon and the jewellery, evade from the armour and the jewellery (the fields
		// their tooltips show as 命中 and 闪避).
		hit = dexterity + (e.pet != null && e.pet.isUsable() ? e.pet.hit : 0);
		evade = dexterity;
		// Empty weapon slots are null and count for nothing, and so do unusable weapons.
		for (Weapon w : new Weapon[] {e.primaryWeapon, e.secondaryWeapon, e.tertiaryWeapon, e.quaternaryWeapon})
			if (w != null && w.isUsable())
				evade += w.magicScale;
		for (Armor a : new Armor[] {e.helmet, e.chestplate, e.gloves, e.boots, e.cape})
			if (a != null && a.isUsable()) {
				hit += a.strengthBonus;
				evade += a.agilityBonus;
			}
		// Snapshot taken before the hooks run. The differences become the new client bonus, and hp
		// and mana go back to these values, so any hp or mana change made by the hooks is dropped.
		int[] before = {walkSpeed, attackTime, attackDelay, attackRange, hp, mana};
		WingClient.applyClientStats(this);
		EquipmentEnhancementClient.applyLocalHeroHalo(this);
		// Example: a walk speed of 300 that the hooks turn into 280 stores -20, which the next
		// refresh takes off again, giving back 300.
		clientBonus[0] = walkSpeed - before[0];
		clientBonus[1] = attackTime - before[1];
		clientBonus[2] = attackDelay - before[2];
		clientBonus[3] = attackRange - before[3];
		// Life and mana are clamped once all bonuses are in (the clients clamp to part of them).
		hp = Math.min(before[4], maxHp);
		mana = Math.min(before[5], maxMana);
	}

	/** The hero's skills, in the order the server lists them. */
	public static final class SkillBook {
		private final Vector list = new Vector();

		public void readFrom(PacketBuffer in) {
			// Cleared first, so a second read replaces the list rather than adding to it.
			list.removeAllElements();
			int count = in.readByte();
			for (int i = 0; i < count; i++) {
				// The first byte picks the kind of skill, and that skill then reads its own
				// fields.
				Skill skill = Skill.create(in.readByte());
				skill.readFrom(in);
				add(skill);
			}
		}

		public void add(Skill skill) {
			list.addElement(skill);
		}

		public Skill get(int index) {
			return (Skill) list.elementAt(index);
		}

		public int size() {
			return list.size();
		}

		/** The skill with this id, or null. */
		public Skill find(int id) {
			// This is a linear search; when two skills share an id, the first one listed wins.
			for (int i = 0; i < list.size(); i++)
				if (get(i).id == id)
					return get(i);
			return null;
		}
	}

	/** The shortcut bar's bindings: per slot the kind (1 item, 2 skill) and the item or skill id. */
	public static final class Shortcuts {
		public static final int SLOTS = 12;
		public final int[] kinds = new int[SLOTS];
		public final int[] values = new int[SLOTS];

		/** All slots, each as message 566 sends one: short kind, int value. */
		public void readFrom(PacketBuffer in) {
			// Always reads all 12 slots, a short and an int each, whatever the bar held before.
			for (int i = 0; i < SLOTS; i++) {
				kinds[i] = in.readShort();
				values[i] = in.readInt();
			}
		}
	}

	/** The quests taken; entries are kept once the list has been read. */
	public static final class QuestLog {
		public boolean hasQuests;
		public final Vector entries = new Vector();

		public void readFrom(PacketBuffer in) {
			entries.removeAllElements();
			int count = in.readByte();
			for (int i = 0; i < count; i++) {
				QuestItem quest = new QuestItem();
				quest.readFrom(in);
				entries.add(quest);
			}
			// Set even when the count is 0: it marks that the list has arrived, not that it has
			// entries.
			hasQuests = true;
		}
	}

	/** Names on the friend, enemy and block lists. */
	public static final class Relations {
		public final Vector friends = new Vector();
		public final Vector enemies = new Vector();
		public final Vector blocked = new Vector();

		public boolean isFriend(String name) {
			// Vector.contains compares with equals, so the match is exact and case-sensitive.
			return friends.contains(name);
		}

		public boolean isEnemy(String name) {
			return enemies.contains(name);
		}

		public boolean isBlocked(String name) {
			return blocked.contains(name);
		}
	}

	/** The personal shop's takings in ingots. */
	public static final class Shop {
		public int gold;
	}
}
