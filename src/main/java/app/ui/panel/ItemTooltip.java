package app.ui.panel;

import app.equipment.Armor;
import app.equipment.EquipmentItem;
import app.equipment.Item;
import app.equipment.Skill;
import app.equipment.Weapon;
import app.model.Hero;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import game.GemClient;
import game.MonthlyCardTooltip;
import game.PetTokenTooltip;
import game.QualityVisuals;
import game.ScoreClient;
import game.WingClient;

/**
 * The tooltip of items, skills and buffs: a list of coloured text lines on a dark box. One shared
 * instance serves every widget; each set call rebuilds its lines.
 */
public final class ItemTooltip implements Paintable {

    private static final int LINE_HEIGHT = 16;
    private static final int PADDING = 6;
    /** The tooltip's colours; ScoreClient draws the growth lines in the third. */
    private static final int[] palette = {
        0xFFFFFFFF, 0xFF60FF60, 0xFF40A0FF, 0xFFC060FF, 0xFFFFA020,
        0xFFFF4040, 0xFFFFE040, 0xFF40FFFF, 0xFFFF60C0, 0xFFFFD700
    };
    private static ItemTooltip shared;

    private Hero hero;
    private String[] lines = new String[16];
    private int[] colours = new int[16];
    private int lineCount;
    private int width;

    /**
     * Created on first use and then reused, so every caller gets the same lines and colours.
     */
    public static ItemTooltip shared() {
        if (shared == null) {
            shared = new ItemTooltip();
        }
        return shared;
    }

    /** The player whose stats the lines are compared with. */
    public final void setHero(Hero hero) {
        this.hero = hero;
    }

    /**
     * Only the count is zeroed; the old strings stay in the arrays and are overwritten by the next
     * addLine calls. Width starts again from 0 so it follows the new lines only.
     */
    public final void reset() {
        this.lineCount = 0;
        this.width = 0;
        GemClient.clearTooltip(this);
        // The monthly card's countdown line belongs to the item shown before.
        MonthlyCardTooltip.clear(this);
    }

    public final void addLine(String text, int colour) {
        // The two arrays grow together and always keep the same index for a line and its colour.
        // The capacity doubles, 16 to 32 to 64.
        if (this.lineCount == this.lines.length) {
            String[] grownLines = new String[this.lineCount * 2];
            int[] grownColours = new int[this.lineCount * 2];
            System.arraycopy(this.lines, 0, grownLines, 0, this.lineCount);
            System.arraycopy(this.colours, 0, grownColours, 0, this.lineCount);
            this.lines = grownLines;
            this.colours = grownColours;
        }
        this.lines[this.lineCount] = text;
        this.colours[this.lineCount] = colour;
        ++this.lineCount;
        // The box is as wide as its widest line; getWidth adds the padding on both sides.
        this.width = Math.max(this.width, TextLabel.measureText(text));
    }

    /** Every unit, "29天23小时59分59秒" down to "0天0小时0分1秒" (the fashion time left). */
    public static String formatSeconds(int seconds) {
        // The minutes use seconds % 3600, which works because a day is a whole number of hours.
        // For example, 2591999 gives 29 days, 23 hours, 59 minutes and 59 seconds. A negative
        // input would print negative units; setItem clamps its value first.
        int days = seconds / 86400;
        int hours = seconds % 86400 / 3600;
        int minutes = seconds % 3600 / 60;
        int rest = seconds % 60;
        return days + "天" + hours + "小时" + minutes + "分" + rest + "秒";
    }

    /**
     * Index 0 is never shown, because addSetBonuses accepts only types 1 to 6.
     */
    private static final String[] BONUS_NAMES = {"", "物理攻击", "魔法攻击", "生命上限", "法力上限", "物理防御", "魔法防御"};

    private void addStat(String label, int value) {
        // A zero stat adds no line at all.
        if (value != 0) {
            this.addLine(label + "：+" + value, 0xFFFFFFFF);
        }
    }

    private void addRequiredLevel(int level) {
        if (level > 0) {
            // With no hero set, the requirement counts as met and stays white; it turns red only
            // for a hero below the level.
            boolean reached = this.hero == null || this.hero.level >= level;
            this.addLine("需要等级：" + level, reached ? 0xFFFFFFFF : 0xFFFF4040);
        }
    }

