/*
 * Holds one player's badge, four weapon slots, a pet, five armor slots, a 96-slot inventory and an
 * 80-slot personal shop, all filled from a PacketBuffer by readFrom, readEquipment and
 * readPersonalShop. The stat getters read the current slot fields; their direct terms come only
 * from non-null pieces whose isUsable is true, optionally scaled by quality when enchanted, and
 * most also add sumSetBonus for one stat code. sumSetBonus asks a helper per piece for its bonus
 * list, and each helper calls countEquippedById to see how many usable pieces share its set id, so
 * set totals change whenever any slot is replaced or detached.
 */
package app.equipment;

import app.BaseStep;
import app.model.Hero;
import app.util.PacketBuffer;
import game.WingClient;

// Player equipment container — backpack, equipped slots (weapons, armor, pet)
// and combat totals (damage, defense, armor rating, resistance, set bonuses)
// recalculated from equipped gear and pet.
public final class PlayerEquipment extends BaseStep
{
	/**
	 * Pet slot; it counts toward sets by setId like a weapon and feeds the attack, defense and
	 * hero-scaled pet getters.
	 */
	public EquipmentItem pet;
	/**
	 * Five armor slots; detachArmor addresses them by slot code and variant rather than by name.
	 */
	public Armor boots, chestplate, cape, gloves, helmet;
	/**
	 * The badge is read first by readEquipment but never enters set counts or stat totals.
	 */
	public Badge badge;
	public int version;
	/**
	 * Inventory of 96 slots; null marks an empty slot, and readFrom rewrites every one of them.
	 */
	public Item items[];
	/**
	 * detachWeapon numbers these 1 primary, 2 secondary, 3 tertiary, 4 quaternary.
	 */
	public Weapon secondaryWeapon, primaryWeapon, tertiaryWeapon, quaternaryWeapon;
	/**
	 * Capacity is fixed at 80, but readPersonalShop only fills the first personalShopSize entries.
	 */
	public Item personalShop[];
	/**
	 * Starts at 16 and is replaced by the value from readFrom. readPersonalShop loops to this count,
	 * so it must be read before the personal shop and must not exceed 80.
	 */
	public int personalShopSize;

    public PlayerEquipment()
    {
        // Arrays start full of nulls, so every slot reads as empty until a read fills it.
        version = 0;
        items = new Item[96];
        personalShop = new Item[80];
        personalShopSize = 16;
    }

    public final int indexOfItemId(int itemId)
    {
        // Returns the lowest index whose item has this id, skipping empty slots, or -1 when no
        // stack matches.
        for(int i = 0; i < items.length; i++)
            if(items[i] != null && items[i].id == itemId)
                return i;

        return -1;
    }

    public final int firstEmptySlot()
    {
        // Returns -1 when all 96 slots are occupied, so callers must check before indexing.
        for(int i = 0; i < items.length; i++)
            if(items[i] == null)
                return i;

        return -1;
    }

    public final int sumItemValue(int itemId)
    {
        int itemValueSum = 0;
        // Adds count across every stack with the id, so stacks of 20 and 5 give 25; no match gives
        // 0.
        for(int i = 0; i < items.length; i++)
            if(items[i] != null && items[i].id == itemId)
                itemValueSum += items[i].count;

        return itemValueSum;
    }

    public final int getMinAttack()
    {
        int total = 0;
        // The pet adds its base and bonus minimum only while usable, but the code-1 set bonus is
        // added even with no pet, and getMaxAttack adds the same code-1 amount. Example: pet
        // minAttack 10, minAttackBonus 5 and a code-1 bonus of 3 give 18.
        if(pet != null && pet.isUsable())
            total += pet.minAttack + pet.minAttackBonus;
        total += sumSetBonus(1);
        return total;
    }

    public final int getMaxAttack()
    {
        int total = 0;
        if(pet != null && pet.isUsable())
            total += pet.maxAttack + pet.maxAttackBonus;
        total += sumSetBonus(1);
        return total;
    }

