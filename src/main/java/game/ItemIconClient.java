/*
 * Draws an item's icon onto an arbitrary drawing target, which is reached only by reflection: an
 * id is mapped to a resource name by ItemIconIndex, the sprite is loaded from an archive, and then
 * up to three drawing calls are made. Sprites, failed names and per-class method arrays are kept
 * in static maps that are shared across calls. Each name is loaded at most once, whether the load
 * succeeds or fails. drawItemIcon returns true only after every drawing call it chose to make has
 * returned without throwing.
 */
package game;

import app.equipment.Item;

import app.ui.ResourceLoader;
import app.ui.Sprite;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ItemIconClient {

    public static final String ANYING_ITEM_ICONS_NATIVE_RESOURCE_V1 =
            "ANYING_ITEM_ICONS_NATIVE_RESOURCE_V1";

    /**
     * IMAGES and MISSING are touched only inside the synchronized image(), so both are guarded by
     * the class lock; a name is never in both.
     */
    private static final Map IMAGES = new HashMap();
    private static final Map METHODS = new HashMap();
    private static final Set MISSING = new HashSet();
    /**
     * Set only after addArchive returns normally, so an archive that throws is tried again for the
     * next name not yet cached.
     */
    private static boolean archiveLoaded;

    private ItemIconClient() {
    }

    private static synchronized Sprite image(String resource) {
        Sprite sprite = (Sprite) IMAGES.get(resource);
        // A cached sprite is returned, or null for a name already marked missing, so a failed name
        // costs no second load or log line.
        if (sprite != null || MISSING.contains(resource)) {
            return sprite;
        }
        try {
            if (!archiveLoaded) {
                ResourceLoader.DEFAULT.addArchive("pak/itemicons.zip");
                archiveLoaded = true;
            }
            sprite = ResourceLoader.DEFAULT.load("image/itemicons/" + resource + ".img", false);
            if (sprite != null) {
                IMAGES.put(resource, sprite);
            } else {
                MISSING.add(resource);
            }
        } catch (Exception e) {
            MISSING.add(resource);
            System.err.println("[itemicons] native icon unavailable: " + resource);
        }
        return sprite;
    }

    // Drawing methods of the target are looked up by name: image, text and filled rectangle.
    private static synchronized Method[] methods(Class type) throws Exception {
        // Cached per concrete class. If any of the three getMethod calls throws, nothing is
        // cached, so the lookup is repeated on each call and drawItemIcon returns false.
        Method[] methods = (Method[]) METHODS.get(type);
        if (methods == null) {
            Class intType = Integer.TYPE;
            methods = new Method[] {
                type.getMethod("drawSpriteRegion", new Class[] { Sprite.class, intType, intType,
                    intType, intType, intType, intType }),
                type.getMethod("drawString", new Class[] { String.class, intType, intType,
                    intType }),
                type.getMethod("shadeRect", new Class[] { intType, intType, intType,
                    intType, intType }),
            };
            METHODS.put(type, methods);
        }
        return methods;
    }

    /**
     * Returns false with nothing drawn for a non-Item, an id with no resource, or a missing
     * sprite; a reflective failure also returns false, possibly after the icon itself was drawn.
     */
    public static boolean drawItemIcon(Object target, Object object, int x, int y,
                                       boolean showCount) {
        if (!(object instanceof Item)) {
            return false;
        }
        Item item = (Item) object;
        String resource = ItemIconIndex.resource(item.id);
        if (resource == null) {
            return false;
        }
        Sprite sprite = image(resource);
        if (sprite == null) {
            return false;
        }
        try {
            Method[] methods = methods(target.getClass());
            // Copies the 24x24 region at source (0,0) to (x,y).
            methods[0].invoke(target, new Object[] { sprite, new Integer(x), new Integer(y),
                new Integer(0), new Integer(0), new Integer(24), new Integer(24) });
            // With showCount set, an item whose maxStack is 99 and count is 5 gets "5" drawn at
            // (x,y); a maxStack of exactly 1 suppresses it.
            if (showCount && item.maxStack != 1) {
                methods[1].invoke(target, new Object[] { String.valueOf(item.count), new Integer(x),
                    new Integer(y), new Integer(-1) });
            }
            // The shaded rectangle covers the same 24x24 square as the icon, drawn after it and
            // any count text.
            if (item.restriction != -1 && item.restrictionState == 0) {
                methods[2].invoke(target, new Object[] { new Integer(x), new Integer(y),
                    new Integer(24), new Integer(24), new Integer(-1862336512) });
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
