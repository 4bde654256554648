/*
 * Decodes the rift affix status packet into an immutable list of up to four affixes, keeps that
 * list per root object, and loads the matching icon sprites when they are first needed. handle
 * reads and checks the packet, stores the list in a weak map keyed by root (or in a separate slot
 * when root is null), records that root as active and asks RiftAffixPanel to refresh. affixes is
 * the read side that the panel uses. clearActive drops the active root's list and refreshes again.
 * icon loads sprites from an archive that it registers once, on first use.
 */
package game;

import app.ui.ResourceLoader;
import app.ui.Sprite;
import app.util.PacketBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class RiftAffixClient {
    public static final String MARKER = "ANYING_SHADOW_RIFT_AFFIX_CLIENT_V1";
    public static final String NINE_AFFIX_MARKER = "ANYING_SHADOW_RIFT_NINE_AFFIX_ICONS_V2";
    public static final int STATUS_OPCODE = 1964;
    public static final String ARCHIVE = "pak/rift-affix.zip";
    public static final String PATH_PREFIX = "image/rift/affix-";
    /**
     * Weak keys let a root's affix list go away once nothing else refers to the root. Each access
     * locks on the map because WeakHashMap is not synchronized.
     */
    private static final Map STATES = new WeakHashMap();
    /**
     * Slots 1 to 9 cache sprites for the icon range that handle accepts; slot 0 is never filled.
     */
    private static final Sprite[] ICONS = new Sprite[10];
    private static volatile boolean archiveLoaded;
    private static volatile Object activeRoot;
    private static volatile List testAffixes = Collections.EMPTY_LIST;

    private RiftAffixClient() {
    }

    public static boolean handle(Object root, int opcode, Object payload) {
        if (opcode != STATUS_OPCODE) {
            return false;
        }
        try {
            PacketBuffer packet = (PacketBuffer) payload;
            int count = packet.readInt();
            // A count outside 0..4 aborts the whole packet before any state changes. Zero is
            // accepted and yields an empty list, which hides the panel.
            if (count < 0 || count > 4) {
                throw new IllegalArgumentException("invalid rift affix count");
            }
            ArrayList affixes = new ArrayList(count);
            int index = 0;
            for (; index < count; index++) {
                int id = packet.readInt();
                int icon = packet.readInt();
                String name = packet.readString();
                String description = packet.readString();
                if (id <= 0 || icon < 1 || icon > 9 || name.length() == 0
                        || name.length() > 16 || description.length() == 0
                        || description.length() > 64) {
                    throw new IllegalArgumentException("invalid rift affix payload");
                }
                affixes.add(new Affix(id, icon, name, description));
            }
            List immutable = Collections.unmodifiableList(affixes);
            if (root == null) {
                testAffixes = immutable;
            } else {
                synchronized (STATES) {
                    STATES.put(root, immutable);
                }
                activeRoot = root;
                RiftAffixPanel.update(root);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return true;
    }

    public static List affixes(Object root) {
        if (root == null) {
            return testAffixes;
        }
        synchronized (STATES) {
            List affixes = (List) STATES.get(root);
            return affixes == null ? Collections.EMPTY_LIST : affixes;
        }
    }

    public static void clearActive() {
        Object root = activeRoot;
        if (root == null) {
            return;
        }
        synchronized (STATES) {
            STATES.remove(root);
        }
        // The refresh is queued on the event thread, so it runs after the entry is removed and
        // sees the empty list.
        RiftAffixPanel.update(root);
        activeRoot = null;
    }

    static Sprite icon(int index) {
        if (index < 1 || index >= ICONS.length) {
            return null;
        }
        // A cached sprite is returned without taking the lock. A miss falls through to the locked
        // path, which checks the slot again so two callers do not both load it.
        if (ICONS[index] != null) {
            return ICONS[index];
        }
        synchronized (ICONS) {
            if (!archiveLoaded) {
                ResourceLoader.DEFAULT.addArchive(ARCHIVE);
                archiveLoaded = true;
            }
            if (ICONS[index] == null) {
                ICONS[index] = ResourceLoader.DEFAULT.load(
                        PATH_PREFIX + index + ".img", false);
            }
            return ICONS[index];
        }
    }

    public static final class Affix {
        public final int id;
        public final int icon;
        public final String name;
        public final String description;

        Affix(int id, int icon, String name, String description) {
            this.id = id;
            this.icon = icon;
            this.name = name;
            this.description = description;
        }
    }
}
