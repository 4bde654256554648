/*
 * Shows a six-card summoning window driven by status packets: handle parses a STATUS packet, then
 * on the event thread show reuses or creates one panel per root and passes the data to accept,
 * which maps the server phase onto a local state. Pressing the button sends DRAW; while spinning,
 * an 80 ms Swing timer cycles the highlighted card and, once the reported duration has passed,
 * sends FINISH once and waits. A later status with phase 2 reveals the result card, and hiding the
 * panel mid-spin sends CANCEL; each outgoing packet carries only the current nonce.
 */
package game;

import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;
import app.util.PacketBuffer;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

public final class DivineBeastPanel extends BasePanel implements ActionListener {
    public static final String MARKER = "ANYING_DIVINE_BEAST_SUMMON_PANEL_V2";
    public static final int STATUS = 3561, DRAW = 3562, FINISH = 3563, CANCEL = 3564;

    public static final int WIDTH = 500, HEIGHT = 430;
    /**
     * Local display states; the server's phases 0 to 3 arrive in Data.phase and accept maps them
     * onto these.
     */
    private static final int IDLE = 0, SPIN = 1, WAITING = 2, DECEL = 3, REVEAL = 4, FAILED = 5;
    private static final int GOLD = 0xFFDCE070, CYAN = 0xFF1FB8FF, WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFF8A8A8A;
    /**
     * Maps each root to a WeakReference of its panel, so the map entry alone does not keep the
     * panel alive.
     */
    private static final Map PANELS = new WeakHashMap();
    private final Object root;
    private final Timer timer;
    private final java.awt.Component close;
    private final ActionButton summon;
    private Data data;
    /**
     * current is the highlighted card, target the result card or -1 for none, tick counts timer
     * steps and preview is the sprite animation step from 0 to 19.
     */
    private int state, current, target = -1, tick, decel, preview;
    private boolean waiting, finishSent;
    private long started;
    private String message = "持有神兽召唤石即可获得一枚神兽蛋。";
    /**
     * Records per card whether its preview sprite has already been requested.
     */
    private final boolean[] requested = new boolean[6];

    private DivineBeastPanel(Object root) {
        // setVisible runs here before timer is assigned, which is why setVisible checks timer for
        // null.
        this.root = root; setMovable(true); setBounds(0, 40, WIDTH, HEIGHT); setVisible(false);
        close = addClose();
        summon = GoldButtons.create(2, "召唤神兽", "summon", this, 190, 402, 120, 22);
        add(summon);
        timer = new Timer(80, new ActionListener() {
            @Override public void actionPerformed(ActionEvent event) { advance(); }
        });
        update();
    }

