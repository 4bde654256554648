/*
 * Shows reward pools received in packet 3511 in a movable panel, lets the player browse each
 * pool's prizes page by page, and sends draw requests as packet 3512. The static handle routes
 * packets, and show finds or creates one panel per root through a weak map, then either resets it
 * for a fresh open or feeds it a draw reply when a request is outstanding. A 50 ms timer drives
 * tick, which scrolls the prize carousel, runs the spin, and reveals results, while busy() keeps
 * the buttons disabled until that sequence ends. Mouse handlers compute the item under the pointer
 * for drag data and let a click skip the animation.
 */
package game;

import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.ResourceLoader;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.TooltipSource;
import app.util.PacketBuffer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

public final class RewardPanel extends BasePanel implements TooltipSource, Renderable, ActionListener {
    public static final String MARKER = "ANYING_REWARD_PANEL_V1";
    public static final String STAGE_MARKER = "ANYING_REWARD_ANIMATED_CHEST_V2";
    public static final String ART_ARCHIVE = "pak/reward.zip";
    public static final String ART_PATH = "image/reward/treasure-chest.img";
    public static final int WIDTH = 430;
    public static final int HEIGHT = 480;

    /**
     * Display states: IDLE drifts the carousel slowly, SPIN scrolls it with rising speed, ONE
     * shows a single result and TEN shows a grid; tick and busy treat DECEL like a moving state.
     */
    private static final int IDLE = 0;
    private static final int SPIN = 1;
    private static final int DECEL = 2;
    private static final int ONE = 3;
    private static final int TEN = 4;

    /**
     * Carousel geometry: slots sit 48 px apart and the marked center slot is at x 201; hoverAt
     * repeats these numbers, so both places must change together.
     */
    private static final int SLOT_GAP = 48;
    private static final int CENTER_X = 201;
    private static final int CHEST_X = 125;
    private static final int CHEST_Y = 135;
    private static final int STAGE_Y = 104;
    private static final int CAROUSEL_Y = 209;

    /**
     * Maps each root object to a WeakReference of its panel, so neither the key nor the cached
     * panel is kept alive by this map.
     */
    private static final Map PANELS = new WeakHashMap();
    /**
     * Read outside the lock and rechecked inside it in ensureChestArt, so the archive is loaded at
     * most once per class.
     */
    private static volatile boolean artLoadAttempted;
    private static volatile Sprite chestArt;

    private final Object root;
    private final Timer animation;
    private final Component nativeCloseButton;
    private final ActionButton pool0Button;
    private final ActionButton pool1Button;
    private final ActionButton viewButton;
    private final ActionButton backButton;
    private final ActionButton prevButton;
    private final ActionButton nextButton;
    private final ActionButton oneButton;
    private final ActionButton tenButton;

    private RewardClient.Data data;
    private int pool;
    private int page;
    private int state;
    private int slide;
    private int carouselIndex;
    private int tick;
    /**
     * Counts SPIN ticks; results are revealed only after at least 100 ticks, which is 5 seconds at
     * the 50 ms timer rate.
     */
    private int spinTicks;
    private int decelTicks;
    private int revealCount;
    /**
     * Number of prizes asked for by the last draw; acceptDraw treats a reply as valid only when it
     * carries exactly this many results.
     */
    private int requestedCount;
    /**
     * True from a successful send until the next 3511 packet arrives, which show then routes to
     * acceptDraw instead of resetting.
     */
    private boolean waiting;
    private boolean viewing;
    private Object hover;
    /**
     * Results that arrived while the spin is still running; beginReveal moves them into results.
     */
    private Object[] pendingResults = new Object[0];
    private Object[] results = new Object[0];
    private String message = "每次消耗一张对应凭证，奖品直接进入背包。";
    public static final String ANYING_DIVINE_BEAST_SUMMON_ENTRY_V1 = "ANYING_DIVINE_BEAST_SUMMON_ENTRY_V1";
    public static final String MONTHLY_ENTRY = "ANYING_MONTHLY_CARD_CLIENT_ENTRY_V1";

