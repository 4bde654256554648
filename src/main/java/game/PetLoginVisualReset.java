/*
 * Clears the pet visual state held in a PetClient.State world object when no character is logged
 * in or a different character takes over, and afterwards sends packet 1901. beforeWorldSync
 * records the last hero seen for each world and compares it on every call. The private State
 * fields and PetClient.removeVisual are reached through reflection resolved once at class load. A
 * pending refresh stays queued until sendPacket reports success, so a failed send is retried on
 * the next call.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class PetLoginVisualReset {
    public static final String MARKER = "ANYING_PET_LOGIN_VISUAL_RESET_V1";
    public static final String ROLE_SELECTION_MARKER =
            "ANYING_PET_ROLE_SELECTION_NO_STALE_LIST_V2";

    private static final Map HEROES = Collections.synchronizedMap(new WeakHashMap());
    private static final Map REFRESH = Collections.synchronizedMap(new WeakHashMap());
    /**
     * These lookups run during class initialisation, so a renamed field or method makes the class
     * fail to load instead of failing later.
     */
    private static final Class STATE = stateClass();
    private static final Field ROOT = field("root");
    private static final Field ACTIVE = field("active");
    private static final Field PETS = field("pets");
    private static final Field VISUAL = field("visualData");
    private static final Field PENDING = field("hasPendingAttack");
    private static final Field POSITION = field("serverPositionKnown");
    private static final Field POSITION_ID = field("serverPositionPetId");
    private static final Field ATTACK_UNTIL = field("visualAttackUntil");
    private static final Method REMOVE = removeMethod();

    private PetLoginVisualReset() {
    }

    public static void beforeWorldSync(Object world) {
        if (world == null) {
            return;
        }
        try {
            Object root = ROOT.get(world);
            Object hero = root == null ? null : root.getClass().getMethod("getPlayer").invoke(root);
            // A hero whose id is not positive counts as not yet entered and is treated as no hero.
            if (!entered(hero)) {
                hero = null;
            }
            boolean reset;
            synchronized (HEROES) {
                Object old = HEROES.get(world);
                if (hero == null) {
                    // Clearing happens only when a hero was recorded or the world still holds pet
                    // state, so repeated calls with no hero do nothing.
                    boolean active = old != null || ACTIVE.get(world) != null
                            || VISUAL.get(world) != null;
                    if (active) {
                        clear(world);
                        REFRESH.put(world, Boolean.TRUE);
                    }
                    HEROES.remove(world);
                    return;
                }
                // The same hero as last time means no reset. A first hero after none was recorded
                // is not a reset here either, but an earlier logout may already have queued a
                // refresh.
                reset = old != null && old != hero;
                if (reset) {
                    clear(world);
                    REFRESH.put(world, Boolean.TRUE);
                }
                HEROES.put(world, hero);
                // Reads the flag back from REFRESH so that a refresh queued by a logout or by an
                // earlier failed send is also sent now.
                reset = REFRESH.containsKey(world);
            }
            // The packet is sent outside the HEROES lock, and the flag is removed only when
            // sendPacket returns true.
            if (reset && PetClient.sendPacket(root, 1901, null)) {
                REFRESH.remove(world);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static boolean entered(Object hero) {
        if (hero == null) {
            return false;
        }
        try {
            return hero.getClass().getField("id").getInt(hero) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void clear(Object world) throws Exception {
        REMOVE.invoke(null, world);
        ACTIVE.set(world, null);
        PETS.set(world, Collections.EMPTY_LIST);
        PENDING.setBoolean(world, false);
        POSITION.setBoolean(world, false);
        POSITION_ID.setInt(world, 0);
        ATTACK_UNTIL.setLong(world, 0L);
    }

    private static Class stateClass() {
        try {
            return Class.forName("game.PetClient$State");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field field = STATE.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method removeMethod() {
        try {
            Method method = PetClient.class.getDeclaredMethod("removeVisual", STATE);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