    /** The set bonuses, green: the gem lines are put above this trailing green block. */
    private void addSetBonuses(int[] types, int[] values) {
        // Null arrays add nothing, and the loop stops at the shorter of the two arrays.
        for (int i = 0; types != null && values != null && i < types.length && i < values.length; ++i) {
            if (types[i] > 0 && types[i] < BONUS_NAMES.length && values[i] != 0) {
                this.addLine("套装：" + BONUS_NAMES[types[i]] + " +" + values[i], 0xFF00FF00);
            }
        }
    }

    /**
     * The stats of the weapon (type 1), body armour (2) and jewellery (3), whose fields carry the
     * meanings ScoreFormula gives them; then the gem lines and socket icons.
     */
    private void addEquipmentStats(Item item) {
        // The first matching type wins, so the order of these checks decides for an item that is
        // more than one of them. An EquipmentItem is shown as the weapon, a Weapon as the armour
        // and an Armor as the jewellery.
        if (item instanceof EquipmentItem) {
            EquipmentItem weapon = (EquipmentItem) item;
            this.addLine("类型：武器", 0xFFFFFFFF);
            this.addLine("物理攻击：" + weapon.minAttack + "-" + weapon.maxAttack, 0xFFFFFFFF);
            if (weapon.minDefense != 0 || weapon.maxDefense != 0) {
                this.addLine("魔法攻击：" + weapon.minDefense + "-" + weapon.maxDefense, 0xFFFFFFFF);
            }
            this.addStat("命中", weapon.hit);
            this.addRequiredLevel(weapon.level);
            this.addSetBonuses(weapon.setBonusTypes, weapon.setBonusValues);
        } else if (item instanceof Weapon) {
            Weapon armour = (Weapon) item;
            String[] kinds = {"防具", "衣服", "头盔", "鞋子", "盾牌"};
            // armour.level picks the kind; any value outside 1 to 4 shows the generic "防具".
            this.addLine("类型：" + kinds[armour.level >= 1 && armour.level <= 4 ? armour.level : 0], 0xFFFFFFFF);
            this.addStat("物理防御", armour.minAttack);
            this.addStat("魔法防御", armour.minDefense);
            this.addStat("生命上限", armour.minMagic);
            this.addStat("法力上限", armour.maxMagic);
            this.addStat("闪避", armour.magicScale);
            this.addRequiredLevel(armour.speed);
            this.addSetBonuses(armour.setBonusTypes, armour.setBonusValues);
        } else if (item instanceof Armor) {
            Armor jewel = (Armor) item;
            String[] kinds = {"首饰", "耳环", "项链", "戒指"};
            // slotType outside 1 to 3 falls back to the generic "首饰".
            this.addLine("类型：" + kinds[jewel.slotType >= 1 && jewel.slotType <= 3 ? jewel.slotType : 0], 0xFFFFFFFF);
            this.addStat("生命上限", jewel.defense);
            this.addStat("法力上限", jewel.resistance);
            this.addStat("物理防御", jewel.minAttack);
            this.addStat("魔法防御", jewel.maxAttack);
            this.addStat("命中", jewel.strengthBonus);
            this.addStat("闪避", jewel.agilityBonus);
            this.addRequiredLevel(jewel.enhanceCount);
            this.addSetBonuses(jewel.decorationTypes, jewel.decorationValues);
        } else {
            // Items of other types get no stat lines and no gem lines.
            return;
        }
        GemClient.prepareTooltip(this, item);
    }

    public final void setItem(Item item, boolean copy, boolean head, int page, int slot, boolean npc) {
        this.setItem(item, copy, head, page, slot, npc, false);
    }

