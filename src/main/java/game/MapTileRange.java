/*
 * Groups dynamic map tiles, ids 1143 through 65534, into archives of 50 consecutive ids and loads
 * a whole block into a tile array at once. Ids outside that range give null or false, leaving them
 * to other loading.
 */
package game;

import app.ui.ResourceLoader;
import app.ui.Sprite;

public final class MapTileRange {
    public static final String MARKER = "ANYING_DYNAMIC_MAP_TILE_RANGES_V1";
    public static final int FIRST_DYNAMIC_ID = 1143;
    public static final int RANGE_SIZE = 50;
    public static final int MAX_RESOURCE_ID = 65534;

    private MapTileRange() {
    }

    /**
     * Example: 1200 gives 1143 + (57 / 50) * 50 = 1193, so the result is
     * "pak/mapimg/1193-1242.zip"; the last block is capped at 65534.
     */
    public static String archiveName(int tileId) {
        if (tileId < FIRST_DYNAMIC_ID || tileId > MAX_RESOURCE_ID) {
            return null;
        }
        int first = FIRST_DYNAMIC_ID + ((tileId - FIRST_DYNAMIC_ID)
                / RANGE_SIZE) * RANGE_SIZE;
        int last = first + RANGE_SIZE - 1;
        if (last > MAX_RESOURCE_ID) {
            last = MAX_RESOURCE_ID;
        }
        return "pak/mapimg/" + first + "-" + last + ".zip";
    }

    /** Returns true when tileId belongs to dynamic tiles and was handled. */
    public static boolean load(int tileId, Sprite[] tiles) {
        String archive = archiveName(tileId);
        if (archive == null) {
            return false;
        }
        int first = FIRST_DYNAMIC_ID + ((tileId - FIRST_DYNAMIC_ID)
                / RANGE_SIZE) * RANGE_SIZE;
        int last = first + RANGE_SIZE - 1;
        if (last > MAX_RESOURCE_ID) {
            last = MAX_RESOURCE_ID;
        }
        // The archive is registered before any image is loaded. tiles must have room for every id
        // up to the block's last id, and each slot in the block is overwritten.
        ResourceLoader.DEFAULT.addArchive(archive);
        for (int id = first; id <= last; id++) {
            tiles[id] = ResourceLoader.DEFAULT.load(
                    "image/map/" + id + ".img", false);
        }
        return true;
    }
}
