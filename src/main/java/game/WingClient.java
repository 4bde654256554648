/*
 * Reads wing equipment and wing looks from packet buffers into static weak-keyed maps. It draws
 * wing sprites in the world, on the character selection screen and in an inventory slot, adds wing
 * stats to the player's fields and writes wing tooltips. Most public entry points first pass the
 * call to the aura, mount, treasure and other client classes. Host objects are reached by
 * reflection through cached field and method lookups, so names such as "equipment", "anim" or "hp"
 * must match the host classes. readEquipped fills EQUIPPED for the slot, mouse and stat code, and
 * readLook and handle fill LOOKS for world drawing.
 */
package game;

import app.ui.ResourceLoader;
import app.ui.Sprite;
import app.util.PacketBuffer;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Client-side equipment engine for wing items.
 * 客户端属性显示补充：
 * - 客户端属性面板的额外加成由 applyClientStats 叠加
 * - 属性提示框由 appendTooltip 追加展示
 */
public final class WingClient {
    /**
     * Packet type that handleInventoryMouse sends, with an empty buffer, to ask the server to
     * unequip the wing.
     */
    public static final int UNEQUIP = 611;
    /**
     * Incoming type that handle parses as an int id followed by wing, aura and title look bytes,
     * with the rest left for the treasure client.
     */
    public static final int APPEARANCE = 1909;
    /**
     * Incoming type whose int and boolean handle reads and discards while still reporting the
     * packet as handled.
     */
    public static final int COMBAT_STATE = 1910;
    public static final boolean ANYING_FASHION_STATS_BRIDGE_V1 = true;

    /**
     * Top-left corner of the 24-pixel wing slot. Hit tests use strict comparisons, so clicks count
     * only for x 170..192 and y 85..107.
     */
    private static final int SLOT_X = 169;
    private static final int SLOT_Y = 84;
    /**
     * Value written into the panel's "selectedSlot" when the wing slot is clicked.
     */
    private static final int SLOT_CODE = 412;

    /**
     * Each wing sheet is a grid of 200x200 cells. The column is the animation frame and the row is
     * derived from the facing direction.
     */
    private static final int FRAME_SIZE = 200;
    /**
     * Offset subtracted from the player position so the cell's point (100, 142) lands on the
     * player's posX and posY.
     */
    private static final int DRAW_ANCHOR_X = 100;
    private static final int DRAW_ANCHOR_Y = 142;
    /**
     * In cover mode the rectangle x 50..150, y 0..152 of a cell is left undrawn and only the three
     * strips around it are drawn.
     */
    private static final int BODY_CUTOUT_LEFT = 50;
    private static final int BODY_CUTOUT_RIGHT = 150;
    private static final int BODY_CUTOUT_BOTTOM = 152;

    /**
     * Parallel arrays: action 0 loads "<look>-idle" with 4 frames and action 1 loads "<look>-walk"
     * with 6 frames. Frame counters wrap modulo these counts.
     */
    private static final String[] ACTION_NAMES = new String[] {"idle", "walk"};
    private static final int[] ACTION_FRAMES = new int[] {4, 6};

    /**
     * Weak keys let an entry drop once the host no longer holds the key object. Key to value:
     * equipment object to WingItem; drawable info object to look number; equipment to panel root;
     * player to the WingItem last applied (possibly null); selection role to int[3] looks.
     */
    private static final Map EQUIPPED = Collections.synchronizedMap(new WeakHashMap());
    private static final Map LOOKS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map DEPOT_ROOTS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map CLIENT_STATS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map SELECTION_LOOKS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Strong-keyed sprite cache, for example "3-walk" to its Sprite. Only non-null sprites are
     * stored, so a missing image is looked up again on every call.
     */
    private static final Map RESOURCES = Collections.synchronizedMap(new HashMap());
    /**
     * Reflection caches keyed weakly by Class, each holding a per-class map of names to Field or
     * Method.
     */
    private static final Map FIELD_CACHE = Collections.synchronizedMap(new WeakHashMap());
    private static final Map METHOD_CACHE = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Set once after the wing archive is registered, and read and written only while holding the
     * RESOURCES lock.
     */
    private static volatile boolean archiveLoaded;
    /**
     * Event time in milliseconds of the last unequip request sent, used for a 300 ms debounce.
     */
    private static volatile long lastUnequipRequest;
    public static final String ANYING_COLLECTION_RUNTIME_V1 = "ANYING_COLLECTION_RUNTIME_V1";
    public static final String ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1 = "ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1";
    public static final boolean ANYING_MAGIC_TREASURE_PRESERVE_WING_BODY_LAYER_V2 = true;
    public static final boolean ANYING_MAGIC_TREASURE_COVERED_BY_WING_TITLE_V1 = true;
    public static final String ATTACK_APPEARANCE_MARKER = "ANYING_ATTACK_ANIMATION_APPEARANCE_HIDE_V1";
    private WingClient() {
    }