    private java.awt.Component addClose() {
        try {
            Constructor constructor = Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor();
            constructor.setAccessible(true);
            java.awt.Component component = (java.awt.Component) constructor.newInstance();
            component.setBounds(WIDTH - 23, 7, 15, 15); add(component); return component;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding while a draw is in flight tells the server to cancel that nonce; state is still
        // IDLE during construction, so the constructor's call sends nothing.
        if (!visible && isVisible() && (state == SPIN || state == WAITING) && data != null) {
            PacketBuffer out = new PacketBuffer(); out.writeInt(data.nonce);
            PetClient.sendPacket(root, CANCEL, out);
        }
        super.setVisible(visible);
        if (timer != null) {
            if (visible) timer.start();
            else timer.stop();
        }
    }

    public static boolean handle(final Object root, int opcode, Object packet) {
        if (opcode != STATUS) return false;
        try {
            // Parsing happens on the calling thread and only the UI work is queued; a malformed
            // packet is logged and still reported as handled.
            final Data parsed = read((PacketBuffer) packet);
            EventQueue.invokeLater(new Runnable() {
                public void run() { show(root, parsed); }
            });
        } catch (Exception error) { error.printStackTrace(); }
        return true;
    }

    static Data read(PacketBuffer in) {
        Data parsed = new Data();
        parsed.nonce = in.readInt(); parsed.phase = in.readInt(); parsed.stones = in.readInt();
        parsed.result = in.readInt(); parsed.message = in.readString(); parsed.duration = in.readInt();
        int count = in.readInt();
        // Requires exactly six beasts, a duration of exactly 4000 ms, a nonzero nonce for phase 1
        // and a result index from 0 to 5 for phase 2; result -1 is accepted in the other phases.
        if (count != 6 || parsed.phase < IDLE || parsed.phase > 3
                || parsed.duration != 4000 || parsed.stones < 0
                || parsed.result < -1 || parsed.result >= 6
                || (parsed.phase == SPIN && parsed.nonce == 0)
                || (parsed.phase == 2 && parsed.result < 0))
            throw new IllegalArgumentException("神兽召唤消息无效");
        parsed.beasts = new Beast[6];
        for (int i = 0; i < parsed.beasts.length; i++) {
            Beast beast = new Beast(); beast.id = in.readInt(); beast.name = in.readString();
            beast.image = in.readInt();
            // Beast ids must run consecutively, so the card at index 3 must carry 60000204.
            if (beast.id != 60000201 + i || beast.name.length() == 0 || beast.image < 0)
                throw new IllegalArgumentException("神兽资料无效");
            parsed.beasts[i] = beast;
        }
        if (in.remaining() != 0) throw new IllegalArgumentException("神兽召唤消息多余数据");
        return parsed;
    }

    private static void show(Object root, Data parsed) {
        try {
            Object parent = PetPanel.call(root, "getContext");
            if (!(parent instanceof Container)) return;
            WeakReference cached = (WeakReference) PANELS.get(root);
            DivineBeastPanel panel = cached == null ? null : (DivineBeastPanel) cached.get();
            // A new panel is built when the old one was collected or sits in a different
            // container, and it is inserted at index 0 of the context.
            if (panel == null || panel.getParent() != parent) {
                panel = new DivineBeastPanel(root);
                ((Container) parent).add(panel, 0); PANELS.put(root, new WeakReference(panel));
            }
            panel.accept(parsed); panel.setVisible(true); panel.bringToFront(); panel.repaint();
        } catch (Exception error) { error.printStackTrace(); }
    }

    private void accept(Data parsed) {
        data = parsed;
        // An empty server message keeps the text already shown.
        message = parsed.message.length() == 0 ? message : parsed.message;
        if (parsed.phase == IDLE) { waiting = false; finishSent = false; state = IDLE; current = 0; target = -1; }
        else if (parsed.phase == SPIN) { waiting = true; finishSent = false; state = SPIN; started = System.nanoTime(); decel = 0; tick = 0; target = -1; }
        else if (parsed.phase == 2) { waiting = false; finishSent = true; target = parsed.result; current = target; state = REVEAL; decel = 0; }
        else { waiting = false; finishSent = false; state = FAILED; target = -1; }
        update();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Ignores clicks while a request is pending or before a status with a nonzero nonce has
        // arrived.
        if (!"summon".equals(event.getActionCommand()) || waiting || data == null
                || data.nonce == 0) return;
        if (data.stones <= 0) { message = "神兽召唤石不足。"; repaint(); return; }
        PacketBuffer out = new PacketBuffer(); out.writeInt(data.nonce);
        // waiting follows whether the send succeeded, so a failed send leaves the panel unblocked
        // and shows the failure text.
        waiting = PetClient.sendPacket(root, DRAW, out);
        if (waiting) {
            state = SPIN; finishSent = false; started = System.nanoTime();
            target = -1; decel = 0; tick = 0; message = "正在开启六道灵契……";
        } else {
            state = FAILED; message = "召唤请求未发送，请重新打开页面。";
        }
        update(); repaint();
    }

    static int nextIndex(int value) { return (value + 1) % 6; }
    static int percentage(long elapsedMillis) {
        // Progress against the fixed 4000 ms that read enforces, clamped to 0..100; 2000 ms gives
        // 50 and 5000 ms gives 100.
        return (int) Math.max(0, Math.min(100, elapsedMillis * 100L / 4000L));
    }

    private long elapsed() { return (System.nanoTime() - started) / 1000000L; }

    private void advance() {
        preview = (preview + 1) % 20;
        tick++;
        if (state == SPIN || state == WAITING) {
            // The highlight moves on every second tick, so every 160 ms at the 80 ms timer,
            // wrapping from card 5 to card 0.
            if ((tick & 1) == 0) current = nextIndex(current);
            // finishSent limits FINISH to once per spin, and it is sent only while the last status
            // reported phase 1.
            if (!finishSent && data != null && data.phase == SPIN
                    && elapsed() >= data.duration) {
                finishSent = true; state = WAITING;
                message = "灵契已成，正在揭晓神兽蛋……";
                PacketBuffer out = new PacketBuffer(); out.writeInt(data.nonce);
                if (!PetClient.sendPacket(root, FINISH, out)) {
                    state = FAILED; waiting = false;
                    message = "完成请求未发送，请重新交谈并核对背包。";
                    update();
                }
            }
        } else if (state == DECEL) {
            decel++; int interval = 2 + decel / 8;
            if (decel % interval == 0) current = nextIndex(current);
            if (decel >= 24) { current = target; state = REVEAL; waiting = false; update(); }
        }
        repaint();
    }

    /**
     * Counts a pending request as well as the spin and wait states, so close and summon stay
     * disabled until a status arrives or a send fails.
     */
    private boolean busy() { return waiting || state == SPIN || state == WAITING || state == DECEL; }

    private void update() {
        boolean enabled = !busy();
        close.setEnabled(enabled);
        // Summon also needs a nonce and at least one stone from the last status.
        summon.setEnabled(enabled && data != null && data.nonce != 0 && data.stones > 0);
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "神兽召唤", WIDTH, HEIGHT);
        if (data != null) for (int i = 0; i < 6; i++) drawCard(canvas, i, data.beasts[i]);
        int percent = state == SPIN || state == WAITING ? percentage(elapsed())
                : state == DECEL || state == REVEAL ? 100 : 0;
        JarPanel.drawNativeBar(canvas, 14, 345, 472, percent);
        center(canvas, state == SPIN ? "召唤中 " + percent + "%"
                : state == WAITING ? "正在揭晓…"
                : state == DECEL ? "灵契回应…"
                : state == REVEAL ? "神兽蛋已进入背包" : "等待召唤", 14, 350, 472, WHITE);
        canvas.drawString("神兽召唤石：" + (data == null ? 0 : data.stones), 18, 371,
                data != null && data.stones > 0 ? CYAN : MUTED);
        center(canvas, message, 16, 387, 468,
                state == REVEAL ? GOLD : state == FAILED ? 0xFFFF0000 : WHITE);
        super.paintTo(canvas);
    }

