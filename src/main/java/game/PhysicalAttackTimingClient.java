/*
 * Keeps one Pending record per attacker id, fed from two sides. Server packets with opcode 1934
 * open and close numbered attack sequences. Each hit passed to handle either starts a local
 * preview or reports whether the sequence's preview was already seen, and when it reports true,
 * handle draws the hit's effect itself. All access to the shared PENDING map happens inside
 * synchronized(PENDING), and stale entries are swept before each hit or network event.
 */
package game;

import app.sprite.FloatingNumber;
import app.sprite.SceneContext;

import app.util.PacketBuffer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks physical-attack sequences announced by the server so that a hit already previewed
 * locally is drawn once.
 */
public final class PhysicalAttackTimingClient {
    public static final String MARKER = "ANYING_PHYSICAL_ATTACK_IMPACT_5_OF_8_V1";

    public static final String DUPLICATE_MARKER = "ANYING_PHYSICAL_ATTACK_DUPLICATE_SUPPRESS_V2";

    public static final String SEQUENCE_MARKER = "ANYING_PHYSICAL_ATTACK_SEQUENCE_V2";

    public static final int EVENT_OPCODE = 1934;
    public static final int EVENT_BEGIN = 1;
    public static final int EVENT_END = 2;

    /**
     * Milliseconds after startedAt at which sweep drops an entry; startedAt is refreshed when a
     * local preview adopts a server sequence.
     */
    private static final long EXPIRE_AFTER = 10000L;
    /**
     * A local preview adopts a BEGIN sequence only if the BEGIN arrives within this many
     * milliseconds of the preview.
     */
    private static final long LOCAL_BIND_WINDOW = 2000L;
    private static final Map PENDING = Collections.synchronizedMap(new HashMap());

    private PhysicalAttackTimingClient() {}

    /** Consumes begin/end sequence events; returns whether the opcode was handled here. */
    public static boolean handleNetwork(int opcode, Object data) {
        if (opcode != EVENT_OPCODE) return false;
        try {
            PacketBuffer packet = (PacketBuffer) data;
            // Reads the kind byte, the attacker id and then the sequence, in that order; a read
            // failure is printed and the opcode is still reported as handled.
            networkEvent(packet.readByte(), packet.readInt(), packet.readInt(), System.currentTimeMillis());
        } catch (Throwable t) { t.printStackTrace(); }
        return true;
    }

    /**
     * @return {@code true} when the hit belongs to a tracked sequence whose preview was already
     * seen; in that case the impact effect is drawn here.
     */
    public static boolean handle(Object panel, int attackerId, int x,
                                 int y, int killed, int effectId) {
        long now = System.currentTimeMillis();
        boolean active = handlePacket(
                attackerId, isLocal(panel, attackerId), now);
        // Nothing is drawn when the hit is not part of a previewed sequence or carries a zero or
        // negative effect id.
        if (!active || effectId <= 0) return active;
        try {
            Field field = panel.getClass().getDeclaredField("world");
            field.setAccessible(true);
            SceneContext ctx = (SceneContext) field.get(panel);
            // The effect is placed at the hit's cell converted to pixels, 40 above its y.
            ctx.add(new FloatingNumber(effectId, ctx.cellToPixelX(x), ctx.cellToPixelY(y) - 40, 0));
        } catch (Throwable t) { t.printStackTrace(); }
        return active;
    }

    /** Marks the local player's pending attack as having reached its impact. */
    public static void completeLocal(Object panel, int direction, int actionType) {
        try {
            Field field = panel.getClass().getDeclaredField("selfInfo");
            field.setAccessible(true);
            Object hero = field.get(panel);
            // Uses the public id field of selfInfo as the attacker key, the same lookup that
            // isLocal compares against.
            int charId = hero.getClass().getField("id").getInt(hero);
            complete(charId);
        } catch (Throwable t) { t.printStackTrace(); }
    }

    private static boolean isLocal(Object panel, int attackerId) {
        try {
            Field field = panel.getClass().getDeclaredField("selfInfo");
            field.setAccessible(true);
            Object hero = field.get(panel);
            return hero.getClass().getField("id").getInt(hero) == attackerId;
        } catch (Throwable ignored) { return false; }
    }

