/*
 * Runs the pet window. It shows the carried pets in a four-row scrolling list, a preview and
 * attribute area for the selected pet, six skill slots with hover tooltips, and buttons for
 * deploy, aptitude, rename, release and mode. The static show method queues showNow on the AWT
 * event thread. showNow finds or creates one panel per game root through a weak cache, shows it,
 * and asks PetClient for a fresh list. When PetClient data changes, dataChanged calls reload.
 * reload recomputes the selection, the scroll offset, the row bindings and the button states, and
 * painting reads PetClient.pets again each time. Game classes that are not imported are reached
 * through reflection.
 */
package game;

import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;

import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.SpriteFrame;
import app.ui.RenderCanvas;
import app.ui.ScrollBar;
import app.ui.TextLabel;
import app.ui.Sprite;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

public final class PetPanel extends BasePanel implements ActionListener, AdjustmentListener {
    public static final String THREE_MODE_MARKER = "ANYING_PET_THREE_MODES_V1";
    public static final String ANYING_PET_PANEL_VERTICAL_LAYOUT = "ANYING_PET_PANEL_VERTICAL_LAYOUT";

    public static final String ANYING_PET_PANEL_VERTICAL_SLIDER = "ANYING_PET_PANEL_VERTICAL_SLIDER";

    public static final String ANYING_PET_PANEL_NATIVE_LIST = "ANYING_PET_PANEL_NATIVE_LIST";


    /**
     * Maps each game root to a WeakReference to its panel. Because both key and value are weak,
     * the cache keeps neither the root nor the panel alive. showNow, dataChanged and
     * skillDetailChanged all look the panel up here.
     */
    private static final Map PANELS = new WeakHashMap();


    private static final int WIDTH = 360;
    private static final int HEIGHT = 530;

    /**
     * Number of row widgets and the page size of the list. The largest scroll offset is
     * pets.size() - VISIBLE_ROWS, floored at 0, so 7 pets allow offsets 0 to 3.
     */
    private static final int VISIBLE_ROWS = 4;
    private static final int LIST_X = 10;
    private static final int LIST_Y = 40;
    private static final int LIST_WIDTH = 165;
    private static final int LIST_HEIGHT = 170;
    private static final int PREVIEW_X = 185;
    private static final int PREVIEW_Y = 40;
    private static final int PREVIEW_WIDTH = 165;
    private static final int PREVIEW_HEIGHT = 170;
    private static final int ATTR_X = 10;
    private static final int ATTR_Y = 218;
    private static final int ATTR_WIDTH = 340;
    private static final int ATTR_HEIGHT = 135;
    private static final int SKILLS_X = 10;
    private static final int SKILLS_Y = 360;
    private static final int SKILLS_WIDTH = 340;
    private static final int SKILLS_HEIGHT = 84;
    private static final int SKILL_SLOT_X = 18;
    private static final int SKILL_SLOT_Y = 386;
    private static final int SKILL_SLOT_GAP = 52;
    private static final int SKILL_SLOT_WIDTH = 42;
    private static final int SKILL_SLOT_HEIGHT = 42;
    /**
     * The scroll bar sits inside the list box, to the right of the rows. Its bottom at 65 + 103 =
     * 168 lines up with the bottom of the fourth row.
     */
    private static final int SCROLL_X = 151;
    private static final int SCROLL_Y = 65;
    private static final int SCROLL_WIDTH = 16;
    private static final int SCROLL_HEIGHT = 103;

    /**
     * Colors are packed ints passed straight to RenderCanvas. PANEL is the fill that box hands to
     * nativeBox.
     */
    private static final int GOLD = -2301840;
    private static final int CYAN = -14698241;
    private static final int WHITE = -1;
    private static final int GREEN = -16711936;
    private static final int MUTED = -7697782;
    private static final int PANEL = 0x40000000;
    private static final int LINE = -9944012;
    private final Object gameRoot;
    /**
     * Four fixed widgets that are reused. reload rebinds them to the pets at list indices
     * listOffset through listOffset + 3.
     */
    private final PetRow[] petRows = new PetRow[VISIBLE_ROWS];
    private ScrollBar petScrollBar;
    private ActionButton deployButton;
    private ActionButton aptitudeButton;
    private ActionButton renameButton;
    private ActionButton releaseButton;
    private ActionButton modeButton;
    /**
     * Holds the selected pet's slot number, not its list index, so the selection follows the pet
     * if the list order changes. -1 means nothing is selected yet. When no pet has this slot,
     * reload falls back to the first pet.
     */
    private int selectedSlot = -1;
    /**
     * List index of the pet in the top row. reload, scrollList and keepSelectionVisible keep it
     * within 0 to max(0, size - 4).
     */
    private int listOffset;
    /**
     * Counts 0 to 19 on each 110 ms timer tick. drawPreview halves it, so the sprite frame changes
     * every 220 ms.
     */
    private int previewFrame;
    /**
     * Last image id passed to previewSprite. Keeping it means a missing sprite is requested from
     * the loader once per image change instead of on every paint. -1 makes the first call count as
     * a change.
     */
    private int requestedPreviewImage = -1;
    /**
     * Id of the skill under the mouse, or 0 for none. Together with hoverX and hoverY, it lets
     * skillDetailChanged reopen the tooltip at the last mouse position.
     */
    private int hoveredSkillId;
    private int hoverX;
    private int hoverY;
    /**
     * Message drawn under the skill box. reload and actionPerformed overwrite it. isDefaultStatus
     * suppresses drawing of values that start with the standby prefix.
     */
    private String status = "正在读取宠物数据...";