    /**
     * Level is divided by 10 and the other stats by 100, so level weighs ten times as much
     * per ratio point. Example: strengthRatio 5 with level 30 gives 15, while agilityRatio 5
     * with strength 30 gives 150 / 100 = 1. Integer division drops fractions per term.
     */
    public final int getPetBonus(Hero hero)
    {
        int total = 0;
        if(pet != null && pet.isUsable())
        {
            total += (pet.strengthRatio * hero.level) / 10;
            total += (pet.agilityRatio * hero.strength) / 100;
            total += (pet.intellectRatio * hero.dexterity) / 100;
            total += (pet.luckRatio * hero.wisdom) / 100;
        }
        return total;
    }

    public final int getMinDefense()
    {
        int total = 0;
        // Same shape as getMinAttack with the pet's defense fields and set code 2; getMaxDefense
        // adds the same code-2 amount.
        if(pet != null && pet.isUsable())
            total += pet.minDefense + pet.minDefenseBonus;
        total += sumSetBonus(2);
        return total;
    }

    public final int getMaxDefense()
    {
        int total = 0;
        if(pet != null && pet.isUsable())
            total += pet.maxDefense + pet.maxDefenseBonus;
        total += sumSetBonus(2);
        return total;
    }

    public final int getPetSkillBonus(Hero hero)
    {
        // Uses the pet's skill ratios with the same weighting as getPetBonus, each term truncated
        // separately. Example: skillStrengthRatio 4 at level 25 gives 100 / 10 = 10.
        int total = 0;
        if(pet != null && pet.isUsable())
        {
            total += (pet.skillStrengthRatio * hero.level) / 10;
            total += (pet.skillAgilityRatio * hero.strength) / 100;
            total += (pet.skillIntellectRatio * hero.dexterity) / 100;
            total += (pet.skillLuckRatio * hero.wisdom) / 100;
        }
        return total;
    }

