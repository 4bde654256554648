/*
 * Runs a movable window where the player picks one of their contracted pets, drags ascension
 * stones from the inventory into a material slot and sends an ascension request. show() reuses one
 * panel per game root, copies the server's nonce, owner turns and message into it, and rechecks
 * the held stone before refreshing the list. The four list rows, the scroll bar and the mouse
 * wheel share listOffset and selected, and each change goes through reload() so rows and scroll
 * stay in step. Once a request is sent, waiting blocks row selection, stone removal, drops and the
 * ascend button until the panel is shown again or hidden.
 */
package game;

import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;

import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.ScrollBar;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.TooltipSource;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

public final class PetAscensionPanel extends BasePanel implements TooltipSource, Renderable,
        ActionListener, AdjustmentListener {

    public static final String MARKER = "ANYING_PET_ASCENSION_PANEL_V1";
    public static final int WIDTH = 460;
    public static final int HEIGHT = 540;
    public static final int LIST_X = 10;
    public static final int LIST_Y = 40;
    public static final int LIST_WIDTH = 200;
    public static final int LIST_HEIGHT = 190;
    public static final int PREVIEW_X = 220;
    public static final int PREVIEW_Y = 40;
    public static final int PREVIEW_WIDTH = 230;
    public static final int PREVIEW_HEIGHT = 190;
    public static final int EFFECT_Y = 238;
    public static final int EFFECT_HEIGHT = 110;
    public static final int MATERIAL_Y = 358;
    public static final int MATERIAL_HEIGHT = 78;
    public static final int MESSAGE_Y = 446;
    public static final int MESSAGE_HEIGHT = 54;
    public static final int STONE_X = 28;
    public static final int STONE_Y = 382;

    private static final int SECTION = 0x68000000;
    /**
     * Keys are held weakly and values are WeakReferences, so this cache keeps neither a game root
     * nor its panel alive.
     */
    private static final Map PANELS = new WeakHashMap();

    private final Object root;
    /**
     * Only four row widgets exist; row i shows pet listOffset + i, so scrolling changes their text
     * rather than creating widgets.
     */
    private final PetRow[] rows = new PetRow[4];
    private final ScrollBar scroll = new ScrollBar(1);
    private final Timer animation;
    /**
     * Index into the full pet list, not into the rows; pet() and reload() clamp it to the list
     * size.
     */
    private int selected;
    /**
     * Index of the first visible pet, kept in 0..(pets - 4), or 0 when there are four pets or
     * fewer.
     */
    private int listOffset;
    /**
     * Advanced by the animation timer and wraps at 20; drawPreview uses previewFrame / 2 to pick a
     * sprite column.
     */
    private int previewFrame;
    /**
     * Last image passed to previewSprite; -1 makes the next preview draw pass true as its second
     * argument.
     */
    private int requestedImage = -1;
    /**
     * Copied from the server status; 0 makes ascend refuse and ask the player to talk to the tamer
     * again.
     */
    private int nonce;
    /**
     * The owner's turn count must be at least the target stage, so stage 3 needs 3 turns.
     */
    private int ownerTurns;
    /**
     * Set together with stone in acceptDrop and cleared together with it; -1 means no stone is
     * held.
     */
    private int stoneSlot = -1;
    private Object stone;
    /**
     * Holds the stone only while the pointer is over the material slot; getDragData returns it.
     */
    private Object hover;
    /**
     * True after ascend sends a request; cleared by show() and by hiding the panel.
     */
    private boolean waiting;
    private String message = "请选择宠物并放入宠物飞升石。";

    private PetAscensionPanel(Object gameRoot) {
        this.root = gameRoot;
        setMovable(true);
        setBounds(0, 40, WIDTH, HEIGHT);
        setVisible(false);
        // Enabling these event types lets the process*Event overrides below receive mouse input
        // without registered listeners.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new PetRow(i);
            // Rows sit 31 px apart starting at y 70, so row 3 spans 163..187, the same range as
            // the 70..187 scroll bar.
            rows[i].setBounds(LIST_X + 10, 70 + i * 31, 155, 24);
            add(rows[i]);
        }
        PetPanel.configureNativeScrollBar(scroll);
        scroll.setBounds(183, 70, 16, 117);
        scroll.setMinimum(0);
        scroll.setUnitIncrement(1);
        scroll.setBlockIncrement(3);
        scroll.addAdjustmentListener(this);
        add(scroll);

        ActionButton okButton = GoldButtons.create(1, "确认飞升",
                "ascend", this, 20, 510, 200, 24);
        ActionButton closeButton = GoldButtons.create(1, "关闭",
                "close", this, 240, 510, 200, 24);
        add(okButton);
        add(closeButton);
        addClose();

        // Ticks every 110 ms and repaints only the preview area, x 190..365, not the whole window.
        animation = new Timer(110, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                previewFrame = (previewFrame + 1) % 20;
                repaint(PREVIEW_X - 30, PREVIEW_Y, 175, 170);
            }
        });
    }

    /**
     * Builds the close button through reflection; any failure just leaves the panel without it.
     */
    private void addClose() {
        try {
            Constructor constructor = Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor();
            constructor.setAccessible(true);
            Component close = (Component) constructor.newInstance();
            close.setBounds(WIDTH - 23, 7, 15, 15);
            add(close);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The constructor calls setVisible(false) before animation is assigned, so the timer can
        // still be null here.
        if (animation != null) {
            if (visible) {
                animation.start();
            } else {
                animation.stop();
            }
        }
        // Clearing waiting on hide means a reopened panel accepts input again even if no reply
        // ever arrived.
        if (!visible) {
            hover = null;
            waiting = false;
        }
    }

    /**
     * Static and synchronized so two calls cannot both create a panel for the same root; any
     * exception is printed and the call does nothing more.
     */
    static synchronized void show(Object root, PetAscensionClient.Status status) {
        try {
            Object host = PetPanel.call(root, "getContext");
            if (!(host instanceof Container)) {
                return;
            }
            Container container = (Container) host;
            WeakReference cached = (WeakReference) PANELS.get(root);
            PetAscensionPanel panel = cached == null ? null : (PetAscensionPanel) cached.get();
            // A cached panel is reused only if it is still attached to the same container;
            // otherwise a new one is added at index 0 and replaces the cache entry.
            if (panel == null || panel.getParent() != container) {
                panel = new PetAscensionPanel(root);
                container.add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            panel.nonce = status.nonce;
            panel.ownerTurns = status.ownerTurns;
            panel.waiting = false;
            // A null or empty server message falls back to the default prompt.
            panel.message = status.message == null || status.message.length() == 0
                    ? "请选择宠物并放入宠物飞升石。" : status.message;
            // Runs before reload so a stone that left its inventory slot is not shown again.
            panel.validateStone();
            panel.reload();
            panel.setVisible(true);
            panel.bringToFront();
            PetHatchPanel.showInventory(container);
            panel.repaint();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the selected pet, or null when there are none, clamping selected into range as a
     * side effect.
     */
    private PetClient.PetData pet() {
        List pets = PetClient.pets(root);
        if (pets.isEmpty()) {
            return null;
        }
        selected = Math.max(0, Math.min(selected, pets.size() - 1));
        return (PetClient.PetData) pets.get(selected);
    }

    /**
     * Clamps selected and listOffset, then refills the four rows. With 6 pets the largest offset
     * is 6 - 4 = 2, so an offset of 5 becomes 2 and rows show pets 2..5; rows past the list end
     * are hidden.
     */
    private void reload() {
        List pets = PetClient.pets(root);
        selected = Math.max(0, Math.min(selected, Math.max(0, pets.size() - 1)));
        listOffset = Math.max(0, Math.min(listOffset, Math.max(0, pets.size() - rows.length)));
        scroll.setMaximum(Math.max(0, pets.size() - rows.length));
        scroll.setValue(listOffset);
        for (int i = 0; i < rows.length; i++) {
            int index = listOffset + i;
            rows[i].label.setText(index < pets.size()
                    ? shortName(((PetClient.PetData) pets.get(index)).name, 11) : "");
            rows[i].setVisible(index < pets.size());
            rows[i].repaint();
        }
    }

    /**
     * Reads the item at stoneSlot again. An empty slot or a different item id drops the stone;
     * otherwise the fresh object replaces the stored one so amount() sees the current count.
     */
    private void validateStone() {
        if (stone == null) {
            return;
        }
        Object current = PetHatchPanel.inventoryItem(root, stoneSlot);
        if (current == null || PetHatchPanel.itemId(current) != 1334002701) {
            stone = null;
            stoneSlot = -1;
            return;
        }
        stone = current;
    }

    /**
     * Reads a public int field named count by reflection, giving 0 for null or when the field
     * cannot be read.
     */
    private static int amount(Object item) {
        try {
            return item == null ? 0 : item.getClass().getField("count").getInt(item);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent event) {
        // The scroll bar's value becomes the list offset; reload then clamps it and refreshes the
        // rows.
        listOffset = scroll.getValue();
        reload();
        repaint();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if ("close".equals(command)) {
            setVisible(false);
            return;
        }
        // Ignores unknown commands and repeated clicks while a request is pending.
        if (!"ascend".equals(command) || waiting) {
            return;
        }
        if (nonce == 0) {
            message = "请重新与御兽师对话。";
            repaint();
            return;
        }
        PetClient.PetData pet = pet();
        if (pet == null) {
            message = "你还没有契约宠物。";
            repaint();
            return;
        }
        // Checks run in a fixed order (stage cap, lock, owner turns, pet level, stone count) and
        // only the first failure is reported. Stage 2 gives target 3, which needs 3 owner turns.
        int current = PetAscensionClient.stage(root, pet.id);
        int target = current + 1;
        if (target > 6) {
            message = "这只宠物已经完成六阶飞升。";
            repaint();
            return;
        }
        if (pet.locked) {
            message = "请先解除宠物锁定再进行飞升。";
            repaint();
            return;
        }
        if (ownerTurns < target) {
            message = "主人达到" + target + "转后，宠物才能进行本阶飞升。";
            repaint();
            return;
        }
        int requiredLevel = PetAscensionClient.requiredLevel(target);
        int requiredStones = PetAscensionClient.requiredStones(target);
        if (pet.level < requiredLevel) {
            message = "本阶飞升需要宠物达到" + requiredLevel + "级。";
            repaint();
            return;
        }
        // Rechecks the slot just before sending, since the inventory may have changed after the
        // drop.
        validateStone();
        if (stone == null || amount(stone) < requiredStones) {
            message = "本阶需要" + requiredStones + "颗宠物飞升石。";
            repaint();
            return;
        }
        // ascend's result decides whether the panel waits; a false result leaves input enabled and
        // shows a not-sent message.
        waiting = PetAscensionClient.ascend(root, nonce, pet.id, stoneSlot);
        message = waiting ? "正在凝聚飞升灵力……" : "请求未发送，请重新与御兽师对话。";
        repaint();
    }

    /**
     * Accepts only the ascension stone from an inventory slot. Anything else, or any drop while
     * waiting, is handed back through onDragDiscarded.
     */
    @Override
    public void acceptDrop(TooltipSource source, int mouseX, int mouseY) {
        // Drops are refused while waiting so the slot cannot change under a pending request.
        if (waiting) {
            source.onDragDiscarded();
            return;
        }
        Object cursor = source.getDragData();
        // A negative slot means the dragged item did not come from an inventory slot, and it is
        // refused.
        int slot = PetHatchPanel.inventorySelection(source);
        if (cursor != null && PetHatchPanel.itemId(cursor) == 1334002701
                && slot >= 0) {
            stone = cursor;
            stoneSlot = slot;
            source.onDragAccepted();
            PetClient.PetData currentPet = pet();
            // With no pet, stage 1 is assumed so the message still shows a stone count.
            int target = currentPet == null ? 1 : PetAscensionClient.stage(root, currentPet.id) + 1;
            message = target > 6 ? "这只宠物已经完成六阶飞升。"
                    : "本阶需要" + PetAscensionClient.requiredStones(target) + "颗宠物飞升石。";
            repaint();
            return;
        }
        source.onDragDiscarded();
        message = "这里只能放入宠物飞升石。";
        repaint();
    }

    @Override
    public void onDragAccepted() {
    }

    @Override
    public Object getDragData() {
        return hover;
    }

    @Override
    public void onDragDiscarded() {
        // The drag source is the hovered stone, so discarding just clears the hover.
        hover = null;
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "宠物飞升", WIDTH, HEIGHT);
        PetPanel.nativeBox(canvas, LIST_X, LIST_Y, LIST_WIDTH, LIST_HEIGHT, SECTION);
        PetPanel.nativeBox(canvas, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT, SECTION);
        canvas.drawString("宠物列表", LIST_X + 12, LIST_Y + 10, 0xFF1FB8FF);
        canvas.drawString("携带数量：" + PetClient.pets(root).size() + "/12",
                LIST_X + 14, LIST_Y + 167, 0xFF8A8A8A);
        PetClient.PetData pet = pet();
        if (pet == null) {
            canvas.drawString("暂无契约宠物", PREVIEW_X + 62, PREVIEW_Y + 88, 0xFF8A8A8A);
        } else {
            drawPreview(canvas, pet);
        }

        PetPanel.nativeBox(canvas, LIST_X, EFFECT_Y, 440, EFFECT_HEIGHT, SECTION);
        canvas.drawString("飞升效果", LIST_X + 12, EFFECT_Y + 11, 0xFF1FB8FF);
        // With no pet this is stage 0, so the effect section shows the base stage and the
        // first-stage requirements.
        int stage = pet == null ? 0 : PetAscensionClient.stage(root, pet.id);
        int target = stage + 1;
        canvas.drawString("当前：" + PetAscensionClient.stageName(stage)
                + "    等级上限 " + PetAscensionClient.maxLevel(stage) + "级",
                LIST_X + 14, EFFECT_Y + 38, 0xFFFFFFFF);
        // Base attributes are shown as 100 plus the stage bonus, so a 20 % bonus reads 120 %.
        canvas.drawString("基础战斗属性：" + (100 + PetAscensionClient.bonusPercent(stage)) + "%",
                LIST_X + 14, EFFECT_Y + 61, 0xFFFFFFFF);
        if (target <= 6) {
            canvas.drawString("下一阶：宠物" + PetAscensionClient.requiredLevel(target)
                    + "级、主人" + target + "转；成功后回到30级，上限提高至"
                    + PetAscensionClient.maxLevel(target) + "级",
                    LIST_X + 14, EFFECT_Y + 84, 0xFFDCE070);
        } else {
            canvas.drawString("这只宠物已经完成六阶飞升，等级上限为180级。",
                    LIST_X + 14, EFFECT_Y + 84, 0xFFDCE070);
        }

        PetPanel.nativeBox(canvas, LIST_X, MATERIAL_Y, 440, MATERIAL_HEIGHT, SECTION);
        canvas.drawString("飞升材料", LIST_X + 12, MATERIAL_Y + 11, 0xFF1FB8FF);
        // The slot drawn at (22, 385) covers the 30x30 area that insideStone tests.
        GameContext.drawSlot(canvas, STONE_X - 6, STONE_Y + 3);
        if (stone != null) {
            PetHatchPanel.drawItem(canvas, stone, STONE_X - 4, STONE_Y + 4);
        }
        canvas.drawString(stone == null ? "从背包拖入宠物飞升石"
                : "宠物飞升石 × " + amount(stone), STONE_X + 50, MATERIAL_Y + 35,
                stone == null ? 0xFF8A8A8A : 0xFFDCE070);
        canvas.drawString(target <= 6
                ? "本阶需要 " + PetAscensionClient.requiredStones(target) + " 颗；右键材料格可取消选择"
                : "已完成全部飞升", STONE_X + 50, MATERIAL_Y + 58, 0xFF8A8A8A);

        PetPanel.nativeBox(canvas, LIST_X, MESSAGE_Y, 440, MESSAGE_HEIGHT, SECTION);
        canvas.drawString("飞升结果", LIST_X + 12, MESSAGE_Y + 11, 0xFF1FB8FF);
        // Yellow text marks a pending request; at most two lines of 414 px are drawn.
        drawWrapped(canvas, message, LIST_X + 14, MESSAGE_Y + 33, 414, 2,
                waiting ? 0xFFDCE070 : 0xFFFFFFFF);
        // Called last so child widgets (rows, scroll bar, buttons) paint over the sections.
        super.paintTo(canvas);
    }

    private void drawPreview(RenderCanvas canvas, PetClient.PetData pet) {
        // The second argument is true only on the first draw after the pet's image changes or
        // after a row click resets requestedImage.
        Sprite sprite = PetPanel.previewSprite(pet.image, requestedImage != pet.image);
        requestedImage = pet.image;
        if (sprite != null) {
            boolean smallImage = PetPanel.isSmallMonster(pet.image);
            int frameWidth = smallImage ? 60 : 150;
            int frameHeight = smallImage ? 60 : 100;
            // Large frames are 150 px wide and 100 px high, so sourceX = (150 - 100) / 2 = 25
            // crops a 100 px square from the middle; small frames are square and give 0.
            int sourceX = (frameWidth - frameHeight) / 2;
            // Each column stays for two ticks (220 ms), cycling through 10 columns for small
            // images and 4 otherwise.
            canvas.drawSpriteRegion(sprite, PREVIEW_X + (PREVIEW_WIDTH - frameHeight) / 2,
                    smallImage ? 72 : 50, previewFrame / 2 % (smallImage ? 10 : 4)
                            * frameWidth + sourceX, 4 * frameWidth + sourceX,
                    frameHeight, frameHeight);
        }
        String name = shortName(pet.name, 10) + " Lv." + pet.level;
        canvas.drawString(name, centered(name, PREVIEW_X, PREVIEW_WIDTH), 164,
                PetPanel.qualityColor(pet.quality));
        int stage = PetAscensionClient.stage(root, pet.id);
        String stageText = "【" + PetAscensionClient.stageName(stage) + "】";
        canvas.drawString(stageText, centered(stageText, PREVIEW_X, PREVIEW_WIDTH), 186,
                stage > 0 ? 0xFFDCE070 : 0xFFFFFFFF);
        String status = pet.active ? "出战中，确认后自动召回" : (pet.locked ? "已锁定" : "待命");
        canvas.drawString(status, centered(status, PREVIEW_X, PREVIEW_WIDTH), 208,
                pet.active ? 0xFF00FF00 : 0xFF8A8A8A);
    }

    /**
     * Centres text within width, with at least 6 px of left margin when the text is wider than the
     * area.
     */
    private static int centered(String text, int x, int width) {
        return x + Math.max(6, (width - TextLabel.measureText(text)) / 2);
    }

    /**
     * Names longer than the limit keep maxCharacters - 1 characters plus an ellipsis, so a
     * 14-character name with limit 11 becomes 10 characters plus the ellipsis.
     */
    private static String shortName(String name, int maxCharacters) {
        return name == null ? "" : (name.length() > maxCharacters
                ? name.substring(0, maxCharacters - 1) + "…" : name);
    }

    /**
     * Fills each line greedily: characterEnd grows until the substring no longer fits, and lineEnd
     * takes the longest prefix that did. At least one character is taken per line, so a single
     * over-wide character still advances. Lines are 17 px apart, and text past maxLines is
     * dropped.
     */
    private static void drawWrapped(RenderCanvas canvas, String text, int x, int y, int width,
                                    int maxLines, int color) {
        if (text == null) {
            text = "";
        }
        int line = 0;
        int characterStart = 0;
        while (line < maxLines && characterStart < text.length()) {
            int characterEnd = characterStart + 1;
            while (characterEnd <= text.length()
                    && TextLabel.measureText(text.substring(characterStart, characterEnd)) <= width) {
                characterEnd++;
            }
            int lineEnd = Math.max(characterStart + 1, characterEnd - 1);
            canvas.drawString(text.substring(characterStart, lineEnd), x, y + line * 17, color);
            characterStart = lineEnd;
            line++;
        }
    }

    /**
     * Hit box for the 30x30 material slot, matching the drawSlot position in paintTo.
     */
    private static boolean insideStone(MouseEvent event) {
        return event.getX() >= STONE_X - 6 && event.getX() < STONE_X + 24
                && event.getY() >= STONE_Y + 3 && event.getY() < STONE_Y + 33;
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // A right-click on the material slot clears the stone, except while a request is pending.
        if (!waiting && event.getID() == MouseEvent.MOUSE_PRESSED
                && event.getButton() == MouseEvent.BUTTON3 && insideStone(event)) {
            stone = null;
            stoneSlot = -1;
            repaint();
        }
        if (event.getID() == MouseEvent.MOUSE_EXITED) {
            hover = null;
        }
        // Passed on afterwards so buttons and other listeners still get the event.
        super.processMouseEvent(event);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        // Hover exposes the stone through getDragData, for a tooltip, only while the pointer is over
        // the slot.
        hover = insideStone(event) ? stone : null;
        super.processMouseMotionEvent(event);
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent event) {
        // Scrolls only when the wheel is over the list box; x < 210 is LIST_X + LIST_WIDTH.
        if (event.getX() < 210 && event.getY() >= LIST_Y
                && event.getY() < LIST_Y + LIST_HEIGHT) {
            // Each wheel notch moves the offset by one pet, clamped like reload; the event is
            // consumed so it does not also reach the parent.
            listOffset = Math.max(0, Math.min(listOffset + event.getWheelRotation(),
                    Math.max(0, PetClient.pets(root).size() - rows.length)));
            reload();
            repaint();
            event.consume();
            return;
        }
        super.processMouseWheelEvent(event);
    }

    /**
     * One list line; it shows whichever pet its row index plus listOffset points at, and selects
     * that pet on click.
     */
    private final class PetRow extends Widget {
        final int row;
        final TextLabel label = new TextLabel("", 0xFFFFD461);

        PetRow(int row) {
            this.row = row;
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }

        @Override
        protected void processMouseEvent(MouseEvent event) {
            // Selects on release inside the row. Hidden rows past the list end cannot be clicked,
            // and pet() clamps selected anyway.
            if (!waiting && event.getID() == MouseEvent.MOUSE_RELEASED
                    && contains(event.getX(), event.getY())) {
                selected = listOffset + row;
                // Forces the preview to request the newly selected pet's sprite.
                requestedImage = -1;
                reload();
                repaint();
            }
            super.processMouseEvent(event);
        }

        @Override
        public void paintTo(RenderCanvas canvas) {
            canvas.shadeRect(0, 0, getWidth(), getHeight(),
                    selected == listOffset + row ? 0xFF007F8A : 0xBF000000);
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, 0xFF000000);
            label.paint(canvas, 12, Math.max(0, (getHeight() - label.getHeight()) / 2), 0, 0);
            super.paintTo(canvas);
        }
    }
}
