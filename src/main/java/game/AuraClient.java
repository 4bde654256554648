/*
 * Keeps client-side state for three equipment kinds (aura, title and avatar frame) and draws and
 * applies them inside a host game client that it reaches only through reflection. Packet readers
 * fill weakly keyed maps per player or role, and the drawing methods read those maps to paint
 * animated sprites in the world, on the character-selection screen and in the inventory panel.
 * Inventory helpers map clicks on three fixed slots to selection or to throttled unequip packets,
 * and the stat methods add each item's bonuses onto the host's player fields and rebuild them
 * while keeping health and mana in range. Images, per-id draw offsets and title geometry are
 * loaded lazily, once per id or once per file, and cached for the life of the process.
 * Recalculation through refreshClientStats does nothing until drawInventorySlot has recorded the
 * inventory root for that player.
 */
package game;

import app.ui.ResourceLoader;
import app.util.PacketBuffer;

import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class AuraClient {
    /**
     * Request codes sent with an empty PacketBuffer when the player right-clicks an equipped aura,
     * title or frame.
     */
    public static final int UNEQUIP = 610;
    public static final int TITLE_UNEQUIP = 609;
    public static final int FRAME_UNEQUIP = 606;

    /**
     * Top-left corners of the three inventory slots. Each hit box is 24 by 24 with exclusive
     * edges, so the aura slot accepts x from 42 to 64 and y from 51 to 73. The matching *_CODE
     * value is written into the inventory's "selectedSlot" field.
     */
    private static final int SLOT_X = 41;
    private static final int SLOT_Y = 50;
    private static final int SLOT_CODE = 413;
    private static final int TITLE_SLOT_X = 41;
    private static final int TITLE_SLOT_Y = 84;
    private static final int TITLE_SLOT_CODE = 414;
    private static final int FRAME_SLOT_X = 4;
    private static final int FRAME_SLOT_Y = 137;
    private static final int FRAME_SLOT_CODE = 424;
    /**
     * Geometry used for a title id with no valid row in the geometry file; its name gap equals the
     * default height, 32.
     */
    private static final int DEFAULT_TITLE_WIDTH = 100;
    private static final int DEFAULT_TITLE_HEIGHT = 32;
    private static final int DEFAULT_TITLE_FRAME_COUNT = 14;
    private static final int DEFAULT_TITLE_FRAME_TIME = 120;
    private static final int TITLE_NAME_GAP_Y = 62;
    /**
     * Aura sheets hold 8 frames of 200 by 200 pixels side by side and show each frame for 120 ms,
     * so one cycle lasts 960 ms.
     */
    private static final int FRAME_SIZE = 200;
    private static final int FRAME_COUNT = 8;
    private static final int FRAME_TIME = 120;
    /**
     * Alpha for the front aura layer; the back layer and the plain world layer draw at 255.
     */
    private static final int FRONT_ALPHA = 128;
    /**
     * Subtracted from the role position so that a 200-pixel aura frame lands around the character
     * before the per-id offset is added.
     */
    private static final int DRAW_ANCHOR_X = 77;
    private static final int DRAW_ANCHOR_Y = 110;

    /**
     * Per-player and per-role state is kept in WeakHashMaps so an entry disappears once the host
     * drops that object; the synchronized wrappers guard individual calls, not compound sequences.
     */
    private static final Map EQUIPPED = Collections.synchronizedMap(new WeakHashMap());
    private static final Map EQUIPPED_TITLES = Collections.synchronizedMap(new WeakHashMap());
    private static final Map EQUIPPED_FRAMES = Collections.synchronizedMap(new WeakHashMap());
    private static final Map LOOKS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map TITLE_LOOKS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map DEPOT_ROOTS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map CLIENT_STATS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map CLIENT_FRAME_STATS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map SELECTION_LOOKS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map SELECTION_TITLE_LOOKS = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Image, geometry and offset caches keyed by Integer id use plain HashMaps, so entries are
     * never evicted. A failed load is not stored and is retried on the next request.
     */
    private static final Map RESOURCES = Collections.synchronizedMap(new HashMap());
    private static final Map FRONT_RESOURCES = Collections.synchronizedMap(new HashMap());
    private static final Map TITLE_RESOURCES = Collections.synchronizedMap(new HashMap());
    private static final Map TITLE_GEOMETRIES = Collections.synchronizedMap(new HashMap());
    private static final Map TITLE_DRAW_OFFSETS = Collections.synchronizedMap(new HashMap());
    private static final Map DRAW_OFFSETS = Collections.synchronizedMap(new HashMap());
    /**
     * Frame index chosen by the back aura layer for a role, held until the front layer of the same
     * role consumes it.
     */
    private static final Map WORLD_FRAMES = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Per-class caches of reflected members; see findField and findMethod.
     */
    private static final Map FIELD_CACHE = Collections.synchronizedMap(new WeakHashMap());
    private static final Map METHOD_CACHE = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Volatile flags for the double-checked, once-only loading of archives and text tables.
     */
    private static volatile boolean archiveLoaded;
    private static volatile boolean drawOffsetsLoaded;
    private static volatile boolean titleArchiveLoaded;
    private static volatile boolean titleGeometriesLoaded;
    private static volatile boolean titleDrawOffsetsLoaded;
    /**
     * One timestamp shared by all three unequip requests, so any unequip within 300 ms of the
     * previous one is dropped.
     */
    private static volatile long lastUnequipRequest;
    public static final String ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1 = "ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1";

    private AuraClient() {
    }

    public static AuraItem createItem() { return new AuraItem(); }

    public static TitleItem createTitleItem() { return new TitleItem(); }

    /**
     * Reads three optional sections, each a boolean followed by an item body when true, then hands
     * the rest of the buffer to MagicTreasureClient. The order must match the sender. A false flag
     * removes the previous entry, so the maps always reflect the latest packet. If reading fails
     * partway, the sections already stored stay in place.
     */
    public static void readEquipped(Object player, PacketBuffer buffer) {
        try {
            if (buffer.readBoolean()) {
                AuraItem item = new AuraItem();
                item.readFrom(buffer);
                EQUIPPED.put(player, item);
                // Loads the main and front aura images now, so the first world draw does not have
                // to load them.
                preload(item.auraLook);
            } else EQUIPPED.remove(player);
            if (buffer.readBoolean()) {
                TitleItem title = new TitleItem();
                title.readFrom(buffer);
                EQUIPPED_TITLES.put(player, title);
                preloadTitle(title.titleLook);
            } else EQUIPPED_TITLES.remove(player);
            if (buffer.readBoolean()) {
                AvatarFrameItem frame = new AvatarFrameItem();
                frame.readFrom(buffer);
                EQUIPPED_FRAMES.put(player, frame);
            } else EQUIPPED_FRAMES.remove(player);
            MagicTreasureClient.readEquipped(player, buffer);
            // Rebuilds host stats only when the inventory root for this player is already known;
            // otherwise it returns at once.
            refreshClientStats(player);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Reads the aura look, then the title look, as ints and stores them per role. A value of 0 or
     * below means none: preload skips it and the draw methods return early.
     */
    public static void readLook(Object role, PacketBuffer buffer) {
        try {
            int auraLook = buffer.readInt();
            LOOKS.put(role, new Integer(auraLook));
            preload(auraLook);
            int titleLook = buffer.readInt();
            TITLE_LOOKS.put(role, new Integer(titleLook));
            preloadTitle(titleLook);
            MagicTreasureClient.readLook(role, buffer);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * This matches every known role whose "id" equals the id and changes only roles already in
     * LOOKS.
     */
    public static void updateLook(int id, int look) {
        try {
            // The key set is copied to an array so the loop reads a fixed snapshot while other
            // threads may touch the map.
            Object[] roles = LOOKS.keySet().toArray();
            int index = 0;
            while (index < roles.length) {
                if (publicInt(roles[index], "id") == id) LOOKS.put(roles[index], new Integer(look));
                ++index;
            }
            // The image is preloaded even when no role matched, so a later readLook with this
            // value finds it cached.
            preload(look);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Works like updateLook, but for TITLE_LOOKS: only roles already present are updated, and the
     * title image is preloaded whether or not any role matched.
     */
    public static void updateTitleLook(int id, int look) {
        try {
            Object[] roles = TITLE_LOOKS.keySet().toArray();
            int index = 0;
            while (index < roles.length) {
                if (publicInt(roles[index], "id") == id) TITLE_LOOKS.put(roles[index], new Integer(look));
                ++index;
            }
            preloadTitle(look);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Reads exactly three aura looks, then three title looks. Array position corresponds to the
     * slot index that drawSelectionAura and drawSelectionTitle find. The scene object passed here
     * is the key those methods look up.
     */
    public static void readSelectionLooks(Object scene, PacketBuffer buffer) {
        try {
            int[] values = new int[3];
            int index = 0;
            while (index < values.length) {
                values[index] = buffer.readInt();
                ++index;
            }
            SELECTION_LOOKS.put(scene, values);
            int[] titleValues = new int[3];
            index = 0;
            while (index < titleValues.length) {
                titleValues[index] = buffer.readInt();
                ++index;
            }
            SELECTION_TITLE_LOOKS.put(scene, titleValues);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Single-pass aura at full alpha. It neither records nor reuses a frame, so it is independent
     * of the back and front layers.
     */
    public static void drawWorld(Object role, Object graphics) { drawWorldLayer(role, graphics, 255, false, false); }

    /**
     * Back layer: clears any stale frame for the role, then records the frame it draws so that a
     * following drawWorldFront shows the same one.
     */
    public static void drawWorldBack(Object role, Object graphics) { drawWorldLayer(role, graphics, 255, true, false); }

    /**
     * Front layer at half alpha, reusing the back layer's frame, followed by the title, so the
     * title is painted over the aura.
     */
    public static void drawWorldFront(Object role, Object graphics) {
        drawWorldLayer(role, graphics, FRONT_ALPHA, false, true);
        drawWorldTitle(role, graphics);
    }

    /**
     * Draws the title sprite centred above the role. Its size, frame count, frame time and name
     * gap come from titleGeometry, and its shift comes from titleDrawOffset.
     */
    private static void drawWorldTitle(Object role, Object graphics) {
        if (!AppearanceVisibilityClient.isRendererVisible(role, 16)) {
            return;
        }
        try {
            Object player = call(role, "getInfo");
            Integer look = (Integer) TITLE_LOOKS.get(player);
            int titleLook = look == null ? 0 : look.intValue();
            // Nothing is drawn when no title look is known or the player's "hp" value is not
            // positive.
            if (titleLook <= 0 || publicInt(player, "hp") <= 0) return;
            Object image = titleImage(titleLook);
            if (image == null) return;
            int x = intField(role, "posX");
            int y = intField(role, "posY");
            // Frame time and frame count are never zero: file rows must have them positive, and
            // the defaults are 120 and 14.
            int[] geometry = titleGeometry(titleLook);
            int width = geometry[0];
            int height = geometry[1];
            int frameCount = geometry[2];
            int frameTime = geometry[3];
            int nameGapY = geometry[4];
            int[] offset = titleDrawOffset(titleLook);
            // With default geometry at 1,000,000 ms: 1,000,000 / 120 = 8333, and 8333 % 14 = 3, so
            // the source x is 3 * 100 = 300.
            int frame = (int) ((System.currentTimeMillis() / frameTime) % frameCount);
            Method drawImage = findMethod(graphics.getClass(), "drawSpriteClipped", 9);
            // For posX 400, posY 300, default geometry and no offset, the title goes to x = 400 -
            // 50 = 350 and y = 300 - 62 - 32 = 206.
            drawImage.invoke(graphics, image, new Integer(x - width / 2 + offset[0]),
                    new Integer(y - TITLE_NAME_GAP_Y - nameGapY + offset[1]), new Integer(frame * width),
                    new Integer(0), new Integer(width),
                    new Integer(height), new Integer(0), new Integer(255));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Shared body of the three world aura layers. reset marks the back pass, which stores its
     * frame. fixedFrame marks the front pass, which uses the front image, consumes the stored
     * frame and passes 1 rather than 0 as the eighth drawing argument.
     */
    private static void drawWorldLayer(Object role, Object graphics, int alpha, boolean reset, boolean fixedFrame) {
        if (!AppearanceVisibilityClient.isRendererVisible(role, 8)) {
            return;
        }
        try {
            if (reset) WORLD_FRAMES.remove(role);
            Object player = call(role, "getInfo");
            Integer look = (Integer) LOOKS.get(player);
            int aura = look == null ? 0 : look.intValue();
            // Nothing is drawn when no aura look is known or the player's "hp" value is not
            // positive.
            if (aura <= 0 || publicInt(player, "hp") <= 0) return;
            Object image = fixedFrame ? auraFrontImage(aura) : auraImage(aura);
            if (image == null) return;
            // The back layer records its frame so the front layer draws the same one.
            Integer cachedFrame = fixedFrame ? (Integer) WORLD_FRAMES.remove(role) : null;
            // At 1,000,000 ms: 1,000,000 / 120 = 8333, and 8333 % 8 = 5, so the source x is 5 *
            // 200 = 1000.
            int frame = cachedFrame == null ? (int) ((System.currentTimeMillis() / FRAME_TIME) % FRAME_COUNT)
                    : cachedFrame.intValue();
            if (reset) WORLD_FRAMES.put(role, new Integer(frame));
            int x = intField(role, "posX");
            int y = intField(role, "posY");
            int[] offset = drawOffset(aura);
            Method drawImage = findMethod(graphics.getClass(), "drawSpriteClipped", 9);
            // For posX 400, posY 300 and no offset, the 200-pixel frame is drawn at (323, 190).
            drawImage.invoke(graphics, image, new Integer(x - DRAW_ANCHOR_X + offset[0]),
                    new Integer(y - DRAW_ANCHOR_Y + offset[1]), new Integer(frame * FRAME_SIZE), new Integer(0),
                    new Integer(FRAME_SIZE), new Integer(FRAME_SIZE), new Integer(fixedFrame ? 1 : 0), new Integer(alpha));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Draws the title first, then the aura, so the aura is painted over the title on the selection
     * screen.
     */
    public static void drawSelectionAura(Object scene, Object graphics) {
        drawSelectionTitle(scene, graphics);
        try {
            // The scene finds its own position in "slots"; that index selects the look. Nothing is
            // drawn when it is absent or the look is not positive.
            Object[] roles = (Object[]) field(scene, "slots");
            if (roles == null) return;
            int index = -1;
            int cursor = 0;
            while (cursor < roles.length) {
                if (roles[cursor] == scene) {
                    index = cursor;
                    break;
                }
                ++cursor;
            }
            Object client = field(field(scene, "listener"), "game");
            // The looks are keyed by the client reached through the scene's "listener" then "game",
            // matching the key used in readSelectionLooks only if that is the same object.
            int[] looks = (int[]) SELECTION_LOOKS.get(client);
            // Any of these cases means nothing is drawn: the scene was not found in "slots", no
            // looks were received for the client, the slot is past the three stored values, or the
            // look is zero or negative.
            if (index < 0 || looks == null || index >= looks.length || looks[index] <= 0) return;
            int aura = looks[index];
            Object image = auraImage(aura);
            if (image == null) return;
            // Uses the same wall-clock frame formula as the world layers, so the animation cycles
            // every 960 ms.
            int frame = (int) ((System.currentTimeMillis() / FRAME_TIME) % FRAME_COUNT);
            int[] offset = drawOffset(aura);
            Method drawImage = findMethod(graphics.getClass(), "drawSpriteClipped", 9);
            // Selection auras use fixed screen offsets (-29, -56) plus the per-id offset, instead
            // of a role position.
            drawImage.invoke(graphics, image, new Integer(-29 + offset[0]), new Integer(-56 + offset[1]),
                    new Integer(frame * FRAME_SIZE), new Integer(0), new Integer(FRAME_SIZE),
                    new Integer(FRAME_SIZE), new Integer(0), new Integer(255));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Locates the slot index exactly as drawSelectionAura does. It then draws the title centred on
     * x = 48 and raised by 60 plus the title's name gap.
     */
    private static void drawSelectionTitle(Object scene, Object graphics) {
        try {
            Object[] roles = (Object[]) field(scene, "slots");
            if (roles == null) return;
            int index = -1;
            int cursor = 0;
            while (cursor < roles.length) {
                if (roles[cursor] == scene) {
                    index = cursor;
                    break;
                }
                ++cursor;
            }
            Object client = field(field(scene, "listener"), "game");
            int[] titleLooks = (int[]) SELECTION_TITLE_LOOKS.get(client);
            if (index < 0 || titleLooks == null || index >= titleLooks.length || titleLooks[index] <= 0) return;
            Object image = titleImage(titleLooks[index]);
            if (image == null) return;
            int[] geometry = titleGeometry(titleLooks[index]);
            int width = geometry[0];
            int height = geometry[1];
            int frameCount = geometry[2];
            int frameTime = geometry[3];
            int nameGapY = geometry[4];
            int[] offset = titleDrawOffset(titleLooks[index]);
            int frame = (int) ((System.currentTimeMillis() / frameTime) % frameCount);
            Method drawImage = findMethod(graphics.getClass(), "drawSpriteClipped", 9);
            // With default geometry, the title is drawn at x = 48 - 50 = -2 and y = -60 - 32 =
            // -92, before the per-id offset.
            drawImage.invoke(graphics, image, new Integer(48 - width / 2 + offset[0]),
                    new Integer(-60 - nameGapY + offset[1]), new Integer(frame * width),
                    new Integer(0), new Integer(width),
                    new Integer(height), new Integer(0), new Integer(255));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Draws three slot backgrounds, always, and the equipped item in each occupied slot, inset by
     * (2, 1). It also records the inventory root for the player, which refreshClientStats needs
     * before it can do anything.
     */
    public static void drawInventorySlot(Object depot, Object graphics) {
        try {
            Object gamePlayer = field(depot, "equipment");
            AuraItem equipped = (AuraItem) EQUIPPED.get(gamePlayer);
            // Storing the root here is what enables the stat refresh on the next line and on later
            // readEquipped calls.
            DEPOT_ROOTS.put(gamePlayer, field(depot, "root"));
            refreshClientStats(gamePlayer);
            // Host classes and methods are resolved by name on every call; they are not cached
            // like findMethod lookups.
            Class hostClass = Class.forName("app.ui.panel.GameContext");
            Method drawSlot = hostClass.getMethod("drawSlot", Class.forName("app.ui.RenderCanvas"), int.class, int.class);
            drawSlot.invoke(null, graphics, new Integer(SLOT_X), new Integer(SLOT_Y));
            if (equipped != null) {
                Method drawItem = hostClass.getMethod("drawItem", Class.forName("app.ui.RenderCanvas"), Class.forName("app.equipment.Item"),
                        int.class, int.class);
                drawItem.invoke(null, graphics, equipped, new Integer(SLOT_X + 2), new Integer(SLOT_Y + 1));
            }
            TitleItem title = (TitleItem) EQUIPPED_TITLES.get(gamePlayer);
            drawSlot.invoke(null, graphics, new Integer(TITLE_SLOT_X), new Integer(TITLE_SLOT_Y));
            if (title != null) {
                Method drawTitle = hostClass.getMethod("drawItem", Class.forName("app.ui.RenderCanvas"), Class.forName("app.equipment.Item"),
                        int.class, int.class);
                drawTitle.invoke(null, graphics, title, new Integer(TITLE_SLOT_X + 2), new Integer(TITLE_SLOT_Y + 1));
            }
            AvatarFrameItem frame = (AvatarFrameItem) EQUIPPED_FRAMES.get(gamePlayer);
            drawSlot.invoke(null, graphics, new Integer(FRAME_SLOT_X), new Integer(FRAME_SLOT_Y));
            if (frame != null) {
                Method drawFrame = hostClass.getMethod("drawItem", Class.forName("app.ui.RenderCanvas"), Class.forName("app.equipment.Item"),
                        int.class, int.class);
                drawFrame.invoke(null, graphics, frame, new Integer(FRAME_SLOT_X + 2),
                        new Integer(FRAME_SLOT_Y + 1));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void selectInventorySlot(Object depot, int x, int y) {
        // The frame slot is tested first, then the title slot, then the aura slot. A hit stores
        // the equipped item, or null when the slot is empty, together with the slot code. A click
        // outside all three changes nothing.
        if (x > FRAME_SLOT_X && x < FRAME_SLOT_X + 24 && y > FRAME_SLOT_Y && y < FRAME_SLOT_Y + 24) {
            try {
                Object gamePlayer = field(depot, "equipment");
                setField(depot, "selectedItem", EQUIPPED_FRAMES.get(gamePlayer));
                setIntField(depot, "selectedSlot", FRAME_SLOT_CODE);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return;
        }
        if (x > TITLE_SLOT_X && x < TITLE_SLOT_X + 24 && y > TITLE_SLOT_Y && y < TITLE_SLOT_Y + 24) {
            try {
                Object gamePlayer = field(depot, "equipment");
                setField(depot, "selectedItem", EQUIPPED_TITLES.get(gamePlayer));
                setIntField(depot, "selectedSlot", TITLE_SLOT_CODE);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return;
        }
        if (x > SLOT_X && x < SLOT_X + 24 && y > SLOT_Y && y < SLOT_Y + 24) {
            try {
                Object gamePlayer = field(depot, "equipment");
                setField(depot, "selectedItem", EQUIPPED.get(gamePlayer));
                setIntField(depot, "selectedSlot", SLOT_CODE);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Returns true when the event was consumed by an unequip attempt, including attempts dropped
     * by the throttle and failures inside. It returns false when no slot or selected item applies,
     * so the host can handle the event.
     */
    public static boolean handleInventoryMouse(Object depot, MouseEvent event) {
        int id = event.getID();
        // Button 3 or modifier mask 4, the AWT right-button values, count as a right click.
        boolean rightClick = event.getButton() == 3 || (event.getModifiers() & 4) != 0;
        // Only press (501) and release (502) events are considered. Since both can trigger a
        // request, the 300 ms throttle usually suppresses the second one of a quick click.
        if (id != 501 && id != 502 || !rightClick) return false;
        try {
            Object gamePlayer = field(depot, "equipment");
            Object frame = EQUIPPED_FRAMES.get(gamePlayer);
            boolean directFrameRequest = event.getX() > FRAME_SLOT_X && event.getX() < FRAME_SLOT_X + 24
                    && event.getY() > FRAME_SLOT_Y && event.getY() < FRAME_SLOT_Y + 24;
            // A request can come from a click on the slot itself or from a right click anywhere
            // while the equipped item is the inventory's selected item. Frame is checked before
            // title, and title before aura.
            if (frame != null && (directFrameRequest || field(depot, "selectedItem") == frame)) {
                long now = event.getWhen();
                // With lastUnequipRequest at 1000, a release at 1150 is dropped but still returns
                // true; an event at 1300 or later sends.
                if (now - lastUnequipRequest >= 300L) {
                    lastUnequipRequest = now;
                    send(field(depot, "root"), FRAME_UNEQUIP, new PacketBuffer());
                }
                return true;
            }
            Object title = EQUIPPED_TITLES.get(gamePlayer);
            boolean directTitleRequest = event.getX() > TITLE_SLOT_X && event.getX() < TITLE_SLOT_X + 24
                    && event.getY() > TITLE_SLOT_Y && event.getY() < TITLE_SLOT_Y + 24;
            if (title != null && (directTitleRequest || field(depot, "selectedItem") == title)) {
                long now = event.getWhen();
                if (now - lastUnequipRequest >= 300L) {
                    lastUnequipRequest = now;
                    send(field(depot, "root"), TITLE_UNEQUIP, new PacketBuffer());
                }
                return true;
            }
            // With no aura equipped, the event is left to the host; the frame and title cases
            // above already had their chance.
            Object equipped = EQUIPPED.get(gamePlayer);
            if (equipped == null) return false;
            boolean directAuraRequest = event.getX() > SLOT_X && event.getX() < SLOT_X + 24
                    && event.getY() > SLOT_Y && event.getY() < SLOT_Y + 24;
            boolean selectedEquippedAura = field(depot, "selectedItem") == equipped;
            if (!directAuraRequest && !selectedEquippedAura) return false;
            long now = event.getWhen();
            // Same throttle as above, written as an early return.
            if (now - lastUnequipRequest < 300L) return true;
            lastUnequipRequest = now;
            send(field(depot, "root"), UNEQUIP, new PacketBuffer());
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Failures are reported as consumed so the host does not also act on the click.
            return true;
        }
    }

    /**
     * Clears a bag cell only when it holds one of the three item kinds and the index is in range,
     * then repaints. No packet is sent. Returns false when the cell is left untouched.
     */
    public static boolean removeInventorySlotSilently(Object depot, int index) {
        try {
            Object[] bag = (Object[]) field(field(depot, "equipment"), "items");
            if (index >= 0 && index < bag.length
                    && (bag[index] instanceof TitleItem || bag[index] instanceof AvatarFrameItem)) {
                bag[index] = null;
                depot.getClass().getMethod("repaint").invoke(depot);
                return true;
            }
            if (index < 0 || index >= bag.length || !(bag[index] instanceof AuraItem)) return false;
            bag[index] = null;
            depot.getClass().getMethod("repaint").invoke(depot);
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true for the three item kinds, even when drawing fails, so the host skips its own
     * icon drawing; for any other object it returns false.
     */
    public static boolean drawItemIcon(Object graphics, Object item, int x, int y) {
        if (item instanceof AvatarFrameItem) {
            try {
                Class hostClass = Class.forName("app.ui.panel.GameContext");
                Object image = hostClass.getField("iconSheet").get(null);
                int frame = ((AvatarFrameItem) item).iconIndex;
                Method drawIcon = findMethod(graphics.getClass(), "drawSpriteRegion", 7);
                // Icons are 24-pixel cells in one row of the shared icon sheet, at source y 630.
                // iconIndex is 1-based, so index 3 reads from x = 48.
                drawIcon.invoke(graphics, image, new Integer(x), new Integer(y), new Integer((frame - 1) * 24),
                        new Integer(630), new Integer(24), new Integer(24));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return true;
        }
        if (item instanceof TitleItem) {
            try {
                Class hostClass = Class.forName("app.ui.panel.GameContext");
                Object image = hostClass.getField("iconSheet").get(null);
                int frame = ((TitleItem) item).iconIndex;
                Method drawIcon = findMethod(graphics.getClass(), "drawSpriteRegion", 7);
                drawIcon.invoke(graphics, image, new Integer(x), new Integer(y), new Integer((frame - 1) * 24),
                        new Integer(630), new Integer(24), new Integer(24));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return true;
        }
        if (!(item instanceof AuraItem)) return false;
        try {
            Class hostClass = Class.forName("app.ui.panel.GameContext");
            Object image = hostClass.getField("iconSheet").get(null);
            int frame = ((AuraItem) item).iconIndex;
            Method drawIcon = findMethod(graphics.getClass(), "drawSpriteRegion", 7);
            drawIcon.invoke(graphics, image, new Integer(x), new Integer(y), new Integer((frame - 1) * 24),
                    new Integer(630), new Integer(24), new Integer(24));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return true;
    }

    /**
     * Adds the magic-treasure, frame, title and aura bonuses onto the player's stat fields, in
     * that order. It also records which aura and frame were applied so refreshClientStats can tell
     * when a rebuild is needed. Nothing resets the fields here, so it relies on being run on
     * freshly computed base stats.
     */
    public static void applyClientStats(Object gamePlayer) {
        try {
            Object role = field(gamePlayer, "equipment");
            MagicTreasureClient.applyClientStats(gamePlayer);
            AvatarFrameItem frame = (AvatarFrameItem) EQUIPPED_FRAMES.get(role);
            applyFrameStats(gamePlayer, frame);
            applyStats(gamePlayer, (TitleItem) EQUIPPED_TITLES.get(role));
            AuraItem item = (AuraItem) EQUIPPED.get(role);
            // The aura and frame are recorded even when they are null, so unequipping is detected
            // as a change on the next refresh.
            CLIENT_STATS.put(gamePlayer, item);
            CLIENT_FRAME_STATS.put(role, frame);
            if (item == null) return;
            // Example: minPhysicalDamage 10, maxPhysicalDamage 20, strength 2 and dexterity 1 give
            // a minimum of 10 + 4 + 2 = 16 and a maximum of 20 + 10 + 2 = 32.
            int physicalMin = item.minPhysicalDamage + item.strength * 2 + item.dexterity * 2;
            int physicalMax = item.maxPhysicalDamage + item.strength * 5 + item.dexterity * 2;
            int magicMin = item.minMagicDamage + item.wisdom * 3;
            int magicMax = item.maxMagicDamage + item.wisdom * 5;
            int physicalDefense = item.physicalDefense + item.dexterity * 2;
            int magicDefense = item.magicDefense + item.wisdom * 2;
            // Each derived value is added both to the short fields and to the longer-named fields.
            // A zero delta skips the field lookup entirely.
            addIntField(gamePlayer, "minAttack", physicalMin);
            addIntField(gamePlayer, "maxAttack", physicalMax);
            addIntField(gamePlayer, "minMagic", magicMin);
            addIntField(gamePlayer, "maxMagic", magicMax);
            addIntField(gamePlayer, "defense", physicalDefense);
            addIntField(gamePlayer, "resistance", magicDefense);
            addIntField(gamePlayer, "minPhysicalAttack", physicalMin);
            addIntField(gamePlayer, "maxPhysicalAttack", physicalMax);
            addIntField(gamePlayer, "minMagicAttack", magicMin);
            addIntField(gamePlayer, "maxMagicAttack", magicMax);
            addIntField(gamePlayer, "physicalDefense", physicalDefense);
            addIntField(gamePlayer, "magicDefense", magicDefense);
            // Example: lifeRaised 100 and strength 2 raise maxHp by 100 + 90 = 190; each point of
            // wisdom adds 25 to maxMana.
            addIntField(gamePlayer, "maxHp", item.lifeRaised + item.strength * 45);
            addIntField(gamePlayer, "maxMana", item.manaRaised + item.wisdom * 25);
            addIntField(gamePlayer, "hit", item.hittingAbility + item.dexterity);
            addIntField(gamePlayer, "evade", item.evadingAbility + item.dexterity);
            // stepTime is added even when zero; a negative value lowers "walkSpeed", which the tooltip
            // shows as higher movement speed.
            setIntField(gamePlayer, "walkSpeed", intField(gamePlayer, "walkSpeed") + item.stepTime);
            // After the maxima change, current health and mana are lowered to the new limits if
            // they exceed them.
            if (intField(gamePlayer, "hp") > intField(gamePlayer, "maxHp"))
                setIntField(gamePlayer, "hp", intField(gamePlayer, "maxHp"));
            if (intField(gamePlayer, "mana") > intField(gamePlayer, "maxMana"))
                setIntField(gamePlayer, "mana", intField(gamePlayer, "maxMana"));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Appends tooltip lines for the three item kinds and returns true for them, even when
     * appending fails. Any other item returns false so the host builds its own tooltip. Bonus
     * lines appear only for nonzero values. Titles omit hit and evade, and only auras list damage
     * ranges, movement speed and the second requirement line.
     */
    public static boolean appendTooltip(Object graphics, Object item) {
        if (item instanceof AvatarFrameItem) {
            try {
                AvatarFrameItem frame = (AvatarFrameItem) item;
                // Colour -1 is used for type and requirement lines; bonus and description lines
                // use 0xFF00FF00.
                appendLine(graphics, "类型：头像框", -1);
                appendBonus(graphics, "强壮", frame.strength);
                appendBonus(graphics, "敏捷", frame.dexterity);
                appendBonus(graphics, "智慧", frame.wisdom);
                appendBonus(graphics, "物理防御", frame.physicalDefense);
                appendBonus(graphics, "魔法防御", frame.magicDefense);
                appendBonus(graphics, "生命上限", frame.lifeRaised);
                appendBonus(graphics, "魔法上限", frame.manaRaised);
                appendBonus(graphics, "命中", frame.hittingAbility);
                appendBonus(graphics, "闪避", frame.evadingAbility);
                appendLine(graphics, "等级需求：" + frame.requiredLevel, -1);
                if (frame.description != null && frame.description.length() > 0)
                    appendLine(graphics, frame.description, 0xFF00FF00);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return true;
        }
        if (item instanceof TitleItem) {
            try {
                TitleItem title = (TitleItem) item;
                appendLine(graphics, "类型：称号", -1);
                appendBonus(graphics, "强壮", title.strength);
                appendBonus(graphics, "敏捷", title.dexterity);
                appendBonus(graphics, "智慧", title.wisdom);
                appendBonus(graphics, "物理防御", title.physicalDefense);
                appendBonus(graphics, "魔法防御", title.magicDefense);
                appendBonus(graphics, "生命上限", title.lifeRaised);
                appendBonus(graphics, "魔法上限", title.manaRaised);
                appendLine(graphics, "等级需求：" + title.requiredLevel, -1);
                if (title.description != null && title.description.length() > 0)
                    appendLine(graphics, title.description, 0xFF00FF00);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return true;
        }
        if (!(item instanceof AuraItem)) return false;
        try {
            AuraItem aura = (AuraItem) item;
            appendLine(graphics, "类型：光环", -1);
            appendBonus(graphics, "强壮", aura.strength);
            appendBonus(graphics, "敏捷", aura.dexterity);
            appendBonus(graphics, "智慧", aura.wisdom);
            if (aura.minPhysicalDamage != 0 || aura.maxPhysicalDamage != 0) {
                appendLine(graphics,
                        "物理攻击：" + aura.minPhysicalDamage + "-" + aura.maxPhysicalDamage, 0xFF00FF00);
            }
            if (aura.minMagicDamage != 0 || aura.maxMagicDamage != 0) {
                appendLine(graphics,
                        "魔法攻击：" + aura.minMagicDamage + "-" + aura.maxMagicDamage, 0xFF00FF00);
            }
            appendBonus(graphics, "物理防御", aura.physicalDefense);
            appendBonus(graphics, "魔法防御", aura.magicDefense);
            appendBonus(graphics, "生命上限", aura.lifeRaised);
            appendBonus(graphics, "魔法上限", aura.manaRaised);
            appendBonus(graphics, "命中", aura.hittingAbility);
            appendBonus(graphics, "闪避", aura.evadingAbility);
            // The sign chooses between the two labels, and the magnitude is printed: stepTime -20
            // shows the first label with 20.
            if (aura.stepTime != 0) {
                appendLine(graphics, (aura.stepTime < 0 ? "提高" : "降低") + "移动速度："
                        + Math.abs(aura.stepTime), 0xFF00FF00);
            }
            appendLine(graphics, "等级需求：" + aura.requiredLevel, -1);
            // The second requirement line appears only when the value is positive.
            if (aura.requiredTurn > 0) appendLine(graphics, "转生需求：" + aura.requiredTurn, -1);
            if (aura.description != null && aura.description.length() > 0)
                appendLine(graphics, aura.description, 0xFF00FF00);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return true;
    }

    /**
     * Recalculates the stats of the role that owns this equipment when what was last applied no
     * longer matches what is equipped. It needs a recorded inventory root and a role whose
     * "equipment" is this same object. The aura record is keyed by the role, while the title and
     * frame records are keyed by the equipment. The two other clients are also asked whether their
     * contributions changed.
     */
    private static void refreshClientStats(Object gamePlayer) throws Exception {
        Object depot = DEPOT_ROOTS.get(gamePlayer);
        // Nothing happens until drawInventorySlot has recorded the root for this player.
        if (depot == null) return;

        Object gameRole = call(depot, "getPlayer");
        // The inventory may show a different player's equipment; recalculating would then touch
        // the wrong role, so it returns.
        if (field(gameRole, "equipment") != gamePlayer) return;

        Object aura = EQUIPPED.get(gamePlayer);
        Object title = EQUIPPED_TITLES.get(gamePlayer);
        Object frame = EQUIPPED_FRAMES.get(gamePlayer);
        // All six checks must pass to skip the rebuild; containsKey distinguishes "never applied"
        // from "applied with no aura".
        if (CLIENT_STATS.containsKey(gameRole)
                && CLIENT_STATS.get(gameRole) == aura
                && CLIENT_STATS.get(gamePlayer) == title
                && CLIENT_FRAME_STATS.get(gamePlayer) == frame
                && !MagicTreasureClient.statsChanged(gameRole, gamePlayer)
                && !MountClient.statsChanged(gameRole, gamePlayer)) {
            return;
        }
        // Records the title before the rebuild so the next comparison on the title sees it.
        CLIENT_STATS.put(gamePlayer, title);
        recalculatePreservingVitals(gameRole);
    }

    /**
     * The host's "refresh" is expected to rebuild stats from base values; the clamped vitals are
     * written back after it.
     */
    public static void recalculatePreservingVitals(Object gameRole) throws Exception {
        // Health and mana are saved before the recalculation through "refresh" and then clamped to the
        // new maxima, so removing a bonus caps them instead of leaving them above the limit.
        int health = intField(gameRole, "hp");
        int mana = intField(gameRole, "mana");
        call(gameRole, "refresh");
        setIntField(gameRole, "hp", clampVital(health, intField(gameRole, "maxHp")));
        setIntField(gameRole, "mana", clampVital(mana, intField(gameRole, "maxMana")));
    }

    /**
     * Negative input gives 0, and values above the maximum give the maximum: hp 500 with maxHp 300
     * becomes 300, while 200 stays 200.
     */
    private static int clampVital(int value, int maximum) {
        if (value < 0 || maximum < 0) return 0;
        return value > maximum ? maximum : value;
    }

    /**
     * The cache is checked without locking first. On a miss, the title archive is registered once
     * under the lock, then the id's image is loaded. A null result is returned but not cached.
     */
    private static Object titleImage(int id) throws Exception {
        Integer key = new Integer(id);
        Object cached = TITLE_RESOURCES.get(key);
        if (cached != null) return cached;
        synchronized (TITLE_RESOURCES) {
            if (!titleArchiveLoaded) {
                ResourceLoader.DEFAULT.addArchive("pak/title.zip");
                titleArchiveLoaded = true;
            }
            Object image = ResourceLoader.DEFAULT.load("image/title/" + id + ".img", false);
            if (image != null) TITLE_RESOURCES.put(key, image);
            return image;
        }
    }

    /**
     * Returns {width, height, frameCount, frameTime, nameGapY}. The defaults are 100, 32, 14, 120
     * and 32. The cached array itself is returned, so callers must not modify it.
     */
    private static int[] titleGeometry(int id) {
        loadTitleGeometries();
        int[] geometry = (int[]) TITLE_GEOMETRIES.get(new Integer(id));
        return geometry == null ? new int[]{DEFAULT_TITLE_WIDTH, DEFAULT_TITLE_HEIGHT,
                DEFAULT_TITLE_FRAME_COUNT, DEFAULT_TITLE_FRAME_TIME, DEFAULT_TITLE_HEIGHT}
                : geometry;
    }

    /**
     * Reads the geometry table once under a lock, with the volatile flag checked before and after
     * locking. The flag is set in finally, so a missing file or a read error is not retried, and
     * affected ids use the defaults.
     */
    private static void loadTitleGeometries() {
        if (titleGeometriesLoaded) return;
        synchronized (TITLE_GEOMETRIES) {
            if (titleGeometriesLoaded) return;
            BufferedReader reader = null;
            try {
                File file = new File("pak/title-geometry.txt");
                // When the first location holds no file, a second fixed relative path is tried.
                if (!file.isFile()) file = new File("ESSamp/wwwroot/pak/title-geometry.txt");
                if (file.isFile()) {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "US-ASCII"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0 || line.charAt(0) == '#') continue;
                        // Fields may be separated by tabs, commas or spaces. A row such as "12 120
                        // 40 10 100 36" stores width 120, height 40, 10 frames at 100 ms and a
                        // name gap of 36 for title 12.
                        String[] fields = line.split("[\\t, ]+");
                        if (fields.length != 6) continue;
                        try {
                            int id = Integer.parseInt(fields[0]);
                            int width = Integer.parseInt(fields[1]);
                            int height = Integer.parseInt(fields[2]);
                            int frameCount = Integer.parseInt(fields[3]);
                            int frameTime = Integer.parseInt(fields[4]);
                            int nameGapY = Integer.parseInt(fields[5]);
                            // Rows with a non-positive value, or with a name gap larger than the
                            // height, are skipped silently, as are unparsable numbers. A later row
                            // for the same id replaces an earlier one.
                            if (id > 0 && width > 0 && height > 0 && frameCount > 0
                                    && frameTime > 0 && nameGapY > 0 && nameGapY <= height) {
                                TITLE_GEOMETRIES.put(new Integer(id), new int[]{width, height,
                                        frameCount, frameTime, nameGapY});
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            } catch (Throwable throwable) {
            } finally {
                if (reader != null) try {
                    reader.close();
                } catch (Throwable ignored) {
                }
                titleGeometriesLoaded = true;
            }
        }
    }

    /**
     * Returns the {x, y} shift for a title id, or {0, 0} when the id has no row.
     */
    private static int[] titleDrawOffset(int id) {
        loadTitleDrawOffsets();
        int[] offset = (int[]) TITLE_DRAW_OFFSETS.get(new Integer(id));
        return offset == null ? new int[]{0, 0} : offset;
    }

    /**
     * Same once-only loading pattern as loadTitleGeometries, for three-field rows of id, x and y;
     * negative shifts are allowed, and only the id must be positive.
     */
    private static void loadTitleDrawOffsets() {
        if (titleDrawOffsetsLoaded) return;
        synchronized (TITLE_DRAW_OFFSETS) {
            if (titleDrawOffsetsLoaded) return;
            BufferedReader reader = null;
            try {
                File file = new File("pak/title-offsets.txt");
                if (!file.isFile()) file = new File("ESSamp/wwwroot/pak/title-offsets.txt");
                if (file.isFile()) {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "US-ASCII"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0 || line.charAt(0) == '#') continue;
                        String[] fields = line.split("[\\t, ]+");
                        if (fields.length != 3) continue;
                        try {
                            int id = Integer.parseInt(fields[0]);
                            int x = Integer.parseInt(fields[1]);
                            int y = Integer.parseInt(fields[2]);
                            if (id > 0) {
                                TITLE_DRAW_OFFSETS.put(new Integer(id), new int[]{x, y});
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            } catch (Throwable throwable) {
            } finally {
                if (reader != null) try {
                    reader.close();
                } catch (Throwable ignored) {
                }
                titleDrawOffsetsLoaded = true;
            }
        }
    }

    /**
     * Warms the title image cache for a positive id; failures are printed and otherwise ignored.
     */
    private static void preloadTitle(int id) {
        if (id <= 0) return;
        try {
            titleImage(id);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Adds a title's bonuses with the same formulas as the aura block in applyClientStats. There
     * is no final health and mana clamp here; the aura step or recalculatePreservingVitals handles
     * that.
     */
    private static void applyStats(Object gamePlayer, TitleItem title) throws Exception {
        if (title == null) return;
        int physicalMin = title.minPhysicalDamage + title.strength * 2 + title.dexterity * 2;
        int physicalMax = title.maxPhysicalDamage + title.strength * 5 + title.dexterity * 2;
        int magicMin = title.minMagicDamage + title.wisdom * 3;
        int magicMax = title.maxMagicDamage + title.wisdom * 5;
        addIntField(gamePlayer, "minAttack", physicalMin);
        addIntField(gamePlayer, "maxAttack", physicalMax);
        addIntField(gamePlayer, "minMagic", magicMin);
        addIntField(gamePlayer, "maxMagic", magicMax);
        addIntField(gamePlayer, "defense", title.physicalDefense + title.dexterity * 2);
        addIntField(gamePlayer, "resistance", title.magicDefense + title.wisdom * 2);
        addIntField(gamePlayer, "minPhysicalAttack", physicalMin);
        addIntField(gamePlayer, "maxPhysicalAttack", physicalMax);
        addIntField(gamePlayer, "minMagicAttack", magicMin);
        addIntField(gamePlayer, "maxMagicAttack", magicMax);
        addIntField(gamePlayer, "physicalDefense", title.physicalDefense + title.dexterity * 2);
        addIntField(gamePlayer, "magicDefense", title.magicDefense + title.wisdom * 2);
        addIntField(gamePlayer, "maxHp", title.lifeRaised + title.strength * 45);
        addIntField(gamePlayer, "maxMana", title.manaRaised + title.wisdom * 25);
        addIntField(gamePlayer, "hit", title.hittingAbility + title.dexterity);
        addIntField(gamePlayer, "evade", title.evadingAbility + title.dexterity);
        // The step-time value is written even when it is zero.
        setIntField(gamePlayer, "walkSpeed", intField(gamePlayer, "walkSpeed") + title.stepTime);
    }

    /**
     * Same formulas as applyStats, applied for the avatar frame before the title and aura.
     */
    private static void applyFrameStats(Object gamePlayer, AvatarFrameItem frame) throws Exception {
        if (frame == null) return;
        int physicalMin = frame.minPhysicalDamage + frame.strength * 2 + frame.dexterity * 2;
        int physicalMax = frame.maxPhysicalDamage + frame.strength * 5 + frame.dexterity * 2;
        int magicMin = frame.minMagicDamage + frame.wisdom * 3;
        int magicMax = frame.maxMagicDamage + frame.wisdom * 5;
        addIntField(gamePlayer, "minAttack", physicalMin);
        addIntField(gamePlayer, "maxAttack", physicalMax);
        addIntField(gamePlayer, "minMagic", magicMin);
        addIntField(gamePlayer, "maxMagic", magicMax);
        addIntField(gamePlayer, "defense", frame.physicalDefense + frame.dexterity * 2);
        addIntField(gamePlayer, "resistance", frame.magicDefense + frame.wisdom * 2);
        addIntField(gamePlayer, "minPhysicalAttack", physicalMin);
        addIntField(gamePlayer, "maxPhysicalAttack", physicalMax);
        addIntField(gamePlayer, "minMagicAttack", magicMin);
        addIntField(gamePlayer, "maxMagicAttack", magicMax);
        addIntField(gamePlayer, "physicalDefense", frame.physicalDefense + frame.dexterity * 2);
        addIntField(gamePlayer, "magicDefense", frame.magicDefense + frame.wisdom * 2);
        addIntField(gamePlayer, "maxHp", frame.lifeRaised + frame.strength * 45);
        addIntField(gamePlayer, "maxMana", frame.manaRaised + frame.wisdom * 25);
        addIntField(gamePlayer, "hit", frame.hittingAbility + frame.dexterity);
        addIntField(gamePlayer, "evade", frame.evadingAbility + frame.dexterity);
        setIntField(gamePlayer, "walkSpeed", intField(gamePlayer, "walkSpeed") + frame.stepTime);
    }

    /**
     * Same caching pattern as titleImage, with the aura archive and the "image/aura/<id>.img"
     * entries.
     */
    private static Object auraImage(int id) throws Exception {
        Integer key = new Integer(id);
        Object cached = RESOURCES.get(key);
        if (cached != null) return cached;
        synchronized (RESOURCES) {
            if (!archiveLoaded) {
                ResourceLoader.DEFAULT.addArchive("pak/aura.zip");
                archiveLoaded = true;
            }
            Object image = ResourceLoader.DEFAULT.load("image/aura/" + id + ".img", false);
            if (image != null) RESOURCES.put(key, image);
            return image;
        }
    }

    /**
     * Looks for a separate front image for the id and falls back to the main aura image when none
     * loads. The fallback is cached under the front key, so the front entry is not looked up again
     * for that id.
     */
    private static Object auraFrontImage(int id) throws Exception {
        Integer key = new Integer(id);
        Object cached = FRONT_RESOURCES.get(key);
        if (cached != null) return cached;
        // The main image is fetched before taking the FRONT_RESOURCES lock, so the two locks are
        // never held at once.
        Object fallback = auraImage(id);
        synchronized (FRONT_RESOURCES) {
            Object latest = FRONT_RESOURCES.get(key);
            if (latest != null) return latest;
            Object image = null;
            try {
                image = ResourceLoader.DEFAULT.load("image/aura/" + id + "-front.img", false);
            } catch (Throwable ignored) {
            }
            // A failed or missing front image only means the main image is used; its exception is
            // swallowed.
            if (image == null) image = fallback;
            if (image != null) FRONT_RESOURCES.put(key, image);
            return image;
        }
    }

    /**
     * Returns the cached {x, y} shift for an aura id, or {0, 0}.
     */
    private static int[] drawOffset(int id) {
        loadDrawOffsets();
        int[] offset = (int[]) DRAW_OFFSETS.get(new Integer(id));
        return offset == null ? new int[]{0, 0} : offset;
    }

    /**
     * Same once-only reader as loadTitleDrawOffsets, using the aura offsets file.
     */
    private static void loadDrawOffsets() {
        if (drawOffsetsLoaded) return;
        synchronized (DRAW_OFFSETS) {
            if (drawOffsetsLoaded) return;
            BufferedReader reader = null;
            try {
                File file = new File("pak/aura-offsets.txt");
                if (!file.isFile()) file = new File("ESSamp/wwwroot/pak/aura-offsets.txt");
                if (file.isFile()) {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "US-ASCII"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0 || line.charAt(0) == '#') continue;
                        String[] fields = line.split("[\\t, ]+");
                        if (fields.length != 3) continue;
                        try {
                            int id = Integer.parseInt(fields[0]);
                            int x = Integer.parseInt(fields[1]);
                            int y = Integer.parseInt(fields[2]);
                            if (id > 0) DRAW_OFFSETS.put(new Integer(id), new int[]{x, y});
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            } catch (Throwable throwable) {
            } finally {
                if (reader != null) try {
                    reader.close();
                } catch (Throwable ignored) {
                }
                drawOffsetsLoaded = true;
            }
        }
    }

    /**
     * Warms both the main and the front aura image for a positive id, so the first draw does not
     * stall on loading.
     */
    private static void preload(int id) {
        if (id <= 0) return;
        try {
            auraImage(id);
            auraFrontImage(id);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Writes "label：+value" in the bonus colour and skips zero values entirely.
     */
    private static void appendBonus(Object graphics, String label, int value) throws Exception {
        if (value != 0) appendLine(graphics, label + "：+" + value, 0xFF00FF00);
    }

    /**
     * The method is looked up on the graphics object's own class through getDeclaredMethod, on
     * every call and without caching, and made accessible even if not public.
     */
    private static void appendLine(Object graphics, String text, int color) throws Exception {
        Method append = graphics.getClass().getDeclaredMethod("addLine", String.class, int.class);
        append.setAccessible(true);
        append.invoke(graphics, text, new Integer(color));
    }

    /**
     * Skips zero deltas, so unknown field names never cause lookups for items without that bonus.
     */
    private static void addIntField(Object target, String field, int delta) throws Exception {
        if (delta != 0) setIntField(target, field, intField(target, field) + delta);
    }

    /**
     * Obtains the connection through the scene's getServer and sends the code with the given
     * packet through a public sendPacket(int, PacketBuffer).
     */
    private static void send(Object scene, int code, PacketBuffer packet) throws Exception {
        Object connection = call(scene, "getServer");
        Method sendPacket = connection.getClass().getMethod("sendPacket", int.class, PacketBuffer.class);
        sendPacket.invoke(connection, new Integer(code), packet);
    }

    /**
     * Invokes the first public no-argument method with this name on the target.
     */
    private static Object call(Object target, String name) throws Exception {
        return findMethod(target.getClass(), name, 0).invoke(target);
    }

    /**
     * Finds a public method, including inherited ones, by name and parameter count only; parameter
     * types are not compared. The choice is cached per class under "name/argCount". Misses are not
     * cached and throw, so callers' catch blocks handle them.
     */
    private static Method findMethod(Class type, String name, int argCount) {
        Map cache;
        synchronized (METHOD_CACHE) {
            cache = (Map) METHOD_CACHE.get(type);
            if (cache == null) {
                cache = Collections.synchronizedMap(new HashMap());
                METHOD_CACHE.put(type, cache);
            }
        }
        String key = name + "/" + argCount;
        Method method = (Method) cache.get(key);
        if (method != null) return method;
        Method[] methods = type.getMethods();
        int index = 0;
        while (index < methods.length) {
            Method current = methods[index];
            // When several overloads share the count, whichever one getMethods lists first is used
            // from then on.
            if (current.getName().equals(name) && current.getParameterTypes().length == argCount) {
                current.setAccessible(true);
                cache.put(key, current);
                return current;
            }
            ++index;
        }
        throw new IllegalArgumentException("method not found: " + name);
    }

    /**
     * Finds a field by exact name on the class or any superclass, private members included, makes
     * it accessible and caches it per class.
     */
    private static Field findField(Class type, String name) throws Exception {
        Map cache;
        synchronized (FIELD_CACHE) {
            cache = (Map) FIELD_CACHE.get(type);
            if (cache == null) {
                cache = Collections.synchronizedMap(new HashMap());
                FIELD_CACHE.put(type, cache);
            }
        }
        Field field = (Field) cache.get(name);
        if (field != null) return field;
        Class current = type;
        // The search climbs superclasses one level per NoSuchFieldException and stops after
        // Object, whose superclass is null.
        while (current != null) {
            try {
                Field found = current.getDeclaredField(name);
                found.setAccessible(true);
                cache.put(name, found);
                return found;
            } catch (NoSuchFieldException missing) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Reads exactly like intField; despite the name, non-public fields are accepted too.
     */
    private static int publicInt(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    /**
     * Reads an int field found by findField; a field of another type makes getInt throw.
     */
    private static int intField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    /**
     * Reads any field found by findField, boxing primitive values.
     */
    private static Object field(Object target, String name) throws Exception {
        return findField(target.getClass(), name).get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        findField(target.getClass(), name).set(target, value);
    }

    /**
     * Writes an int field; a wrong field type or a final field makes setInt throw.
     */
    private static void setIntField(Object target, String name, int value) throws Exception {
        findField(target.getClass(), name).setInt(target, value);
    }
}
