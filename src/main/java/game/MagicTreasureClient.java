/*
 * Keeps client-side magic treasure state for each owner object and turns it into orbiting world
 * sprites, inventory slot drawing and clicks, stat bonuses and tooltip lines. The read methods
 * decode equipment and look data from packets into weak-keyed maps, then pass the same buffer on
 * to MountClient and AppearanceVisibilityClient, so the field order in the buffer is fixed. World
 * drawing happens in two stages: drawWorldBack only queues renderers whose owner shows treasures,
 * and drawWorldOverlay empties that queue, draws each orbit and then the wing covers. Host game
 * objects are reached through reflection, with Field and Method lookups cached per class. Every
 * bonus is scaled by upgrade level and perfection in scaleValue, then doubled for stats or
 * quadrupled for contact damage.
 */
package game;

import app.util.PacketBuffer;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.ResourceLoader;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds only static members; the private constructor below stops anyone from creating an instance.
 */
public final class MagicTreasureClient
{
    public static final String MARKER = "ANYING_MAGIC_TREASURE_V1";
    public static final String BALANCE_MARKER = "ANYING_MAGIC_TREASURE_STATS_X2_CONTACT_X4_V1";
    public static final String PERFECTION_MARKER = "ANYING_MAGIC_TREASURE_PERFECTION_V1";
    public static final String ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1 =
        "ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1";
    public static final String EIGHT_SLOT_MARKER = "ANYING_MAGIC_TREASURE_EIGHT_SLOTS_V2";
    public static final String CUSTOM_ICON_MARKER = "ANYING_MAGIC_TREASURE_CUSTOM_ICONS_V1";
    public static final String APPEARANCE_COVER_MARKER =
        "ANYING_MAGIC_TREASURE_PRESERVE_WING_BODY_LAYER_V2";
    public static final String INCREASE_MARKER = "ANYING_MAGIC_TREASURE_INSTANCE_INCREASE_V1";
    public static final String TURN_ONLY_REQUIREMENT_MARKER =
        "ANYING_MAGIC_TREASURE_TURN_ONLY_REQUIREMENT_V1";
    public static final String DIRECT_WORLD_DRAW_MARKER =
        "ANYING_MAGIC_TREASURE_DIRECT_WORLD_DRAW_V1";
    /**
     * Same value as the opcode literal that handleInventoryMouse sends to ask the server to take
     * the treasure out of a slot.
     */
    public static final int UNEQUIP = 608;
    /**
     * The constants from here to FRAME_TIME are repeated as literals in the methods: 8 slots, a
     * 4000-unit orbit period, an 85-pixel radius, a -24 vertical shift, 80-pixel frames, 8 frames
     * and 120 ms per frame.
     */
    public static final int SLOT_COUNT = 8;
    public static final int ORBIT_PERIOD = 4000;
    public static final int ORBIT_RADIUS = 85;
    public static final int BODY_CENTER_Y = -24;
    public static final int FRAME_SIZE = 80;
    public static final int FRAME_COUNT = 8;
    public static final int FRAME_TIME = 120;
    /**
     * Holds a {left, top, right, bottom} box inside an 80-pixel frame cell for each look. Index 0
     * is null, and worldBounds uses the full 80x80 cell for it and for looks past the end. For
     * example, look 1 draws a 23x23 area starting 29 pixels into the cell.
     */
    private static final int[][] WORLD_BOUNDS = new int[][] {
        null,
        { 29, 29, 52, 52 },
        { 25, 25, 56, 56 },
        { 27, 25, 54, 49 },
        { 15, 16, 65, 55 },
        { 16, 15, 63, 53 },
        { 15, 12, 65, 56 },
        { 22, 16, 57, 58 },
        { 17, 13, 63, 56 },
        { 23, 1, 57, 67 },
        { 19, 15, 61, 51 },
        { 21, 16, 59, 56 },
        { 19, 17, 61, 50 },
        { 27, 9, 53, 61 },
        { 18, 13, 61, 57 },
        { 19, 14, 61, 56 }
    };
    /**
     * Gives the left x of each of the 8 inventory slots, spaced 28 apart. slotAt treats each slot
     * as 24 pixels wide, so points in the 4-pixel gaps match no slot.
     */
    private static final int[] SLOT_X = new int[] { 4, 32, 60, 88, 116, 144, 172, 200 };
    private static final int SLOT_Y = 202;
    /**
     * selectInventorySlot stores 415 + slot in the panel, so slot 3 becomes 418.
     */
    private static final int SLOT_CODE_BASE = 415;
    private static final double TWO_PI = 6.283185307179586D;
    /**
     * Maps an owner to an 8-element item array, with null for empty slots. Weak keys let an entry
     * go once its owner object is no longer reachable.
     */
    private static final Map EQUIPPED = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Maps an owner to its latest Appearance. updateAppearance only replaces existing entries and
     * never adds new ones.
     */
    private static final Map APPEARANCES = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Maps a stats object to a copy of the item array it was last built from; statsChanged
     * compares against it by identity.
     */
    private static final Map APPLIED_STATS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Holds loaded sprites per look as strong references. Only successful loads are stored, so a
     * missing image is looked up again on every request.
     */
    private static final Map RESOURCES = Collections.synchronizedMap(new HashMap());
    private static final Map ICON_RESOURCES = Collections.synchronizedMap(new HashMap());
    /**
     * Maps a Class to a name-keyed cache of resolved Field objects; METHODS does the same with
     * "name/paramCount" keys.
     */
    private static final Map FIELDS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map METHODS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Collects renderers during a frame; drawWorldOverlay empties it.
     */
    private static final List WORLD_RENDERERS = Collections.synchronizedList(new ArrayList());
    /**
     * Becomes true once the treasure archive has been added to the default ResourceLoader.
     */
    private static volatile boolean archiveLoaded;
    /**
     * Holds the event time of the last unequip packet that was sent, used for the 300 ms throttle.
     */
    private static volatile long lastUnequipRequest;