    public final int getAttackDamage(Hero hero, boolean enchanted)
    {
        // Weapons add minAttack + maxAttack and the helmet, chestplate, boots and cape add their
        // minAttack + maxDefense; gloves and pet are not read here. When enchanted each piece is
        // scaled by 0.1 × (1 + 0.15 × quality) and truncated on its own, so a quality-0 weapon
        // with 100 + 150 adds 25.
        int total = 0;
        // Each else binds to the inner if on enchanted, so an empty or unusable slot adds nothing
        // in either mode.
        if(primaryWeapon != null && primaryWeapon.isUsable())
            if(enchanted)
                total += (int)((primaryWeapon.minAttack + primaryWeapon.maxAttack) * (0.1f * (1.0f + primaryWeapon.quality * 0.15f)));
            else
                total += primaryWeapon.minAttack + primaryWeapon.maxAttack;
        if(secondaryWeapon != null && secondaryWeapon.isUsable())
            if(enchanted)
                total += (int)((secondaryWeapon.minAttack + secondaryWeapon.maxAttack) * (0.1f * (1.0f + secondaryWeapon.quality * 0.15f)));
            else
                total += secondaryWeapon.minAttack + secondaryWeapon.maxAttack;
        if(tertiaryWeapon != null && tertiaryWeapon.isUsable())
            if(enchanted)
                total += (int)((tertiaryWeapon.minAttack + tertiaryWeapon.maxAttack) * (0.1f * (1.0f + tertiaryWeapon.quality * 0.15f)));
            else
                total += tertiaryWeapon.minAttack + tertiaryWeapon.maxAttack;
        if(quaternaryWeapon != null && quaternaryWeapon.isUsable())
            if(enchanted)
                total += (int)((quaternaryWeapon.minAttack + quaternaryWeapon.maxAttack) * (0.1f * (1.0f + quaternaryWeapon.quality * 0.15f)));
            else
                total += quaternaryWeapon.minAttack + quaternaryWeapon.maxAttack;
        if(boots != null && boots.isUsable())
            if(enchanted)
                total += (int)((boots.minAttack + boots.maxDefense) * (0.1f * (1.0f + boots.quality * 0.15f)));
            else
                total += boots.minAttack + boots.maxDefense;
        if(cape != null && cape.isUsable())
            if(enchanted)
                total += (int)((cape.minAttack + cape.maxDefense) * (0.1f * (1.0f + cape.quality * 0.15f)));
            else
                total += cape.minAttack + cape.maxDefense;
        if(helmet != null && helmet.isUsable())
            if(enchanted)
                total += (int)((helmet.minAttack + helmet.maxDefense) * (0.1f * (1.0f + helmet.quality * 0.15f)));
            else
                total += helmet.minAttack + helmet.maxDefense;
        if(chestplate != null && chestplate.isUsable())
            if(enchanted)
                total += (int)((chestplate.minAttack + chestplate.maxDefense) * (0.1f * (1.0f + chestplate.quality * 0.15f)));
            else
                total += chestplate.minAttack + chestplate.maxDefense;
        // Enchanted totals take a truncated tenth of the code-5 set bonus, so 27 becomes 2, and
        // return before the hero-based weapon ratios are added.
        if(enchanted)
            total += sumSetBonus(5) / 10;
        else
            total += sumSetBonus(5);
        if(enchanted)
            return total;
        int bonus = 0;
        // Only level is divided by 10. Strength, dexterity and wisdom multiply their ratio
        // directly. Weapon ratios default to 1 until readFrom replaces them.
        if(primaryWeapon != null && primaryWeapon.isUsable())
        {
            // Example: attackRatio 1 at level 25 adds 2, while rangeRatio 1 with strength 30 adds
            // the full 30.
            bonus += (primaryWeapon.attackRatio * hero.level) / 10;
            bonus += primaryWeapon.rangeRatio * hero.strength;
            bonus += primaryWeapon.critRatio * hero.dexterity;
            bonus += primaryWeapon.accuracyRatio * hero.wisdom;
        }
        if(secondaryWeapon != null && secondaryWeapon.isUsable())
        {
            bonus += (secondaryWeapon.attackRatio * hero.level) / 10;
            bonus += secondaryWeapon.rangeRatio * hero.strength;
            bonus += secondaryWeapon.critRatio * hero.dexterity;
            bonus += secondaryWeapon.accuracyRatio * hero.wisdom;
        }
        if(tertiaryWeapon != null && tertiaryWeapon.isUsable())
        {
            bonus += (tertiaryWeapon.attackRatio * hero.level) / 10;
            bonus += tertiaryWeapon.rangeRatio * hero.strength;
            bonus += tertiaryWeapon.critRatio * hero.dexterity;
            bonus += tertiaryWeapon.accuracyRatio * hero.wisdom;
        }
        if(quaternaryWeapon != null && quaternaryWeapon.isUsable())
        {
            bonus += (quaternaryWeapon.attackRatio * hero.level) / 10;
            bonus += quaternaryWeapon.rangeRatio * hero.strength;
            bonus += quaternaryWeapon.critRatio * hero.dexterity;
            bonus += quaternaryWeapon.accuracyRatio * hero.wisdom;
        }
        total += bonus;
        return total;
    }