    private static void complete(int attackerId) {
        Integer key = new Integer(attackerId);
        synchronized (PENDING) {
            Pending pending = (Pending) PENDING.get(key);
            if (pending == null) return;
            pending.impactSeen = true;
            // A record with no server sequence has nothing left to wait for, so it is removed; a
            // sequenced record stays until its END or expiry.
            if (pending.sequence == 0) PENDING.remove(key);
        }
    }

    private static boolean handlePacket(int attackerId, boolean local, long now) {
        Integer key = new Integer(attackerId);
        synchronized (PENDING) {
            sweep(now);
            Pending pending = (Pending) PENDING.get(key);
            // Trace for a server-led attack: BEGIN stores previewSeen false, the first hit returns
            // false and marks it seen, and each later hit returns true until END or expiry. A
            // local attacker with no sequenced record instead stores a sequence-0 preview and
            // returns false.
            if (pending == null) {
                if (local) PENDING.put(key, new Pending(0, now, true, true));
                return false;
            }
            if (pending.sequence == 0) {
                if (local) PENDING.put(key, new Pending(0, now, true, true));
                return false;
            }
            if (!pending.previewSeen) {
                pending.previewSeen = true;
                return false;
            }
            return true;
        }
    }

    private static void networkEvent(int kind, int attackerId, int sequence, long now) {
        Integer key = new Integer(attackerId);
        synchronized (PENDING) {
            sweep(now);
            Pending primary = (Pending) PENDING.get(key);
            if (kind == EVENT_BEGIN) {
                // A recent local preview without a sequence adopts the server's sequence.
                if (primary != null && primary.sequence == 0 && primary.localPreview
                        && now - primary.startedAt <= LOCAL_BIND_WINDOW) {
                    // Adopting keeps previewSeen true, so the very next hit of that sequence
                    // already returns true; a stale or remote record is instead replaced by a
                    // fresh unseen one.
                    primary.sequence = sequence; primary.startedAt = now;
                } else PENDING.put(key, new Pending(sequence, now, false, false));
            } else if (kind == EVENT_END && primary != null
                    && primary.sequence == sequence) {
                // An END whose sequence differs from the stored one, such as a late END 7 after
                // BEGIN 8, is ignored so the newer sequence survives.
                PENDING.remove(key);
            }
        }
    }

    private static void sweep(long now) {
        // Iterating a synchronized map's entry set is valid only while holding its lock, which
        // both callers already hold.
        Iterator it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Pending pending = (Pending) ((Map.Entry) it.next()).getValue();
            if (pending == null || now - pending.startedAt > EXPIRE_AFTER) it.remove();
        }
    }

    public static void beginForTest(int id, int seq, long now) {
        networkEvent(EVENT_BEGIN, id, seq, now);
    }

    public static void endForTest(int id, int seq, long now) {
        networkEvent(EVENT_END, id, seq, now);
    }

    public static boolean handleForTest(int id, boolean local, long now) {
        return handlePacket(id, local, now);
    }

    public static void completeForTest(int id, int direction, int actionType) {
        complete(id);
    }

    /**
     * Treats the attacker as remote and passes only the id and time, so the result is exactly
     * handlePacket's.
     */
    public static boolean shouldSuppressForTest(int id, int item, int dmg, int loc, long now) {
        return handlePacket(id, false, now);
    }

    public static int pendingCountForTest() {
        synchronized (PENDING) { return PENDING.size(); }
    }

    public static void resetForTest() { PENDING.clear(); }

    private static final class Pending {
        /**
         * A sequence of 0 means no server sequence is bound; previewSeen decides whether handle
         * reports a hit as already previewed.
         */
        int sequence; long startedAt; boolean previewSeen;
        final boolean localPreview; boolean impactSeen;
        Pending(int sequence, long startedAt, boolean previewSeen, boolean localPreview) {
            this.sequence = sequence; this.startedAt = startedAt;
            this.previewSeen = previewSeen; this.localPreview = localPreview;
        }
    }
}