    private MagicTreasureClient()
    {
    }

    public static MagicTreasureItem createItem()
    {
        return new MagicTreasureItem();
    }

    /**
     * Reads 8 presence flags, each followed by item data when it is true; slots whose flag is
     * false stay null. If any read fails, the previous EQUIPPED entry stays in place and the mount
     * data is not read.
     */
    public static void readEquipped(Object owner, PacketBuffer buffer)
    {
        try
        {
            MagicTreasureItem[] items = new MagicTreasureItem[8];

            for (int slot = 0; slot < 8; ++slot)
            {
                if (buffer.readBoolean())
                {
                    items[slot] = new MagicTreasureItem();
                    items[slot].readFrom(buffer);
                    // Loading the look's sprite and icon now means the first draw does not have to
                    // wait for disk access.
                    preload(items[slot].treasureLook);
                }
            }

            // The whole array is replaced rather than edited, so statsChanged sees new item
            // identities after every packet.
            EQUIPPED.put(owner, items);
            // The mount data comes after the 8 treasure slots in the buffer, so this call has to
            // come after the loop.
            MountClient.readEquipped(owner, buffer);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads 8 int looks and then a short phase. The local clock at arrival is stored so drawing
     * can advance the phase later. The visibility reader at the end runs even when the treasure
     * part fails.
     */
    public static void readLook(Object owner, PacketBuffer buffer)
    {
        try
        {
            int[] looks = new int[8];

            for (int slot = 0; slot < 8; ++slot)
            {
                looks[slot] = buffer.readInt();
                preload(looks[slot]);
            }

            // The short is read after the loop has finished, which keeps the buffer order of 8
            // ints followed by the phase.
            APPEARANCES.put(owner, new MagicTreasureClient.Appearance(looks, buffer.readShort(),
                    System.currentTimeMillis()));
            MountClient.readLook(owner, buffer);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        AppearanceVisibilityClient.readLook(owner, buffer);
    }

    /**
     * Uses the same buffer layout as readLook, but finds owners by their int "id" field and gives
     * one shared Appearance to every match.
     */
    public static void updateAppearance(int playerId, PacketBuffer buffer)
    {
        try
        {
            int[] looks = new int[8];

            for (int slot = 0; slot < 8; ++slot)
            {
                looks[slot] = buffer.readInt();
                preload(looks[slot]);
            }

            MagicTreasureClient.Appearance appearance = new MagicTreasureClient.Appearance(looks,
                    buffer.readShort(), System.currentTimeMillis());
            // Taking a copy of the synchronized key set lets the loop run without holding the
            // map's lock.
            Object[] owners = APPEARANCES.keySet().toArray();

            for (int index = 0; index < owners.length; ++index)
            {
                // An owner without an int "id" field throws here, which ends the loop and skips
                // the mount update.
                if (intField(owners[index], "id") == playerId)
                {
                    APPEARANCES.put(owners[index], appearance);
                }
            }

            MountClient.updateAppearance(playerId, buffer);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        AppearanceVisibilityClient.updateLook(playerId, buffer);
    }

    /**
     * Nothing is drawn here; the renderer is only queued, and its treasures are drawn later in
     * drawWorldOverlay.
     */
    public static void drawWorldBack(Object renderer, Object graphics)
    {
        queueWorldRenderer(renderer);
    }

    /**
     * Returns false when AppearanceVisibilityClient hides the renderer for the value 2, when the
     * entity from getInfo has no Appearance, or when none of its 8 looks is positive.
     */
    public static boolean hasWorldTreasures(Object renderer)
    {
        if (!AppearanceVisibilityClient.isRendererVisible(renderer, 2))
        {
            return false;
        }
        else
        {
            try
            {
                Object entity = call(renderer, "getInfo");
                MagicTreasureClient.Appearance appearance = (MagicTreasureClient.Appearance)APPEARANCES.get(entity);
                return appearance != null && count(appearance.looks) > 0;
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Adds a renderer at most once per frame, checking identity with a linear scan. Returns true
     * when the renderer is queued or was already queued.
     */
    public static boolean queueWorldRenderer(Object renderer)
    {
        try
        {
            if (!hasWorldTreasures(renderer))
            {
                return false;
            }
            else
            {
                synchronized (WORLD_RENDERERS)
                {
                    for (int index = 0; index < WORLD_RENDERERS.size(); ++index)
                    {
                        if (WORLD_RENDERERS.get(index) == renderer)
                        {
                            return true;
                        }
                    }

                    WORLD_RENDERERS.add(renderer);
                    return true;
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing; all treasure drawing happens in drawWorldOverlay.
     */
    public static void drawWorldFront(Object renderer, Object graphics)
    {
    }

    /**
     * Copies and clears the queue under the lock, so renderers queued while drawing wait for the
     * next overlay pass. All treasures are drawn before any wing cover, so the covers are painted
     * after every treasure.
     */
    public static void drawWorldOverlay(Object graphics)
    {
        Object[] renderers;
        synchronized (WORLD_RENDERERS)
        {
            renderers = WORLD_RENDERERS.toArray();
            WORLD_RENDERERS.clear();
        }

        for (int index = 0; index < renderers.length; ++index)
        {
            drawWorldRenderer(renderers[index], graphics);
        }

        for (int index = 0; index < renderers.length; ++index)
        {
            WingClient.drawTreasureCover(renderers[index], graphics);
        }
    }

    /**
     * Skips entities whose hp is 0 or less, and entities without looks. Each positive look is
     * placed at an evenly spaced angle on a circle around the renderer's position.
     */
    private static void drawWorldRenderer(Object renderer, Object graphics)
    {
        try
        {
            Object entity = call(renderer, "getInfo");

            if (intField(entity, "hp") <= 0)
            {
                return;
            }

            MagicTreasureClient.Appearance appearance = (MagicTreasureClient.Appearance)APPEARANCES.get(entity);

            if (appearance == null)
            {
                return;
            }

            int treasureCount = count(appearance.looks);

            if (treasureCount == 0)
            {
                return;
            }

            int centerX = intField(renderer, "posX");
            int centerY = intField(renderer, "posY");
            long now = System.currentTimeMillis();
            // Adds the local time passed since sync to the server phase, then wraps the sum. For
            // example, phase 3900 seen 300 ms later becomes 4200, which wraps to 200.
            int phase = phaseAt(appearance.phase + now - appearance.localAtSync);
            // Moves to the next of the 8 animation frames every 120 ms of wall-clock time.
            int frame = (int)(now / 120L % 8L);
            // Only occupied slots are counted, so 3 treasures sit a third of a turn apart no
            // matter which slots they fill.
            int orbitIndex = 0;
            RenderCanvas canvas = (RenderCanvas)graphics;

            for (int slot = 0; slot < 8; ++slot)
            {
                int look = appearance.looks[slot];

                if (look > 0)
                {
                    double angle = angleForPhase(phase, orbitIndex, treasureCount);
                    int offsetY = orbitY(angle);
                    Sprite image = treasureImage(look);

                    if (image != null)
                    {
                        // The sprite sheet has its frames side by side, 80 pixels each. The source
                        // x is frame*80 + left, and the target is moved -40 to centre the cell on
                        // the orbit point, plus left/top to keep the clipped box in place. For
                        // look 1 in frame 2, the source x is 189 and the width is 23.
                        int[] bounds = worldBounds(look);
                        int width = bounds[2] - bounds[0];
                        int height = bounds[3] - bounds[1];
                        canvas.drawSpriteClipped(image, centerX + orbitX(angle) - 40 + bounds[0],
                            orbitCenterY(centerY) + offsetY - 40 + bounds[1],
                            frame * 80 + bounds[0], bounds[1], width, height, 0, 255);
                    }

                    // This runs even when the image is missing, so a treasure with no image leaves
                    // an empty spot in the orbit.
                    ++orbitIndex;
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the static GameContext drawSlot and drawItem methods on every call. It draws all 8
     * slot backgrounds at y 202, and any item 2 pixels right at y 203. An equipment object with no
     * EQUIPPED entry is drawn as 8 empty slots.
     */
    public static void drawInventorySlots(Object panel, Object graphics)
    {
        try
        {
            MagicTreasureItem[] items = equipped(field(panel, "equipment"));
            Class painter = Class.forName("app.ui.panel.GameContext");
            Method drawSlot = painter.getMethod("drawSlot", new Class[] {Class.forName("app.ui.RenderCanvas"),
                Integer.TYPE, Integer.TYPE });
            Method drawItem = painter.getMethod("drawItem", new Class[] {Class.forName("app.ui.RenderCanvas"),
                Class.forName("app.equipment.Item"), Integer.TYPE, Integer.TYPE });

            for (int slot = 0; slot < 8; ++slot)
            {
                drawSlot.invoke((Object)null, new Object[] {graphics, new Integer(SLOT_X[slot]),
                new Integer(202)});

                if (items[slot] != null)
                {
                    drawItem.invoke((Object)null, new Object[] {graphics, items[slot],
                    new Integer(SLOT_X[slot] + 2), new Integer(203)});
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for any point over a slot, even an empty one (selectedItem becomes null) and
     * even when the reflective writes fail.
     */
    public static boolean selectInventorySlot(Object panel, int x, int y)
    {
        int slot = slotAt(x, y);

        if (slot < 0)
        {
            return false;
        }
        else
        {
            try
            {
                setField(panel, "selectedItem", equipped(field(panel, "equipment"))[slot]);
                setIntField(panel, "selectedSlot", 415 + slot);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Reacts only to right-button presses or releases (AWT ids 501 and 502, button 3 or
     * BUTTON3_MASK). When the pointer is not over a slot, it uses the slot that holds the
     * currently selected item, compared by identity.
     */
    public static boolean handleInventoryMouse(Object panel, MouseEvent event)
    {
        int id = event.getID();
        boolean rightButton = event.getButton() == 3 || (event.getModifiers() & 4) != 0;

        if ((id == 501 || id == 502) && rightButton)
        {
            try
            {
                MagicTreasureItem[] items = equipped(field(panel, "equipment"));
                int slot = slotAt(event.getX(), event.getY());

                if (slot < 0)
                {
                    Object selected = field(panel, "selectedItem");

                    for (int index = 0; index < 8; ++index)
                    {
                        if (selected != null && selected == items[index])
                        {
                            slot = index;
                            break;
                        }
                    }
                }

                // Returns false when there is no slot or the slot is empty, so the panel's normal
                // handling runs.
                if (slot < 0 || items[slot] == null)
                {
                    return false;
                }

                // A single click sends both a press and a release. Comparing event times means the
                // pair, if under 300 ms apart, sends only one packet.
                long when = event.getWhen();

                // Throttle unequip requests to one per 300 ms
                if (when - lastUnequipRequest >= 300L)
                {
                    lastUnequipRequest = when;
                    // The packet body is just the slot index, written as an int.
                    PacketBuffer buffer = new PacketBuffer(1);
                    buffer.writeInt(slot);
                    send(field(panel, "root"), 608, buffer);
                }

                // Returns true even when throttled, so the click is still consumed.
                return true;
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Clears the slot straight in the equipment's "items" array, only if it holds a
     * MagicTreasureItem, then repaints; no packet is sent and EQUIPPED is not changed.
     */
    public static boolean removeInventorySlotSilently(Object panel, int slot)
    {
        try
        {
            Object[] slots = (Object[])field(field(panel, "equipment"), "items");

            if (slot >= 0 && slot < slots.length && slots[slot] instanceof MagicTreasureItem)
            {
                slots[slot] = null;
                panel.getClass().getMethod("repaint", new Class[0]).invoke(panel,
                    new Object[0]);
                return true;
            }

            return false;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false for anything that is not a treasure, so the caller draws it the usual way;
     * otherwise it returns true even when drawing fails. A custom icon is drawn as a 24x24 area
     * from its origin.
     */
    public static boolean drawItemIcon(Object graphics, Object candidate, int x, int y)
    {
        if (!(candidate instanceof MagicTreasureItem))
        {
            return false;
        }
        else
        {
            try
            {
                MagicTreasureItem item = (MagicTreasureItem)candidate;
                Object icon = treasureIcon(item.treasureLook);

                if (icon != null)
                {
                    findMethod(graphics.getClass(), "drawSpriteClipped", 9).invoke(graphics,
                        new Object[]
                        {
                            icon, new Integer(x), new Integer(y),
                            new Integer(0), new Integer(0),
                            new Integer(24), new Integer(24),
                            new Integer(0), new Integer(255)
                        });
                }
                else
                {
                    // Fall back to the shared item icon sheet
                    Object iconSheet = Class.forName("app.ui.panel.GameContext").getField("iconSheet").get((Object)null);
                    // The fallback picks column iconIndex-1 of the shared sheet at y 630, so
                    // iconIndex 3 reads from x 48.
                    int iconIndex = item.iconIndex;
                    findMethod(graphics.getClass(), "drawSpriteRegion", 7).invoke(graphics,
                        new Object[]
                        {
                            iconSheet, new Integer(x), new Integer(y),
                            new Integer((iconIndex - 1) * 24), new Integer(630), new Integer(24),
                            new Integer(24)
                        });
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Adds each equipped treasure's scaled bonuses on top of what the stats fields already hold,
     * so a second call with no reset adds them again. Derived stats follow the formulas below; for
     * example, strength 5 scales to 10 when the item is not upgraded and has normal perfection,
     * which adds 20 to minAttack and 450 to maxHp.
     */
    public static void applyClientStats(Object stats)
    {
        try
        {
            MagicTreasureItem[] items = equipped(field(stats, "equipment"));
            // The copy is stored before any field is changed. A failure part-way through leaves
            // both this copy and the earlier additions in place.
            APPLIED_STATS.put(stats, items.clone());

            for (int slot = 0; slot < 8; ++slot)
            {
                MagicTreasureItem item = items[slot];

                if (item != null)
                {
                    int strength = scaledStat(item, item.strength);
                    int dexterity = scaledStat(item, item.dexterity);
                    int wisdom = scaledStat(item, item.wisdom);
                    int minPhysical = scaledStat(item, item.minPhysicalDamage) + strength * 2 + dexterity * 2;
                    int maxPhysical = scaledStat(item, item.maxPhysicalDamage) + strength * 5 + dexterity * 2;
                    int minMagic = scaledStat(item, item.minMagicDamage) + wisdom * 3;
                    int maxMagic = scaledStat(item, item.maxMagicDamage) + wisdom * 5;
                    // Each attack and defense total is written under two field names, such as
                    // minAttack and minPhysicalAttack. addIntField skips amounts of zero, so a
                    // missing field only causes an error when its bonus is not zero.
                    addIntField(stats, "minAttack", minPhysical);
                    addIntField(stats, "maxAttack", maxPhysical);
                    addIntField(stats, "minMagic", minMagic);
                    addIntField(stats, "maxMagic", maxMagic);
                    addIntField(stats, "defense",
                        scaledStat(item, item.physicalDefense) + dexterity * 2);
                    addIntField(stats, "resistance",
                        scaledStat(item, item.magicDefense) + wisdom * 2);
                    addIntField(stats, "minPhysicalAttack", minPhysical);
                    addIntField(stats, "maxPhysicalAttack", maxPhysical);
                    addIntField(stats, "minMagicAttack", minMagic);
                    addIntField(stats, "maxMagicAttack", maxMagic);
                    addIntField(stats, "physicalDefense",
                        scaledStat(item, item.physicalDefense) + dexterity * 2);
                    addIntField(stats, "magicDefense",
                        scaledStat(item, item.magicDefense) + wisdom * 2);
                    addIntField(stats, "maxHp",
                        scaledStat(item, item.lifeRaised) + strength * 45);
                    addIntField(stats, "maxMana",
                        scaledStat(item, item.manaRaised) + wisdom * 25);
                    addIntField(stats, "hit",
                        scaledStat(item, item.hittingAbility) + dexterity);
                    addIntField(stats, "evade",
                        scaledStat(item, item.evadingAbility) + dexterity);
                }
            }

            // Clamp current life and mana to their new maximums
            if (intField(stats, "hp") > intField(stats, "maxHp"))
            {
                setIntField(stats, "hp", intField(stats, "maxHp"));
            }

            if (intField(stats, "mana") > intField(stats, "maxMana"))
            {
                setIntField(stats, "mana", intField(stats, "maxMana"));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when nothing was ever applied for these stats, or when any slot now holds a
     * different item object. Because readEquipped always creates new items, even an unchanged
     * packet counts as a change.
     */
    public static boolean statsChanged(Object stats, Object owner)
    {
        MagicTreasureItem[] current = equipped(owner);
        MagicTreasureItem[] applied = (MagicTreasureItem[])APPLIED_STATS.get(stats);

        if (applied == null)
        {
            return true;
        }
        else
        {
            for (int slot = 0; slot < 8; ++slot)
            {
                if (applied[slot] != current[slot])
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Adds lines in a fixed order: type, quality, perfection, upgrade level, and the scaled
     * bonuses (appendBonus and appendRange leave out zeros). Then come contact damage, the auto
     * skill, the next upgrade cost or the max-level note, the requirements and the description.
     * Returns true for any treasure, even when a line fails.
     */
    public static boolean appendTooltip(Object tooltip, Object candidate)
    {
        if (!(candidate instanceof MagicTreasureItem))
        {
            return false;
        }
        else
        {
            try
            {
                MagicTreasureItem item = (MagicTreasureItem)candidate;
                appendLine(tooltip, "类型：法宝", -1);
                appendLine(tooltip, "品质：" + QualityVisuals.qualityName(item.quality), QualityVisuals.encodedColor(item.quality));
                // The shown percent is normalized, so a stored perfection of 70 shows as 100%.
                appendLine(tooltip, "完美度：" + normalizePerfection(item.perfection) + "%", perfectionColor(item.perfection));
                appendLine(tooltip, "强化等级：+" + item.increaseLevel, -16711936);
                appendBonus(tooltip, "强壮", scaledStat(item, item.strength));
                appendBonus(tooltip, "敏捷", scaledStat(item, item.dexterity));
                appendBonus(tooltip, "智慧", scaledStat(item, item.wisdom));
                appendRange(tooltip, "物理攻击", scaledStat(item, item.minPhysicalDamage), scaledStat(item, item.maxPhysicalDamage));
                appendRange(tooltip, "魔法攻击", scaledStat(item, item.minMagicDamage), scaledStat(item, item.maxMagicDamage));
                appendBonus(tooltip, "物理防御", scaledStat(item, item.physicalDefense));
                appendBonus(tooltip, "魔法防御", scaledStat(item, item.magicDefense));
                appendBonus(tooltip, "生命上限", scaledStat(item, item.lifeRaised));
                appendBonus(tooltip, "魔法上限", scaledStat(item, item.manaRaised));
                appendBonus(tooltip, "命中", scaledStat(item, item.hittingAbility));
                appendBonus(tooltip, "闪避", scaledStat(item, item.evadingAbility));
                // Contact damage type 0 is labelled as magic and any other value as physical; the
                // values use the ×4 contact scaling.
                appendLine(tooltip, "碰撞普攻（" + (item.contactDamageType == 0 ? "魔法" : "物理") + "）："
                    + scaledContact(item, item.contactMinDamage) + "-" + scaledContact(item, item.contactMaxDamage), -16711936);

                if (item.skillID > 0)
                {
                    // When the skill name is null or empty, only the numeric skill id is shown.
                    String skill = item.skillName != null && item.skillName.length() != 0 ? item.skillName + "（" + item.skillID + "）" : String.valueOf(item.skillID);
                    appendLine(tooltip, "自动技能：" + skill, -16711936);
                }
                else
                {
                    appendLine(tooltip, "自动技能：无", -1);
                }

                if (item.increaseLevel < item.maxIncreaseLevel)
                {
                    appendLine(tooltip, "下次强化费用：" + nextIncreaseCost(item), -1);
                }
                else
                {
                    appendLine(tooltip, "强化已达到上限", -16711936);
                }

                if (showsLevelRequirement(item))
                {
                    appendLine(tooltip, "等级需求：" + item.requiredLevel, -1);
                }

                if (item.requiredTurn > 0)
                {
                    appendLine(tooltip, "转生需求：" + item.requiredTurn, -1);
                }

                if (item.description != null && item.description.length() > 0)
                {
                    appendLine(tooltip, item.description, -16711936);
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            return true;
        }
    }

    public static boolean showsLevelRequirement(MagicTreasureItem item)
    {
        return item != null && item.requiredLevel > 0;
    }

    /**
     * Returns the "id" of the first treasure found in the forge slots, or 0 when there is none or
     * reflection fails.
     */
    public static int findForgeTreasureId(Object forge)
    {
        try
        {
            Object[] slots = (Object[])field(forge, "slots");

            for (int index = 0; index < slots.length; ++index)
            {
                if (slots[index] instanceof MagicTreasureItem)
                {
                    return intField(slots[index], "id");
                }
            }

            return 0;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The cost is computed in long and capped at Integer.MAX_VALUE. With a base of 1000, a step of
     * 500 and level 3, it gives 2500. Returns 0 for null or for an item at its maximum level.
     */
    public static int nextIncreaseCost(MagicTreasureItem item)
    {
        if (item != null && item.increaseLevel < item.maxIncreaseLevel)
        {
            long cost = item.increaseCost + (long)item.increaseCostStep * (long)item.increaseLevel;
            return cost > 2147483647L ? Integer.MAX_VALUE : (int)cost;
        }
        else
        {
            return 0;
        }
    }

    /**
     * A null item uses percent 0, level 0 and perfection 100, which gives value×2. For value 10,
     * 5% per level, level 4 and perfection 120: 10×120×120 = 144000, which rounds to 14, then
     * doubled to 28.
     */
    public static int scaledStat(MagicTreasureItem item, int value)
    {
        return multiplyClamped(scaleValue(value, item == null ? 0 : item.increaseStatPercent, item == null ? 0 : item.increaseLevel, item == null ? 100 : item.perfection), 2);
    }

    /**
     * Same scaling as scaledStat but with the contact percent and a factor of 4, so the example
     * inputs there give 56.
     */
    public static int scaledContact(MagicTreasureItem item, int value)
    {
        return multiplyClamped(scaleValue(value, item == null ? 0 : item.increaseContactPercent, item == null ? 0 : item.increaseLevel, item == null ? 100 : item.perfection), 4);
    }

    /**
     * Multiplies in long and clamps the result to int range instead of letting it wrap.
     */
    private static int multiplyClamped(int value, int factor)
    {
        long product = (long)value * (long)factor;

        if (product > 2147483647L)
        {
            return Integer.MAX_VALUE;
        }
        else
        {
            return product < -2147483648L ? Integer.MIN_VALUE : (int)product;
        }
    }

    public static int scaleValue(int value, int percent, int level)
    {
        return scaleValue(value, percent, level, 100);
    }

    /**
     * Returns 0 at once for a zero value. A negative percent or level counts as 0, and a
     * perfection outside 80..150 counts as 100.
     */
    public static int scaleValue(int value, int percent, int level, int perfection)
    {
        if (value == 0)
        {
            return 0;
        }
        else
        {
            if (percent < 0)
            {
                percent = 0;
            }

            if (level < 0)
            {
                level = 0;
            }

            long scaled = (long)value * (100L + (long)percent * (long)level) * (long)normalizePerfection(perfection);
            // Divide by 100 * 100 and round half away from zero
            long rounded = scaled >= 0L ? (scaled + 5000L) / 10000L : (scaled - 5000L) / 10000L;

            // The rounded long is clamped into int range; for example, 25000 and -25000 become 3
            // and -3 before clamping.
            if (rounded > 2147483647L)
            {
                return Integer.MAX_VALUE;
            }
            else
            {
                return rounded < -2147483648L ? Integer.MIN_VALUE : (int)rounded;
            }
        }
    }

    /**
     * Any value outside 80..150 inclusive, such as 0 or 200, is treated as 100.
     */
    private static int normalizePerfection(int perfection)
    {
        return perfection >= 80 && perfection <= 150 ? perfection : 100;
    }

    /**
     * Picks a color by band of the normalized perfection: below 100, 100–119, 120–139, 140–149,
     * and exactly 150.
     */
    private static int perfectionColor(int perfection)
    {
        int normalized = normalizePerfection(perfection);

        if (normalized < 100)
        {
            return -1;
        }
        else if (normalized < 120)
        {
            return -16711936;
        }
        else if (normalized < 140)
        {
            return -16776961;
        }
        else
        {
            return normalized < 150 ? -65281 : -256;
        }
    }

    /**
     * Leaves the line out only when both ends are zero.
     */
    private static void appendRange(Object tooltip, String label, int min, int max) throws Exception
    {
        if (min != 0 || max != 0)
        {
            appendLine(tooltip, label + "：" + min + "-" + max, -16711936);
        }
    }

    private static void appendBonus(Object tooltip, String label, int value) throws Exception
    {
        if (value != 0)
        {
            appendLine(tooltip, label + "：+" + value, -16711936);
        }
    }

    /**
     * Finds the method among the tooltip class's own declared methods on every call, without
     * caching, and makes it accessible so a non-public addLine works too.
     */
    private static void appendLine(Object tooltip, String text, int color) throws Exception
    {
        Method addLine = tooltip.getClass().getDeclaredMethod("addLine", new Class[]
        {
            String.class, Integer.TYPE
        });
        addLine.setAccessible(true);
        addLine.invoke(tooltip, new Object[]
        {
            text, new Integer(color)
        });
    }

    /**
     * Java's % keeps the sign of the input, so -100 gives -100 and the correction turns it into
     * 3900.
     */
    public static int phaseAt(long time)
    {
        long phase = time % 4000L;

        if (phase < 0L)
        {
            phase += 4000L;
        }

        return (int)phase;
    }

    /**
     * Returns radians: one full turn per 4000 phase units, plus index/count of a turn. A count of
     * 0 or less gives 0.
     */
    public static double angleForPhase(int phase, int index, int count)
    {
        return count <= 0 ? 0.0D : 6.283185307179586D * (double)phase / 4000.0D + 6.283185307179586D * (double)index / (double)count;
    }

    /**
     * Angle 0 gives x 85 and y 0; angle π/2 gives x 0 and y 85.
     */
    public static int orbitX(double angle)
    {
        return (int)Math.round(Math.cos(angle) * 85.0D);
    }

    public static int orbitY(double angle)
    {
        return (int)Math.round(Math.sin(angle) * 85.0D);
    }

    public static int orbitCenterY(int y)
    {
        return y - 24;
    }

    /**
     * Gives the drawn area of one frame: 23×23 = 529 for look 1, and 6400 for looks without an
     * entry.
     */
    public static int worldDrawPixelCount(int look)
    {
        int[] bounds = worldBounds(look);
        return (bounds[2] - bounds[0]) * (bounds[3] - bounds[1]);
    }

    /**
     * The fallback creates a new full-cell array on each call.
     */
    private static int[] worldBounds(int look)
    {
        return look > 0 && look < WORLD_BOUNDS.length && WORLD_BOUNDS[look] != null ? WORLD_BOUNDS[look] : new int[] { 0, 0, 80, 80 };
    }

    public static boolean isFront(int value)
    {
        return value >= 0;
    }

    /**
     * The bounds are strict, so x 4 is outside slot 0 while x 5 is inside. For example, (33, 210)
     * hits slot 1.
     */
    public static int slotAt(int x, int y)
    {
        for (int slot = 0; slot < 8; ++slot)
        {
            if (x > SLOT_X[slot] && x < SLOT_X[slot] + 24 && y > 202 && y < 226)
            {
                return slot;
            }
        }

        return -1;
    }

    private static int count(int[] looks)
    {
        int total = 0;

        for (int index = 0; index < looks.length; ++index)
        {
            if (looks[index] > 0)
            {
                ++total;
            }
        }

        return total;
    }

    /**
     * When there is no entry, it returns a new empty array that is not stored, so writes to it are
     * lost.
     */
    private static MagicTreasureItem[] equipped(Object owner)
    {
        MagicTreasureItem[] items = (MagicTreasureItem[])EQUIPPED.get(owner);
        return items == null ? new MagicTreasureItem[8] : items;
    }

    /**
     * Checks the cache without locking first, then adds the archive once and loads
     * "image/treasure/<look>.img" while holding the RESOURCES lock.
     */
    private static Sprite treasureImage(int look) throws Exception
    {
        Integer key = new Integer(look);
        Sprite image = (Sprite)RESOURCES.get(key);

        if (image != null)
        {
            return image;
        }
        else
        {
            synchronized (RESOURCES)
            {
                if (!archiveLoaded)
                {
                    ResourceLoader.DEFAULT.addArchive("pak/treasure.zip");
                    archiveLoaded = true;
                }

                image = ResourceLoader.DEFAULT.load("image/treasure/" + look
                        + ".img", false);

                if (image != null)
                {
                    RESOURCES.put(key, image);
                }

                return image;
            }
        }
    }

    /**
     * Works like treasureImage but uses "icon-<look>.img" and its own cache and lock.
     */
    private static Object treasureIcon(int look) throws Exception
    {
        Integer key = new Integer(look);
        Object cached = ICON_RESOURCES.get(key);

        if (cached != null)
        {
            return cached;
        }
        else
        {
            synchronized (ICON_RESOURCES)
            {
                if (!archiveLoaded)
                {
                    ResourceLoader.DEFAULT.addArchive("pak/treasure.zip");
                    archiveLoaded = true;
                }

                Sprite icon = ResourceLoader.DEFAULT.load("image/treasure/icon-" + look
                        + ".img", false);

                if (icon != null)
                {
                    ICON_RESOURCES.put(key, icon);
                }

                return icon;
            }
        }
    }

    /**
     * Ignores looks of 0 or below, and logs load failures instead of throwing, so the packet
     * reader that called it keeps going.
     */
    private static void preload(int look)
    {
        if (look > 0)
        {
            try
            {
                treasureImage(look);
                treasureIcon(look);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * An amount of zero skips the reflective read and write completely.
     */
    private static void addIntField(Object target, String name, int amount) throws Exception
    {
        if (amount != 0)
        {
            setIntField(target, name, intField(target, name) + amount);
        }
    }

    /**
     * Gets the connection from the client's getServer, then sends the opcode and buffer through
     * its sendPacket(int, PacketBuffer).
     */
    private static void send(Object client, int opcode, PacketBuffer buffer) throws Exception
    {
        Object connection = call(client, "getServer");
        connection.getClass().getMethod("sendPacket", new Class[] {Integer.TYPE, PacketBuffer.class})
            .invoke(connection, new Object[] {new Integer(opcode), buffer});
    }

    private static Object call(Object target, String name) throws Exception
    {
        return findMethod(target.getClass(), name, 0).invoke(target, new Object[0]);
    }

    /**
     * Caches per class under "name/paramCount". It returns the first public method, inherited ones
     * included, that matches the name and parameter count, so overloads with the same count depend
     * on getMethods order. A failed lookup is not cached and throws IllegalArgumentException.
     */
    private static Method findMethod(Class type, String name, int parameterCount)
    {
        Map cache;

        synchronized (METHODS)
        {
            cache = (Map)METHODS.get(type);

            if (cache == null)
            {
                cache = Collections.synchronizedMap(new HashMap());
                METHODS.put(type, cache);
            }
        }

        String key = name + "/" + parameterCount;
        Method method = (Method)cache.get(key);

        if (method != null)
        {
            return method;
        }
        else
        {
            Method[] methods = type.getMethods();

            for (int index = 0; index < methods.length; ++index)
            {
                if (methods[index].getName().equals(name)
                        && methods[index].getParameterTypes().length == parameterCount)
                {
                    methods[index].setAccessible(true);
                    cache.put(key, methods[index]);
                    return methods[index];
                }
            }

            throw new IllegalArgumentException("method not found: " + name);
        }
    }

    /**
     * Walks up from the class through its superclasses using declared fields, so inherited private
     * fields are found and a subclass field hides a parent field of the same name. Only successful
     * lookups are cached.
     */
    private static Field findField(Class type, String name) throws Exception
    {
        Map cache;

        synchronized (FIELDS)
        {
            cache = (Map)FIELDS.get(type);

            if (cache == null)
            {
                cache = Collections.synchronizedMap(new HashMap());
                FIELDS.put(type, cache);
            }
        }

        Field field = (Field)cache.get(name);

        if (field != null)
        {
            return field;
        }
        else
        {
            for (Class current = type; current != null; current = current.getSuperclass())
            {
                try
                {
                    field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    cache.put(name, field);
                    return field;
                }
                catch (NoSuchFieldException e)
                {
                    // continue with the superclass
                }
            }

            throw new NoSuchFieldException(type.getName() + "." + name);
        }
    }

    private static Object field(Object target, String name) throws Exception
    {
        return findField(target.getClass(), name).get(target);
    }

    /**
     * Field.getInt also accepts byte, short and char fields by widening, and fails for other
     * types.
     */
    private static int intField(Object target, String name) throws Exception
    {
        return findField(target.getClass(), name).getInt(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception
    {
        findField(target.getClass(), name).set(target, value);
    }

    private static void setIntField(Object target, String name, int value) throws Exception
    {
        findField(target.getClass(), name).setInt(target, value);
    }

    /**
     * Holds an owner's 8 looks, the server phase and the local millisecond time when it arrived.
     * The looks array is the one built by the reader and is not copied.
     */
    private static final class Appearance
    {
        static final String TURN_ONLY_REQUIREMENT_MARKER =
            "ANYING_MAGIC_TREASURE_TURN_ONLY_REQUIREMENT_V1";
        final int[] looks;
        final int phase;
        final long localAtSync;

        Appearance(int[] looks, int phase, long localAtSync)
        {
            this.looks = looks;
            this.phase = phase;
            this.localAtSync = localAtSync;
        }
    }
}
