/*
 * Checks the item quality border and enhancement glow in two ways: by inspecting the ARGB pixel
 * arrays and cached sprites that QualityIconBorder returns, and by calling the shared item-drawing
 * method through reflection onto a small test canvas. The helpers at the top count opaque pixels,
 * turn stream hues into bit flags and compare transparency masks. main runs the pure pixel checks
 * first. It then swaps the static icon sheet for a flat-colour atlas, draws items through
 * nativeIcon and restores the sheet in a finally block. nativeDraw must be assigned before
 * nativeIcon is called. An optional path argument writes a PNG preview.
 */
package meltebex;

import app.equipment.Item;

import app.ui.RenderCanvas;
import app.ui.RleImage;

import game.MagicTreasureItem;
import game.QualityIconBorder;
import game.QualityVisuals;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * 验证装备品质边框与强化发光的像素内容以及原生绘制行为。
 */
public final class QualityIconBorderTest {
    /**
     * Throwing AssertionError stops main at the first failed check, since no test framework runs
     * these checks.
     */
    private static void ok(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
    /**
     * Packs an ARGB value into the canvas's short pixel format; decode unpacks it, so all Surface
     * comparisons happen at that reduced precision.
     */
    private static short quant(int argb) {
        return RenderCanvas.toRgb555(argb);
    }
    private static int decode(short rgb) {
        return RenderCanvas.toArgb(rgb);
    }
    /**
     * Counts pixels that are not exactly 0 (fully transparent), used as a measure of how much
     * edging and ornament a frame draws.
     */
    private static int visible(int[] pixels) {
        int count = 0;
        for (int pixel : pixels) {
            if (pixel != 0) count++;
        }
        return count;
    }
    /**
     * ORs together one flag per hue found, and a single pixel may set several flags; e.g.
     * 0xFF2040C0 has r 32, g 64, b 192, passes only the blue test (192 > 102 and 192 > 99), so it
     * contributes 1.
     */
    private static int streamColors(int[] pixels) {
        int found = 0;
        for (int pixel : pixels) {
            if (pixel == 0) continue;
            int red = (pixel >> 16) & 0xff;
            int green = (pixel >> 8) & 0xff;
            int blue = pixel & 0xff;
            // 按色相识别流光：1 蓝、2 橙、4 青、8 金、16 红。
            if (blue > red + 70 && blue > green + 35) found |= 1;
            if (red > green + 75 && green > blue + 35) found |= 2;
            if (green > red + 65 && blue > red + 65
                && Math.abs(blue - green) < 50) found |= 4;
            if (red > blue + 70 && green > blue + 65
                && red - green < 75) found |= 8;
            if (red > green + 90 && red > blue + 90
                && Math.abs(green - blue) < 50) found |= 16;
        }
        return found;
    }

    /**
     * Compares only which pixels are transparent, so two frames that differ only in colour return
     * false; second must be at least as long as first.
     */
    private static boolean differentShape(int[] first, int[] second) {
        for (int index = 0; index < first.length; index++) {
            if ((first[index] == 0) != (second[index] == 0)) return true;
        }
        return false;
    }
    /**
     * Gives the canvas an AWT component whose createImage yields an in-memory ARGB image, because
     * Component.createImage returns null for a component that is not displayable.
     */
    public static final class FontCanvas extends Canvas {
        @Override
        public Image createImage(int width, int height) {
            return new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        }
    }

    /** 继承原生画布，供原生绘制方法直接在其像素上绘制。 */
    public static final class Surface extends RenderCanvas {
        /**
         * The default width of 48 makes a square 48×48 surface.
         */
        Surface() { this(48); }

        Surface(int width) {
            // pixels is row-major, width × 48, filled with one opaque background colour so
            // untouched pixels can be compared against color(0, 0); the clip spans the whole
            // surface.
            initialize(width, 48, new FontCanvas());
            pixels = new short[width * 48];
            java.util.Arrays.fill(pixels, quant(0xFF23313C));
            setClip(new Rectangle(0, 0, width, 48));
        }

        /**
         * Reads the row-major buffer at y * width + x and converts the stored short back to ARGB.
         */
        int color(int x, int y) {
            return decode(pixels[y * size.width + x]);
        }

        /**
         * Returns a clone so that a snapshot taken before a later draw stays unchanged.
         */
        short[] copy() {
            return pixels.clone();
        }
    }

    /**
     * Assigned by reflection in main, before the first nativeIcon call.
     */
    private static Method nativeDraw;

    /**
     * Draws on a fresh 48×48 surface with the icon origin at (8, 8); later checks treat the 28px
     * slot as x 6..33 and y 7..34, which is 2 px left of and 1 px above that origin.
     */
    private static Surface nativeIcon(Item item, boolean count)
        throws Exception {
        Surface surface = new Surface();
        nativeDraw.invoke(null, surface, item,
            Integer.valueOf(8), Integer.valueOf(8),
            count ? Boolean.TRUE : Boolean.FALSE);
        return surface;
    }

    /**
     * Counts pixels exactly equal to quantised white, used as a proxy for how much count text is
     * visible.
     */
    private static int whites(Surface surface) {
        int count = 0;
        for (short pixel : surface.copy()) {
            if (pixel == RenderCanvas.toRgb555(0xFFFFFFFF)) count++;
        }
        return count;
    }

    /**
     * 原生图标图集的测试替身：每个图标都是同一种纯色块。
     */
    private static final class Atlas extends RleImage {
        /**
         * Each of the 1000 rows is a 49-short array with a fixed first entry followed by 48
         * identical colour shorts, so every icon draws as one flat colour and any border pixel
         * stands out against it.
         */
        Atlas() {
            width = 48;
            height = 1000;
            baseHeight = 1000;
            tiles = new short[baseHeight][];
            for (int y = 0; y < baseHeight; y++) {
                tiles[y] = new short[49];
                tiles[y][0] = (short) 0x1030;
                for (int x = 1; x < 49; x++) {
                    tiles[y][x] = RenderCanvas.toRgb555(0xFF4E6276);
                }
            }
        }
    }

    public static void main(String[] arguments) throws Exception {
        // Frames appear to be 28×28 arrays indexed y * 28 + x, sampled at 0 ms and 600 ms.
        for (int tier = 0; tier < 10; tier++) {
            int[] first = QualityIconBorder.pixels(tier, 0L);
            int[] animated = QualityIconBorder.pixels(tier, 600L);
            // 第 5 档与 7 档以上为动画边框，其余档位保持静态。
            ok(((tier == 5) || tier >= 7) != java.util.Arrays.equals(first, animated),
                "static and animated tier behavior " + tier);
            // The central 18×18 square (rows and columns 5..22) must stay transparent so the item
            // icon shows through.
            for (int y = 5; y < 23; y++) {
                for (int x = 5; x < 23; x++) {
                    ok(first[y * 28 + x] == 0, "transparent icon center " + tier);
                }
            }
            // Nearby times must return the identical cached sprite, and 408 000 ms must fall on
            // the same frame as 0, so each tier's cycle length must divide 408 000.
            ok(QualityIconBorder.sprite(tier, 0L)
                == QualityIconBorder.sprite(tier, 1L), "cached frame reuse");
            ok(QualityIconBorder.sprite(tier, 0L)
                == QualityIconBorder.sprite(tier, 408_000L),
                "animation periods repeat without new sprites");

            // Sums channels over opaque pixels only: tier 7 needs green and blue totals above red,
            // tier 8 needs red dominant, and tier 9 needs warm, green and cool pixels to be
            // present.
            if (tier >= 7) {
                for (int[] frame : new int[][] { first, animated }) {
                    long red = 0;
                    long green = 0;
                    long blue = 0;
                    boolean hasWarm = false;
                    boolean hasGreen = false;
                    boolean hasCool = false;
                    for (int pixel : frame) {
                        if (pixel == 0) continue;
                        int r = (pixel >> 16) & 0xff;
                        int g = (pixel >> 8) & 0xff;
                        int b = pixel & 0xff;
                        red += r;
                        green += g;
                        blue += b;
                        hasWarm |= r > g + 35 && r > b + 20;
                        hasGreen |= g > r + 20 && g > b + 15;
                        hasCool |= b > r + 20 && b > g;
                    }
                    ok(tier == 7 ? green > red && blue > red
                        : tier == 8 ? red > green && red > blue
                        : hasWarm && hasGreen && hasCool,
                        "frame follows name palette theme " + tier);
                }
            }
        }

        int[] ordinary = QualityIconBorder.pixels(7, 0L);
        int[] ancient = QualityIconBorder.pixels(8, 0L);
        int[] eternal = QualityIconBorder.pixels(9, 0L);
        // 更高档位必须拥有真正不同的装饰外形，而不只是换色。
        ok(visible(ancient) > visible(ordinary)
            && visible(eternal) > visible(ordinary), "upper tiers have more substantial edging and ornaments");
        ok(differentShape(ancient, ordinary) && differentShape(eternal, ordinary)
            && differentShape(eternal, ancient), "upper tiers have distinct silhouettes, not only recolors");
        ok(visible(eternal) > visible(ancient),
            "eternal crown / layered silhouette is more substantial than ancient");
        // The sweep must be off at 0 and 3400 ms and on at 1800 ms.
        ok(!QualityIconBorder.eternalSweep(0L)
            && QualityIconBorder.eternalSweep(1_800L) && !QualityIconBorder.eternalSweep(3_400L),
            "eternal sweep has a quiet interval and repeatable cached cycle");
        // Enhancement tiers 1..3 must draw something, move between 0 and 600 ms, and leave the
        // same 18×18 centre transparent.
        for (int tier = 1; tier <= 3; tier++) {
            int[] frame = QualityIconBorder.enhancementPixels(tier, 0L);
            int[] laterFrame = QualityIconBorder.enhancementPixels(tier, 600L);
            ok(visible(frame) > 0 && !java.util.Arrays.equals(frame, laterFrame),
                "enhancement streams move at tier " + tier);
            for (int y = 5; y < 23; y++) {
                for (int x = 5; x < 23; x++) {
                    ok(frame[y * 28 + x] == 0 && laterFrame[y * 28 + x] == 0,
                        "enhancement never covers item icon");
                }
            }
            // Frames at 0 and 2400 ms are the same instance but differ at 600 ms, so the glow
            // cycle divides 2400 but not 600.
            ok(QualityIconBorder.glowSprite(tier, 0L)
                == QualityIconBorder.glowSprite(tier, 2_400L),
                "enhancement frames cached and cyclical");
            ok(QualityIconBorder.glowSprite(tier, 0L)
                != QualityIconBorder.glowSprite(tier, 600L),
                "enhancement reuses moving cached frames");
        }
        // Expected flags are 1 for blue only, 3 for blue | orange, and 28 = 4 + 8 + 16 for cyan,
        // gold and red with neither blue nor orange.
        ok(streamColors(QualityIconBorder.enhancementPixels(1, 0L)) == 1,
            "+10 contains blue stream only");
        ok(streamColors(QualityIconBorder.enhancementPixels(2, 0L)) == 3,
            "+20 contains blue and orange streams");
        ok(streamColors(QualityIconBorder.enhancementPixels(3, 0L)) == 28,
            "+30 contains cyan, gold and red streams");
        Item weapon = Item.create(1);
        weapon.flags = 1;
        weapon.quality = 3;
        weapon.restriction = -1;
        ok(QualityIconBorder.quality(weapon) == 3, "native weapon tier");
        // Ids 2 and 3 must accept a quality of 9 unchanged.
        for (int id : new int[] { 2, 3 }) {
            Item armor = Item.create(id);
            armor.quality = 9;
            ok(QualityIconBorder.quality(armor) == 9, "armor and jewelry enabled");
        }
        MagicTreasureItem treasure = new MagicTreasureItem();
        treasure.quality = 9;
        ok(QualityIconBorder.quality(treasure) == 9, "magic treasure quality border enabled");
        // Item.create can return null for some ids; those are skipped rather than failed.
        for (int id : new int[] { 0, 4, 5, 7, 8, 9 }) {
            Item excluded = Item.create(id);
            if (excluded == null) continue;
            excluded.quality = 9;
            ok(QualityIconBorder.quality(excluded) == -1, "non equipment excluded");
        }
        // A weapon with quality 6 gets no border, while an id 6 item reports 6 without any quality
        // being set.
        weapon.quality = 6;
        ok(QualityIconBorder.quality(weapon) == -1,
                "fashion tier does not leak onto combat equipment");
        Item fashion = Item.create(6);
        ok(QualityIconBorder.quality(fashion) == 6, "fashion red gold frame");
        ok(QualityIconBorder.quality(null) == -1, "empty slot excluded");

        weapon.quality = 3;
        // The tier comes from the "+N" name suffix: 0..9 give 0, 10..19 give 1, 20..29 give 2, and
        // 30 or more give 3; e.g. +19 must give 1.
        for (int level : new int[] { 0, 9, 10, 19, 20, 29, 30 }) {
            weapon.name = "长剑+" + level;
            int expected = level >= 30 ? 3 : level >= 20 ? 2 : level >= 10 ? 1 : 0;
            ok(QualityIconBorder.enhancementTier(weapon) == expected,
                "equipment glow threshold +" + level);
        }
        // 法宝与时装不参与强化发光。
        weapon.name = "长剑+30";
        treasure.name = "法宝+10";
        ok(QualityIconBorder.enhancementTier(treasure) == 0
                && QualityIconBorder.enhancementTier(fashion) == 0,
                "treasure and fashion excluded");

        // Looks up the static drawItem(canvas, item, x, y, flag) method and the public static
        // iconSheet field by name.
        Class<?> context = Class.forName("app.ui.panel.GameContext");
        nativeDraw = context.getMethod("drawItem", RenderCanvas.class, Item.class,
            Integer.TYPE, Integer.TYPE, Boolean.TYPE);
        Field atlasField = context.getField("iconSheet");
        // Kept so that the finally block restores the real sheet even when an assertion throws.
        Object originalAtlas = atlasField.get(null);
        // 临时换上纯色替身图集，结束后恢复原图集。
        atlasField.set(null, new Atlas());
        try {
            weapon.quality = 3;
            weapon.count = 1;
            weapon.name = "长剑+0";
            Surface nativeSurface = nativeIcon(weapon, false);
            // (13, 8) lies in the icon's top row, where the border must overlay the flat atlas
            // colour; (18, 18) is inside the icon.
            ok(nativeSurface.color(13, 8) != nativeSurface.color(18, 18),
                "actual shared renderer adds border after icon");
            ok(nativeSurface.color(18, 18) == nativeSurface.color(19, 19),
                "icon center retained");
            // 逐像素检查 48×48 画布：28×28 槽位（x 6..33，y 7..34）之外必须保持背景色。
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 48; x++) {
                    if (x < 6 || y < 7 || x >= 34 || y >= 35) {
                        ok(nativeSurface.color(x, y)
                            == nativeSurface.color(0, 0),
                            "native border stays inside exact 28px slot footprint");
                    }
                }
            }

            // Each glowing render is compared with the +0 render; pixels outside the slot and
            // inside the square x 11..28, y 12..29 must match, so any change lies in the ring
            // between them.
            for (int level : new int[] { 10, 20, 30 }) {
                weapon.name = "长剑+" + level;
                Surface glowSurface = nativeIcon(weapon, false);
                int changed = 0;
                for (int y = 0; y < 48; y++) {
                    for (int x = 0; x < 48; x++) {
                        if (glowSurface.color(x, y)
                            != nativeSurface.color(x, y)) changed++;
                        if (x < 6 || y < 7 || x >= 34 || y >= 35
                            || (x >= 11 && x < 29 && y >= 12 && y < 30)) {
                            ok(glowSurface.color(x, y)
                                == nativeSurface.color(x, y),
                                "glow only changes the existing border footprint");
                        }
                    }
                }
                ok(changed > 0, "native renderer shows enhancement glow +" + level);
            }
            weapon.name = "长剑+0";

            // A count of 99 with the count flag set must add white pixels on top of the bordered
            // icon.
            weapon.count = 99;
            weapon.maxStack = 30;
            Surface countSurface = nativeIcon(weapon, true);
            ok(whites(countSurface) > whites(nativeSurface),
                "native count is drawn over border");

            // 可用性遮罩需同时盖住数量和边框，且绘制不得修改物品字段。
            weapon.restriction = 4;
            weapon.restrictionState = 0;
            Surface maskedSurface = nativeIcon(weapon, true);
            ok(whites(maskedSurface) < whites(countSurface),
                "availability mask covers both count and border");
            ok(maskedSurface.color(6, 14) != countSurface.color(6, 14),
                "availability mask dims expanded outer frame");
            // Drawing must leave every field the test set unchanged.
            ok(weapon.quality == 3
                && weapon.count == 99 && weapon.maxStack == 30
                && weapon.restriction == 4 && weapon.restrictionState == 0,
                "drawing never mutates native item fields");

            weapon.restriction = -1;
            weapon.count = 1;
            // An 80-wide surface with a second draw at x 36, 28 px right of the first, places the
            // slots at x 6..33 and 34..61; the first slot's pixels must survive the second draw.
            Surface unmasked = new Surface(80);
            nativeDraw.invoke(null, unmasked, weapon,
                Integer.valueOf(8), Integer.valueOf(8), Boolean.FALSE);
            short[] beforeAdjacent = unmasked.copy();
            nativeDraw.invoke(null, unmasked, weapon,
                Integer.valueOf(36), Integer.valueOf(8), Boolean.FALSE);
            for (int y = 7; y < 35; y++) {
                for (int x = 6; x < 34; x++) {
                    ok(beforeAdjacent[y * 80 + x]
                        == unmasked.copy()[y * 80 + x],
                        "adjacent 28px slots do not overwrite each other");
                }
            }

            // Id 5 is excluded from borders, so against the flat atlas the top-row pixel must
            // equal the icon centre.
            Item coin = Item.create(5);
            coin.flags = 1;
            coin.quality = 9;
            coin.restriction = -1;
            Surface untouched = nativeIcon(coin, false);
            ok(untouched.color(13, 8) == untouched.color(18, 18),
                "shared hook leaves materials on native renderer");
        } finally {
            atlasField.set(null, originalAtlas);
        }
        if (arguments.length > 0) preview(arguments[0]);
        System.out.println("QualityIconBorderTest OK: actual shared renderer, "
            + "tier scope / static / animated / cached native sprites, "
            + "transparent center / 28px slot bounds / adjacency, native count "
            + "and mask order, no item mutation");
    }

    /**
     * Renders ten rows 61 px apart starting at y 76 (tier 9 at y 625), each showing frames at 0,
     * 600 and 1200 ms scaled up to 56×56.
     */
    private static void preview(String output) throws Exception {
        BufferedImage image = new BufferedImage(680, 710,
            BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(15, 20, 24));
        graphics.fillRect(0, 0, 680, 710);
        graphics.setFont(new Font("Microsoft YaHei", Font.PLAIN, 18));
        graphics.setColor(new Color(239, 210, 138));
        graphics.drawString("装备品质边框 · 原生像素预览", 22, 29);
        graphics.setFont(new Font("Microsoft YaHei", Font.PLAIN, 14));
        graphics.drawString("图标中心保留；每行展示三个动画时刻", 22, 53);
        for (int tier = 0; tier < 10; tier++) {
            int rowY = 76 + tier * 61;
            graphics.setColor(new Color(225, 225, 225));
            graphics.drawString(QualityVisuals.qualityName(tier), 22, rowY + 27);
            for (int frame = 0; frame < 3; frame++) {
                Surface surface = new Surface();
                // Builds a 24×24 sample icon: a dark fill, a light vertical bar in columns 10..13
                // over rows 4..19, and base[360 + y] for y 5..18, which is row 15 (360 = 15 × 24),
                // columns 5..18.
                int[] base = new int[24 * 24];
                java.util.Arrays.fill(base, 0xFF172229);
                for (int y = 4; y < 20; y++) {
                    for (int x = 10; x < 14; x++) base[y * 24 + x] = 0xFFA5B8C3;
                }
                for (int y = 5; y < 19; y++) base[360 + y] = 0xFFDAAD55;
                // The icon is placed at (8, 8) and the border sprite at (6, 7), matching the slot
                // footprint checked in main.
                surface.drawSpriteAt(new QualityIconBorder.Sprite(base), 8, 8);
                surface.drawSpriteAt(QualityIconBorder.sprite(tier, frame * 600L),
                    6, 7);
                BufferedImage icon = new BufferedImage(28, 28,
                    BufferedImage.TYPE_INT_RGB);
                // Copies the 28×28 slot starting at (6, 7) into its own image before scaling.
                for (int y = 0; y < 28; y++) {
                    for (int x = 0; x < 28; x++) {
                        icon.setRGB(x, y, surface.color(x + 6, y + 7));
                    }
                }
                graphics.drawImage(icon, 126 + frame * 140, rowY, 56, 56, null);
                graphics.setColor(new Color(142, 151, 159));
                graphics.drawString((frame * 600) + " ms", 181 + frame * 140,
                    rowY + 28);
            }
        }
        graphics.dispose();
        ImageIO.write(image, "png", new File(output));
    }
}
