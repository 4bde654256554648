/*
 * Checks that map tile ids map to zip archive names in blocks of fifty starting at 1143, the last
 * block 65493-65534 shortened, and 1142 and 65535 having no archive. It then confirms by
 * reflection that SceneContext has its marker field and a static sprites array of 65535 entries.
 */
package meltebex;

import game.MapTileRange;

public final class MapTileRangeClientTest {

    private MapTileRangeClientTest() {
    }

    public static void main(String[] args) throws Exception {
        if (MapTileRange.archiveName(1142) != null
                || !"pak/mapimg/1143-1192.zip".equals(
                MapTileRange.archiveName(1143))
                || !"pak/mapimg/1143-1192.zip".equals(
                MapTileRange.archiveName(1192))
                || !"pak/mapimg/1193-1242.zip".equals(
                MapTileRange.archiveName(1193))
                || !"pak/mapimg/65493-65534.zip".equals(
                MapTileRange.archiveName(65534))
                || MapTileRange.archiveName(65535) != null) {
            throw new AssertionError("dynamic map tile range boundary mismatch");
        }
        Class scene = Class.forName("app.sprite.SceneContext");
        // getDeclaredField throws when the marker is absent, so merely finding it is the check.
        scene.getDeclaredField("ANYING_DYNAMIC_MAP_TILE_RANGES_V1");
        Object[] tiles = (Object[]) scene.getDeclaredField("sprites").get(null);
        if (tiles.length != 65535) {
            throw new AssertionError("map tile cache length=" + tiles.length);
        }
        System.out.println("MapTileRangeClientTest OK");
    }
}
