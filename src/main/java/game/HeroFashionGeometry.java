/*
 * Maps hero fashion sprite ids to drawing geometry. Ids 9 and 10 are external sheets with
 * 340-pixel cells, placed by subtracting a fixed per-sprite anchor from the caller's world anchor.
 * Every other id uses the caller's precomputed legacy coordinates and sizes unchanged. Each draw
 * method branches on isExternal. On the external branch, source offsets are rescaled from the
 * 150-pixel grid to the 340-pixel grid and a full cell is drawn.
 */
package game;

import app.ui.RenderCanvas;
import app.ui.Sprite;

public final class HeroFashionGeometry {
    public static final int RED_WING_SUIT = 9;
    public static final int ICE_MAGE_SUIT = 10;
    public static final int LEGACY_CELL = 150;
    public static final int EXTERNAL_CELL = 340;
    public static final int RED_WING_ANCHOR_X = 170;
    public static final int RED_WING_ANCHOR_Y = 208;
    public static final int ICE_MAGE_ANCHOR_X = 170;
    public static final int ICE_MAGE_ANCHOR_Y = 208;

    private HeroFashionGeometry() {}

    public static boolean isExternal(int sprite) {
        return sprite == RED_WING_SUIT || sprite == ICE_MAGE_SUIT;
    }

    public static int cellSize(int sprite) {
        return isExternal(sprite) ? EXTERNAL_CELL : LEGACY_CELL;
    }

    public static int sourceOffset(int legacyOffset, int sprite) {
        if (!isExternal(sprite)) {
            return legacyOffset;
        }
        // Integer division keeps only the cell index: a legacy offset of 450 is cell 3 and becomes
        // 1020, and an offset of 460 also becomes 1020.
        return legacyOffset / LEGACY_CELL * EXTERNAL_CELL;
    }

    public static int anchorX(int sprite) {
        if (sprite == RED_WING_SUIT) {
            return RED_WING_ANCHOR_X;
        }
        if (sprite == ICE_MAGE_SUIT) {
            return ICE_MAGE_ANCHOR_X;
        }
        // Legacy sprites anchor at the horizontal centre of a 150-pixel cell (75) and 87 pixels
        // down.
        return LEGACY_CELL / 2;
    }

    public static int anchorY(int sprite) {
        if (sprite == RED_WING_SUIT) {
            return RED_WING_ANCHOR_Y;
        }
        if (sprite == ICE_MAGE_SUIT) {
            return ICE_MAGE_ANCHOR_Y;
        }
        return 87;
    }

    public static int worldX(int anchorX, int sprite) {
        // Example: a world anchor x of 500 with sprite 9 gives a draw x of 500 − 170 = 330.
        return anchorX - anchorX(sprite);
    }

    public static int worldY(int anchorY, int sprite) {
        return anchorY - anchorY(sprite);
    }

    public static void drawWorld(RenderCanvas canvas, Sprite image, int fallbackX,
            int fallbackY, int sourceX, int sourceY, int sourceWidth, int sourceHeight,
            int transform, int alpha, int sprite, int anchorX, int anchorY) {
        if (isExternal(sprite)) {
            // External frames always draw a full 340 by 340 cell; sourceWidth and sourceHeight
            // play no part on this branch.
            canvas.drawSpriteClipped(image, worldX(anchorX, sprite), worldY(anchorY, sprite),
                    sourceOffset(sourceX, sprite), sourceOffset(sourceY, sprite),
                    EXTERNAL_CELL, EXTERNAL_CELL, transform, alpha);
        } else {
            canvas.drawSpriteClipped(image, fallbackX, fallbackY, sourceX, sourceY,
                    sourceWidth, sourceHeight, transform, alpha);
        }
    }

    public static void drawDeath(RenderCanvas canvas, Sprite image, int fallbackX,
            int fallbackY, int sprite, int anchorX, int anchorY) {
        if (isExternal(sprite)) {
            // The death image is drawn whole at the anchored position, with no source rectangle.
            canvas.drawSpriteAt(image, worldX(anchorX, sprite), worldY(anchorY, sprite));
        } else {
            canvas.drawSpriteAt(image, fallbackX, fallbackY);
        }
    }

    public static void drawSelection(RenderCanvas canvas, Sprite image, int fallbackX,
            int fallbackY, int sourceX, int sourceY, int sourceWidth, int sourceHeight,
            int sprite) {
        if (isExternal(sprite)) {
            // For an external sprite the destination is fixed: x = 48 − 170 = −122 and y = 150 × 9
            // / 25 − 208 = 54 − 208 = −154.
            canvas.drawSpriteRegion(image, 48 - anchorX(sprite),
                    LEGACY_CELL * 9 / 25 - anchorY(sprite), sourceOffset(sourceX, sprite),
                    sourceOffset(sourceY, sprite), EXTERNAL_CELL, EXTERNAL_CELL);
        } else {
            canvas.drawSpriteRegion(image, fallbackX, fallbackY, sourceX, sourceY,
                    sourceWidth, sourceHeight);
        }
    }
}