    /**
     * Starts hidden at the full window size. The timer repaints only the preview rectangle, and
     * only while the panel is visible.
     */
    private PetPanel(Object gameRoot) {
        this.gameRoot = gameRoot;
        setMovable(true);
        setVisible(false);
        setBounds(0, 0, WIDTH, HEIGHT);
        // The panel registers no listeners, so these event masks are what make the processMouse*
        // overrides below receive mouse motion, button and wheel events.
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        addControls();
        new Timer(110, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (isVisible()) { previewFrame = (previewFrame + 1) % 20; repaint(PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT); }
            }
        }).start();
    }


    /**
     * A null root is ignored. All component work is deferred to the event queue, so this method
     * can be called from any thread.
     */
    public static void show(Object root) {
        if (root == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                showNow(root);
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible && gameRoot != null) PetAptitudePanel.hide(gameRoot);
    }

    /**
     * The class-level lock serializes access to PANELS with other showNow calls. getContext must
     * return a Container, otherwise nothing happens. A cached panel is reused only while it is
     * still a child of that same container; otherwise a new panel is added at index 0 and cached.
     * reload first shows whatever PetClient already holds, and requestList then asks for fresh
     * data. Any failure is printed and swallowed.
     */
    private static synchronized void showNow(Object root) {
        try {
            Object content = call(root, "getContext");
            if (!(content instanceof Container)) {
                return;
            }
            Container container = (Container) content;
            WeakReference cached = (WeakReference) PANELS.get(root);
            PetPanel panel = cached == null ? null : (PetPanel) cached.get();
            if (panel == null || panel.getParent() != container) {
                panel = new PetPanel(root);
                panel.setLocation(0, LIST_Y);
                container.add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            panel.setVisible(true);
            panel.bringToFront();
            panel.reload();
            PetClient.requestList(root);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The cache lookup happens on the caller's thread and the work happens on the event thread.
     * The three sub-panels are notified even when no pet window exists for this root.
     */
    static void dataChanged(Object root) {
        WeakReference cached = (WeakReference) PANELS.get(root);
        final PetPanel panel = cached == null ? null : (PetPanel) cached.get();
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (panel != null) {
                    panel.reload();
                }
                PetAptitudePanel.dataChanged(root);
                PetRenamePanel.dataChanged(root);
                PetTeachingPanel.dataChanged(root);
            }
        });
    }

    /**
     * Row i is placed at y = 65 + 27i, 125 wide and 22 high, so row 3 spans 146 to 168. The scroll
     * bar's maximum stays 0 until reload sets it. A block step of 3 rows keeps one row of overlap
     * between pages. The bottom buttons share y = 360 + 84 + 61 = 505.
     */
    private void addControls() {
        addCloseButton();
        for (int i = 0; i < petRows.length; i++) {
            petRows[i] = new PetRow(i);
            petRows[i].setBounds(18, LIST_Y + 25 + i * 27, LIST_WIDTH - 40, 22);
            add(petRows[i]);
        }
        petScrollBar = new ScrollBar(1);
        configureNativeScrollBar(petScrollBar);
        petScrollBar.setBounds(SCROLL_X, SCROLL_Y, SCROLL_WIDTH, SCROLL_HEIGHT);
        petScrollBar.setMinimum(0);
        petScrollBar.setMaximum(0);
        petScrollBar.setUnitIncrement(1);
        petScrollBar.setBlockIncrement(VISIBLE_ROWS - 1);
        petScrollBar.addAdjustmentListener(this);
        add(petScrollBar);
        aptitudeButton = addButton("查看资质", "aptitude", PREVIEW_X + 32, ATTR_Y + 114, PREVIEW_WIDTH - 65, 19);
        modeButton = addButton("模式", "mode", ATTR_X, SKILLS_Y + SKILLS_HEIGHT + 61, 82, 19);
        deployButton = addButton("出战", "toggleDeploy", 96, SKILLS_Y + SKILLS_HEIGHT + 61, 82, 19);
        renameButton = addButton("改名", "rename", 182, SKILLS_Y + SKILLS_HEIGHT + 61, 82, 19);
        releaseButton = addButton("放生", "release", 268, SKILLS_Y + SKILLS_HEIGHT + 61, 82, 19);
    }

    /**
     * Loads three 16-pixel arrow frames for each end and two 14x40 thumb frames from the UI atlas.
     * The middle thumb entry is left null. One array is filled and passed to each setter in turn.
     */
    static void configureNativeScrollBar(ScrollBar bar) {
        Paintable[] arrows = new Paintable[3];
        arrows[0] = new SpriteFrame(GameContext.uiAtlas, 194, 42, 16, 16);
        arrows[1] = new SpriteFrame(GameContext.uiAtlas, 210, 42, 16, 16);
        arrows[2] = new SpriteFrame(GameContext.uiAtlas, 226, 42, 16, 16);
        bar.setUpImages(arrows);
        arrows[0] = new SpriteFrame(GameContext.uiAtlas, 194, 72, 16, 16);
        arrows[1] = new SpriteFrame(GameContext.uiAtlas, 210, 72, 16, 16);
        arrows[2] = new SpriteFrame(GameContext.uiAtlas, 226, 72, 16, 16);
        bar.setDownImages(arrows);
        arrows[0] = new SpriteFrame(GameContext.uiAtlas, 159, 45, 14, 40);
        arrows[1] = null;
        arrows[2] = new SpriteFrame(GameContext.uiAtlas, 175, 45, 14, 40);
        bar.setThumbImages(arrows);
    }

    /**
     * Loads the game's close button by its no-arg constructor and places it 23 pixels from the
     * right edge. Any reflection or construction error adds the inner CloseButton instead.
     */
    private void addCloseButton() {
        try {
            // Prefer the game's own close button; fall back to a local one if it cannot be created.
            Constructor constructor = Class.forName("app.ui.panel.CloseButton", true, getClass().getClassLoader()).getDeclaredConstructor();
            constructor.setAccessible(true);
            Component close = (Component) constructor.newInstance();
            close.setBounds(WIDTH - 23, 7, 15, 15);
            add(close);
        } catch (Throwable e1) {
            add(new CloseButton());
        }
    }

    /**
     * This panel is the listener, so every button click reaches actionPerformed carrying the
     * command string given here.
     */
    private ActionButton addButton(String text, String command, int x, int y, int width, int height) {
        ActionButton button = GoldButtons.create(2, text, command, this, x, y, width, height);
        add(button);
        return button;
    }

    /**
     * Applies PetClient's current list to the widgets. If the stored slot is no longer present and
     * pets exist, the first pet is selected, the aptitude panel is told, and the list scrolls to
     * show it. Otherwise the offset is only clamped: with 6 pets, an offset of 5 becomes 2.
     */
    private void reload() {
        List pets = PetClient.pets(gameRoot);
        PetClient.PetData selected = selected(pets);
        boolean adjustedSelection = false;
        if (selected == null && !pets.isEmpty()) {
            selectedSlot = ((PetClient.PetData) pets.get(0)).slot;
            PetAptitudePanel.selectionChanged(gameRoot, selectedSlot);
            adjustedSelection = true;
        }
        if (adjustedSelection) {
            keepSelectionVisible(pets);
        } else {
            listOffset = Math.max(0, Math.min(listOffset, Math.max(0, pets.size() - VISIBLE_ROWS)));
        }
        // Rows past the end of the list get a null pet and are hidden, which happens when fewer
        // than four pets exist.
        for (int i = 0; i < petRows.length; i++) {
            int index = listOffset + i;
            PetClient.PetData pet = index < pets.size() ? (PetClient.PetData) pets.get(index) : null;
            petRows[i].setPet(pet, pet != null && pet.slot == selectedSlot);
        }
        int maximum = Math.max(0, pets.size() - VISIBLE_ROWS);
        // The scroll bar is updated only when its maximum or value actually differs from the new
        // list state.
        if (petScrollBar.getMaximum() != maximum) {
            petScrollBar.setMaximum(maximum);
        }
        if (petScrollBar.getValue() != listOffset) {
            petScrollBar.setValue(listOffset);
        }
        // Looked up again because the selection may have just moved to the first pet.
        selected = selected(pets);
        // With no selected pet, every action button is disabled. This only happens when the list
        // is empty.
        if (selected == null) {
            status = "暂无宠物";
            deployButton.setText("出战");
            deployButton.setEnabled(false);
            aptitudeButton.setEnabled(false);
            releaseButton.setEnabled(false);
            renameButton.setEnabled(false);
            modeButton.setEnabled(false);
        } else {
            status = selected.active ? "出战中：" + selected.name : selected.restSeconds > 0 ? "休息中：" + selected.restSeconds + "秒" : "待命：" + selected.name;
            deployButton.setText(selected.active ? "召回" : "出战");
            // Deploy stays enabled for an active pet so it can be recalled. An inactive pet needs
            // its rest time at zero. Release needs the pet to be neither active nor locked; rename
            // needs it not locked.
            deployButton.setEnabled(selected.restSeconds <= 0 || selected.active);
            aptitudeButton.setEnabled(true);
            releaseButton.setEnabled(!selected.active && !selected.locked);
            renameButton.setEnabled(!selected.locked);
            modeButton.setEnabled(true);
            modeButton.setText("模式：" + modeName(selected.mode));
        }
        // The release label is reset on every reload. The mode label is set only while a pet is
        // selected.
        releaseButton.setText("放生");
        deployButton.repaint();
        aptitudeButton.repaint();
        releaseButton.repaint();
        renameButton.repaint();
        modeButton.repaint();
        repaint();
    }

    /**
     * Scrolls as little as possible to bring the selected pet into the four rows. With 10 pets,
     * offset 0 and the selection at index 6, the offset becomes 6 - 4 + 1 = 3, so rows show
     * indices 3 to 6. If the slot is absent, the offset is only capped at the largest valid value.
     */
    private void keepSelectionVisible(List pets) {
        int selectedIndex = -1;
        for (int i = 0; i < pets.size(); i++) {
            if (((PetClient.PetData) pets.get(i)).slot == selectedSlot) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex < 0) {
            listOffset = Math.min(listOffset, Math.max(0, pets.size() - VISIBLE_ROWS));
        } else if (selectedIndex < listOffset) {
            listOffset = selectedIndex;
        } else if (selectedIndex >= listOffset + VISIBLE_ROWS) {
            listOffset = selectedIndex - VISIBLE_ROWS + 1;
        }
    }

    /**
     * Dispatches button commands against a fresh pet list and the stored selection. Each branch
     * only sends a request to PetClient or opens a sub-panel. The reload at the end refreshes the
     * status text and button states right away.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (command == null) {
            return;
        }
        List pets = PetClient.pets(gameRoot);
        if ("toggleDeploy".equals(command)) {
            PetClient.PetData selected = selected(pets);
            if (selected != null) {
                // An active pet is recalled. A resting pet gets no request and no status change.
                if (selected.active) {
                    PetClient.recall(gameRoot);
                    status = "正在召回宠物...";
                } else if (selected.restSeconds <= 0) {
                    PetClient.deploy(gameRoot, selected.slot);
                    status = "正在召唤宠物...";
                }
            }
        } else if ("aptitude".equals(command)) {
            PetClient.PetData selected = selected(pets);
            if (selected != null) {
                PetAptitudePanel.toggle(gameRoot, selected.slot);
            }
        } else if ("rename".equals(command)) {
            PetClient.PetData selected = selected(pets);
            if (selected != null && !selected.locked) PetRenamePanel.show(gameRoot, selected.slot);
        } else if ("mode".equals(command)) {
            PetClient.PetData selected = selected(pets);
            // The next mode depends on whether the pet knows a pickup skill, so pets without one
            // skip the pickup mode.
            if (selected != null) { PetClient.setMode(gameRoot, selected.slot, nextMode(selected.mode, hasPickupSkill(selected.skillIds))); status = "正在切换宠物模式..."; }
        } else if ("release".equals(command)) {
            // The stored slot and the event are handed to PetReleasePrompt as they are, without a
            // lookup here.
            PetReleasePrompt.handle(gameRoot, selectedSlot, event);
        }
        reload();
    }

    /**
     * Turns a visible row into a list index through listOffset. Indices outside the list are
     * ignored. The tooltip is cleared because the skill slots will show a different pet.
     */
    private void selectPetRow(int row) {
        List pets = PetClient.pets(gameRoot);
        int index = listOffset + row;
        if (index >= 0 && index < pets.size()) {
            selectedSlot = ((PetClient.PetData) pets.get(index)).slot;
            clearSkillTooltip();
            PetAptitudePanel.selectionChanged(gameRoot, selectedSlot);
            reload();
        }
    }

    /**
     * The bar's value becomes the offset directly. Only events from this panel's own bar are
     * handled.
     */
    @Override
    public void adjustmentValueChanged(AdjustmentEvent event) {
        if (event.getAdjustable() == petScrollBar) {
            listOffset = event.getValue();
            reload();
        }
    }

    /**
     * The window frame, boxes and texts are drawn first. super.paintTo then draws the child rows
     * and buttons on top. The pet count is shown against a fixed 12. The status is green when it
     * contains the active-pet text and gold otherwise.
     */
    @Override
    public void paintTo(RenderCanvas graphics) {
        GameContext.drawWindow(graphics, "宠物", getWidth(), getHeight());
        List pets = PetClient.pets(gameRoot);
        PetClient.PetData selected = selected(pets);
        box(graphics, LIST_X, LIST_Y, LIST_WIDTH, LIST_HEIGHT);
        graphics.drawString("宠物列表", LIST_X + 8, LIST_Y + 9, CYAN);
        graphics.drawString("携带数量：" + pets.size() + "/12", LIST_X + 12, LIST_Y + LIST_HEIGHT - 19, MUTED);
        box(graphics, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        box(graphics, ATTR_X, ATTR_Y, ATTR_WIDTH, ATTR_HEIGHT);
        graphics.drawString("属性与资质", ATTR_X + 10, ATTR_Y + 14, CYAN);
        box(graphics, SKILLS_X, SKILLS_Y, SKILLS_WIDTH, SKILLS_HEIGHT);
        if (selected == null) {
            String emptyText = "暂无宠物";
            String hint = "任务、捕捉或活动获得";
            graphics.drawString(emptyText, centeredX(emptyText, PREVIEW_X, PREVIEW_WIDTH), PREVIEW_Y + 72, MUTED);
            graphics.drawString(hint, centeredX(hint, PREVIEW_X, PREVIEW_WIDTH), PREVIEW_Y + 94, MUTED);
        } else {
            drawPreview(graphics, selected);
            drawBaseAttributes(graphics, selected);
            drawSkills(graphics, selected);
        }
        if (!isDefaultStatus(status)) graphics.drawString(status, LIST_X + 8, SKILLS_Y + SKILLS_HEIGHT + 44, status.indexOf("出战中") >= 0 ? GREEN : GOLD);
        super.paintTo(graphics);
    }

    /**
     * The two monster sheet layouts use different cells. Small monsters use 60-pixel cells drawn
     * at full size in 10 columns. Others use 150-pixel cells with the central 100x100 cut out, in
     * 4 columns. Both read sheet row 4. For a large monster at frame 2, the source is x = 2*150 +
     * 25 = 325, y = 600 + 25 = 625, drawn at x = 185 + 32 = 217.
     */
    private void drawPreview(RenderCanvas graphics, PetClient.PetData pet) {
        Sprite sprite = previewSprite(pet.image);
        if (sprite == null) {
            String loading = "预览资源加载中...";
            graphics.drawString(loading, centeredX(loading, PREVIEW_X, PREVIEW_WIDTH), PREVIEW_Y + 92, MUTED);
        } else {
            int size = isSmallMonster(pet.image) ? 60 : 150;
            int scale = isSmallMonster(pet.image) ? 60 : 100;
            int columns = isSmallMonster(pet.image) ? 10 : 4;
            int frame = (previewFrame / 2) % columns;
            int x = PREVIEW_X + (PREVIEW_WIDTH - scale) / 2;
            int y = PREVIEW_Y + (isSmallMonster(pet.image) ? 24 : 4);
            int offset = (size - scale) / 2;
            graphics.drawSpriteRegion(sprite, x, y, frame * size + offset, 4 * size + offset, scale, scale);
        }
        String level = "Lv." + pet.level;
        int nameWidth = TextLabel.measureText(pet.name);
        int levelWidth = TextLabel.measureText(level);
        // Name and level are centered as one unit with a 12-pixel gap. The left margin never drops
        // below 8.
        int totalWidth = nameWidth + 12 + levelWidth;
        int startX = PREVIEW_X + Math.max(8, (PREVIEW_WIDTH - totalWidth) / 2);
        graphics.drawString(pet.name, startX, PREVIEW_Y + 105, qualityColor(pet.quality));
        graphics.drawString(level, startX + nameWidth + 12, PREVIEW_Y + 105, WHITE);
        String status = pet.active ? "【出战中】" : pet.restSeconds > 0 ? "【休息 " + pet.restSeconds + "秒】" : "【待命】";
        graphics.drawString(status, centeredX(status, PREVIEW_X, PREVIEW_WIDTH), PREVIEW_Y + 121, pet.active ? GREEN : pet.restSeconds > 0 ? GOLD : WHITE);
        String quality = "品质：" + qualityName(pet.quality) + "  评分：" + PetClient.displayScore(pet.qualityScore, pet.skillIds);
        graphics.drawString(quality, centeredX(quality, PREVIEW_X, PREVIEW_WIDTH), PREVIEW_Y + 141, qualityColor(pet.quality));
    }

    /**
     * Centers text within a span but keeps at least 8 pixels of left margin. A 65-pixel text in a
     * 165 span starts at x + 50; text wider than 149 starts at x + 8.
     */
    private int centeredX(String text, int x, int width) {
        return x + Math.max(8, (width - TextLabel.measureText(text)) / 2);
    }

    /**
     * Image ids in these ranges use the small 60-pixel, 10-column sheet layout in drawPreview.
     */
    static boolean isSmallMonster(int image) {
        return image <= 30 || image == 33 || (image >= 43 && image <= 50) || image == 56;
    }

    /**
     * Tracks whether the image differs from the previous call, so a load is requested only once
     * per change.
     */
    private Sprite previewSprite(int image) {
        boolean changed = requestedPreviewImage != image;
        requestedPreviewImage = image;
        return previewSprite(image, changed);
    }


    // Asks the game to load a missing sprite only when the requested image changed.
    static Sprite previewSprite(int image, boolean requestChanged) {
        // Reads the static frames array of the game's monster sprite class by reflection and takes
        // element 0 of the image's entry. Ids outside the array and any reflection error give
        // null, which makes drawPreview show its loading text.
        try {
            Object sprites = Class.forName("app.sprite.MonsterSprite", true, PetPanel.class.getClassLoader()).getField("frames").get(null);
            if (image < 0 || image >= Array.getLength(sprites)) {
                return null;
            }
            Object directions = Array.get(sprites, image);
            Sprite sprite = (Sprite) Array.get(directions, 0);
            if (sprite == null && requestChanged) {
                Class.forName("app.control.AssetLoader", true, PetPanel.class.getClassLoader()).getMethod("load", String.class).invoke(null, "monster:" + image);
            }
            return sprite;
        } catch (Throwable e1) {
            return null;
        }
    }

    /**
     * The left column holds the HP and MP texts, each with a 160-pixel bar, and the attack and
     * defense values. The right column starts at x = 217 and holds growth and the five aptitudes.
     */
    private void drawBaseAttributes(RenderCanvas graphics, PetClient.PetData pet) {
        graphics.drawString("HP  " + pet.life + "/" + pet.maxLife, ATTR_X + 12, ATTR_Y + 32, WHITE);
        bar(graphics, ATTR_X + 12, ATTR_Y + 46, 160, pet.life, pet.maxLife, -65536);
        graphics.drawString("MP  " + pet.mana + "/" + pet.maxMana, ATTR_X + 12, ATTR_Y + 61, WHITE);
        bar(graphics, ATTR_X + 12, ATTR_Y + 75, 160, pet.mana, pet.maxMana, -16776961);
        graphics.drawString("物攻 " + pet.physicalMin + "-" + pet.physicalMax, ATTR_X + 12, ATTR_Y + 92, WHITE);
        graphics.drawString("物防 " + pet.physicalDefense, ATTR_X + 106, ATTR_Y + 92, WHITE);
        graphics.drawString("法攻 " + pet.magicMin + "-" + pet.magicMax, ATTR_X + 12, ATTR_Y + 113, WHITE);
        graphics.drawString("法防 " + pet.magicDefense, ATTR_X + 106, ATTR_Y + 113, WHITE);
        int gridX = ATTR_X + 207;
        graphics.drawString("成长  " + formatGrowth(pet.growth), gridX, ATTR_Y + 14, WHITE);
        graphics.drawString("攻击资质  " + pet.attackApt, gridX, ATTR_Y + 32, WHITE);
        graphics.drawString("防御资质  " + pet.defenseApt, gridX, ATTR_Y + 49, WHITE);
        graphics.drawString("生命资质  " + pet.lifeApt, gridX, ATTR_Y + 66, WHITE);
        graphics.drawString("法力资质  " + pet.manaApt, gridX, ATTR_Y + 83, WHITE);
        graphics.drawString("速度资质  " + pet.speedApt, gridX, ATTR_Y + 100, WHITE);
    }

    /**
     * Always draws six slot boxes, so skillNames and skillIcons must hold at least six entries. An
     * icon is drawn only for a named skill with a positive icon number. It is taken from the
     * 24-pixel cells in row y = 480 of the icon sheet at column icon - 1, and centered 9 pixels
     * into the 42-pixel slot.
     */
    private void drawSkills(RenderCanvas graphics, PetClient.PetData pet) {
        graphics.drawString("技能", SKILLS_X + 10, SKILLS_Y + 9, CYAN);
        for (int i = 0; i < 6; i++) {
            int x = SKILL_SLOT_X + i * SKILL_SLOT_GAP;
            int y = SKILL_SLOT_Y;
            box(graphics, x, y, SKILL_SLOT_WIDTH, SKILL_SLOT_HEIGHT);
            String skillName = pet.skillNames[i];
            if (skillName != null && skillName.length() > 0) {
                int icon = pet.skillIcons[i];
                if (icon > 0 && GameContext.iconSheet != null) {
                    graphics.drawSpriteRegion(GameContext.iconSheet, x + (SKILL_SLOT_WIDTH - 24) / 2, y + (SKILL_SLOT_HEIGHT - 24) / 2, (icon - 1) * 24, 480, 24, 24);
                }
            }
        }
        graphics.drawString("经验 " + pet.exp + "/" + pet.expMax, SKILLS_X + 8, SKILLS_Y + 89, WHITE);
        bar(graphics, SKILLS_X + 8, SKILLS_Y + 103, SKILLS_WIDTH - 16, pet.exp, pet.expMax, GOLD);
        graphics.drawString("模式：" + modeName(pet.mode), SKILLS_X + 8, SKILLS_Y + 120, WHITE);
    }

    private void box(RenderCanvas graphics, int x, int y, int width, int height) {
        nativeBox(graphics, x, y, width, height, PANEL);
    }

    /**
     * Always shades the rectangle first. Without the UI atlas, or for boxes narrower than 13 or
     * shorter than 6, a plain one-color frame is drawn instead. Otherwise the edges are built from
     * atlas pieces: left parts at x 784, right parts at 808 and 812, and a three-line bottom edge
     * drawn with lines.
     */
    static void nativeBox(RenderCanvas graphics, int x, int y, int width, int height, int color) {
        graphics.shadeRect(x, y, width, height, color);
        if (GameContext.uiAtlas == null || width < 13 || height < 6) {
            graphics.drawFrame(x, y, width, height, LINE);
            return;
        }
        int bottom = y + height - 3;
        graphics.drawSpriteRegion(GameContext.uiAtlas, x, y, 784, 68, 2, 7);
        // Tiles the left edge in pieces of up to 16 pixels between y + 7 and y + height - 5. For
        // height 42 that is one 16-pixel piece and one 14-pixel piece. The step is the remaining
        // height, so the loop always ends.
        for (int py = y + 7; py < y + height - 5; py += Math.min(16, y + height - 5 - py)) {
            graphics.drawSpriteRegion(GameContext.uiAtlas, x, py, 784, 75, 2, Math.min(16, y + height - 5 - py));
        }
        graphics.drawSpriteRegion(GameContext.uiAtlas, x, y + height - 5, 784, 91, 2, 5);
        graphics.drawLine(x + 2, y, x + width - 2, y, -4673104);
        graphics.drawSpriteRegion(GameContext.uiAtlas, x, bottom, 784, 93, 7, 3);
        graphics.drawLine(x + 7, bottom, x + width - 6, bottom, -11449277);
        graphics.drawLine(x + 7, bottom + 1, x + width - 6, bottom + 1, -4739929);
        graphics.drawLine(x + 7, bottom + 2, x + width - 6, bottom + 2, -11852268);
        graphics.drawSpriteRegion(GameContext.uiAtlas, x + width - 6, bottom, 808, 93, 6, 3);
        graphics.drawSpriteRegion(GameContext.uiAtlas, x + width - 2, y, 812, 68, 2, 7);
        // The right edge is tiled the same way, in pieces of up to 14 pixels, and stops 7 pixels
        // above the bottom for its taller end cap.
        for (int py = y + 7; py < y + height - 7; py += Math.min(14, y + height - 7 - py)) {
            graphics.drawSpriteRegion(GameContext.uiAtlas, x + width - 2, py, 812, 75, 2, Math.min(14, y + height - 7 - py));
        }
        graphics.drawSpriteRegion(GameContext.uiAtlas, x + width - 2, y + height - 7, 812, 89, 2, 4);
    }


    /**
     * Fills in proportion to value/max, clamped to 0 to width. A max of 0 or less draws an empty
     * bar. HP 30 of 120 on a 160-pixel bar fills 30*160/120 = 40 pixels.
     */
    private void bar(RenderCanvas graphics, int x, int y, int width, int value, int max, int color) {
        int fill = max <= 0 ? 0 : Math.max(0, Math.min(width, value * width / max));
        graphics.shadeRect(x, y, width, 5, -16777216);
        if (fill > 0) {
            graphics.shadeRect(x, y, fill, 5, color);
        }
    }


    /**
     * Growth is stored in thousandths. 1234 formats as "1.234" and 1005 as "1.005", because pad3
     * restores the leading zeros.
     */
    static String formatGrowth(int growth) {
        return (growth / 1000) + "." + pad3(growth % 1000);
    }


    /**
     * Any quality outside 0 to 5 shows the first name.
     */
    static String qualityName(int quality) {
        String[] names = new String[]{"普通", "精品", "卓越", "完美", "神品", "传说"};
        return quality >= 0 && quality < names.length ? names[quality] : names[0];
    }

    static int qualityColor(int quality) { return PetQualityColors.color(quality); }


    /**
     * Values other than 3 and 2 all map to the last name.
     */
    static String archetypeName(int archetype) {
        return archetype == 3 ? "法师" : archetype == 2 ? "游侠" : "战士";
    }


    /**
     * Only 0 and 2 have their own names. 1 and any other value show the third label.
     */
    static String modeName(int mode) { return mode == 0 ? "战斗" : mode == 2 ? "拾取" : "跟随"; }

    /**
     * With a pickup skill the cycle is 0 to 1 to 2 to 0; without one it is 0 to 1 to 0. Mode 2 or
     * any unknown value goes back to 0.
     */
    static int nextMode(int mode, boolean canPickup) {
        if (mode == 0) return 1;
        if (mode == 1) return canPickup ? 2 : 0;
        return 0;
    }

    /**
     * Returns true when either of the two ids that unlock the third mode is present. A null array
     * counts as none.
     */
    static boolean hasPickupSkill(int[] skillIds) {
        if (skillIds == null) return false;
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] == 99000601 || skillIds[i] == 99000602) return true;
        }
        return false;
    }

    /**
     * Returns true for a status beginning with the standby prefix. paintTo then draws no status
     * line for a pet that is simply waiting.
     */
    private static boolean isDefaultStatus(String value) {
        return value != null && value.startsWith("待命：");
    }

    /**
     * Forwards to the teaching panel first. If this root's window is still hovering that same
     * skill, the tooltip is rebuilt at the stored mouse position now that the detail can be found.
     */
    static void skillDetailChanged(Object root, int skillId) {
        PetTeachingPanel.skillDetailChanged(root, skillId);
        WeakReference cached = (WeakReference) PANELS.get(root);
        PetPanel panel = cached == null ? null : (PetPanel) cached.get();
        if (panel != null && panel.isVisible() && panel.hoveredSkillId == skillId) {
            panel.showSkillTooltip(skillId, panel.hoverX, panel.hoverY);
        }
    }

    /**
     * Clamps the new offset the same way reload does. At either end the call returns early without
     * touching the bar. With 6 pets at offset 2, scrolling down one row is ignored.
     */
    private void scrollList(int rows) {
        List pets = PetClient.pets(gameRoot);
        int next = Math.max(0, Math.min(Math.max(0, pets.size() - VISIBLE_ROWS), listOffset + rows));
        if (next == listOffset) return;
        listOffset = next;
        petScrollBar.setValue(listOffset);
        reload();
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        hoverX = event.getX();
        hoverY = event.getY();
        PetClient.PetData pet = selected(PetClient.pets(gameRoot));
        int slot = skillAt(hoverX, hoverY);
        int skillId = pet == null || slot < 0 ? 0 : pet.skillIds[slot];
        if (skillId != hoveredSkillId) {
            hoveredSkillId = skillId;
            if (skillId > 0) showSkillTooltip(skillId, hoverX, hoverY);
            else clearSkillTooltip();
        }
        super.processMouseMotionEvent(event);
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // Leaving the panel clears the tooltip and resets the hovered id.
        if (event.getID() == MouseEvent.MOUSE_EXITED) clearSkillTooltip();
        super.processMouseEvent(event);
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent event) {
        // Wheel turns inside the list box scroll by wheel rotation, one row per notch, and are
        // consumed. Turns anywhere else go to the default handling.
        if (event.getX() >= LIST_X && event.getX() < LIST_X + LIST_WIDTH && event.getY() >= LIST_Y && event.getY() < LIST_Y + LIST_HEIGHT) {
            scrollList(event.getWheelRotation());
            event.consume();
            return;
        }
        super.processMouseWheelEvent(event);
    }

    /**
     * Slot i spans x = 18 + 52i to 18 + 52i + 41 at y 386 to 427. The 10-pixel gaps between slots
     * return -1. For example, x = 80 falls in slot 1 (70 to 111).
     */
    private static int skillAt(int x, int y) {
        for (int i = 0; i < 6; i++) {
            int left = SKILL_SLOT_X + i * SKILL_SLOT_GAP;
            int top = SKILL_SLOT_Y;
            if (x >= left && x < left + SKILL_SLOT_WIDTH && y >= top && y < top + SKILL_SLOT_HEIGHT) return i;
        }
        return -1;
    }

    /**
     * When the detail isn't cached yet, it is requested, the current tooltip is hidden, and
     * skillDetailChanged shows it later. If building the tooltip fails, the existing tooltip is
     * left as it is.
     */
    private void showSkillTooltip(int skillId, int x, int y) {
        PetClient.SkillData detail = PetClient.skillDetail(skillId);
        if (detail == null) {
            PetClient.requestSkillDetail(gameRoot, skillId);
            showTooltip((Rectangle) null, (Paintable) null, 0, 0);
            return;
        }
        Paintable tooltip = nativeSkillTooltip(gameRoot, detail);
        if (tooltip != null) showTooltip((Rectangle) null, tooltip, x, y);
    }

    /**
     * Builds a game skill object through its no-arg constructor and fills its public fields,
     * turning null texts into empty strings. It then fills the shared tooltip builder with the
     * hero, when one exists, and the skill. Ids from 99000000 up to 100000000 replace the
     * builder's content with custom lines. Returns the builder itself as the paintable, or null
     * after printing any error.
     */
    static Paintable nativeSkillTooltip(Object root, PetClient.SkillData detail) {
        try {
            Class skillClass = Class.forName("app.equipment.Skill", true, PetPanel.class.getClassLoader());
            Object skill = skillClass.newInstance();
            setPublic(skill, "id", detail.id);
            setPublic(skill, "name", detail.name == null ? "" : detail.name);
            setPublic(skill, "kind", 0);
            setPublic(skill, "level", detail.level);
            setPublic(skill, "exp", detail.experience);
            setPublic(skill, "expNeeded", detail.maxExperience);
            setPublic(skill, "requiredLevel", detail.requiredLevel);
            setPublic(skill, "manaCost", detail.manaCost);
            setPublic(skill, "selfCoolTime", detail.selfCoolTime);
            setPublic(skill, "description", detail.description == null ? "" : detail.description);

            Class builderClass = Class.forName("app.ui.panel.ItemTooltip", true, PetPanel.class.getClassLoader());
            Object builder = builderClass.getMethod("shared").invoke(null);
            Object hero = call(root, "getPlayer");
            if (hero != null) {
                Class heroClass = Class.forName("app.model.Hero", true, PetPanel.class.getClassLoader());
                builderClass.getMethod("setHero", new Class[]{heroClass}).invoke(builder, new Object[]{hero});
            }
            builderClass.getMethod("setSkill", new Class[]{skillClass, Boolean.TYPE}).invoke(builder, new Object[]{skill, Boolean.FALSE});
            if (detail.id >= 99000000 && detail.id < 100000000) {
                // Pet skills: add a title line and the description wrapped at 300 pixels.
                Method title = builderClass.getDeclaredMethod("reset");
                Method line = builderClass.getDeclaredMethod("addLine", new Class[]{String.class, Integer.TYPE});
                title.setAccessible(true); line.setAccessible(true);
                title.invoke(builder); line.invoke(builder, new Object[]{detail.name, new Integer(-1)});
                line.invoke(builder, new Object[]{"宠物被动技能，自动生效", new Integer(-16711696)});
                String text = detail.description == null ? "" : detail.description;
                // Each line takes the longest substring from start whose measured width is at most
                // 300. The inner loop stops one past that point, so end - 1 is the last fitting
                // end. Math.max forces at least one character per line, so a single glyph wider
                // than 300 still moves the loop forward.
                for (int start = 0; start < text.length();) {
                    int end = start + 1;
                    while (end <= text.length() && TextLabel.measureText(text.substring(start, end)) <= 300) end++;
                    end = Math.max(start + 1, end - 1);
                    line.invoke(builder, new Object[]{text.substring(start, end), new Integer(-16711936)});
                    start = end;
                }
            }
            return (Paintable) builder;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only public fields are reachable, because getField is used. Integer values go through setInt
     * so they can fill primitive int fields.
     */
    private static void setPublic(Object value, String field, Object fieldValue) throws Exception {
        Field target = value.getClass().getField(field);
        if (fieldValue instanceof Integer) target.setInt(value, ((Integer) fieldValue).intValue());
        else target.set(value, fieldValue);
    }

    /**
     * Resetting the hovered id lets the next move over any skill show its tooltip again.
     */
    private void clearSkillTooltip() { hoveredSkillId = 0; showTooltip((Rectangle) null, (Paintable) null, 0, 0); }

    /**
     * Zero-pads to three digits and expects a value from 0 to 999, so 7 becomes "007" and 45
     * becomes "045".
     */
    private static String pad3(int value) {
        if (value < 10) {
            return "00" + value;
        }
        if (value < 100) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    private PetClient.PetData selected(List pets) {
        return petAt(pets, selectedSlot);
    }


    /**
     * Linear search returning the first pet with the given slot, or null when none has it.
     */
    static PetClient.PetData petAt(List pets, int slot) {
        for (int i = 0; i < pets.size(); i++) {
            PetClient.PetData pet = (PetClient.PetData) pets.get(i);
            if (pet.slot == slot) {
                return pet;
            }
        }
        return null;
    }

    /**
     * Calls a public no-argument method by name. Reflection exceptions pass to the caller.
     */
    static Object call(Object owner, String method) throws Exception {
        return owner.getClass().getMethod(method).invoke(owner);
    }

    /**
     * One visible line of the list. rowIndex is its screen position, which selectPetRow turns into
     * a list index using the current offset.
     */
    private final class PetRow extends Widget {
        private final int rowIndex;
        private final TextLabel label = new TextLabel("", -11167);
        private boolean selected;

        PetRow(int rowIndex) {
            this.rowIndex = rowIndex;
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }


        /**
         * Empty rows are hidden and disabled, so a click on an empty row can't select anything.
         */
        void setPet(PetClient.PetData pet, boolean isSelected) {
            this.selected = isSelected;
            if (pet == null) {
                label.setText("");
                setEnabled(false);
                setVisible(false);
            } else {
                label.setText(pet.name);
                setEnabled(true);
                setVisible(true);
            }
            repaint();
        }

        @Override
        protected void processMouseEvent(MouseEvent event) {
            // Selection happens on release, and only when the release point is still inside the
            // row.
            if (event.getID() == MouseEvent.MOUSE_RELEASED && isEnabled() && contains(event.getX(), event.getY())) {
                selectPetRow(rowIndex);
            }
            repaint();
            super.processMouseEvent(event);
        }

        @Override
        public void paintTo(RenderCanvas graphics) {
            // A base shade is drawn first and the selection color is layered over it. A dark
            // separator line and the name follow, with the name 12 pixels from the left and
            // vertically centered.
            graphics.shadeRect(0, 0, getWidth(), getHeight(), -1090519040);
            if (selected) {
                graphics.shadeRect(0, 0, getWidth(), getHeight(), -16744566);
            }
            graphics.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, -16777216);
            label.paint(graphics, 12, Math.max(0, (getHeight() - label.getHeight()) / 2), 0, 0);
            super.paintTo(graphics);
        }
    }

    /**
     * Fallback close button used when the game's own class can't be built. The hover and pressed
     * flags choose atlas frame 240, 255 or 270. A release inside the button hides the whole
     * window, which also hides the aptitude panel through setVisible.
     */
    private final class CloseButton extends Widget {
        private boolean hover;
        private boolean pressed;

        CloseButton() {
            setBounds(-22, 7, 15, 15);
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }

        @Override
        protected void processMouseEvent(MouseEvent event) {
            int id = event.getID();
            if (id == MouseEvent.MOUSE_ENTERED) {
                hover = true;
            } else if (id == MouseEvent.MOUSE_EXITED) {
                hover = false;
            } else if (id == MouseEvent.MOUSE_PRESSED) {
                pressed = true;
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                pressed = false;
                if (contains(event.getX(), event.getY())) {
                    PetPanel.this.setVisible(false);
                }
            }
            repaint();
            super.processMouseEvent(event);
        }

        @Override
        public void paintTo(RenderCanvas graphics) {
            int sourceX = pressed ? 270 : hover ? 255 : 240;
            graphics.drawSpriteRegion(GameContext.uiAtlas, 0, 0, sourceX, 98, 15, 15);
        }
    }
}
