/*
 * Supplies drawing geometry for monster fashion models. Ids 57 through 74 read their square cell
 * size and anchor from three parallel tables indexed by id minus 57. Every other id falls back to
 * a 150 pixel cell anchored at (75, 87). drawWorld draws external models itself, placing the cell
 * so that its anchor lands on the character point, and hands all other ids to HeroFashionGeometry.
 */
package game;

import app.ui.RenderCanvas;
import app.ui.Sprite;

/**
 * Geometry for monster fashion resources.
 *
 * Fashion ids 57..74 use square frames with per-model cell sizes and
 * anchors; other ids use the legacy 150 pixel cell.
 */
public final class MonsterFashionGeometry {
    public static final int TAIJI_MODEL = 57;
    public static final int FIRST_EXTERNAL_MODEL = 57;
    public static final int LAST_EXTERNAL_MODEL = 74;
    public static final int LEGACY_CELL = 150;
    public static final int EXTERNAL_CELL = 340;
    public static final int EXTERNAL_ANCHOR_X = 170;
    public static final int EXTERNAL_ANCHOR_Y = 208;
    public static final int TAIJI_CELL = EXTERNAL_CELL;
    public static final int TAIJI_ANCHOR_X = EXTERNAL_ANCHOR_X;
    public static final int TAIJI_ANCHOR_Y = EXTERNAL_ANCHOR_Y;
    /**
     * Each table has 18 entries, one for each id from 57 to 74, and must stay that long. In every
     * entry the X anchor is half the cell size, for example 380 and 190 for id 58.
     */
    private static final int[] CELLS = {340, 380, 400, 500, 340, 420, 340,
            360, 360, 360, 340, 380, 340, 340, 340, 340, 340, 360};
    private static final int[] ANCHOR_X = {170, 190, 200, 250, 170, 210,
            170, 180, 180, 180, 170, 190, 170, 170, 170, 170, 170, 180};
    private static final int[] ANCHOR_Y = {208, 136, 148, 264, 115, 204,
            132, 140, 170, 118, 128, 127, 107, 138, 119, 127, 138, 132};

    private MonsterFashionGeometry() {
    }

    public static boolean isExternal(int instanceId) {
        return instanceId >= FIRST_EXTERNAL_MODEL
                && instanceId <= LAST_EXTERNAL_MODEL;
    }

    public static int cellSize(int instanceId) {
        return isExternal(instanceId)
                ? CELLS[instanceId - FIRST_EXTERNAL_MODEL] : LEGACY_CELL;
    }

    /**
     * Converts a legacy offset into a count of 150 pixel cells and scales it by the model's cell
     * size. Example: 450 for id 58 gives 3 * 380 = 1140, while 200 truncates to 1 * 380 = 380.
     */
    public static int sourceOffset(int inheritedOffset, int instanceId) {
        if (!isExternal(instanceId)) {
            return inheritedOffset;
        }
        return (inheritedOffset / LEGACY_CELL) * cellSize(instanceId);
    }

    public static int anchorX(int instanceId) {
        return isExternal(instanceId)
                ? ANCHOR_X[instanceId - FIRST_EXTERNAL_MODEL]
                : LEGACY_CELL / 2;
    }

    public static int anchorY(int instanceId) {
        return isExternal(instanceId)
                ? ANCHOR_Y[instanceId - FIRST_EXTERNAL_MODEL]
                : 87;
    }

    /**
     * Example: id 57 at character x 500 draws from x 500 - 170 = 330.
     */
    public static int worldX(int characterX, int instanceId) {
        return characterX - anchorX(instanceId);
    }

    public static int worldY(int characterY, int instanceId) {
        return characterY - anchorY(instanceId);
    }

    public static void drawWorld(RenderCanvas canvas, Sprite sprite,
                                 int offsetX, int offsetY, int legacyX,
                                 int legacyY, int legacyWidth,
                                 int legacyHeight, int primaryColor,
                                 int secondaryColor, int frame,
                                 int characterX, int characterY,
                                 int instanceId) {
        // In this branch the legacy width, the height, offsetX, offsetY and frame are not used;
        // the source square is cell x cell at the scaled legacy offsets.
        if (isExternal(instanceId)) {
            int cell = cellSize(instanceId);
            canvas.drawSpriteClipped(sprite,
                    worldX(characterX, instanceId),
                    worldY(characterY, instanceId),
                    sourceOffset(legacyX, instanceId),
                    sourceOffset(legacyY, instanceId),
                    cell,
                    cell,
                    primaryColor,
                    secondaryColor);
            return;
        }
        HeroFashionGeometry.drawWorld(canvas, sprite, offsetX, offsetY,
                legacyX, legacyY, legacyWidth, legacyHeight, primaryColor,
                secondaryColor, frame, characterX, characterY);
    }
}