    /**
     * Name in its quality colour, count, durability, time left and description; then the feature
     * clients append their lines (wings and the clients chained to it, pet tokens, the monthly
     * card, item scores and growth). The arguments are kept for ScoreClient, which builds the
     * tooltip again with them when fresh scores arrive.
     */
    public final void setItem(Item item, boolean copy, boolean head, int page, int slot, boolean npc, boolean durable) {
        // A null item leaves zero lines, which gives a height of 8 (12 of padding minus 4).
        this.reset();
        if (item == null) {
            return;
        }
        this.addLine(item.name == null ? "" : item.name, QualityVisuals.encodedColor(item.quality));
        this.addEquipmentStats(item);
        if (item.count > 1) {
            this.addLine("数量：" + item.count, 0xFFFFFFFF);
        }
        if (item.maxDurability > 0) {
            this.addLine("耐久：" + item.durability + "/" + item.maxDurability, 0xFFFFFFFF);
        }
        if (item.expiresAt > 0L) {
            // The time left is in whole seconds. An expired item shows 0, and the value is clamped
            // to the int range before the cast. An item expiring in 90 s reads 0天0小时1分30秒.
            long left = (item.expiresAt - System.currentTimeMillis()) / 1000L;
            this.addLine("剩余时间：" + formatSeconds((int) Math.max(0L, Math.min(Integer.MAX_VALUE, left))), 0xFFFFE040);
        }
        // The monthly-card voucher's time left stands where an item's own time left does.
        MonthlyCardTooltip.append(this, item);
        if (item.description != null && item.description.length() > 0) {
            this.addLine(item.description, 0xFFC0C0C0);
        }
        WingClient.appendTooltip(this, item);
        PetTokenTooltip.append(this, item);
        // The arguments are bound before the score lines are added, so ScoreClient holds them for
        // a later rebuild.
        ScoreClient.bindTooltip(this, item, copy, head, page, slot, npc, durable);
        ScoreClient.appendTooltip(this, item);
        // A failure in the growth lines is printed; the lines already added still show.
        try {
            ScoreClient.appendGrowth(this, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setSkill(Skill skill, boolean learned) {
        this.reset();
        // Skills carry no item score, so the binding left from a previously shown item is dropped.
        ScoreClient.clearTooltip(this);
        if (skill == null) {
            return;
        }
        this.addLine(skill.name == null ? "" : skill.name, 0xFFFFE040);
        this.addLine("等级：" + skill.level, 0xFFFFFFFF);
        if (skill.requiredLevel > 0) {
            boolean reached = this.hero == null || this.hero.level >= skill.requiredLevel;
            this.addLine("需要等级：" + skill.requiredLevel, reached ? 0xFFFFFFFF : 0xFFFF4040);
        }
        if (skill.manaCost > 0) {
            this.addLine("消耗法力：" + skill.manaCost, 0xFFFFFFFF);
        }
        if (skill.expNeeded > 0) {
            this.addLine("熟练度：" + skill.exp + "/" + skill.expNeeded, 0xFFFFFFFF);
        }
        if (skill.description != null && skill.description.length() > 0) {
            this.addLine(skill.description, 0xFFC0C0C0);
        }
    }

    /**
     * The hero's active states on the status bar, a line each: the state's type in message 559
     * ("更新附加属性", 27 to 29, the columns of their icons) and its value. No client code names
     * them; naming them by that type is this project's choice.
     */
    public final void setBuffInfo(Hero hero) {
        this.reset();
        ScoreClient.clearTooltip(this);
        // Each buff's label is 27 plus its position; for example, secondBuff 5 reads "附加属性28：5".
        // Zero or negative values are skipped.
        int[] buffs = {hero.firstBuff, hero.secondBuff, hero.thirdBuff};
        for (int i = 0; i < buffs.length; ++i) {
            if (buffs[i] > 0) {
                this.addLine("附加属性" + (27 + i) + "：" + buffs[i], 0xFFFFE040);
            }
        }
    }

    /** Refreshes the lines that count down (monthly card) and keeps the item scores current. */
    public final void paint(RenderCanvas canvas, int x, int y, int w, int h) {
        // The countdown lines are refreshed before the box is measured and drawn.
        MonthlyCardTooltip.update(this);
        ScoreClient.touchTooltip(this);
        canvas.shadeRect(x, y, this.getWidth(), this.getHeight(), 0xE0101010);
        canvas.drawFrame(x, y, this.getWidth(), this.getHeight(), 0xFF8C7850);
        for (int i = 0; i < this.lineCount; ++i) {
            // Line i is drawn 6 + 16·i pixels below the top edge.
            QualityVisuals.drawEncodedLine(canvas, this.lines[i], x + PADDING, y + PADDING + i * LINE_HEIGHT, this.colours[i]);
        }
        GemClient.drawTooltipSlots(this, canvas, x + PADDING, y + PADDING);
    }

    public final int getWidth() {
        return this.width + 2 * PADDING;
    }

    public final int getHeight() {
        // Three lines give 48 + 12 - 4 = 56 pixels.
        return this.lineCount * LINE_HEIGHT + 2 * PADDING - 4;
    }
}
