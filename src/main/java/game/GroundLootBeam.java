/*
 * Draws an animated light beam over dropped goods on the ground. record links a goods object to
 * its goods type in a weak, synchronized map. draw then reads the drop's fields and the item's
 * quality and name by reflection, decides through shouldDrawBeam whether a beam applies, and
 * clamps the quality to 0–9. It draws one 48-pixel-wide frame from a cached per-quality sprite,
 * and that frame grows taller with quality. Frames are picked from the wall clock, so all beams
 * animate in step; the remaining public methods expose the lookup tables and placement arithmetic.
 */
package game;

import app.ui.RenderCanvas;
import app.ui.ResourceLoader;
import app.ui.Sprite;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class GroundLootBeam {
    public static final String MARKER = "ANYING_GROUND_LOOT_BEAM_V5_OPAQUE";
    public static final String QUALITY_MARKER = "ANYING_GROUND_LOOT_BEAM_10_QUALITIES_V1";
    public static final String HEIGHT_MARKER = "ANYING_GROUND_LOOT_BEAM_QUALITY_HEIGHT_LADDER_V2";
    public static final String FILTER_MARKER = "ANYING_GROUND_LOOT_BEAM_EQUIPMENT_TREASURE_Q3_MATERIAL_NAMES_V5";
    public static final int TIANJING_ID = 1433000809;
    public static final int SHADOW_ASH_ID = 1433003101;
    public static final int SHADOW_ASH_SMALL_ID = 1433003102;
    public static final int SHADOW_ASH_MEDIUM_ID = 1433003103;
    public static final int SHADOW_ASH_LARGE_ID = 1433003104;
    private static final int FRAME_WIDTH = 48;
    private static final int FRAME_COUNT = 8;
    private static final int FRAME_DURATION_MS = 120;
    private static final int GROUND_BOTTOM_OFFSET = 30;

    /**
     * Entries 0–6 are fixed RGB values with the alpha byte clear; entries 7–9 take QualityVisuals'
     * representative colours with the alpha byte masked off.
     */
    private static final int[] COLORS = {
        0x00FFFFFF,
        0x0034C840,
        0x001182F5,
        0x008800FF,
        0x00F48534,
        0x00EDE500,
        0x00FF3030,
        0x00000000 | (QualityVisuals.representativeColor(7) & 0x00FFFFFF),
        0x00000000 | (QualityVisuals.representativeColor(8) & 0x00FFFFFF),
        0x00000000 | (QualityVisuals.representativeColor(9) & 0x00FFFFFF),
    };
    private static final int[] OPACITY = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    /**
     * Indexed by quality 0–9, like FRAME_HEIGHTS; the accessors fall back to index 0 for any
     * quality outside that range.
     */
    private static final int[] VISUAL_HEIGHT = {72, 86, 100, 114, 129, 144, 144, 168, 192, 216};
    /**
     * This is the height draw clips from the sprite and uses for vertical placement; qualities 0–6
     * all share 144.
     */
    private static final int[] FRAME_HEIGHTS = {144, 144, 144, 144, 144, 144, 144, 168, 192, 216};
    /**
     * One cached sprite per quality, filled on first lookup by beam.
     */
    private static final Sprite[] BEAMS = new Sprite[10];
    /**
     * Weak keys let an entry vanish once its goods object is no longer referenced elsewhere; the
     * synchronized wrapper covers each individual put and get.
     */
    private static final Map GOODS_TYPES = Collections.synchronizedMap(new WeakHashMap());

    private GroundLootBeam() {}

    /**
     * Must run for a goods object before draw can show its beam, because draw returns when no type
     * is recorded; a null goods object is ignored.
     */
    public static void record(int goodsType, Object targetGoods) {
        if (targetGoods != null) {
            GOODS_TYPES.put(targetGoods, new Integer(goodsType));
        }
    }

    public static void draw(Object target, RenderCanvas canvas) {
        if (target == null || canvas == null) {
            return;
        }
        try {
            // Drops whose remainingTime field is positive get no beam.
            if (intField(target, "remainingTime") > 0) {
                return;
            }
            Object targetGoods = field(target, "item");
            Integer goodsType = (Integer) GOODS_TYPES.get(targetGoods);
            int quality = intField(targetGoods, "quality");
            String shortName = (String) field(targetGoods, "name");
            if (goodsType == null || !shouldDrawBeam(goodsType.intValue(), quality, shortName)) {
                return;
            }
            // Example: quality 12 uses the quality 9 sprite and its 216-pixel frame; a negative
            // quality uses the quality 0 sprite.
            int beamQuality = quality;
            if (beamQuality < 0) {
                beamQuality = 0;
            } else if (beamQuality >= BEAMS.length) {
                beamQuality = BEAMS.length - 1;
            }
            Sprite sprite = beam(beamQuality);
            if (sprite == null) {
                return;
            }
            int x = intMethod(target, "getPixelX");
            int y = intMethod(target, "getPixelY");
            // The frame comes from the current time, not from per-drop state.
            int frameIndex = animationFrame(System.currentTimeMillis());
            int frameHeight = frameHeightForQuality(beamQuality);
            // Example: an item at (100, 200) with quality 8 is drawn at x 96 and y 200 − 192 + 30
            // = 38, clipping a frame 192 pixels tall.
            canvas.drawSpriteClipped(sprite, beamX(x), beamY(y, beamQuality),
                    frameIndex * FRAME_WIDTH, 0, FRAME_WIDTH, frameHeight, 0, 0);
        } catch (Throwable throwable) {
            // Any failure, such as a missing field, a wrong field type or a rendering error, is
            // printed, and this beam is skipped for this call.
            throwable.printStackTrace();
        }
    }

    private static Sprite beam(int quality) {
        // A null from the loader is stored as null, so the sprite is requested again on the next
        // draw.
        Sprite result = BEAMS[quality];
        if (result == null) {
            result = ResourceLoader.DEFAULT.get(resourcePath(quality));
            BEAMS[quality] = result;
        }
        return result;
    }

    public static boolean isEquipmentGoodsType(int goodsType) {
        return goodsType == 1 || goodsType == 2 || goodsType == 3;
    }

    public static boolean isBeamMaterialName(String shortName) {
        // Only exact matches count, so a null name or any other spelling returns false.
        return "\u5929\u6676\u77f3".equals(shortName)
                || "\u6697\u5f71\u7070\u70ec".equals(shortName)
                || "\u6697\u5f71\u7070\u70ec\uff08\u5c0f\uff09".equals(shortName)
                || "\u6697\u5f71\u7070\u70ec\uff08\u4e2d\uff09".equals(shortName)
                || "\u6697\u5f71\u7070\u70ec\uff08\u5927\uff09".equals(shortName);
    }

    public static boolean shouldDrawBeam(int goodsType, int quality, String shortName) {
        // Types 1, 2, 3 and 13 need quality 3 or more, type 8 needs a listed material name, and
        // every other type gets no beam; for example, type 13 at quality 2 returns false.
        if (isEquipmentGoodsType(goodsType) || goodsType == 13) {
            return quality >= 3;
        }
        return goodsType == 8 && isBeamMaterialName(shortName);
    }

    public static int colorForQuality(int quality) {
        // Like opacityForQuality, any quality outside 0–9 falls back to the first entry.
        return quality < 0 || quality >= COLORS.length ? COLORS[0] : COLORS[quality];
    }

    public static int opacityForQuality(int quality) {
        return quality < 0 || quality >= OPACITY.length ? OPACITY[0] : OPACITY[quality];
    }

    public static String resourcePath(int quality) {
        return "image/effect/loot-beam-" + quality + ".png";
    }

    public static int beamX(int itemX) {
        return itemX - 4;
    }

    public static int beamY(int itemY) {
        // Uses the quality 0 frame height of 144.
        return beamY(itemY, 0);
    }

    public static int beamY(int itemY, int quality) {
        // Subtracting the frame height and adding the offset puts the frame's bottom edge 30
        // pixels below itemY, whatever the quality.
        return itemY - frameHeightForQuality(quality) + GROUND_BOTTOM_OFFSET;
    }

    public static int animationFrame(long time) {
        // Example: 1000 ms gives 1000 / 120 = 8 and 8 % 8 = 0; 1100 ms gives 9 and frame 1.
        return (int) ((time / FRAME_DURATION_MS) % FRAME_COUNT);
    }

    public static int visualHeightForQuality(int quality) {
        return quality < 0 || quality >= VISUAL_HEIGHT.length ? VISUAL_HEIGHT[0] : VISUAL_HEIGHT[quality];
    }

    public static int frameHeightForQuality(int quality) {
        return quality < 0 || quality >= FRAME_HEIGHTS.length ? FRAME_HEIGHTS[0] : FRAME_HEIGHTS[quality];
    }

    private static int intMethod(Object target, String methodName) throws Exception {
        // getMethod finds only public methods, including inherited ones.
        Method method = target.getClass().getMethod(methodName);
        return ((Integer) method.invoke(target)).intValue();
    }

    private static int intField(Object target, String fieldName) throws Exception {
        // Field.get returns a primitive int boxed as Integer; any other value fails the cast, and
        // draw catches that.
        return ((Integer) field(target, fieldName)).intValue();
    }

    private static Object field(Object target, String fieldName) throws Exception {
        // Walks from the runtime class up through its superclasses and returns the first declared
        // match, so a subclass field hides an inherited one with the same name.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // Continue through inherited client fields.
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(fieldName);
    }
}