    public static WingItem createItem() {
        return new WingItem();
    }

    /**
     * A leading true means a WingItem follows and replaces the stored one. False removes it. The
     * aura data follows in the same buffer, so the read order here is fixed.
     */
    public static void readEquipped(Object play, Object reader) {
        try {
            final PacketBuffer buffer = (PacketBuffer) reader;
            if (buffer.readBoolean()) {
                final WingItem item = new WingItem();
                item.readFrom(buffer);
                EQUIPPED.put(play, item);
                preloadWingImages(item.wingLook);
            } else {
                EQUIPPED.remove(play);
            }
            // Reads the aura bytes that follow the wing data, so it has to run after
            // item.readFrom.
            AuraClient.readEquipped(play, buffer);
            // Asks the player to refresh its stats if the applied wing no longer matches the one
            // just read.
            refreshClientStats(play);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The wing look byte comes first in the buffer, followed by the aura data.
     */
    public static void readLook(Object packet, Object reader) {
        try {
            final PacketBuffer buffer = (PacketBuffer) reader;
            // Unsigned byte range 0..255. A look of 0 draws no wing, because drawWorldLayer
            // returns for any look <= 0.
            final int look = buffer.readUnsignedByte();
            LOOKS.put(packet, Integer.valueOf(look));
            preloadWingImages(look);
            AuraClient.readLook(packet, buffer);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for any other type, leaving it to other code. For the two known types it
     * returns true even if parsing throws.
     */
    public static boolean handle(Object packet, int type, Object reader) {
        if (type == COMBAT_STATE) {
            try {
                final PacketBuffer buffer = (PacketBuffer) reader;
                buffer.readInt();
                buffer.readBoolean();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
            return true;
        }
        if (type != APPEARANCE) {
            return false;
        }

        try {
            final PacketBuffer buffer = (PacketBuffer) reader;
            final int id = buffer.readInt();
            final int wing = buffer.readUnsignedByte();
            final int aura = buffer.readUnsignedByte();
            final int title = buffer.readUnsignedByte();

            // The keys are copied out first; iterating a synchronized map's key set directly would
            // need an explicit lock on the map.
            final Object[] playNodes = LOOKS.keySet().toArray();
            final int length = playNodes.length;
            for (int i = 0; i < length; ++i) {
                // Every tracked packet whose "id" equals the id gets the new look, not just the
                // first match.
                if (publicInt(playNodes[i], "id") == id) {
                    LOOKS.put(playNodes[i], Integer.valueOf(wing));
                }
            }
            // Order matters: wing, aura and title bytes were read above, and MagicTreasureClient
            // consumes whatever remains in the buffer.
            AuraClient.updateLook(id, aura);
            AuraClient.updateTitleLook(id, title);
            MagicTreasureClient.updateAppearance(id, buffer);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void drawWorld(Object graphics, Object canvas) {
        drawWorldBack(graphics, canvas);
    }

    /**
     * Back pass order is aura, mount, start of rider idle, treasure renderer queued, then the wing
     * back layer. The rider idle started here is ended in drawWorldFront.
     */
    public static void drawWorldBack(Object graphics, Object canvas) {
        AuraClient.drawWorldBack(graphics, canvas);
        MountClient.drawWorldBack(graphics, canvas);
        MountClient.beginRiderIdle(graphics);
        MagicTreasureClient.queueWorldRenderer(graphics);
        drawWorldLayer(graphics, canvas, false, false);
    }

    public static void drawWorldFront(Object graphics, Object canvas) {
        drawWorldLayer(graphics, canvas, true, false);
        // Front auras are only drawn here when no treasures are shown in the world.
        if (!MagicTreasureClient.hasWorldTreasures(graphics)) {
            AuraClient.drawWorldFront(graphics, canvas);
        }
        MagicTreasureClient.drawWorldFront(graphics, canvas);
        MountClient.endRiderIdle(graphics);
    }

    /**
     * For any direction, exactly one of the two wing calls draws. Non-rear views get the
     * cover-mode wing with the body cut out, and rear views get the full wing. Front auras are
     * then drawn unconditionally.
     */
    public static void drawTreasureCover(Object graphics, Object canvas) {
        drawWorldLayer(graphics, canvas, false, true);
        drawWorldLayer(graphics, canvas, true, false);
        AuraClient.drawWorldFront(graphics, canvas);
    }

    /**
     * The front layer draws only for rear views (directions 3 to 5), and the back layer only for
     * the rest. For example, parentDir 4 makes rearView true, so only the call with frontLayer
     * true draws.
     */
    private static void drawWorldLayer(Object graphics, Object canvas, boolean frontLayer, boolean coverOnly) {
        if (!AppearanceVisibilityClient.isRendererVisible(graphics, 1)) {
            return;
        }
        try {
            final Object direction = field(graphics, "anim");
            final int directionId = intField(direction, "parentDir");
            final boolean rearView = directionId >= 3 && directionId <= 5;
            if (frontLayer != rearView) {
                return;
            }

            final Object player = call(graphics, "getInfo");
            final Integer wingLook = (Integer) LOOKS.get(player);
            // A player with no stored look counts as look 0 and draws nothing.
            final int look = wingLook == null ? 0 : wingLook.intValue();
            if (look <= 0 || MountClient.isAttackAppearanceHidden(graphics)) {
                return;
            }

            final int x = intField(graphics, "posX");
            final int y = intField(graphics, "posY");
            // Nothing is drawn while the player's "hp" is 0 or below.
            if (publicInt(player, "hp") <= 0) {
                return;
            }

            // A "cost" of 1 selects the walk animation, and anything else selects idle. With a
            // visible mount the idle sheet is used with the mount's rider frame. For example,
            // walking with frameIndex 13 gives frame 13 % 6 = 1 and sourceX 200.
            final int state = intField(direction, "cost");
            final int actionIndex;
            final int frame;
            if (MountClient.hasVisibleMount(graphics)) {
                actionIndex = 0;
                frame = MountClient.riderIdleFrame();
            } else if (state == 1) {
                actionIndex = 1;
                frame = intField(graphics, "frameIndex") % ACTION_FRAMES[actionIndex];
            } else {
                actionIndex = 0;
                frame = intField(graphics, "frameIndex") % ACTION_FRAMES[actionIndex];
            }
            final Object image = wingImage(look, actionIndex);
            if (image == null) {
                return;
            }

            // The row is the direction rotated by four: direction 0 uses row 4, direction 5 uses
            // row 1 and direction 7 uses row 3.
            final int row = (directionId + 4) % 8;
            // Resolved by name and a count of 9 parameters only. The same lookup is cached and
            // reused for every canvas of this class.
            final Method draw = findMethod(canvas.getClass(), "drawSpriteClipped", 9);
            // Example: a player at (400, 300) gets its cell drawn from (300, 158).
            final int destinationX = x - DRAW_ANCHOR_X;
            final int destinationY = y - DRAW_ANCHOR_Y;
            final int sourceX = frame * FRAME_SIZE;
            final int sourceY = row * FRAME_SIZE;
            if (!coverOnly) {
                drawWingPart(draw, canvas, image, destinationX, destinationY, sourceX, sourceY,
                        0, 0, FRAME_SIZE, FRAME_SIZE);
            } else {
                // Three strips: left 0..50 at full height, right 150..200 at full height, and
                // bottom 50..150 from y 152 down, 100 wide and 48 tall.
                drawWingPart(draw, canvas, image, destinationX, destinationY, sourceX, sourceY,
                        0, 0, BODY_CUTOUT_LEFT, FRAME_SIZE);
                drawWingPart(draw, canvas, image, destinationX, destinationY, sourceX, sourceY,
                        BODY_CUTOUT_RIGHT, 0, FRAME_SIZE - BODY_CUTOUT_RIGHT, FRAME_SIZE);
                drawWingPart(draw, canvas, image, destinationX, destinationY, sourceX, sourceY,
                        BODY_CUTOUT_LEFT, BODY_CUTOUT_BOTTOM,
                        BODY_CUTOUT_RIGHT - BODY_CUTOUT_LEFT, FRAME_SIZE - BODY_CUTOUT_BOTTOM);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Offsets move both destination and source equally, so a strip stays in the same spot within
     * the cell. Strips with zero or negative size are skipped. The last two arguments, 0 and 255,
     * are passed unchanged.
     */
    private static void drawWingPart(Method draw, Object canvas, Object image,
            int destinationX, int destinationY, int sourceX, int sourceY,
            int offsetX, int offsetY, int width, int height) throws Exception {
        if (width <= 0 || height <= 0) {
            return;
        }
        draw.invoke(canvas, image,
                Integer.valueOf(destinationX + offsetX), Integer.valueOf(destinationY + offsetY),
                Integer.valueOf(sourceX + offsetX), Integer.valueOf(sourceY + offsetY),
                Integer.valueOf(width), Integer.valueOf(height),
                Integer.valueOf(0), Integer.valueOf(255));
    }

    /**
     * The first delegate that returns true ends the call. Non-wing items then return false, while
     * a wing item returns true even if its drawing throws.
     */
    public static boolean drawItemIcon(Object graphics, Object item, int x, int y, boolean disabled) {
        if (ItemIconClient.drawItemIcon(graphics, item, x, y, disabled)) {
            return true;
        }
        if (MountClient.drawItemIcon(graphics, item, x, y)) {
            return true;
        }
        if (MagicTreasureClient.drawItemIcon(graphics, item, x, y)) {
            return true;
        }
        if (AuraClient.drawItemIcon(graphics, item, x, y)) {
            return true;
        }
        if (!(item instanceof WingItem)) {
            return false;
        }
        try {
            final Class global = Class.forName("app.ui.panel.GameContext");
            final Object texture = global.getField("iconSheet").get(null);
            // iconIndex starts at 1. Icons are 24-pixel cells along the row at y 630 of the icon
            // sheet, so iconIndex 3 reads from x 48.
            final int index = ((WingItem) item).iconIndex - 1;
            final Method method = findMethod(graphics.getClass(), "drawSpriteRegion", 7);
            method.invoke(graphics, texture, new Integer(x), new Integer(y),
                    new Integer(index * 24), new Integer(630), new Integer(24), new Integer(24));
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Three look bytes, one per selection slot, followed by aura data and then mount data in the
     * same buffer.
     */
    public static void readSelectionLooks(Object role, Object reader) {
        try {
            final PacketBuffer buffer = (PacketBuffer) reader;
            final int[] looks = new int[3];
            for (int i = 0; i < looks.length; ++i) {
                looks[i] = buffer.readUnsignedByte();
            }
            SELECTION_LOOKS.put(role, looks);
            AuraClient.readSelectionLooks(role, buffer);
            MountClient.readSelectionLooks(role, buffer);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    public static void drawSelectionWing(Object animation, Object graphics) {
        MountClient.drawSelectionMount(animation, graphics);
        AuraClient.drawSelectionAura(animation, graphics);
        try {
            final Object[] slots = (Object[]) field(animation, "slots");
            if (slots == null) {
                return;
            }
            // The slot is the position of this animation inside its own "slots" array. Unlisted
            // animations draw nothing.
            int slot = -1;
            for (int i = 0; i < slots.length; ++i) {
                if (slots[i] == animation) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                return;
            }
            final Object role = field(field(animation, "listener"), "game");
            final int[] looks = (int[]) SELECTION_LOOKS.get(role);
            if (looks == null || slot >= looks.length || looks[slot] <= 0) {
                return;
            }
            final Object image = wingImage(looks[slot], 0);
            if (image == null) {
                return;
            }
            // Only idle frames are used, from row 4, which is the row the world view uses for
            // direction 0. The cell is drawn at a fixed offset from the graphics origin.
            final int frame = intField(animation, "frame") % ACTION_FRAMES[0];
            final Method draw = findMethod(graphics.getClass(), "drawSpriteClipped", 9);
            draw.invoke(graphics, image, new Integer(-52), new Integer(-88),
                    new Integer(frame * FRAME_SIZE), new Integer(4 * FRAME_SIZE),
                    new Integer(FRAME_SIZE), new Integer(FRAME_SIZE),
                    new Integer(0), new Integer(255));
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    public static void drawInventorySlot(Object panel, Object graphics) {
        try {
            final Object play = field(panel, "equipment");
            final WingItem item = (WingItem) EQUIPPED.get(play);
            // Records the panel root that refreshClientStats needs. Until this runs for an
            // equipment object, stat refreshes for it do nothing.
            DEPOT_ROOTS.put(play, field(panel, "root"));
            refreshClientStats(play);
            final Class global = Class.forName("app.ui.panel.GameContext");
            global.getMethod("drawSlot", new Class[] {
                Class.forName("app.ui.RenderCanvas"), Integer.TYPE, Integer.TYPE
            }).invoke(null, new Object[] {
                graphics, new Integer(SLOT_X), new Integer(SLOT_Y)
            });
            // The item is drawn one pixel right and down from the slot background, at (170, 85)...
            // offset by the x +2 and y +1 given here, so at (171, 85).
            if (item != null) {
                global.getMethod("drawItem", new Class[] {
                    Class.forName("app.ui.RenderCanvas"), Class.forName("app.equipment.Item"),
                    Integer.TYPE, Integer.TYPE
                }).invoke(null, new Object[] {
                    graphics, item, new Integer(SLOT_X + 2), new Integer(SLOT_Y + 1)
                });
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        // These run outside the try, so other slots are still drawn when the wing slot fails.
        AuraClient.drawInventorySlot(panel, graphics);
        MagicTreasureClient.drawInventorySlots(panel, graphics);
        MountClient.drawInventorySlot(panel, graphics);
    }

    public static void selectInventorySlot(Object panel, int x, int y) {
        if (MountClient.selectInventorySlot(panel, x, y)) {
            return;
        }
        if (MagicTreasureClient.selectInventorySlot(panel, x, y)) {
            return;
        }
        // The aura result is ignored, so the wing hit test below still runs after it.
        AuraClient.selectInventorySlot(panel, x, y);
        if (x <= SLOT_X || x >= SLOT_X + 24 || y <= SLOT_Y || y >= SLOT_Y + 24) {
            return;
        }
        try {
            final Object play = field(panel, "equipment");
            setField(panel, "selectedItem", EQUIPPED.get(play));
            setIntField(panel, "selectedSlot", SLOT_CODE);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean handleInventoryMouse(Object panel, MouseEvent mouse) {
        if (TreasureMapNavigation.handleInventoryMouse(panel, mouse)) {
            return true;
        }
        if (MountClient.handleInventoryMouse(panel, mouse)) {
            return true;
        }
        if (MagicTreasureClient.handleInventoryMouse(panel, mouse)) {
            return true;
        }
        if (AuraClient.handleInventoryMouse(panel, mouse)) {
            return true;
        }
        // Both press and release of the right button are acted on. Example: a press at 5000 ms
        // sends UNEQUIP, and its release at 5120 ms falls inside the 300 ms window and is only
        // consumed.
        final int id = mouse.getID();
        final boolean right = mouse.getButton() == MouseEvent.BUTTON3
                || (mouse.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
        if ((id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_RELEASED) || !right) {
            return false;
        }
        try {
            final Object play = field(panel, "equipment");
            final Object item = EQUIPPED.get(play);
            // With no wing equipped, the event is left for other handlers.
            if (item == null) {
                return false;
            }
            final boolean activeSlot = mouse.getX() > SLOT_X && mouse.getX() < SLOT_X + 24
                    && mouse.getY() > SLOT_Y && mouse.getY() < SLOT_Y + 24;
            // A right-click anywhere also unequips while the equipped wing is the panel's selected
            // item.
            final boolean selectedWing = field(panel, "selectedItem") == item;
            if (!activeSlot && !selectedWing) {
                return false;
            }
            final long now = mouse.getWhen();
            if (now - lastUnequipRequest < 300L) {
                return true;
            }
            lastUnequipRequest = now;
            send(field(panel, "root"), UNEQUIP, new PacketBuffer());
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Clears a wing from the depot's equipment item array locally, with no packet, then repaints.
     * It returns false for an out-of-range index or a non-wing entry.
     */
    public static boolean removeInventorySlotSilently(Object depot, int slot) {
        if (MountClient.removeInventorySlotSilently(depot, slot)) {
            return true;
        }
        if (MagicTreasureClient.removeInventorySlotSilently(depot, slot)) {
            return true;
        }
        if (AuraClient.removeInventorySlotSilently(depot, slot)) {
            return true;
        }
        try {
            final Object[] slots = (Object[]) field(field(depot, "equipment"), "items");
            if (slot < 0 || slot >= slots.length || !(slots[slot] instanceof WingItem)) {
                return false;
            }
            slots[slot] = null;
            depot.getClass().getMethod("repaint", new Class[0]).invoke(depot, new Object[0]);
            return true;
        } catch (final Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fashion, aura and mount bonuses are applied first. The wing looked up is stored in
     * CLIENT_STATS even when null, which is what refreshClientStats compares later.
     */
    public static void applyClientStats(Object play) {
        FashionClient.applyClientStats(play);
        AuraClient.applyClientStats(play);
        MountClient.applyClientStats(play);
        try {
            final Object selfId = field(play, "equipment");
            final WingItem managed = (WingItem) EQUIPPED.get(selfId);
            CLIENT_STATS.put(play, managed);
            if (managed == null) {
                return;
            }
            // Example: strength 2, dexterity 1 and damage 10-20 give physicalMin 10+4+2 = 16 and
            // physicalMax 20+10+2 = 32. Life adds 45 per strength, so strength 2 adds 90 plus
            // lifeRaised.
            final int physicalMin = managed.minPhysicalDamage + managed.strength * 2 + managed.dexterity * 2;
            final int physicalMax = managed.maxPhysicalDamage + managed.strength * 5 + managed.dexterity * 2;
            final int magicMin = managed.minMagicDamage + managed.wisdom * 3;
            final int magicMax = managed.maxMagicDamage + managed.wisdom * 5;
            final int physicalDefence = managed.physicalDefense + managed.dexterity * 2;
            final int magicDefence = managed.magicDefense + managed.wisdom * 2;
            final int life = managed.lifeRaised + managed.strength * 45;
            final int mana = managed.manaRaised + managed.wisdom * 25;
            final int hit = managed.hittingAbility + managed.dexterity;
            final int miss = managed.evadingAbility + managed.dexterity;
            // Each derived value goes into two field names. addIntField reads nothing for a zero
            // delta, so a missing field only throws when its delta is nonzero, and that throw ends
            // the remaining updates.
            addIntField(play, "minAttack", physicalMin);
            addIntField(play, "maxAttack", physicalMax);
            addIntField(play, "minMagic", magicMin);
            addIntField(play, "maxMagic", magicMax);
            addIntField(play, "defense", physicalDefence);
            addIntField(play, "resistance", magicDefence);
            addIntField(play, "minPhysicalAttack", physicalMin);
            addIntField(play, "maxPhysicalAttack", physicalMax);
            addIntField(play, "minMagicAttack", magicMin);
            addIntField(play, "maxMagicAttack", magicMax);
            addIntField(play, "physicalDefense", physicalDefence);
            addIntField(play, "magicDefense", magicDefence);
            addIntField(play, "maxHp", life);
            addIntField(play, "maxMana", mana);
            addIntField(play, "hit", hit);
            addIntField(play, "evade", miss);
            // Written even when stepTime is 0, so "walkSpeed" must exist on the player class.
            setIntField(play, "walkSpeed", intField(play, "walkSpeed") + managed.stepTime);
            // Current hp and mana are clamped to the raised maxima after the bonuses are added.
            if (intField(play, "hp") > intField(play, "maxHp")) {
                setIntField(play, "hp", intField(play, "maxHp"));
            }
            if (intField(play, "mana") > intField(play, "maxMana")) {
                setIntField(play, "mana", intField(play, "maxMana"));
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until drawInventorySlot has recorded a root for this equipment, or when the
     * root's player owns different equipment. Refresh is requested when no entry exists or the
     * stored item differs by reference from EQUIPPED.
     */
    private static void refreshClientStats(final Object play) throws Exception {
        final Object depot = DEPOT_ROOTS.get(play);
        if (depot == null) {
            return;
        }
        final Object self = call(depot, "getPlayer");
        if (field(self, "equipment") != play) {
            return;
        }
        final Object managed = EQUIPPED.get(play);
        if (!CLIENT_STATS.containsKey(self) || CLIENT_STATS.get(self) != managed) {
            call(self, "refresh");
        }
    }

    private static void addIntField(Object target, String name, int delta) throws Exception {
        if (delta != 0) {
            setIntField(target, name, intField(target, name) + delta);
        }
    }

    /**
     * The first delegate that returns true ends the call. Gem lines are added for every item not
     * taken by fashion, and the rare tooltip is appended once on every path.
     */
    public static void appendTooltip(Object page, Object source) {
        if (FashionClient.appendTooltip(page, source)) {
            CollectionClient.appendRareTooltip(page, source);
            return;
        }
        GemClient.appendTooltip(page, source);
        if (MountClient.appendTooltip(page, source)) {
            CollectionClient.appendRareTooltip(page, source);
            return;
        }
        if (MagicTreasureClient.appendTooltip(page, source)) {
            CollectionClient.appendRareTooltip(page, source);
            return;
        }
        if (AuraClient.appendTooltip(page, source)) {
            CollectionClient.appendRareTooltip(page, source);
            return;
        }
        if (!(source instanceof WingItem)) {
            CollectionClient.appendRareTooltip(page, source);
            return;
        }
        try {
            final WingItem item = (WingItem) source;
            // Colours are ARGB: 0xFFFFFFFF is opaque white and 0xFF00FF00 is opaque green.
            appendLine(page, "类型：翅膀", 0xFFFFFFFF);
            appendBonus(page, "强壮", item.strength);
            appendBonus(page, "敏捷", item.dexterity);
            appendBonus(page, "智慧", item.wisdom);
            // Shown as "min-max" when either bound is nonzero, for example 0-5.
            if (item.minPhysicalDamage != 0 || item.maxPhysicalDamage != 0) {
                appendLine(page, "物理攻击：" + item.minPhysicalDamage + "-" + item.maxPhysicalDamage,
                        0xFF00FF00);
            }
            if (item.minMagicDamage != 0 || item.maxMagicDamage != 0) {
                appendLine(page, "魔法攻击：" + item.minMagicDamage + "-" + item.maxMagicDamage,
                        0xFF00FF00);
            }
            appendBonus(page, "物理防御", item.physicalDefense);
            appendBonus(page, "魔法防御", item.magicDefense);
            appendBonus(page, "生命上限", item.lifeRaised);
            appendBonus(page, "魔法上限", item.manaRaised);
            appendBonus(page, "命中", item.hittingAbility);
            appendBonus(page, "闪避", item.evadingAbility);
            // The value printed is the negated stepTime: stepTime 2 prints -2 under the first
            // label, and -3 prints 3 under the second. A stepTime of 0 prints no line.
            if (item.stepTime > 0) {
                appendLine(page, "降低移动速度：" + -item.stepTime, 0xFF00FF00);
            } else if (item.stepTime < 0) {
                appendLine(page, "提高移动速度：" + -item.stepTime, 0xFF00FF00);
            }
            appendLine(page, "等级需求：" + item.requiredLevel, 0xFFFFFFFF);
            // The level line always appears, while the turn line appears only for a positive
            // requirement.
            if (item.requiredTurn > 0) {
                appendLine(page, "转生需求：" + item.requiredTurn, 0xFFFFFFFF);
            }
            if (item.description != null && item.description.length() > 0) {
                appendLine(page, item.description, 0xFF00FF00);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        CollectionClient.appendRareTooltip(page, source);
    }

    /**
     * Zero values add no line. A value of 7 prints label + "：+7".
     */
    private static void appendBonus(Object page, String label, int value) throws Exception {
        if (value != 0) {
            appendLine(page, label + "：+" + value, 0xFF00FF00);
        }
    }

    /**
     * Resolved on the page's own class, since getDeclaredMethod does not search superclasses. It
     * is looked up and made accessible on every line, with no caching.
     */
    private static void appendLine(Object page, String text, int color) throws Exception {
        final Method method = page.getClass().getDeclaredMethod("addLine", new Class[] {
            String.class, Integer.TYPE
        });
        method.setAccessible(true);
        method.invoke(page, new Object[] {text, new Integer(color)});
    }

    /**
     * A cache hit returns without taking the lock. On a miss, the archive is registered once under
     * the RESOURCES lock before "image/wing/<key>.img" is loaded, for example "7-walk". It returns
     * null when the image is not found.
     */
    private static Object wingImage(int id, int actionIndex) throws Exception {
        final String key = id + "-" + ACTION_NAMES[actionIndex];
        final Object image = RESOURCES.get(key);
        if (image != null) {
            return image;
        }
        Sprite sprite;
        synchronized (RESOURCES) {
            if (!archiveLoaded) {
                ResourceLoader.DEFAULT.addArchive("pak/wing.zip");
                archiveLoaded = true;
            }
            sprite = ResourceLoader.DEFAULT.load("image/wing/" + key + ".img", false);
            if (sprite != null) {
                RESOURCES.put(key, sprite);
            }
        }
        return sprite;
    }

    /**
     * Loads both idle and walk sheets ahead of drawing. Looks of 0 or less are skipped, and
     * failures are only printed.
     */
    private static void preloadWingImages(int id) {
        if (id <= 0) {
            return;
        }
        try {
            wingImage(id, 0);
            wingImage(id, 1);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The connector's getServer result must expose a public sendPacket(int, PacketBuffer).
     */
    private static void send(Object connector, int type, PacketBuffer writer) throws Exception {
        final Object network = call(connector, "getServer");
        final Method method = network.getClass().getMethod("sendPacket", new Class[] {
            Integer.TYPE, PacketBuffer.class
        });
        method.invoke(network, new Object[] {new Integer(type), writer});
    }

    /**
     * Calls the first public zero-argument method with this name.
     */
    private static Object call(Object target, String name) throws Exception {
        return findMethod(target.getClass(), name, 0).invoke(target, new Object[0]);
    }

    /**
     * Results are cached per class under "name/count". getMethods includes inherited public
     * methods. Only the name and parameter count are checked, so among overloads with equal counts
     * the first listed wins. A failed lookup is not cached and is retried on each call.
     */
    private static Method findMethod(Class type, String name, int limit) {
        Map methods;
        synchronized (METHOD_CACHE) {
            methods = (Map) METHOD_CACHE.get(type);
            if (methods == null) {
                methods = Collections.synchronizedMap(new HashMap());
                METHOD_CACHE.put(type, methods);
            }
        }
        final String key = name + "/" + limit;
        synchronized (methods) {
            final Method cached = (Method) methods.get(key);
            if (cached != null) {
                return cached;
            }
            final Method[] all = type.getMethods();
            for (int i = 0; i < all.length; ++i) {
                if (all[i].getName().equals(name) && all[i].getParameterTypes().length == limit) {
                    all[i].setAccessible(true);
                    methods.put(key, all[i]);
                    return all[i];
                }
            }
        }
        throw new IllegalArgumentException("method not found: " + name);
    }

    /**
     * findField already made the field accessible, so this reads it like intField.
     */
    private static int publicInt(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    private static int intField(Object target, String name) throws Exception {
        final Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.getInt(target);
    }

    private static Object field(Object target, String name) throws Exception {
        final Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        final Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void setIntField(Object target, String name, int value) throws Exception {
        final Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        field.setInt(target, value);
    }

    /**
     * Walks from start up the superclass chain, and the first class declaring the name wins, so a
     * subclass field hides a superclass field of the same name. Hits are cached per starting
     * class, and a name absent from the chain throws NoSuchFieldException every time.
     */
    private static Field findField(Class start, String name) throws Exception {
        Map fields;
        synchronized (FIELD_CACHE) {
            fields = (Map) FIELD_CACHE.get(start);
            if (fields == null) {
                fields = Collections.synchronizedMap(new HashMap());
                FIELD_CACHE.put(start, fields);
            }
        }
        synchronized (fields) {
            final Field cached = (Field) fields.get(name);
            if (cached != null) {
                return cached;
            }
            Class type = start;
            while (type != null) {
                try {
                    final Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    fields.put(name, field);
                    return field;
                } catch (final NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
            throw new NoSuchFieldException(name);
        }
    }
}
