package game;

import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.panel.GameContext;
import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

/**
 * The jar-opening window, opened by the jar message that JarClient decodes: phase 1 shows the
 * previews and spins through them for the message's duration, then sends FINISH with the nonce;
 * phase 2 shows the result; phase 3 shows the message (a failure). Its progress bar is also drawn
 * by the divine-beast summoning window.
 */
public final class JarPanel extends BasePanel {
    /**
     * The message codes are this project's choice (the client's code does not show them), next to
     * the divine-beast window's 3561-3564: 3751 the jar message, 3752 FINISH (i32 nonce).
     */
    public static final int STATUS = 3751, FINISH = 3752;
    public static final int WIDTH = 360, HEIGHT = 200;
    private static final int SPIN = 1, RESULT = 2, FAILED = 3, WAITING = 4;
    private static final int GOLD = 0xFFDCE070, WHITE = 0xFFFFFFFF;
    private static final Map PANELS = new WeakHashMap();
    private final Object root;
    private final Timer timer;
    private final Component close;
    private JarClient.Data data;
    private int state, current;
    private long started;

    private JarPanel(Object root) {
        // super.setVisible runs here before the timer exists, hence the null check in setVisible.
        this.root = root; setMovable(true); setBounds(0, 40, WIDTH, HEIGHT); setVisible(false);
        try {
            // CloseButton is made through its no-argument constructor; if that fails, the panel
            // cannot be built.
            Constructor constructor = Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor();
            constructor.setAccessible(true);
            close = (Component) constructor.newInstance();
        } catch (Exception e) { throw new IllegalStateException(e); }
        close.setBounds(WIDTH - 23, 7, 15, 15); add(close);
        timer = new Timer(80, new ActionListener() {
            public void actionPerformed(ActionEvent event) { advance(); }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The timer ticks only while the window is shown.
        if (timer != null) { if (visible) timer.start(); else timer.stop(); }
    }

    /** Takes the jar message (STATUS); a malformed one is printed and still taken. */
    public static boolean handle(final Object root, int protocol, Object payload) {
        if (protocol != STATUS) return false;
        try {
            final JarClient.Data parsed = JarClient.read(payload);
            // Parsed on the calling thread, shown on the event thread; a parse error is printed
            // and the message is still reported as handled.
            EventQueue.invokeLater(new Runnable() {
                public void run() { show(root, parsed); }
            });
        } catch (Exception error) { error.printStackTrace(); }
        return true;
    }

    private static void show(Object root, JarClient.Data parsed) {
        try {
            Object parent = PetPanel.call(root, "getContext");
            if (!(parent instanceof Container)) return;
            WeakReference cached = (WeakReference) PANELS.get(root);
            JarPanel panel = cached == null ? null : (JarPanel) cached.get();
            // A new panel is made when none is cached, the old one was collected, or the context
            // changed; index 0 puts it on top.
            if (panel == null || panel.getParent() != parent) {
                panel = new JarPanel(root);
                ((Container) parent).add(panel, 0); PANELS.put(root, new WeakReference(panel));
            }
            // Phases 2 and 3 keep the previews of the phase 1 they answer.
            if (parsed.phase != SPIN && panel.data != null) parsed.previews = panel.data.previews;
            // Progress is timed from this message's arrival.
            panel.data = parsed; panel.state = parsed.phase; panel.started = System.nanoTime();
            // The window cannot be closed while spinning.
            panel.close.setEnabled(parsed.phase != SPIN);
            panel.setVisible(true); panel.bringToFront(); panel.repaint();
        } catch (Exception error) { error.printStackTrace(); }
    }

    private long elapsed() { return (System.nanoTime() - started) / 1000000L; }

    private void advance() {
        // Each 80 ms tick moves the previews one step.
        if (state != SPIN && state != WAITING) return;
        current++;
        // duration is in milliseconds, like elapsed(). The state changes before sending, so FINISH
        // goes out once.
        if (state == SPIN && elapsed() >= data.duration) {
            state = WAITING;
            PacketBuffer out = new PacketBuffer(); out.writeInt(data.nonce);
            // An unsent FINISH turns into a failure that can be closed.
            if (!PetClient.sendPacket(root, FINISH, out)) { state = FAILED; data.message = "开罐请求未发送，请重新打开。"; }
            close.setEnabled(state == FAILED);
        }
        repaint();
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "开罐", WIDTH, HEIGHT);
        Object[] previews = data == null ? new Object[0] : data.previews;
        Object shown = state == RESULT ? data.result : previews.length == 0 ? null : previews[current % previews.length];
        // Nine slots centred on the shown item; the centre one is framed.
        for (int i = -4; i <= 4 && previews.length > 0; i++) {
            // Slot x runs 19 to 307 in steps of 36; the centre slot at 163 sits inside the gold
            // frame at 161.
            int x = 163 + i * 36;
            GameContext.drawSlot(canvas, x, 50);
            // The second modulo keeps the index non-negative: current 0, i -4, 3 previews: -4 % 3
            // = -1, +3 = 2.
            Object item = i == 0 ? shown : previews[((current + i) % previews.length + previews.length) % previews.length];
            // With the result shown, only the centre slot is drawn.
            if (state != RESULT || i == 0) PetHatchPanel.drawItem(canvas, item, x + 2, 51);
        }
        canvas.drawFrame(161, 48, 30, 30, GOLD);
        center(canvas, shown == null ? "" : RewardClient.name(shown), 88, state == RESULT ? GOLD : WHITE);
        // Elapsed 1500 of a 3000 ms duration gives 50; while waiting it stays at 100.
        int percent = state == SPIN || state == WAITING ? (int) Math.min(100L, elapsed() * 100L / data.duration) : state == RESULT ? 100 : 0;
        drawNativeBar(canvas, 14, 115, WIDTH - 28, percent);
        center(canvas, state == SPIN ? "开罐中 " + percent + "%" : state == WAITING ? "正在揭晓…" : state == RESULT ? "物品已进入背包" : "", 120, WHITE);
        center(canvas, data == null ? "" : data.message, 150, state == FAILED ? 0xFFFF0000 : WHITE);
        super.paintTo(canvas);
    }

    private static void center(RenderCanvas canvas, String text, int y, int color) {
        canvas.drawString(text, (WIDTH - TextLabel.measureText(text)) / 2, y, color);
    }

    /** A 10-pixel progress bar: dark track, gold fill for {@code percent} (clamped to 0..100). */
    public static void drawNativeBar(RenderCanvas canvas, int x, int y, int width, int percent) {
        int clamped = Math.max(0, Math.min(100, percent));
        canvas.shadeRect(x, y, width, 10, 0xFF101418);
        // Width 332 at 50% fills (330 x 50) / 100 = 165 pixels.
        canvas.shadeRect(x + 1, y + 1, (width - 2) * clamped / 100, 8, 0xFFE0B040);
        canvas.drawFrame(x, y, width, 10, 0xFF8C7850);
    }
}