    public final int getDefenseRating(Hero hero, boolean enchanted)
    {
        // Mirrors getAttackDamage: weapons add minDefense + maxDefense, the helmet, chestplate,
        // boots and cape add maxAttack + attackBonus, gloves are skipped, and the enchanted branch
        // uses the same per-piece quality factor.
        int total = 0;
        if(primaryWeapon != null && primaryWeapon.isUsable())
            if(enchanted)
                total += (int)((primaryWeapon.minDefense + primaryWeapon.maxDefense) * (0.1f * (1.0f + 0.15f * primaryWeapon.quality)));
            else
                total += primaryWeapon.minDefense + primaryWeapon.maxDefense;
        if(secondaryWeapon != null && secondaryWeapon.isUsable())
            if(enchanted)
                total += (int)((secondaryWeapon.minDefense + secondaryWeapon.maxDefense) * (0.1f * (1.0f + 0.15f * secondaryWeapon.quality)));
            else
                total += secondaryWeapon.minDefense + secondaryWeapon.maxDefense;
        if(tertiaryWeapon != null && tertiaryWeapon.isUsable())
            if(enchanted)
                total += (int)((tertiaryWeapon.minDefense + tertiaryWeapon.maxDefense) * (0.1f * (1.0f + 0.15f * tertiaryWeapon.quality)));
            else
                total += tertiaryWeapon.minDefense + tertiaryWeapon.maxDefense;
        if(quaternaryWeapon != null && quaternaryWeapon.isUsable())
            if(enchanted)
                total += (int)((quaternaryWeapon.minDefense + quaternaryWeapon.maxDefense) * (0.1f * (1.0f + 0.15f * quaternaryWeapon.quality)));
            else
                total += quaternaryWeapon.minDefense + quaternaryWeapon.maxDefense;
        if(helmet != null && helmet.isUsable())
            if(enchanted)
                total += (int)((helmet.maxAttack + helmet.attackBonus) * (0.1f * (1.0f + 0.15f * helmet.quality)));
            else
                total += helmet.maxAttack + helmet.attackBonus;
        if(chestplate != null && chestplate.isUsable())
            if(enchanted)
                total += (int)((chestplate.maxAttack + chestplate.attackBonus) * (0.1f * (1.0f + 0.15f * chestplate.quality)));
            else
                total += chestplate.maxAttack + chestplate.attackBonus;
        if(boots != null && boots.isUsable())
            if(enchanted)
                total += (int)((boots.maxAttack + boots.attackBonus) * (0.1f * (1.0f + 0.15f * boots.quality)));
            else
                total += boots.maxAttack + boots.attackBonus;
        if(cape != null && cape.isUsable())
            if(enchanted)
                total += (int)((cape.maxAttack + cape.attackBonus) * (0.1f * (1.0f + 0.15f * cape.quality)));
            else
                total += cape.maxAttack + cape.attackBonus;
        // Enchanted keeps a truncated tenth of the code-6 set bonus and stops before the scale
        // terms.
        if(enchanted)
            total += sumSetBonus(6) / 10;
        else
            total += sumSetBonus(6);
        if(enchanted)
            return total;
        int bonus = 0;
        if(primaryWeapon != null && primaryWeapon.isUsable())
        {
            // Scale terms follow the attack ratios: strengthScale is weighted by level over 10 and
            // the other three multiply strength, dexterity and wisdom directly, so strengthScale 2
            // at level 40 adds 8.
            bonus += (primaryWeapon.strengthScale * hero.level) / 10;
            bonus += primaryWeapon.agilityScale * hero.strength;
            bonus += primaryWeapon.intellectScale * hero.dexterity;
            bonus += primaryWeapon.luckScale * hero.wisdom;
        }
        if(secondaryWeapon != null && secondaryWeapon.isUsable())
        {
            bonus += (secondaryWeapon.strengthScale * hero.level) / 10;
            bonus += secondaryWeapon.agilityScale * hero.strength;
            bonus += secondaryWeapon.intellectScale * hero.dexterity;
            bonus += secondaryWeapon.luckScale * hero.wisdom;
        }
        if(tertiaryWeapon != null && tertiaryWeapon.isUsable())
        {
            bonus += (tertiaryWeapon.strengthScale * hero.level) / 10;
            bonus += tertiaryWeapon.agilityScale * hero.strength;
            bonus += tertiaryWeapon.intellectScale * hero.dexterity;
            bonus += tertiaryWeapon.luckScale * hero.wisdom;
        }
        if(quaternaryWeapon != null && quaternaryWeapon.isUsable())
        {
            bonus += (quaternaryWeapon.strengthScale * hero.level) / 10;
            bonus += quaternaryWeapon.agilityScale * hero.strength;
            bonus += quaternaryWeapon.intellectScale * hero.dexterity;
            bonus += quaternaryWeapon.luckScale * hero.wisdom;
        }
        total += bonus;
        return total;
    }

