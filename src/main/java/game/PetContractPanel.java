/*
 * Shows a confirmation window with a pet token's name, quality, score, growth, five aptitudes and
 * six skill names, then forwards the player's choice. show() keeps one panel per game root in a
 * weak map and creates a new one when the cached panel was collected or sits in another container.
 * It stores the root, token, inventory slot and goods id that actionPerformed later passes to
 * PetClient.confirmContract.
 */
package game;

import app.ui.panel.GameContext;

import app.ui.BasePanel;
import app.ui.RenderCanvas;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class PetContractPanel extends BasePanel implements ActionListener {

    /**
     * Weak keys plus WeakReference values, so neither the game root nor its panel is kept alive by
     * this cache.
     */
    private static final Map PANELS = new WeakHashMap();
    private static final int PANEL_X = 0;
    private static final int PANEL_Y = 100;
    private static final int WIDTH = 230;
    private static final int HEIGHT = 380;
    private static final int TEXT_X = 20;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GOLD = 0xFFDCE070;

    private Object gameRoot;
    private PetClient.TokenData token;
    private int slot;
    private int goodsId;

    private PetContractPanel() {
        setMovable(true);
        setVisible(false);
        setBounds(PANEL_X, PANEL_Y, WIDTH, HEIGHT);
        add(GoldButtons.create(2, "确定",
                "confirm", this, 80, 357, 44, 19));
        add(GoldButtons.create(2, "取消",
                "cancel", this, 126, 357, 44, 19));
    }

    /**
     * Static and synchronized so concurrent calls cannot create two panels for one root; errors
     * are printed and the window stays as it was.
     */
    static synchronized void show(Object gameRoot, PetClient.TokenData token, int slot, int goodsId) {
        try {
            Object parent = PetPanel.call(gameRoot, "getContext");
            if (!(parent instanceof Container)) {
                return;
            }
            Container container = (Container) parent;
            WeakReference cached = (WeakReference) PANELS.get(gameRoot);
            PetContractPanel panel = cached == null ? null : (PetContractPanel) cached.get();
            if (panel == null || panel.getParent() != container) {
                panel = new PetContractPanel();
                container.add(panel, 0);
                PANELS.put(gameRoot, new WeakReference(panel));
            }
            // Resets the position each time, so a window the player dragged away reopens at (0,
            // 100).
            panel.setLocation(PANEL_X, PANEL_Y);
            panel.gameRoot = gameRoot;
            panel.token = token;
            panel.slot = slot;
            panel.goodsId = goodsId;
            panel.setVisible(true);
            panel.bringToFront();
            panel.repaint();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides before confirming; commands other than cancel and confirm are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if ("cancel".equals(command)) {
            setVisible(false);
            return;
        }
        if ("confirm".equals(command)) {
            setVisible(false);
            PetClient.confirmContract(gameRoot, slot, goodsId);
        }
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "宠物契约确认", getWidth(), getHeight());
        // With no token only the window frame and the two buttons are drawn.
        if (token != null) {
            // Nine detail lines start at y 45, 19 px apart, leaving y at 216 for the skill grid.
            int y = 45;
            draw(canvas, "宠物：" + token.name, y);
            y += 19;
            draw(canvas, "品质：" + PetClient.qualityName(token.quality), y);
            y += 19;
            draw(canvas, "品质评分：" + PetClient.displayScore(token.qualityScore,
                    token.skillRoots), y);
            y += 19;
            draw(canvas, "成长：" + token.growth, y);
            y += 19;
            draw(canvas, "攻击资质：" + token.attackApt, y);
            y += 19;
            draw(canvas, "防御资质：" + token.defenseApt, y);
            y += 19;
            draw(canvas, "生命资质：" + token.lifeApt, y);
            y += 19;
            draw(canvas, "法力资质：" + token.manaApt, y);
            y += 19;
            draw(canvas, "速度资质：" + token.speedApt, y);
            y += 19;
            // Six skills in two columns 105 px apart and three rows; token.skillNames needs at
            // least six entries, and null or empty names show a placeholder.
            for (int i = 0; i < 6; i++) {
                String skill = token.skillNames[i];
                int column = i % 2;
                int row = i / 2;
                canvas.drawString("技能" + (i + 1) + "："
                                + (skill == null || skill.length() == 0 ? "无" : skill),
                        TEXT_X + column * 105, y + row * 19, WHITE);
            }
            canvas.drawString("契约后永久绑定当前角色", TEXT_X, 302, GOLD);
            canvas.drawString("进入待命，不自动出战", TEXT_X, 321, GOLD);
            canvas.drawString("是否确认？", TEXT_X, 340, GOLD);
        }
        super.paintTo(canvas);
    }

    private static void draw(RenderCanvas canvas, String text, int y) {
        canvas.drawString(text, TEXT_X, y, WHITE);
    }
}
