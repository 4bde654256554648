/*
 * Keeps per-owner mount state taken from packets, and draws, describes and applies stats for
 * mounts by reaching into host UI and character objects through reflection on field and method
 * names. readEquipped, readLook, updateAppearance and readSelectionLooks fill weak-keyed maps. The
 * drawing, inventory, stat and tooltip methods then read those maps. Sprites come from a mount
 * archive that is added on first use and are cached by key, while reflected fields and methods are
 * cached per class. beginRiderIdle and endRiderIdle are meant to bracket a render so that the walk
 * action they swap out is put back, and attack hides are tracked per character id with expiry
 * times pruned on every check.
 */
package game;

import app.ui.ResourceLoader;
import app.ui.Sprite;
import app.util.PacketBuffer;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class MountClient {
    public static final String MARKER = "ANYING_MOUNT_V1";
    public static final String RIDER_IDLE_MARKER = "ANYING_MOUNT_RIDER_FULL_IDLE_CYCLE_V2";
    public static final String ATTACK_APPEARANCE_MARKER = "ANYING_ATTACK_ANIMATION_APPEARANCE_HIDE_V1";
    /**
     * Opcode sent with an empty packet by handleInventoryMouse to ask for the mount to be
     * unequipped.
     */
    public static final int UNEQUIP = 607;
    /**
     * Written into the inventory's selectedSlot by selectInventorySlot when the mount slot is
     * clicked.
     */
    public static final int SLOT_CODE = 423;
    /**
     * Top-left corner where drawInventorySlot draws the slot background; the hit tests use the
     * open box x 4..28 and y 171..195.
     */
    private static final int SLOT_X = 4;
    private static final int SLOT_Y = 171;
    /**
     * Every mount sprite sheet is a grid of 200x200 cells, with the column picked by frame and the
     * row by direction.
     */
    private static final int FRAME_SIZE = 200;
    /**
     * Subtracted from the renderer position so that the 200-pixel cell is drawn around that point.
     */
    private static final int DRAW_ANCHOR_X = 100;
    private static final int DRAW_ANCHOR_Y = 100;
    /**
     * Index 0 is idle with 4 frames and index 1 is walk with 6; the same index is the action
     * passed to mountImage.
     */
    private static final String[] ACTION_NAMES = new String[]{"idle", "walk"};
    private static final int[] ACTION_FRAMES = new int[]{4, 6};
    /**
     * Milliseconds per rider idle frame in riderIdleFrameAt.
     */
    private static final int RIDER_IDLE_FRAME_TIME = 150;
    /**
     * Owner object to its equipped MountItem; weak keys let entries go when an owner is no longer
     * referenced elsewhere.
     */
    private static final Map EQUIPPED = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Stats object to the MountItem, possibly null, that applyClientStats last added to it;
     * statsChanged compares against this.
     */
    private static final Map APPLIED_STATS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Character object to its look id as an Integer; drawing needs a value above 0.
     */
    private static final Map LOOKS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Character id to the time in milliseconds when its attack hide ends; the keys are Integers,
     * so expired entries go only through pruning in isAttackAppearanceHiddenAt.
     */
    private static final Map ATTACK_HIDE_UNTIL = Collections.synchronizedMap(new HashMap());
    private static final long ATTACK_RECOVERY_DELAY = 10000L;
    /**
     * Owner to an int[3] of looks, one per selection slot position.
     */
    private static final Map SELECTION_LOOKS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Image key to Sprite; only successful loads are stored, so a missing image is looked up again
     * on each call.
     */
    private static final Map RESOURCES = Collections.synchronizedMap(new HashMap());
    private static final Map ICONS = Collections.synchronizedMap(new HashMap());
    /**
     * Renderer to the action and frame saved by beginRiderIdle until endRiderIdle restores them.
     */
    private static final Map RIDER_ACTIONS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Class to a map of name to Field, filled by findField.
     */
    private static final Map FIELD_CACHE = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Class to a map of "name#count" to Method, filled by findMethod.
     */
    private static final Map METHOD_CACHE = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Set once the mount archive has been added to the loader; image reads and sets it while
     * holding a cache lock.
     */
    private static volatile boolean archiveLoaded = false;
    /**
     * Event time of the last unequip packet sent, used for the 300 ms debounce.
     */
    private static volatile long lastUnequipRequest = 0L;
    public static final String ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1 = "ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1";
    public static final String ANYING_FIRST_LAUNCH_MOUNT_IDLE8_V1 = "ANYING_FIRST_LAUNCH_MOUNT_IDLE8_V1";

    private MountClient() {
    }

    public static MountItem createItem() {
        return new MountItem();
    }

    /**
     * Reads a presence flag and then, if it is true, a full MountItem; a false flag removes the
     * owner's entry. Errors are logged, and CollectionClient.read then runs on the same buffer in
     * every case, including after a failed item read.
     */
    public static void readEquipped(Object owner, PacketBuffer buffer) {
        try {
            MountItem item = null;
            if (buffer.readBoolean()) {
                item = new MountItem();
                item.readFrom(buffer);
                // Preloading here loads the look's sprites before the first draw; looks of 0 or
                // below skip loading.
                preload(item.mountLook);
            }

            if (item == null) {
                EQUIPPED.remove(owner);
            } else {
                EQUIPPED.put(owner, item);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        CollectionClient.read(owner, buffer);
    }

    /**
     * Stores one int look per owner. Zero or negative looks are kept but never drawn, because the
     * draw paths need a look above 0.
     */
    public static void readLook(Object owner, PacketBuffer buffer) {
        try {
            int look = buffer.readInt();
            LOOKS.put(owner, new Integer(look));
            preload(look);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies a new look to every tracked owner whose "id" value equals the id, so more than one
     * owner object can share an id.
     */
    public static void updateAppearance(int id, PacketBuffer buffer) {
        try {
            int look = buffer.readInt();
            // Takes a snapshot of the keys so the loop does not walk the live key set without
            // holding the map's lock.
            Object[] owners = LOOKS.keySet().toArray();

            for(int i = 0; i < owners.length; ++i) {
                // Only owners already present in LOOKS can match; an id with no tracked owner
                // changes nothing, though the look is still preloaded.
                if (publicInt(owners[i], "id") == id) {
                    LOOKS.put(owners[i], new Integer(look));
                }
            }

            preload(look);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * The hide window starts at the later of now and "hash" plus "flags" on the motion, so a motion that
     * has already ended counts from now.
     */
    public static boolean isAttackAppearanceHidden(Object renderer) {
        try {
            Object character = call(renderer, "getInfo");
            Object motion = field(renderer, "anim");
            long now = System.currentTimeMillis();
            // Example: hash 1000 plus flags 200 gives a start of 1200; if now is 1500, the start
            // is clamped up to 1500.
            long start = longField(motion, "hash") + (long)intField(motion, "flags");
            if (start < now) {
                start = now;
            }

            // The motion's "cost" field is the action number tested for attacks.
            return isAttackAppearanceHiddenAt(publicInt(character, "id"), intField(motion, "cost"), start, now);
        } catch (Throwable e) {
            e.printStackTrace();
            // Any reflection failure counts as not hidden, so the mount stays drawable.
            return false;
        }
    }

    // Attack actions (2 and 5) hide the mount until the recovery delay after the action has passed.
    public static boolean isAttackAppearanceHiddenAt(int id, int action, long start, long now) {
        Integer key = new Integer(id);
        synchronized(ATTACK_HIDE_UNTIL) {
            // Every call prunes the expired entries of all ids while holding the map lock, which
            // keeps the iterator safe from other threads.
            Iterator iterator = ATTACK_HIDE_UNTIL.entrySet().iterator();

            while(iterator.hasNext()) {
                Long until = (Long)((Map.Entry)iterator.next()).getValue();
                // An end time equal to now counts as expired, which matches the strict now <
                // current test below.
                if (until == null || until <= now) {
                    iterator.remove();
                }
            }

            if (action == 2 || action == 5) {
                // Example: an attack starting at 5000 hides until 15000, so a query at 14999
                // returns true and one at 15000 returns false and prunes the entry.
                start += ATTACK_RECOVERY_DELAY;
                Long existing = (Long)ATTACK_HIDE_UNTIL.get(key);
                // The window is only ever extended: an attack whose end comes before the stored
                // end leaves the stored one in place.
                if (existing == null || existing < start) {
                    ATTACK_HIDE_UNTIL.put(key, new Long(start));
                }
            }

            // A non-attack action still reports hidden while an earlier attack's window is open.
            Long current = (Long)ATTACK_HIDE_UNTIL.get(key);
            return current != null && now < current;
        }
    }

    /**
     * Clears only the attack hide windows; the other maps and caches are untouched.
     */
    public static void resetAttackAppearanceForTest() {
        ATTACK_HIDE_UNTIL.clear();
    }

    /**
     * Draws the mount behind the character. It needs a positive look, a positive "hp" on the
     * character and no active attack hide. Only motion action 1 uses the walk strip; every other
     * action draws idle.
     */
    public static void drawWorldBack(Object renderer, Object graphics) {
        // Uses the same visibility argument, 4, as hasVisibleMount.
        if (AppearanceVisibilityClient.isRendererVisible(renderer, 4)) {
            try {
                Object character = call(renderer, "getInfo");
                Integer lookValue = (Integer)LOOKS.get(character);
                // A missing look is treated as 0, which fails the look > 0 test and draws nothing.
                int look = lookValue == null ? 0 : lookValue;
                if (look > 0 && publicInt(character, "hp") > 0 && !isAttackAppearanceHidden(renderer)) {
                    int frame;
                    int frameCount;
                    long now;
                    Method drawMethod;
                    Object motion = field(renderer, "anim");
                    int motionAction = intField(motion, "cost") == 1 ? 1 : 0;

                    frameCount = ACTION_FRAMES[motionAction];
                    // Wraps the renderer's frame into the strip, e.g. frameIndex 9 while walking
                    // gives 9 % 6 = 3.
                    frame = intField(renderer, "frameIndex") % frameCount;

                    now = System.currentTimeMillis();
                    // The frame, look, action and current time go through
                    // FirstLaunchMountAnimation.frame, and its result is the frame that gets
                    // drawn.
                    frame = FirstLaunchMountAnimation.frame(look, motionAction, frame, now);
                    // Shifts the direction by 4 modulo 8, e.g. parentDir 1 becomes 5 and 6 becomes
                    // 2; the result picks the sheet row.
                    int dir = (intField(motion, "parentDir") + 4) % 8;
                    Object img = mountImage(look, motionAction);
                    // A sprite that cannot be loaded skips the draw without an error.
                    if (img == null) {
                        return;
                    }

                    drawMethod = findMethod(graphics.getClass(), "drawSpriteClipped", 9);
                    // Example: frame 3 and direction 5 read the 200x200 source cell at (600,
                    // 1000), drawn at posX-100, posY-100; the final 0 and 255 are passed
                    // unchanged.
                    drawMethod.invoke(graphics, img, new Integer(intField(renderer, "posX") - DRAW_ANCHOR_X), new Integer(intField(renderer, "posY") - DRAW_ANCHOR_Y), new Integer(frame * FRAME_SIZE), new Integer(dir * FRAME_SIZE), new Integer(FRAME_SIZE), new Integer(FRAME_SIZE), new Integer(0), new Integer(255));
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Acts only on a visible mount whose action is 1. It saves the motion, action and frame, then
     * sets action 0 and a time-based idle frame so the rider draws idle. A second call before
     * endRiderIdle returns early because the action is already 0, so the first saved state is
     * kept.
     */
    public static void beginRiderIdle(Object renderer) {
        try {
            if (hasVisibleMount(renderer)) {
                Object motion = field(renderer, "anim");
                int action = intField(motion, "cost");
                if (action != 1) {
                    return;
                }

                int frame = intField(renderer, "frameIndex");
                RIDER_ACTIONS.put(renderer, new RiderAction(motion, action, frame));
                setIntField(motion, "cost", 0);
                setIntField(renderer, "frameIndex", riderIdleFrame());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static void endRiderIdle(Object renderer) {
        // Removing the entry first means a restore that fails is logged once and not retried.
        RiderAction saved = (RiderAction)RIDER_ACTIONS.remove(renderer);
        if (saved != null) {
            try {
                setIntField(saved.motion, "cost", saved.action);
                setIntField(renderer, "frameIndex", saved.frame);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Uses the same gate as drawWorldBack: visible, a look above 0, hp above 0, and no attack
     * hide. A missing look gives false.
     */
    public static boolean hasVisibleMount(Object renderer) {
        if (!AppearanceVisibilityClient.isRendererVisible(renderer, 4)) {
            return false;
        } else {
            try {
                Object character = call(renderer, "getInfo");
                Integer look = (Integer)LOOKS.get(character);
                return look != null && look > 0 && publicInt(character, "hp") > 0 && !isAttackAppearanceHidden(renderer);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static int riderIdleFrame() {
        return riderIdleFrameAt(System.currentTimeMillis());
    }

    public static int riderIdleFrameAt(long time) {
        // Example: time 1000 gives 1000 / 150 = 6, and 6 % 4 = 2, so idle frame 2.
        return (int)(time / (long) RIDER_IDLE_FRAME_TIME % (long) ACTION_FRAMES[0]);
    }

    /**
     * Reads exactly three ints. A failure part-way stores nothing, and the owner keeps its earlier
     * array.
     */
    public static void readSelectionLooks(Object owner, PacketBuffer buffer) {
        try {
            int[] looks = new int[3];

            for(int i = 0; i < looks.length; ++i) {
                looks[i] = buffer.readInt();
            }

            SELECTION_LOOKS.put(owner, looks);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static void drawSelectionMount(Object slot, Object graphics) {
        try {
            // The slot finds its own position by identity in its "slots" array, and that position
            // picks which of the three looks to show.
            Object[] slots = (Object[])((Object[])field(slot, "slots"));
            if (slots == null) {
                return;
            }

            int index = -1;

            int frame;
            for(frame = 0; frame < slots.length; ++frame) {
                if (slots[frame] == slot) {
                    index = frame;
                    break;
                }
            }

            if (index < 0) {
                return;
            }

            // A look is found only when slot.listener.game is the same object that was passed to
            // readSelectionLooks.
            Object owner = field(field(slot, "listener"), "game");
            int[] looks = (int[])((int[])SELECTION_LOOKS.get(owner));
            // Positions of 3 or more, or looks of 0 or below, draw nothing.
            if (looks != null && index < looks.length && looks[index] > 0) {
                Object img = mountImage(looks[index], 0);
                if (img == null) {
                    return;
                }

                int baseFrame = intField(slot, "frame");
                int frameCount = ACTION_FRAMES[0];
                baseFrame %= frameCount;
                long now = System.currentTimeMillis();
                frame = FirstLaunchMountAnimation.frame(looks[index], 0, baseFrame, now);
                Method drawMethod = findMethod(graphics.getClass(), "drawSpriteClipped", 9);
                // Draws at the fixed offset (-52, -46) from source row y 800, the fifth 200-pixel
                // row, using the idle strip.
                drawMethod.invoke(graphics, img, new Integer(-52), new Integer(-46), new Integer(frame * FRAME_SIZE), new Integer(800), new Integer(FRAME_SIZE), new Integer(FRAME_SIZE), new Integer(0), new Integer(255));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the empty slot background at (4, 171) on every call, and the equipped item at (6, 172)
     * on top only when one is present.
     */
    public static void drawInventorySlot(Object inventory, Object graphics) {
        try {
            Object owner = field(inventory, "equipment");
            MountItem item = (MountItem)EQUIPPED.get(owner);
            Class slotRenderer = Class.forName("app.ui.panel.GameContext");
            Method drawMethod = slotRenderer.getMethod("drawSlot", Class.forName("app.ui.RenderCanvas"), Integer.TYPE, Integer.TYPE);
            drawMethod.invoke(null, graphics, new Integer(SLOT_X), new Integer(SLOT_Y));
            if (item != null) {
                drawMethod = slotRenderer.getMethod("drawItem", Class.forName("app.ui.RenderCanvas"), Class.forName("app.equipment.Item"), Integer.TYPE, Integer.TYPE);
                drawMethod.invoke(null, graphics, item, new Integer(6), new Integer(172));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static boolean selectInventorySlot(Object inventory, int x, int y) {
        // Bounds are strict: x must be 5..27 and y 172..194, so x 4 or y 195 is rejected.
        if (x <= 4 || x >= 28 || y <= SLOT_Y || y >= 195) {
            return false;
        } else {
            try {
                // When nothing is equipped, this stores null as the selection and still returns
                // true.
                setField(inventory, "selectedItem", EQUIPPED.get(field(inventory, "equipment")));
                setIntField(inventory, "selectedSlot", SLOT_CODE);
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Handles right-button press and release, AWT ids 501 and 502, with the right button found
     * either by button 3 or by modifier mask 4. It returns true to consume the event when the
     * click is inside the slot or the equipped mount is the selected item. The 300 ms debounce
     * lets a press at 1000 send while a release at 1100 is consumed without sending.
     */
    public static boolean handleInventoryMouse(Object inventory, MouseEvent event) {
        int id = event.getID();
        boolean rightClick = event.getButton() == 3 || (event.getModifiers() & 4) != 0;
        if ((id == 501 || id == 502) && rightClick) {
            try {
                Object equipped = EQUIPPED.get(field(inventory, "equipment"));
                // With nothing equipped, the event is left for other handlers.
                if (equipped == null) {
                    return false;
                } else {
                    boolean insideSlot = event.getX() > 4 && event.getX() < 28 && event.getY() > 171 && event.getY() < 195;
                    if (!insideSlot && field(inventory, "selectedItem") != equipped) {
                        return false;
                    } else {
                        long when = event.getWhen();
                        // Ignore repeated unequip requests within 300 ms.
                        if (when - lastUnequipRequest >= 300L) {
                            lastUnequipRequest = when;
                            // The packet is empty, so the opcode alone carries the request.
                            PacketBuffer packet = new PacketBuffer();
                            send(field(inventory, "root"), UNEQUIP, packet);
                        }
                        return true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // A failure still reports the event as handled.
                return true;
            }
        }
        return false;
    }

    /**
     * Clears a MountItem from the bag's items array locally, sends no packet, and repaints the
     * inventory. Indexes out of range and slots holding anything else return false.
     */
    public static boolean removeInventorySlotSilently(Object inventory, int index) {
        try {
            Object bag = field(inventory, "equipment");
            Object[] slots = (Object[])((Object[])field(bag, "items"));
            if (index >= 0 && index < slots.length) {
                if (!(slots[index] instanceof MountItem)) {
                    return false;
                }

                slots[index] = null;
                Method repaint = inventory.getClass().getMethod("repaint");
                repaint.invoke(inventory);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * CollectionClient.apply runs first. The equipped item, or null, is recorded before any stats
     * are added, so statsChanged sees this stats object as processed even when there is no mount.
     * Calling this twice on the same stats object adds the bonuses twice.
     */
    public static void applyClientStats(Object stats) {
        CollectionClient.apply(stats);

        try {
            Object owner = field(stats, "equipment");
            MountItem item = (MountItem)EQUIPPED.get(owner);
            APPLIED_STATS.put(stats, item);
            if (item == null) {
                return;
            }

            // Example: base 10, strength 3 and dexterity 2 give 10 + 6 + 4 = 20; with a max base
            // of 15, the max is 15 + 15 + 4 = 34.
            int minPhysical = item.minPhysicalDamage + item.strength * 2 + item.dexterity * 2;
            int maxPhysical = item.maxPhysicalDamage + item.strength * 5 + item.dexterity * 2;
            int minMagic = item.minMagicDamage + item.wisdom * 3;
            int maxMagic = item.maxMagicDamage + item.wisdom * 5;
            add(stats, "minAttack", minPhysical);
            add(stats, "maxAttack", maxPhysical);
            add(stats, "minMagic", minMagic);
            add(stats, "maxMagic", maxMagic);
            add(stats, "defense", item.physicalDefense + item.dexterity * 2);
            add(stats, "resistance", item.magicDefense + item.wisdom * 2);
            // The same values go into the second group of field names as well. If a field is
            // missing, add throws there, and the additions already made stay while the rest are
            // skipped.
            add(stats, "minPhysicalAttack", minPhysical);
            add(stats, "maxPhysicalAttack", maxPhysical);
            add(stats, "minMagicAttack", minMagic);
            add(stats, "maxMagicAttack", maxMagic);
            add(stats, "physicalDefense", item.physicalDefense + item.dexterity * 2);
            add(stats, "magicDefense", item.magicDefense + item.wisdom * 2);
            add(stats, "maxHp", item.lifeRaised + item.strength * 45);
            add(stats, "maxMana", item.manaRaised + item.wisdom * 25);
            add(stats, "hit", item.hittingAbility + item.dexterity);
            add(stats, "evade", item.evadingAbility + item.dexterity);
            // stepTime is added as stored, which is already ten times the wire byte.
            add(stats, "walkSpeed", item.stepTime);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true if the collection changed, if this stats object was never applied, or if the
     * equipped item is a different object from the one applied. The comparison is by identity, so
     * a newly read item with the same values still counts as a change.
     */
    public static boolean statsChanged(Object stats, Object owner) {
        if (CollectionClient.changed(stats, owner)) {
            return true;
        } else if (!APPLIED_STATS.containsKey(stats)) {
            return true;
        } else {
            return APPLIED_STATS.get(stats) != EQUIPPED.get(owner);
        }
    }

    /**
     * Returns false for non-mounts so the caller handles them. For mounts it returns true even if
     * a line fails part-way. Zero bonuses and zero ranges add no line.
     */
    public static boolean appendTooltip(Object tooltip, Object value) {
        if (!(value instanceof MountItem)) {
            return false;
        } else {
            try {
                MountItem item = (MountItem)value;
                appendLine(tooltip, "\u7c7b\u578b\uff1a\u5750\u9a91", -1);
                appendBonus(tooltip, "\u5f3a\u58ee", item.strength);
                appendBonus(tooltip, "\u654f\u6377", item.dexterity);
                appendBonus(tooltip, "\u667a\u6167", item.wisdom);
                appendRange(tooltip, "\u7269\u7406\u653b\u51fb", item.minPhysicalDamage, item.maxPhysicalDamage);
                appendRange(tooltip, "\u9b54\u6cd5\u653b\u51fb", item.minMagicDamage, item.maxMagicDamage);
                appendBonus(tooltip, "\u7269\u7406\u9632\u5fa1", item.physicalDefense);
                appendBonus(tooltip, "\u9b54\u6cd5\u9632\u5fa1", item.magicDefense);
                appendBonus(tooltip, "\u751f\u547d\u4e0a\u9650", item.lifeRaised);
                appendBonus(tooltip, "\u9b54\u6cd5\u4e0a\u9650", item.manaRaised);
                appendBonus(tooltip, "\u547d\u4e2d", item.hittingAbility);
                appendBonus(tooltip, "\u95ea\u907f", item.evadingAbility);
                if (item.stepTime != 0) {
                    // A negative stepTime picks the first label and a positive one the second; the
                    // amount shown is the absolute value.
                    String speedLabel = item.stepTime < 0 ? "\u63d0\u9ad8\u79fb\u52a8\u901f\u5ea6\uff1a" : "\u964d\u4f4e\u79fb\u52a8\u901f\u5ea6\uff1a";
                    appendLine(tooltip, speedLabel + Math.abs(item.stepTime), -16711936);
                }

                appendLine(tooltip, "\u7b49\u7ea7\u9700\u6c42\uff1a" + item.requiredLevel, -1);
                appendLine(tooltip, "\u8f6c\u751f\u9700\u6c42\uff1a" + item.requiredTurn, -1);
                // Race -1 adds no requirement line.
                if (item.requiredRace >= 0) {
                    appendLine(tooltip, "\u804c\u4e1a\u9700\u6c42\uff1a" + raceName(item.requiredRace), -1);
                }

                if (item.description != null && item.description.length() > 0) {
                    appendLine(tooltip, item.description, -16711936);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Draws the 24x24 region at (0, 0) of the look's icon at x, y. Any mount returns true, even
     * when it has no icon.
     */
    public static boolean drawItemIcon(Object graphics, Object value, int x, int y) {
        if (!(value instanceof MountItem)) {
            return false;
        } else {
            try {
                Object icon = iconImage(((MountItem)value).mountLook);
                if (icon != null) {
                    Method drawMethod = findMethod(graphics.getClass(), "drawSpriteRegion", 7);
                    drawMethod.invoke(graphics, icon, new Integer(x), new Integer(y), new Integer(0), new Integer(0), new Integer(24), new Integer(24));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return true;
        }
    }

    private static String raceName(int race) {
        // Races 0, 1 and 2 have their own labels; any other value falls through to the last one.
        return race == 0 ? "\u6e38\u4fa0" : (race == 1 ? "\u6cd5\u5e08" : (race == 2 ? "\u6218\u58eb" : "\u4e0d\u9650"));
    }

    private static void appendRange(Object tooltip, String label, int min, int max) throws Exception {
        // The range is left out only when both ends are 0.
        if (min != 0 || max != 0) {
            appendLine(tooltip, label + "\uff1a" + min + "-" + max, -16711936);
        }

    }

    private static void appendBonus(Object tooltip, String label, int value) throws Exception {
        if (value != 0) {
            appendLine(tooltip, label + "\uff1a+" + value, -16711936);
        }

    }

    private static void appendLine(Object tooltip, String text, int color) throws Exception {
        // Looks up addLine only on the tooltip's own class, not its superclasses, and makes it
        // accessible on every call.
        Method method = tooltip.getClass().getDeclaredMethod("addLine", String.class, Integer.TYPE);
        method.setAccessible(true);
        method.invoke(tooltip, text, new Integer(color));
    }

    private static Object mountImage(int look, int action) throws Exception {
        // Example: look 7 with action 1 gives key "7-walk" and path image/mount/7-walk.img.
        String key = look + "-" + ACTION_NAMES[action];
        return image(key, "image/mount/" + key + ".img", RESOURCES);
    }

    private static Object iconImage(int look) throws Exception {
        return image("icon-" + look, "image/mount/icon-" + look + ".img", ICONS);
    }

    // Loads the mount archive once, then caches each image by key.
    private static Object image(String key, String path, Map cache) throws Exception {
        Object cached = cache.get(key);
        if (cached != null) {
            return cached;
        } else {
            // The check and the load happen under the lock of the cache passed in, so two threads
            // missing on the same key in one cache do not both load it.
            synchronized(cache) {
                if (!archiveLoaded) {
                    ResourceLoader.DEFAULT.addArchive("pak/mount.zip");
                    archiveLoaded = true;
                }

                Sprite sprite = ResourceLoader.DEFAULT.load(path, false);
                if (sprite != null) {
                    cache.put(key, sprite);
                }

                return sprite;
            }
        }
    }

    /**
     * Loads the idle, walk and icon sprites for looks above 0. Failures are logged and do not
     * reach the packet readers.
     */
    private static void preload(int look) {
        if (look > 0) {
            try {
                mountImage(look, 0);
                mountImage(look, 1);
                iconImage(look);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    private static void send(Object client, int opcode, PacketBuffer packet) throws Exception {
        Object connection = call(client, "getServer");
        // Looks up the public sendPacket(int, PacketBuffer) on whatever object getServer returns.
        Method sendMethod = connection.getClass().getMethod("sendPacket", Integer.TYPE, PacketBuffer.class);
        sendMethod.invoke(connection, new Integer(opcode), packet);
    }

    private static void add(Object target, String name, int amount) throws Exception {
        Field field = findField(target.getClass(), name);
        // A read-modify-write of an int field, so repeated calls add up.
        field.setInt(target, field.getInt(target) + amount);
    }

    private static Object call(Object target, String name) throws Exception {
        Method method = findMethod(target.getClass(), name, 0);
        return method.invoke(target);
    }

    // Finds a declared method by name and parameter count, searching superclasses, and caches it per class.
    private static Method findMethod(Class type, String name, int paramCount) {
        Map methods;
        synchronized(METHOD_CACHE) {
            methods = (Map)METHOD_CACHE.get(type);
            if (methods == null) {
                methods = Collections.synchronizedMap(new HashMap());
                METHOD_CACHE.put(type, methods);
            }
        }

        // The key is made of the name and parameter count, so overloads with the same count share
        // one entry and the first one found is kept.
        String key = name + "#" + paramCount;
        Method cached = (Method)methods.get(key);
        if (cached != null) {
            return cached;
        } else {
            Class current = type;

            Method[] declared;
            while(current != null) {
                declared = current.getDeclaredMethods();

                for(int i = 0; i < declared.length; ++i) {
                    // getDeclaredMethods returns methods in no set order, so with same-named
                    // overloads of the same count, which one matches is not fixed.
                    if (declared[i].getName().equals(name) && declared[i].getParameterTypes().length == paramCount) {
                        declared[i].setAccessible(true);
                        methods.put(key, declared[i]);
                        return declared[i];
                    }
                }

                current = current.getSuperclass();
            }

            // This is an unchecked exception; the public callers catch it with their Throwable
            // handlers.
            throw new IllegalArgumentException("method not found: " + name);
        }
    }

    private static int publicInt(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    private static int intField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    private static long longField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getLong(target);
    }

    private static Object field(Object target, String name) throws Exception {
        return findField(target.getClass(), name).get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        findField(target.getClass(), name).set(target, value);
    }

    private static void setIntField(Object target, String name, int value) throws Exception {
        findField(target.getClass(), name).setInt(target, value);
    }

    // Finds a declared field by name, searching superclasses, and caches it per class.
    private static Field findField(Class type, String name) throws Exception {
        Map fields;
        synchronized(FIELD_CACHE) {
            fields = (Map)FIELD_CACHE.get(type);
            if (fields == null) {
                fields = Collections.synchronizedMap(new HashMap());
                FIELD_CACHE.put(type, fields);
            }
        }

        Field cached = (Field)fields.get(name);
        if (cached != null) {
            return cached;
        } else for (Class current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                fields.put(name, field);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }

        // A miss is not cached, so every later lookup for the same name scans the hierarchy again.
        throw new NoSuchFieldException(name);
    }

    /**
     * Holds the motion object itself, so endRiderIdle writes back to that same motion even if the
     * renderer's "anim" has since changed.
     */
    private static final class RiderAction {
        final Object motion;
        final int action;
        final int frame;

        RiderAction(Object motion, int action, int frame) {
            this.motion = motion;
            this.action = action;
            this.frame = frame;
        }
    }
}