    private RewardPanel(final Object root) {
        this.root = root;
        setMovable(true);
        setBounds(0, 40, WIDTH, HEIGHT);
        setVisible(false);
        // Enabling these masks makes the processMouse* overrides below receive events even though
        // no listeners are registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        nativeCloseButton = addNativeCloseButton();
        pool0Button = button("成长奖池", "pool0", 14, 40, 195, 22);
        pool1Button = button("珍藏奖池", "pool1", 221, 40, 195, 22);
        // The view and back buttons share the same bounds; updateControls shows only one of them,
        // depending on viewing.
        viewButton = button("查看奖池", "view", 315, 75, 101, 19);
        backButton = button("返回抽奖", "back", 315, 75, 101, 19);
        // The page buttons overlap the draw buttons' area, which is safe only because viewing
        // makes each pair visible exclusively.
        prevButton = button("上一页", "prev", 56, 356, 88, 22);
        nextButton = button("下一页", "next", 286, 356, 88, 22);
        oneButton = button("抽取一次", "one", 56, 370, 152, 22);
        tenButton = button("抽取十次", "ten", 222, 370, 152, 22);
        // Fires every 50 ms, giving 20 ticks per second; it runs only while the panel is visible.
        animation = new Timer(50, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                tick();
            }
        });
        updateControls();
    }

    private ActionButton button(final String label, final String command, int x, int y, int width, int height) {
        // The panel is passed as listener, so each button's command string reaches
        // actionPerformed.
        final ActionButton created = GoldButtons.create(2, label, command, this, x, y, width, height);
        add(created);
        return created;
    }

    // Creates the client's own close button through reflection.
    private Component addNativeCloseButton() {
        try {
            final Constructor ctor = Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor();
            ctor.setAccessible(true);
            final Component component = (Component) ctor.newInstance();
            // Places the button at x 407 (430 - 36 + 13), near the top-right corner; if creation
            // fails, the exception escapes the constructor and show's catch prints it.
            component.setBounds(WIDTH - 36 + 13, 7, 15, 15);
            add(component);
            return component;
        } catch (Throwable e) {
            throw new IllegalStateException("无法创建藏宝阁关闭按钮", e);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The constructor's own setVisible(false) runs before animation is assigned, so the timer
        // can still be null here.
        if (animation != null) {
            if (visible) animation.start(); else animation.stop();
        }
        // Clearing hover stops a hidden panel from still offering a stale item through
        // getDragData.
        if (!visible) hover = null;
    }

    public static boolean handle(final Object root, final int packetId, final Object payload) {
        // Other panels get the packet first; only 3511 belongs to this panel.
        if (MonthlyCardPanel.handle(root, packetId, payload)) return true;
        if (DivineBeastPanel.handle(root, packetId, payload)) return true;
        if (AshShopPanel.handle(root, packetId, payload)) return true;
        // A 3511 packet is consumed even if parsing fails, because the method returns true after
        // the catch.
        if (packetId != 3511) return false;
        try {
            // Parsing happens on the calling thread, while show is deferred to the AWT event queue
            // so that all component changes occur on the event thread.
            final RewardClient.Data data = RewardClient.read(payload);
            if (root != null) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() { show(root, data); }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reuses the cached panel only while it is still attached to the current context container;
     * otherwise it builds a new panel and adds it at index 0, placing it in front of its siblings.
     */
    private static void show(final Object root, final RewardClient.Data data) {
        try {
            final Object container = PetPanel.call(root, "getContext");
            if (!(container instanceof Container)) return;
            WeakReference cached = (WeakReference) PANELS.get(root);
            RewardPanel panel = cached == null ? null : (RewardPanel) cached.get();
            if (panel == null || panel.getParent() != container) {
                panel = new RewardPanel(root);
                ((Container) container).add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            // Captured before data is replaced, because it decides whether this packet is a draw
            // reply or a fresh open.
            final boolean waiting = panel.waiting;
            panel.data = data;
            // Keep the selected pool within the received list.
            panel.pool = Math.max(0, Math.min(panel.pool, Math.max(0, data.pools.length - 1)));
            if (waiting) panel.acceptDraw(data); else panel.resetForOpen(data);
            panel.setVisible(true);
            panel.bringToFront();
            panel.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetForOpen(final RewardClient.Data data) {
        waiting = false;
        viewing = false;
        state = IDLE;
        page = 0;
        carouselIndex = 0;
        slide = 0;
        results = pendingResults = new Object[0];
        revealCount = 0;
        requestedCount = 0;
        hover = null;
        message = data.message.length() == 0 ? "每次消耗一张对应凭证，奖品直接进入背包。" : data.message;
        updateControls();
    }

    private void acceptDraw(final RewardClient.Data data) {
        waiting = false;
        // For example, asking for 10 and receiving 0 results counts as a failure: the panel
        // returns to IDLE and shows the server's message or a fallback.
        final boolean accepted = data.results.length == requestedCount;
        if (accepted) {
            pendingResults = data.results;
            message = "宝箱正在开启……";
            // If the spin has already run its 100 ticks, reveal at once; otherwise tick performs
            // the reveal when the count is reached.
            if (spinTicks >= 100) beginReveal();
        } else {
            state = IDLE;
            results = pendingResults = new Object[0];
            requestedCount = 0;
            message = data.message.length() == 0 ? "抽取未完成，请稍后再试。" : data.message;
        }
        updateControls();
    }

    private RewardClient.Pool currentPool() {
        if (data == null || pool < 0 || pool >= data.pools.length) return null;
        return data.pools[pool];
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        final String command = event.getActionCommand();
        if ("close".equals(command)) { setVisible(false); return; }
        // Same test as busy(), applied after close so close still works here; the close button
        // itself, though, is disabled while busy.
        if (waiting || state == SPIN || state == DECEL || (state == TEN && revealCount < results.length)) return;
        if (command.startsWith("pool")) {
            // Takes the digit after "pool" from the command, so "pool1" selects index 1.
            pool = Integer.parseInt(command.substring(4));
            slide = 0;
            carouselIndex = 0;
            page = 0;
            clearResult();
            updateControls();
            repaint();
            return;
        }
        if ("view".equals(command)) {
            viewing = true;
            page = 0;
            hover = null;
            updateControls();
            repaint();
            return;
        }
        if ("back".equals(command)) {
            viewing = false;
            hover = null;
            updateControls();
            repaint();
            return;
        }
        final RewardClient.Pool active = currentPool();
        if ("prev".equals(command) || "next".equals(command)) {
            if (active != null) {
                // Pages hold 7 prizes. With 15 prizes the last page is (15-1)/7 = 2; with 0 prizes
                // Java's truncating division gives (-1)/7 = 0.
                page = Math.max(0, Math.min(page + ("next".equals(command) ? 1 : -1),
                        Math.max(0, (active.prizes.length - 1) / 7)));
                hover = null;
                repaint();
            }
        } else if ("one".equals(command)) draw(1);
        else if ("ten".equals(command)) draw(10);
    }

    private void draw(final int count) {
        final RewardClient.Pool active = currentPool();
        // A nonce of 0 is treated as having no usable session.
        if (active == null || data.nonce == 0) {
            message = "请重新与藏宝使者对话。"; repaint(); return;
        }
        // An inventory count of 0 or more overrides the server's ticket figure; a negative count
        // keeps the previous value.
        final int actualTickets = RewardClient.inventoryTickets(root, active.id);
        if (actualTickets >= 0) active.tickets = actualTickets;
        if (active.tickets < count) {
            message = "对应抽取凭证不足。"; repaint(); return;
        }
        final PacketBuffer buffer = new PacketBuffer();
        // Request body is nonce, pool id, then count, each written with writeInt.
        buffer.writeInt(data.nonce);
        buffer.writeInt(active.id);
        buffer.writeInt(count);
        requestedCount = count;
        pendingResults = results = new Object[0];
        revealCount = 0;
        decelTicks = 0;
        spinTicks = 0;
        // SPIN starts before the send so the animation begins immediately; if sending fails, the
        // lines below undo it.
        state = SPIN;
        waiting = PetClient.sendPacket(root, 3512, buffer);
        message = waiting ? "宝箱正在开启……" : "请求未发送，请重新打开窗口。";
        if (!waiting) {
            state = IDLE;
            requestedCount = 0;
        }
        updateControls();
        repaint();
    }

    private void tick() {
        tick++;
        // The tick counter still advances while viewing, which keeps sparkle phases moving; only
        // the carousel freezes.
        if (viewing) return;
        if (state == IDLE) {
            advance(1);
        } else if (state == SPIN) {
            advance(spinSpeed(spinTicks));
            spinTicks++;
            // Both conditions must hold: a reply may arrive before or after the 100-tick minimum,
            // and whichever comes second triggers the reveal.
            if (pendingResults.length > 0 && spinTicks >= 100) beginReveal();
        } else if (state == DECEL) {
            advance(Math.max(2, 18 - decelTicks / 2));
            decelTicks++;
            if (decelTicks >= 30) beginReveal();
        } else if (state == TEN && revealCount < results.length && tick % 3 == 0) {
            revealCount++;
            if (revealCount == results.length) updateControls();
        }
        // Repaints only the stage rectangle rather than the whole window.
        repaint(10, STAGE_Y, 410, 253);
    }

    /**
     * Quadratic ease-in from 1 to 18 px per tick over 60 ticks (3481 is 59 squared). For example,
     * 30 ticks gives 1 + 900*17/3481 = 1 + 4 = 5, and 59 ticks gives 18.
     */
    static int spinSpeed(final int ticks) {
        if (ticks <= 0) return 1;
        if (ticks >= 60) return 18;
        return 1 + ticks * ticks * 17 / 3481;
    }

    /**
     * Each full 48 px of slide steps carouselIndex back by one with wraparound, so prizes appear
     * to move right. For example, slide 40 + 18 = 58 leaves 10, and index 0 with 8 prizes becomes
     * 7.
     */
    private void advance(final int distance) {
        final RewardClient.Pool active = currentPool();
        if (active == null || active.prizes.length == 0) return;
        slide += distance;
        while (slide >= SLOT_GAP) {
            slide -= SLOT_GAP;
            carouselIndex = (carouselIndex - 1 + active.prizes.length) % active.prizes.length;
        }
    }

    private void beginReveal() {
        results = pendingResults;
        pendingResults = new Object[0];
        slide = 0;
        // Center the carousel on the first result.
        carouselIndex = indexOfResult(results.length == 0 ? null : results[0]);
        // A single result is shown at once; otherwise the grid starts empty and tick reveals it
        // item by item.
        state = results.length == 1 ? ONE : TEN;
        revealCount = state == ONE ? 1 : 0;
        requestedCount = 0;
        message = data == null || data.message.length() == 0 ? "奖品已经进入背包。" : data.message;
        updateControls();
        repaint();
    }

    /**
     * Matches by item id and returns the first prize with that id, or 0 when none matches or no
     * pool is active.
     */
    private int indexOfResult(final Object result) {
        final RewardClient.Pool active = currentPool();
        final int id = PetHatchPanel.itemId(result);
        if (active != null) {
            for (int i = 0; i < active.prizes.length; i++) {
                if (PetHatchPanel.itemId(active.prizes[i].item) == id) return i;
            }
        }
        return 0;
    }

    private void clearResult() {
        state = IDLE;
        results = pendingResults = new Object[0];
        revealCount = 0;
        requestedCount = 0;
        message = "每次消耗一张对应凭证，奖品直接进入背包。";
    }

    private boolean busy() {
        // True while a request is outstanding, the carousel is moving, or a ten-draw grid is not
        // fully revealed.
        return waiting || state == SPIN || state == DECEL || (state == TEN && revealCount < results.length);
    }

    /**
     * Visibility depends only on viewing, and enabled state only on busy, so the two can be
     * changed independently.
     */
    private void updateControls() {
        final boolean busy = busy();
        nativeCloseButton.setEnabled(!busy);
        pool0Button.setEnabled(!busy);
        pool1Button.setEnabled(!busy);
        viewButton.setVisible(!viewing);
        backButton.setVisible(viewing);
        viewButton.setEnabled(!busy);
        backButton.setEnabled(!busy);
        prevButton.setVisible(viewing);
        nextButton.setVisible(viewing);
        prevButton.setEnabled(!busy);
        nextButton.setEnabled(!busy);
        oneButton.setVisible(!viewing);
        tenButton.setVisible(!viewing);
        oneButton.setEnabled(!busy);
        tenButton.setEnabled(!busy);
    }

    @Override
    public void acceptDrop(final TooltipSource source, final int source0, final int source1) {
        // The panel accepts no drops and hands the drag back to its source.
        source.onDragDiscarded();
    }

    @Override
    public void onDragAccepted() {}

    @Override
    public Object getDragData() { return hover; }

    @Override
    public void onDragDiscarded() { hover = null; }

    /**
     * Removes trailing characters until the measured width fits, then removes one more to make
     * room for the ellipsis, keeping at least one character; null becomes an empty string.
     */
    private static String fit(final String source, final int width) {
        if (source == null) return "";
        String text = source;
        while (text.length() > 1 && TextLabel.measureText(text) > width) text = text.substring(0, text.length() - 1);
        return text.length() < source.length() ? text.substring(0, Math.max(1, text.length() - 1)) + "…" : text;
    }

    private static void centered(final RenderCanvas canvas, final String text, final int x, final int y, final int width, final int color) {
        // Text wider than the box gets a negative offset and starts left of x.
        canvas.drawString(text, x + (width - TextLabel.measureText(text)) / 2, y, color);
    }

    @Override
    public void paintTo(final RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "藏宝阁", WIDTH, HEIGHT);
        final RewardClient.Pool active = currentPool();
        canvas.drawString(fit(active == null ? "奖池暂不可用" : active.name + "　凭证：" + ticketCount(active), 275), 18, 78, 0xffffd461);
        if (viewing) drawPool(canvas, active); else drawStage(canvas, active);
        drawMessage(canvas);
        // Runs last, so child buttons are drawn over the custom drawing.
        super.paintTo(canvas);
    }

    /**
     * Called on every paint, so the header follows the inventory; it also overwrites the pool's
     * stored ticket count.
     */
    private int ticketCount(final RewardClient.Pool active) {
        final int actual = RewardClient.inventoryTickets(root, active.id);
        if (actual >= 0) active.tickets = actual;
        return active.tickets;
    }

    private void drawPool(final RenderCanvas canvas, final RewardClient.Pool active) {
        PetPanel.nativeBox(canvas, 10, STAGE_Y, 410, 244, 0x60000000);
        canvas.drawString("奖品（每次随机获得1件）", 24, 111, 0xff8a8a8a);
        canvas.drawString("概率", 366, 111, 0xff8a8a8a);
        if (active == null) return;
        // Clamped again during painting because new data may have shrunk the pool since the page
        // was set.
        page = Math.max(0, Math.min(page, Math.max(0, (active.prizes.length - 1) / 7)));
        for (int i = 0; i < 7; i++) {
            final int index = page * 7 + i;
            if (index >= active.prizes.length) break;
            final RewardClient.Prize prize = active.prizes[index];
            // Rows are 29 px apart starting at y 137; hoverAt's 134 top edge corresponds to the
            // slot drawn at y - 3.
            final int y = 137 + i * 29;
            GameContext.drawSlot(canvas, 22, y - 3);
            PetHatchPanel.drawItem(canvas, prize.item, 24, y - 2);
            canvas.drawString(fit(RewardClient.name(prize.item), 245), 60, y, 0xffffffff);
            final String percent = RewardClient.percent(prize.chance);
            canvas.drawString(percent, 402 - TextLabel.measureText(percent), y, 0xffffd461);
        }
        // Page count rounds up: 15 prizes gives 21/7 = 3 pages, and 0 prizes is shown as 1.
        centered(canvas, (page + 1) + " / " + Math.max(1, (active.prizes.length + 6) / 7), 144, 361, 142, 0xffffffff);
    }

    private void drawStage(final RenderCanvas canvas, final RewardClient.Pool active) {
        PetPanel.nativeBox(canvas, 10, STAGE_Y, 410, 252, 0x50000000);
        // The ten-draw grid uses the stage area, so the chest and sparkles are skipped in TEN.
        if (state != TEN) {
            ensureChestArt();
            if (chestArt != null) canvas.drawSpriteAt(chestArt, CHEST_X, CHEST_Y);
            drawSparkles(canvas);
        }
        final String title = state == SPIN || state == DECEL ? "抽取中" : state == TEN ? "十连抽结果" : state == ONE ? "恭喜获得" : "";
        if (title.length() > 0) centered(canvas, title, 18, 113, 394, state == SPIN || state == DECEL ? 0xffffff00 : 0xff8a8a8a);
        // IDLE, SPIN and DECEL all fall through to the carousel.
        if (state == TEN) drawTen(canvas); else if (state == ONE) drawOne(canvas); else drawCarousel(canvas, active);
    }

    private void drawCarousel(final RenderCanvas canvas, final RewardClient.Pool active) {
        // Slots scroll right by the current slide offset; the center slot is marked.
        if (active == null || active.prizes.length == 0) return;
        GameContext.drawSlot(canvas, CENTER_X, CAROUSEL_Y);
        final int count = active.prizes.length;
        // Draws 11 slots around the center and skips those whose x falls outside 15..398.
        for (int i = -5; i <= 5; i++) {
            final int slotX = CENTER_X + i * SLOT_GAP + slide;
            if (!(slotX >= 15 && slotX <= 398)) continue;
            int prizeIndex = (carouselIndex + i) % count;
            // Java's % keeps the sign, so carouselIndex 0 with i = -2 and 8 prizes gives -2,
            // corrected to 6.
            if (prizeIndex < 0) prizeIndex += count;
            PetHatchPanel.drawItem(canvas, active.prizes[prizeIndex].item, slotX + 2, CAROUSEL_Y + 1);
        }
    }

    private static void ensureChestArt() {
        if (artLoadAttempted) return;
        synchronized (RewardPanel.class) {
            if (artLoadAttempted) return;
            try {
                ResourceLoader.DEFAULT.addArchive(ART_ARCHIVE);
                chestArt = ResourceLoader.DEFAULT.load(ART_PATH, false);
                if (chestArt == null) throw new IllegalStateException("藏宝阁宝箱图片缺失");
            } catch (Throwable e) {
                // Only one failure is reported.
                e.printStackTrace();
            } finally {
                // Set in finally, so a missing or failing image is attempted and reported only
                // once and never retried.
                artLoadAttempted = true;
            }
        }
    }

    private void drawOne(final RenderCanvas canvas) {
        if (results.length == 0) return;
        GameContext.drawSlot(canvas, CENTER_X, CAROUSEL_Y);
        // 203 is the center slot x plus the same 2 px inset the carousel uses.
        PetHatchPanel.drawItem(canvas, results[0], 209 - 6, CAROUSEL_Y + 1);
    }

    private void drawTen(final RenderCanvas canvas) {
        final int origin = 31;
        for (int i = 0; i < revealCount && i < results.length; i++) {
            // Five columns 78 px apart and rows 72 px apart; the first column's items start at x
            // 55.
            final int column = i % 5; final int row = i / 5;
            PetHatchPanel.drawItem(canvas, results[i], origin + column * 78 + 24, 160 + row * 72);
        }
    }

    /** Phases 0-3 draw a large yellow cross, 4-8 a small gold one, 9-23 nothing. */
    private void drawSparkles(final RenderCanvas canvas) {
        final int[][] points = {{119, 179}, {305, 165}, {145, 248}, {288, 266}, {212, 154}, {335, 219}};
        for (int i = 0; i < points.length; i++) {
            // Offsets each point by 5 phases in a 24-tick (1.2 s) cycle, so the sparkles flash at
            // different times.
            final int phase = (tick + i * 5) % 24;
            if (phase >= 9) continue;
            final int arm = phase < 4 ? 4 : 2;
            final int color = phase < 4 ? 0xffffff00 : 0xffffd461;
            canvas.drawLine(points[i][0] - arm, points[i][1], points[i][0] + arm, points[i][1], color);
            canvas.drawLine(points[i][0], points[i][1] - arm, points[i][0], points[i][1] + arm, color);
        }
    }

    private void drawMessage(final RenderCanvas canvas) {
        final String text = message == null ? "" : message;
        int line = 0;
        int start = 0;
        while (line < 3 && start < text.length()) {
            int end = start + 1;
            while (end <= text.length() && TextLabel.measureText(text.substring(start, end)) <= 398) end++;
            end = Math.max(start + 1, end - 1);
            // While busy, the first line is drawn in blue.
            canvas.drawString(text.substring(start, end), 16, 407 + line * 15, line == 0 && busy() ? 0xff1fb8ff : 0xffffffff);
            start = end;
            line++;
        }
    }

    private Object hoverAt(final int x, final int y) {
        final RewardClient.Pool active = currentPool();
        if (viewing) {
            // Truncating division would put y values just above 134 into row 0, which is why the
            // bounds test below also checks y >= 134. For example, y = 200 gives 66/29 = row 2.
            final int row = (y - 134) / 29;
            final int index = page * 7 + row;
            return active != null && x >= 20 && x < 410 && y >= 134 && y < 337 && row >= 0 && row < 7 && index < active.prizes.length ? active.prizes[index].item : null;
        }
        if (state == ONE && results.length == 1 && x >= 209 - 6 && x < 209 + 24 && y >= CAROUSEL_Y + 1 && y < CAROUSEL_Y + 31) return results[0];
        if (state == TEN) {
            for (int i = 0; i < revealCount && i < results.length; i++) {
                // Matches drawTen's x: origin 31 + 24 = 55, plus 78 per column.
                final int cx = 24 + 31 + i % 5 * 78;
                final int cy = 160 + i / 5 * 72;
                if (x >= cx && x < cx + 30 && y >= cy && y < cy + 30) return results[i];
            }
            return null;
        }
        if (active != null && active.prizes.length != 0) {
            for (int i = -5; i <= 5; i++) {
                // Mirrors drawCarousel's slot x plus its 2 px item inset, using the same
                // visibility bounds.
                final int faceX = CENTER_X + i * SLOT_GAP + slide + 2;
                if (faceX - 2 < 15 || faceX - 2 > 398) continue;
                if (x >= faceX && x < faceX + 30 && y >= CAROUSEL_Y + 1 && y < CAROUSEL_Y + 31) {
                    int prizeIndex = (carouselIndex + i) % active.prizes.length;
                    if (prizeIndex < 0) prizeIndex += active.prizes.length;
                    return active.prizes[prizeIndex].item;
                }
            }
        }
        return null;
    }

    @Override
    protected void processMouseMotionEvent(final MouseEvent event) {
        hover = hoverAt(event.getX(), event.getY());
        super.processMouseMotionEvent(event);
    }

    @Override
    protected void processMouseEvent(final MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_EXITED) hover = null;
        // A left-button release inside the stage skips the animation: during a spin only once
        // results have arrived, and in TEN by revealing the whole grid at once.
        if (event.getID() == MouseEvent.MOUSE_RELEASED && event.getButton() == MouseEvent.BUTTON1
                && event.getX() >= 10 && event.getX() < 420 && event.getY() >= STAGE_Y && event.getY() < STAGE_Y + 252) {
            if ((state == SPIN || state == DECEL) && pendingResults.length > 0) beginReveal();
            else if (state == TEN && revealCount < results.length) { revealCount = results.length; updateControls(); repaint(); }
        }
        super.processMouseEvent(event);
    }

    @Override
    protected void processMouseWheelEvent(final MouseWheelEvent event) {
        final RewardClient.Pool active = currentPool();
        // In pool view, the wheel turns pages with the same clamp as the page buttons and is
        // consumed; otherwise the event passes to the superclass.
        if (viewing && !busy() && active != null) {
            page = Math.max(0, Math.min(page + event.getWheelRotation(), Math.max(0, (active.prizes.length - 1) / 7)));
            hover = null;
            repaint();
            event.consume();
        } else {
            super.processMouseWheelEvent(event);
        }
    }
}
