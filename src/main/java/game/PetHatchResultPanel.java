/*
 * Displays the outcome of a hatch or contract request in a tall draggable window, keeping one
 * cached panel per root in the same way as the hatch panel. show stores a success flag, a title,
 * the message and optional pet data. paintTo then lays these out from top to bottom: the message
 * wrapped in green or red, followed, when pet data is present, by name, quality, score, growth,
 * five aptitudes and six skills. The close button only hides the panel.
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

public final class PetHatchResultPanel extends BasePanel implements ActionListener {
    private static final Map PANELS = new WeakHashMap();
    private static final int PANEL_X = 0;
    private static final int PANEL_Y = 100;
    private static final int WIDTH = 230;
    private static final int HEIGHT = 380;
    private static final int WHITE = -1;
    private static final int GREEN = -16711936;
    private static final int RED = -65536;
    private static final int MESSAGE_X = 20;
    private static final int MESSAGE_Y = 45;
    private static final int MESSAGE_LINE_HEIGHT = 19;
    private static final int MESSAGE_CHARS_PER_LINE = 16;

    private boolean success;
    private String title;
    private String message;
    private PetClient.TokenData token;

    private PetHatchResultPanel() {
        setMovable(true);
        setVisible(false);
        setBounds(PANEL_X, PANEL_Y, WIDTH, HEIGHT);
        add(GoldButtons.create(2, "确定", "close", this, 86, 357, 58, 19));
    }

    static synchronized void show(Object root, boolean ok, String msg, PetClient.TokenData data) {
        try {
            Object base = PetPanel.call(root, "getContext");
            if (!(base instanceof Container)) {
                return;
            }
            Container parent = (Container) base;
            WeakReference cached = (WeakReference) PANELS.get(root);
            PetHatchResultPanel panel = cached == null ? null : (PetHatchResultPanel) cached.get();
            if (panel == null || panel.getParent() != parent) {
                panel = new PetHatchResultPanel();
                parent.add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            panel.setLocation(PANEL_X, PANEL_Y);
            panel.success = ok;
            // Messages containing 契约 get the contract-result title. All other messages, including
            // null, get the hatch-result title.
            panel.title = msg != null && msg.indexOf("契约") >= 0
                    ? "宠物契约结果" : "宠物孵化结果";
            panel.message = msg;
            panel.token = data;
            panel.setVisible(true);
            panel.bringToFront();
            panel.repaint();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if ("close".equals(event.getActionCommand())) {
            setVisible(false);
        }
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, title == null ? "宠物孵化结果" : title, getWidth(), getHeight());
        int messageLines = drawWrappedMessage(canvas, message, success ? GREEN : RED);
        if (token != null) {
            // Pet lines start at y 74 and move down one line height for each extra message line; a
            // three-line message puts the first pet line at 74 + 2 * 19 = 112.
            int y = 74 + Math.max(0, messageLines - 1) * MESSAGE_LINE_HEIGHT;
            draw(canvas, "宠物：" + token.name, y);
            y += MESSAGE_LINE_HEIGHT;
            draw(canvas, "品质：" + PetClient.qualityName(token.quality), y);
            y += MESSAGE_LINE_HEIGHT;
            draw(canvas, "品质评分：" + PetClient.displayScore(token.qualityScore, token.skillRoots), y);
            y += MESSAGE_LINE_HEIGHT;
            draw(canvas, "成长：" + token.growth, y);
            y += MESSAGE_LINE_HEIGHT;
            draw(canvas, "攻击资质：" + token.attackApt, y);
            y += MESSAGE_LINE_HEIGHT;
            draw(canvas, "防御资质：" + token.defenseApt, y);
            y += MESSAGE_LINE_HEIGHT;
            draw(canvas, "生命资质：" + token.lifeApt, y);
            y += MESSAGE_LINE_HEIGHT;
            draw(canvas, "法力资质：" + token.manaApt, y);
            y += MESSAGE_LINE_HEIGHT;
            draw(canvas, "速度资质：" + token.speedApt, y);
            y += MESSAGE_LINE_HEIGHT;
            // Skills fill a two-column grid, with even indices at x 20 and odd ones at x 125 over
            // three rows. skillNames must hold at least six entries, and null or empty names show
            // as 无.
            for (int i = 0; i < 6; i++) {
                String skill = token.skillNames[i];
                canvas.drawString("技能" + (i + 1) + "：" + (skill == null || skill.length() == 0 ? "无" : skill),
                        MESSAGE_X + (i % 2) * 105, y + (i / 2) * MESSAGE_LINE_HEIGHT, WHITE);
            }
        }
        super.paintTo(canvas);
    }

    private static void draw(RenderCanvas canvas, String text, int y) {
        canvas.drawString(text, MESSAGE_X, y, WHITE);
    }

    private static int drawWrappedMessage(RenderCanvas canvas, String text, int color) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        // Wraps by a fixed character count rather than pixel width. A 40-character message gives
        // (40 + 15) / 16 = 3 lines of 16, 16 and 8 characters at y 45, 64 and 83.
        int lines = (text.length() + MESSAGE_CHARS_PER_LINE - 1) / MESSAGE_CHARS_PER_LINE;
        for (int i = 0; i < lines; i++) {
            int start = i * MESSAGE_CHARS_PER_LINE;
            int end = Math.min(text.length(), start + MESSAGE_CHARS_PER_LINE);
            canvas.drawString(text.substring(start, end), MESSAGE_X, MESSAGE_Y + i * MESSAGE_LINE_HEIGHT,
                    color);
        }
        // paintTo uses the line count to push the pet details below the message. A null or empty
        // message returns 0 and draws nothing.
        return lines;
    }
}