    public final int getArmorRating(boolean enchanted)
    {
        // Weapons add minMagic and every armor slot, gloves included, adds defense; nothing
        // depends on the hero. Enchanted scales each piece by 0.3 × (1 + 0.15 × quality),
        // truncated, so defense 50 at quality 0 adds 15.
        int total = 0;
        if(primaryWeapon != null && primaryWeapon.isUsable())
            if(enchanted)
                total += (int)(0.3f * primaryWeapon.minMagic * (1.0f + primaryWeapon.quality * 0.15f));
            else
                total += primaryWeapon.minMagic;
        if(secondaryWeapon != null && secondaryWeapon.isUsable())
            if(enchanted)
                total += (int)(0.3f * secondaryWeapon.minMagic * (1.0f + secondaryWeapon.quality * 0.15f));
            else
                total += secondaryWeapon.minMagic;
        if(tertiaryWeapon != null && tertiaryWeapon.isUsable())
            if(enchanted)
                total += (int)(0.3f * tertiaryWeapon.minMagic * (1.0f + tertiaryWeapon.quality * 0.15f));
            else
                total += tertiaryWeapon.minMagic;
        if(quaternaryWeapon != null && quaternaryWeapon.isUsable())
            if(enchanted)
                total += (int)(0.3f * quaternaryWeapon.minMagic * (1.0f + quaternaryWeapon.quality * 0.15f));
            else
                total += quaternaryWeapon.minMagic;
        if(helmet != null && helmet.isUsable())
            if(enchanted)
                total += (int)(0.3f * helmet.defense * (1.0f + helmet.quality * 0.15f));
            else
                total += helmet.defense;
        if(chestplate != null && chestplate.isUsable())
            if(enchanted)
                total += (int)(0.3f * chestplate.defense * (1.0f + chestplate.quality * 0.15f));
            else
                total += chestplate.defense;
        if(gloves != null && gloves.isUsable())
            if(enchanted)
                total += (int)(0.3f * gloves.defense * (1.0f + gloves.quality * 0.15f));
            else
                total += gloves.defense;
        if(boots != null && boots.isUsable())
            if(enchanted)
                total += (int)(0.3f * boots.defense * (1.0f + boots.quality * 0.15f));
            else
                total += boots.defense;
        if(cape != null && cape.isUsable())
            if(enchanted)
                total += (int)(0.3f * cape.defense * (1.0f + cape.quality * 0.15f));
            else
                total += cape.defense;
        // The code-3 set bonus is halved when enchanted rather than cut to a tenth: 7 gives 3.
        if(enchanted)
            total += sumSetBonus(3) / 2;
        else
            total += sumSetBonus(3);
        return total;
    }

