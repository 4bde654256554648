/*
 * Checks the large monster-fashion geometry against fixed expectations and throws AssertionError
 * at the first mismatch. It pins the category boundaries, the cell sizes, the source offsets and
 * the world X/Y positions. It then requires every category from 57 to 74 to put its X anchor at
 * exactly half its cell width.
 */
package meltebex;

import game.MonsterFashionGeometry;

public final class MonsterFashionClientTest {
    private MonsterFashionClientTest() {}

    public static void main(String[] args) throws Exception {
        // Reflection throws here if the sprite class or the field is absent, so the run stops
        // before any geometry check.
        Class.forName("app.sprite.UnitSprite")
                .getDeclaredField("ANYING_LARGE_MONSTER_FASHION_57");
        // Categories 56 and 75 lie just outside the external range, one on each side. For external
        // categories the expected offsets equal base/150 cells of cellSize (600/150 = 4, and 4 ×
        // 340 = 1360), while category 56 stays at 600. Each expected worldX is x minus half the
        // cell, e.g. 1000 − 340/2 = 830.
        if (!MonsterFashionGeometry.isExternal(57)
                || !MonsterFashionGeometry.isExternal(58)
                || !MonsterFashionGeometry.isExternal(74)
                || MonsterFashionGeometry.isExternal(56)
                || MonsterFashionGeometry.isExternal(75)
                || MonsterFashionGeometry.cellSize(57) != 340
                || MonsterFashionGeometry.cellSize(58) != 380
                || MonsterFashionGeometry.cellSize(60) != 500
                || MonsterFashionGeometry.cellSize(74) != 360
                || MonsterFashionGeometry.cellSize(56) != 150
                || MonsterFashionGeometry.sourceOffset(150, 57) != 340
                || MonsterFashionGeometry.sourceOffset(150, 58) != 380
                || MonsterFashionGeometry.sourceOffset(600, 60) != 2000
                || MonsterFashionGeometry.sourceOffset(600, 74) != 1440
                || MonsterFashionGeometry.sourceOffset(600, 57) != 1360
                || MonsterFashionGeometry.sourceOffset(600, 56) != 600
                || MonsterFashionGeometry.worldX(1000, 57) != 830
                || MonsterFashionGeometry.worldY(1000, 57) != 792
                || MonsterFashionGeometry.worldX(1000, 58) != 810
                || MonsterFashionGeometry.worldY(1000, 58) != 864
                || MonsterFashionGeometry.worldX(1000, 60) != 750
                || MonsterFashionGeometry.worldY(1000, 60) != 736
                || MonsterFashionGeometry.worldX(1000, 74) != 820
                || MonsterFashionGeometry.worldY(1000, 74) != 868) {
            throw new AssertionError("large monster-fashion geometry mismatch");
        }
        // anchorX * 2 is always even, so a category with an odd cellSize can never pass this
        // check.
        for (int category = 57; category <= 74; category++) {
            if (MonsterFashionGeometry.anchorX(category) * 2
                    != MonsterFashionGeometry.cellSize(category)) {
                throw new AssertionError(
                        "monster-fashion mirror anchor mismatch: " + category);
            }
        }
        System.out.println("MonsterFashionClientTest OK");
    }
}