    private void drawCard(RenderCanvas canvas, int index, Beast beast) {
        // Cards form three columns and two rows; index 4 is column 1, row 1, so it is drawn at x
        // 174, y 192.
        int col = index % 3, row = index / 3, x = 14 + col * 160, y = 42 + row * 150;
        int w = 152, h = 140;
        PetPanel.nativeBox(canvas, x, y, w, h, 0x48000000);
        border(canvas, x, y, w, h, index == current && (state == SPIN || state == WAITING || state == DECEL)
                ? ((tick & 1) == 0 ? GOLD : WHITE)
                : state == REVEAL && index == target ? GOLD : 0xFF684434);
        // The second argument is true only on the first draw of each card.
        Sprite sprite = PetPanel.previewSprite(beast.image, !requested[index]);
        requested[index] = true;
        if (sprite != null) {
            boolean small = PetPanel.isSmallMonster(beast.image);
            int frame = small ? 60 : 150, size = small ? 60 : 82, cols = small ? 10 : 4;
            // Frames are 60 px for small monsters and 150 px otherwise, cropped to a centered 60
            // or 82 px square from frame row 4; for a large sprite at preview 13, column 6 % 4 = 2
            // gives sourceX 300 + 34 = 334 and sourceY 634.
            int sourceX = (preview / 2 % cols) * frame + (frame - size) / 2;
            int sourceY = 4 * frame + (frame - size) / 2;
            canvas.drawSpriteRegion(sprite, x + (w - size) / 2, y + 9, sourceX, sourceY, size, size);
        }
        center(canvas, beast.name, x + 4, y + 108, w - 8, index == current ? GOLD : WHITE);
        center(canvas, "回应概率 16.67%", x + 4, y + 125, w - 8, MUTED);
    }

    private static void border(RenderCanvas canvas, int x, int y, int w, int h, int color) {
        canvas.drawLine(x, y, x + w - 1, y, color);
        canvas.drawLine(x, y + h - 1, x + w - 1, y + h - 1, color);
        canvas.drawLine(x, y, x, y + h - 1, color);
        canvas.drawLine(x + w - 1, y, x + w - 1, y + h - 1, color);
    }

    private static void center(RenderCanvas canvas, String text, int x, int y, int width, int color) {
        if (text == null) text = "";
        // Centers by splitting the width left over after measuring the text; null prints as empty.
        canvas.drawString(text, x + (width - TextLabel.measureText(text)) / 2, y, color);
    }

    public static final class Beast { public int id, image; public String name; }
    public static final class Data {
        public int nonce, phase, stones, result, duration; public String message;
        public Beast[] beasts;
    }
}