    public final int getResistanceTotal(boolean enchanted)
    {
        // Same shape as getArmorRating with weapon maxMagic, armor resistance and set code 4, also
        // halved when enchanted.
        int total = 0;
        if(primaryWeapon != null && primaryWeapon.isUsable())
            if(enchanted)
                total += (int)(0.3f * primaryWeapon.maxMagic * (1.0f + primaryWeapon.quality * 0.15f));
            else
                total += primaryWeapon.maxMagic;
        if(secondaryWeapon != null && secondaryWeapon.isUsable())
            if(enchanted)
                total += (int)(0.3f * secondaryWeapon.maxMagic * (1.0f + secondaryWeapon.quality * 0.15f));
            else
                total += secondaryWeapon.maxMagic;
        if(tertiaryWeapon != null && tertiaryWeapon.isUsable())
            if(enchanted)
                total += (int)(0.3f * tertiaryWeapon.maxMagic * (1.0f + tertiaryWeapon.quality * 0.15f));
            else
                total += tertiaryWeapon.maxMagic;
        if(quaternaryWeapon != null && quaternaryWeapon.isUsable())
            if(enchanted)
                total += (int)(0.3f * quaternaryWeapon.maxMagic * (1.0f + quaternaryWeapon.quality * 0.15f));
            else
                total += quaternaryWeapon.maxMagic;
        if(helmet != null && helmet.isUsable())
            if(enchanted)
                total += (int)(0.3f * helmet.resistance * (1.0f + helmet.quality * 0.15f));
            else
                total += helmet.resistance;
        if(chestplate != null && chestplate.isUsable())
            if(enchanted)
                total += (int)(0.3f * chestplate.resistance * (1.0f + chestplate.quality * 0.15f));
            else
                total += chestplate.resistance;
        if(gloves != null && gloves.isUsable())
            if(enchanted)
                total += (int)(0.3f * gloves.resistance * (1.0f + gloves.quality * 0.15f));
            else
                total += gloves.resistance;
        if(boots != null && boots.isUsable())
            if(enchanted)
                total += (int)(0.3f * boots.resistance * (1.0f + boots.quality * 0.15f));
            else
                total += boots.resistance;
        if(cape != null && cape.isUsable())
            if(enchanted)
                total += (int)(0.3f * cape.resistance * (1.0f + cape.quality * 0.15f));
            else
                total += cape.resistance;
        if(enchanted)
            total += sumSetBonus(4) / 2;
        else
            total += sumSetBonus(4);
        return total;
    }

    public final int countEquippedById(int id)
    {
        // Weapons and the pet match on setId, armor on decorationId, and only usable pieces count;
        // the badge is never checked, so the result runs from 0 to 10.
        int count = 0;
        if(secondaryWeapon != null && secondaryWeapon.setId == id && secondaryWeapon.isUsable())
            count++;
        if(primaryWeapon != null && primaryWeapon.setId == id && primaryWeapon.isUsable())
            count++;
        if(quaternaryWeapon != null && quaternaryWeapon.setId == id && quaternaryWeapon.isUsable())
            count++;
        if(tertiaryWeapon != null && tertiaryWeapon.setId == id && tertiaryWeapon.isUsable())
            count++;
        if(pet != null && pet.setId == id && pet.isUsable())
            count++;
        if(helmet != null && helmet.decorationId == id && helmet.isUsable())
            count++;
        if(chestplate != null && chestplate.decorationId == id && chestplate.isUsable())
            count++;
        if(gloves != null && gloves.decorationId == id && gloves.isUsable())
            count++;
        if(boots != null && boots.decorationId == id && boots.isUsable())
            count++;
        if(cape != null && cape.decorationId == id && cape.isUsable())
            count++;
        return count;
    }

    public final int sumSetBonus(int statCode)
    {
        // Code 1 feeds getMinAttack and getMaxAttack, 2 the min and max defense pair, 3
        // getArmorRating, 4 getResistanceTotal, 5 getAttackDamage and 6 getDefenseRating. Bonus
        // lists are read from every non-null slot whether or not it is usable; only the piece
        // count checks isUsable. Each matching piece adds its own entries, so three pieces listing
        // the same entry add it three times.
        int bonus = 0;
        if(helmet != null)
            bonus += sumArmorBonus(helmet, statCode);
        if(chestplate != null)
            bonus += sumArmorBonus(chestplate, statCode);
        if(gloves != null)
            bonus += sumArmorBonus(gloves, statCode);
        if(boots != null)
            bonus += sumArmorBonus(boots, statCode);
        if(cape != null)
            bonus += sumArmorBonus(cape, statCode);
        if(pet != null)
            bonus += sumPetBonus(pet, statCode);
        if(secondaryWeapon != null)
            bonus += sumWeaponBonus(secondaryWeapon, statCode);
        if(primaryWeapon != null)
            bonus += sumWeaponBonus(primaryWeapon, statCode);
        if(quaternaryWeapon != null)
            bonus += sumWeaponBonus(quaternaryWeapon, statCode);
        if(tertiaryWeapon != null)
            bonus += sumWeaponBonus(tertiaryWeapon, statCode);
        return bonus;
    }

