package app.ui.panel;

import app.control.GameController;
import app.model.ClassNames;
import app.model.Hero;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import game.EquipmentGrowthClient;
import game.ScoreClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The hero's attribute window: class, level, life and mana, the three primary attributes and the
 * combat stats that Hero.refresh derives from them and from the worn equipment. Each stat number
 * is drawn by EquipmentGrowthClient.drawAttributeNumber with its attribute type (GemClient's
 * effect types: 1 strength, 2 dexterity, 3 wisdom, 4/5 min/max physical attack, 6/7 min/max magic
 * attack, 8/9 physical/magic defence, 10/11 max life/mana, 12 hit, 13 evade), which adds the
 * growth and gem bonuses for display. The character score (ScoreClient.drawProperties) takes the
 * 40 pixels that ScoreClient.resizeProperties adds below the 342-pixel window. The hero's free
 * attribute points (点数) are shown beside 攻击距离; each "+" beside 强壮, 敏捷 and 智慧 spends one.
 */
public final class AttributePanel extends BasePanel implements ActionListener {

    /**
     * The close button and the "+" buttons are placed from this right edge.
     */
    public static final int WIDTH = 204;
    private static final int LABEL_X = 18;
    private static final int VALUE_X = 84;
    private static final int TOP = 40;
    private static final int ROW = 19;
    private static final int LABEL_COLOR = 0xFFDCE070;

    /** The game, through which the number drawing and the score find the hero. */
    private final GameController controller;

    public AttributePanel(GameController controller) {
        this.controller = controller;
        this.setSize(WIDTH, 342);
        // Called after setSize so the 40 pixels it adds go below the 342 set here. Setting the
        // size later would drop them.
        ScoreClient.resizeProperties(this);
        this.setMovable(true);
        this.setVisible(false);
        // Below the 40-pixel top bar, where the game's left-hand windows open (PlayerProfilePanel,
        // AshShopPanel); the bag opens beside it.
        this.setLocation(0, 40);
        this.add(ActionButton.create(2, "关闭", "close", this, WIDTH - 56, 6, 44, 19));
        for (int type = 1; type <= 3; type++) {
            // There is one "+" for each primary attribute, on rows 4 to 6. Type 1 gets y = 40 + 4
            // * 19 - 2 = 114. The command "stat1" to "stat3" carries the type.
            this.add(ActionButton.create(2, "+", "stat" + type, this, WIDTH - 40, TOP + (type + 3) * ROW - 2, 19, 17));
        }
    }

    public final void actionPerformed(ActionEvent event) {
        if ("close".equals(event.getActionCommand())) {
            this.setVisible(false);
        } else if (this.controller.getPlayer().points > 0) {
            // Message 518 carries the attribute's type (1 strength, 2 dexterity, 3 wisdom, as in
            // paintTo): this project's choice. The point is applied here, as no message carries the
            // attributes after the hero's (5); the server's 518 answer sets the points left.
            Hero hero = this.controller.getPlayer();
            // The digit after "stat" is the type, so "stat2" gives 2. Any type other than 1 or 2
            // raises wisdom.
            int type = event.getActionCommand().charAt(4) - '0';
            // The point is spent here before sending, so the window shows the new values at the
            // next paint.
            hero.points--;
            if (type == 1) {
                hero.strength++;
            } else if (type == 2) {
                hero.dexterity++;
            } else {
                hero.wisdom++;
            }
            // Recomputes the derived combat stats from the raised attribute.
            hero.refresh();
            this.controller.getServer().sendStat(type);
        }
    }

    private int label(RenderCanvas canvas, int row, String text) {
        int y = TOP + row * ROW;
        canvas.drawString(text, LABEL_X, y, LABEL_COLOR);
        return y;
    }

    /** One number with its attribute type's display bonuses; returns its width. */
    private int number(RenderCanvas canvas, int value, int x, int y, int type) {
        return EquipmentGrowthClient.drawAttributeNumber(canvas, value, x, y, this, type);
    }

    /** Two numbers joined by a separator, e.g. "10-20" or "300/320". */
    private void pair(RenderCanvas canvas, int row, String text, int first, int firstType,
            String separator, int second, int secondType) {
        int y = this.label(canvas, row, text);
        // x is where the first number ends. The separator goes 2 pixels after it and the second
        // number 10 pixels after it.
        int x = VALUE_X + this.number(canvas, first, VALUE_X, y, firstType);
        canvas.drawString(separator, x + 2, y, 0xFFFFFFFF);
        this.number(canvas, second, x + 10, y, secondType);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "人物属性", this.getWidth(), this.getHeight());
        Hero hero = this.controller.getPlayer();
        int y = this.label(canvas, 0, "职业");
        // A class index outside ClassNames.NAMES leaves the value blank.
        if (hero.classIndex >= 0 && hero.classIndex < ClassNames.NAMES.length) {
            canvas.drawString(ClassNames.NAMES[hero.classIndex], VALUE_X, y, 0xFFFFFFFF);
        }
        GameContext.drawNumber(canvas, hero.level, VALUE_X, this.label(canvas, 1, "等级"));
        y = this.label(canvas, 2, "生命");
        // Current life and mana are drawn plain. Only the maxima get the display bonuses of types
        // 10 and 11.
        int x = VALUE_X + GameContext.drawNumber(canvas, hero.hp, VALUE_X, y);
        canvas.drawString("/", x + 2, y, 0xFFFFFFFF);
        this.number(canvas, hero.maxHp, x + 10, y, 10);
        y = this.label(canvas, 3, "魔法");
        x = VALUE_X + GameContext.drawNumber(canvas, hero.mana, VALUE_X, y);
        canvas.drawString("/", x + 2, y, 0xFFFFFFFF);
        this.number(canvas, hero.maxMana, x + 10, y, 11);
        this.number(canvas, hero.strength, VALUE_X, this.label(canvas, 4, "强壮"), 1);
        this.number(canvas, hero.dexterity, VALUE_X, this.label(canvas, 5, "敏捷"), 2);
        this.number(canvas, hero.wisdom, VALUE_X, this.label(canvas, 6, "智慧"), 3);
        this.pair(canvas, 7, "物理攻击", hero.minAttack, 4, "-", hero.maxAttack, 5);
        this.pair(canvas, 8, "魔法攻击", hero.minMagic, 6, "-", hero.maxMagic, 7);
        this.number(canvas, hero.defense, VALUE_X, this.label(canvas, 9, "物理防御"), 8);
        this.number(canvas, hero.resistance, VALUE_X, this.label(canvas, 10, "魔法防御"), 9);
        this.number(canvas, hero.hit, VALUE_X, this.label(canvas, 11, "命中"), 12);
        this.number(canvas, hero.evade, VALUE_X, this.label(canvas, 12, "闪避"), 13);
        y = this.label(canvas, 13, "攻击距离");
        GameContext.drawNumber(canvas, hero.attackRange, VALUE_X, y);
        // The free points share the 攻击距离 row. The label is at x 124 and the number at 164, under
        // the "+" buttons' column.
        canvas.drawString("点数", WIDTH - 80, y, LABEL_COLOR);
        GameContext.drawNumber(canvas, hero.points, WIDTH - 40, y);
        ScoreClient.drawProperties(this, canvas);
        super.paintTo(canvas);
    }
}