    // Each additional equipped piece of the same set unlocks the next bonus entry.
    private int sumArmorBonus(Armor a, int statCode)
    {
        int bonus = 0;
        // decorationId 0 means no set, so counting is skipped.
        if(a.decorationId == 0)
            return 0;
        // Example: three usable pieces share the id, so i runs 1 and 2 and entries 0 and 1 are
        // checked against statCode; a lone piece adds nothing.
        int decorationCount = countEquippedById(a.decorationId);
        if(decorationCount <= 1)
            return 0;
        for(int i = 1; i < decorationCount; i++)
            if(a.decorationTypes[i - 1] == statCode)
                bonus += a.decorationValues[i - 1];

        return bonus;
    }

    private int sumPetBonus(EquipmentItem e, int statCode)
    {
        // Same unlock rule as sumArmorBonus, keyed on the pet's setId and its setBonus lists.
        if(e.setId == 0)
            return 0;
        int setBonuses = countEquippedById(e.setId);
        if(setBonuses <= 1)
            return 0;
        int bonus = 0;
        for(int i = 1; i < setBonuses; i++)
            if(e.setBonusTypes[i - 1] == statCode)
                bonus += e.setBonusValues[i - 1];

        return bonus;
    }

    private int sumWeaponBonus(Weapon w, int statCode)
    {
        // Same rule as the armor helper but keyed on setId; a weapon read without its set block
        // keeps setId 0 and returns here.
        if(w.setId == 0)
            return 0;
        int decorationCount = countEquippedById(w.setId);
        if(decorationCount <= 1)
            return 0;
        int bonus = 0;
        for(int i = 1; i < decorationCount; i++)
            if(w.setBonusTypes[i - 1] == statCode)
                bonus += w.setBonusValues[i - 1];

        return bonus;
    }

    public final Weapon detachWeapon(int which)
    {
        // Returns the weapon in the numbered slot and empties it; a code outside 1 to 4 returns
        // null and changes nothing.
        Weapon w = null;
        switch(which)
        {
        case 2: // '\002'
            w = secondaryWeapon;
            secondaryWeapon = null;
            break;

        case 1: // '\001'
            w = primaryWeapon;
            primaryWeapon = null;
            break;

        case 3: // '\003'
            w = tertiaryWeapon;
            tertiaryWeapon = null;
            break;

        case 4: // '\004'
            w = quaternaryWeapon;
            quaternaryWeapon = null;
            break;
        }
        return w;
    }

    public final Armor detachArmor(int which, int variant)
    {
        // Slot 2 is gloves and ignores variant; slots 1 and 3 pick helmet or boots when variant is
        // 1 and chestplate or cape for any other variant. Other slot codes return null and clear
        // nothing.
        Armor a = null;
        switch(which)
        {
        case 2: // '\002'
            a = gloves;
            gloves = null;
            break;

        case 1: // '\001'
            if(variant == 1)
            {
                a = helmet;
                helmet = null;
            } else
            {
                a = chestplate;
                chestplate = null;
            }
            break;

        case 3: // '\003'
            if(variant == 1)
            {
                a = boots;
                boots = null;
            } else
            {
                a = cape;
                cape = null;
            }
            break;
        }
        return a;
    }

    public final EquipmentItem detachPet()
    {
        // Returns the pet, possibly null, and leaves the slot empty.
        EquipmentItem e = pet;
        pet = null;
        return e;
    }

    @Override
    public final void readFrom(PacketBuffer in)
    {
        // The read order is the wire layout: version, equipped slots, 96 inventory slots, then
        // personalShopSize. Reordering breaks every later field.
        version = in.readInt();
        // readEquipment consumes the whole equipped block, so the inventory loop starts right
        // after it.
        readEquipment(in);
        // Every slot takes a presence flag. The message lists the whole depot, so an absent slot
        // is emptied.
        for(int i = 0; i < items.length; i++)
            if(in.readBoolean())
            {
                // The byte tag chooses the object through Item.create and that item's readFrom
                // consumes its own fields, so the next presence flag lines up only if each item
                // reads exactly its layout.
                int itemId = in.readByte();
                Item item = Item.create(itemId);
                item.readFrom(in);
                // A new object replaces the slot, so references to the old item no longer see
                // updates.
                items[i] = item;
            } else
                items[i] = null;

        personalShopSize = in.readShort();
    }

    public final void readEquipment(PacketBuffer in)
    {
        // Slots are read in fixed wire order: badge, secondary, primary, tertiary, pet,
        // quaternary, helmet, chestplate, gloves, boots, cape. This differs from the field order.
        // A false flag empties the slot.
        if(in.readBoolean())
        {
            // Each present slot gets a fresh object, so Armor and Weapon set fields start at zero
            // before their optional block.
            badge = new Badge();
            badge.readFrom(in);
        }
        else
            badge = null;
        if(in.readBoolean())
        {
            secondaryWeapon = new Weapon();
            secondaryWeapon.readFrom(in);
        }
        else
            secondaryWeapon = null;
        if(in.readBoolean())
        {
            primaryWeapon = new Weapon();
            primaryWeapon.readFrom(in);
        }
        else
            primaryWeapon = null;
        if(in.readBoolean())
        {
            tertiaryWeapon = new Weapon();
            tertiaryWeapon.readFrom(in);
        }
        else
            tertiaryWeapon = null;
        if(in.readBoolean())
        {
            pet = new EquipmentItem();
            pet.readFrom(in);
        }
        else
            pet = null;
        if(in.readBoolean())
        {
            quaternaryWeapon = new Weapon();
            quaternaryWeapon.readFrom(in);
        }
        else
            quaternaryWeapon = null;
        if(in.readBoolean())
        {
            helmet = new Armor();
            helmet.readFrom(in);
        }
        else
            helmet = null;
        if(in.readBoolean())
        {
            chestplate = new Armor();
            chestplate.readFrom(in);
        }
        else
            chestplate = null;
        if(in.readBoolean())
        {
            gloves = new Armor();
            gloves.readFrom(in);
        }
        else
            gloves = null;
        if(in.readBoolean())
        {
            boots = new Armor();
            boots.readFrom(in);
        }
        else
            boots = null;
        if(in.readBoolean())
        {
            cape = new Armor();
            cape.readFrom(in);
        }
        else
            cape = null;
        // WingClient.readEquipped reads from the same buffer after the cape block, so it must stay
        // last; the inventory loop in readFrom continues from wherever it stops.
        WingClient.readEquipped(this, in);
    }

    /**
     * Reads only personalShopSize slots. Call it after readFrom has set the size, which must be at
     * most 80. Absent slots are emptied.
     */
    public final void readPersonalShop(PacketBuffer in)
    {
        // personalShopSize bounds the loop, so slots past it keep whatever they held before.
        for(int i = 0; i < personalShopSize; i++)
            if(in.readBoolean())
            {
                // Same tag-then-readFrom decoding as the inventory in readFrom.
                int id = in.readByte();
                Item item = Item.create(id);
                item.readFrom(in);
                personalShop[i] = item;
            } else
                personalShop[i] = null;

    }

}
