/*
 * Draws a 28x28 animated frame around a 24x24 item icon, based on the item's quality, plus a
 * moving glow for equipment whose enhancement level reaches 10, 20 or 30. quality and
 * enhancementTier decide what an item gets. draw then uses frame and glowFrame to pick prebuilt
 * images for the current time and paints the border and the glow at the same offset. Every frame
 * of every border and glow is rendered once, at class load, by pixels and enhancementPixels into
 * ARGB arrays, then packed into run-length Sprite objects held in CACHE and GLOW_CACHE. Colours
 * for the animated qualities come from QualityVisuals.colorAt, and a pixel value of 0 marks
 * transparency throughout.
 */
package game;

import app.equipment.Item;

import app.ui.RenderCanvas;
import app.ui.RleImage;

import java.util.ArrayList;

/**
 * 物品图标的统一品质边框。
 *
 * 品质0-9边框及强化等级光效按28x28绘制，覆盖24x24图标外围。
 */
public final class QualityIconBorder {
    public static final String SLOT_MARKER = "ANYING_QUALITY_SLOT_BORDER_V1";
    public static final String MARKER = "ANYING_QUALITY_ICON_BORDER_V1";
    public static final int SIZE = 28;
    /**
     * Frames per quality for indexes 0-9. Each row of CACHE holds this many sprites, so a quality
     * with one frame is static.
     */
    private static final int[] FRAMES = { 1, 1, 1, 1, 1, 16, 1, 24, 24, 48 };
    /**
     * Animation period in milliseconds per quality, where 0 means static. FRAMES and CYCLES are
     * declared before CACHE because create reads them during static initialisation.
     */
    private static final int[] CYCLES = { 0, 0, 0, 0, 0, 2400, 0, 2400, 2000, 3400 };
    private static final app.ui.Sprite[][] CACHE = create();
    private static final int GLOW_FRAMES = 48;
    private static final int GLOW_CYCLE = 2400;
    /**
     * Number of positions in the glow's loop around the ring: four sides of 24 each, as glowPoint
     * splits them.
     */
    private static final int GLOW_PATH = 96;
    /**
     * Comet colours per tier: one head for tier 1, two for tier 2 and three for tier 3. Index 0 is
     * empty because tier 0 has no glow.
     */
    private static final int[][] GLOW_COLORS = {
            new int[0],
            { 0xff329fff },
            { 0xff329fff, 0xffff913f },
            { 0xff48e5f4, 0xffffd15b, 0xffff4d55 }
    };
    /**
     * Must stay after GLOW_COLORS, because createGlow reads that array while static fields are
     * still being initialised in declaration order.
     */
    private static final app.ui.Sprite[][] GLOW_CACHE = createGlow();

    private QualityIconBorder() {
    }

    /**
     * Returns the border quality, or -1 when the item gets no border. Kinds 1-3 and 13 use their
     * stored quality only if it lies in 0..MAX_QUALITY and is not 6, so quality 6 belongs to kind
     * 6 alone. Example: kind 2 with quality 8 gives 8, kind 2 with quality 6 gives -1, and kind 4
     * gives -1.
     */
    public static int quality(Item item) {
        if (item == null) {
            return -1;
        }
        // Kind 6 always maps to quality 6, whatever its quality holds.
        if (item.kind == 6) {
            return 6;
        }
        if ((item.kind < 1 || item.kind > 3)
                && item.kind != 13) {
            return -1;
        }
        return item.quality >= 0
                && item.quality <= QualityVisuals.MAX_QUALITY
                && item.quality != 6 ? item.quality : -1;
    }

    /**
     * Maps a millisecond time to a frame index by taking its position within the quality's cycle
     * and scaling it by FRAMES. Example: quality 7 at now = 1300 gives 1300 * 24 / 2400 = 13.
     * Because value stays below the cycle, the result always lies in 0..FRAMES[quality]-1.
     */
    public static int frame(int quality, long now) {
        if (quality < 0 || quality > QualityVisuals.MAX_QUALITY || CYCLES[quality] == 0) {
            return 0;
        }
        long value = now % CYCLES[quality];
        // Java's % keeps the sign of now, so a negative time is shifted back into 0..cycle-1.
        if (value < 0L) {
            value += CYCLES[quality];
        }
        return (int) (value * FRAMES[quality] / CYCLES[quality]);
    }

    /**
     * Returns null for qualities outside 0..MAX_QUALITY, otherwise a cached sprite, so nothing is
     * rendered on a call.
     */
    public static app.ui.Sprite sprite(int quality, long now) {
        return quality < 0 || quality > QualityVisuals.MAX_QUALITY
                ? null : CACHE[quality][frame(quality, now)];
    }

    /**
     * 在图标外围绘制28x28品质边框和等级光效。
     */
    public static void draw(RenderCanvas canvas, Item item, int iconX, int iconY) {
        int quality = quality(item);
        if (quality < 0) {
            return;
        }
        // The border and the glow share one timestamp, so both animate from the same instant.
        long now = System.currentTimeMillis();
        // The 28x28 sprite starts 2 pixels left of and 1 pixel above the icon, and mask uses the
        // same offset.
        canvas.drawSpriteAt(sprite(quality, now), iconX - 2, iconY - 1);
        int glowTier = enhancementTier(item);
        if (glowTier > 0) {
            canvas.drawSpriteAt(glowSprite(glowTier, now), iconX - 2, iconY - 1);
        }
    }

    /**
     * 有品质边框时遮罩覆盖整个28x28边框区域，否则只覆盖图标本身。
     */
    public static void mask(RenderCanvas canvas, int iconX, int iconY, int iconWidth,
            int iconHeight, int color, Item item) {
        // Checks quality rather than enhancementTier because the glow never appears without a
        // border and lies inside the same 28x28 area.
        if (quality(item) >= 0) {
            canvas.shadeRect(iconX - 2, iconY - 1, SIZE, SIZE, color);
        } else {
            canvas.shadeRect(iconX, iconY, iconWidth, iconHeight, color);
        }
    }

    /**
     * Renders every frame of every quality once. Frame n is rendered at time n * cycle / frames,
     * which frame maps back to n. Example: quality 8 frame 6 uses time 6 * 2000 / 24 = 500, and
     * frame(8, 500) = 500 * 24 / 2000 = 6.
     */
    private static app.ui.Sprite[][] create() {
        app.ui.Sprite[][] cache = new app.ui.Sprite[QualityVisuals.MAX_QUALITY + 1][];
        for (int quality = 0; quality <= QualityVisuals.MAX_QUALITY; quality++) {
            cache[quality] = new app.ui.Sprite[FRAMES[quality]];
            for (int frame = 0; frame < cache[quality].length; frame++) {
                long time = CYCLES[quality] == 0 ? 0L
                        : (long) frame * CYCLES[quality] / FRAMES[quality];
                cache[quality][frame] = new Sprite(pixels(quality, time), SIZE);
            }
        }
        return cache;
    }

    /** 装备等级光效层级：0无，1为10级，2为20级，3为30级。 */
    public static int enhancementTier(Item item) {
        // Only kinds 1-3 that also have a border get a glow, so kind 13 and kind 6 items never
        // glow.
        if (item == null
                || item.kind < 1
                || item.kind > 3
                || quality(item) < 0) {
            return 0;
        }
        // The enhancement level is looked up by item name.
        int level = EquipmentEnhancementClient.level(item.name);
        // Example: level 25 gives tier 2, and level 9 gives 0.
        return level >= 30 ? 3 : level >= 20 ? 2 : level >= 10 ? 1 : 0;
    }

    /**
     * 48 frames over 2400 ms, 50 ms each. Example: now = 1275 gives 1275 * 48 / 2400 = 25.
     */
    public static int glowFrame(long now) {
        long value = now % GLOW_CYCLE;
        if (value < 0L) {
            value += GLOW_CYCLE;
        }
        return (int) (value * GLOW_FRAMES / GLOW_CYCLE);
    }

    public static app.ui.Sprite glowSprite(int tier, long now) {
        // Tiers outside 1..3 yield null, so callers check the tier first, as draw does.
        return tier < 1 || tier > 3 ? null : GLOW_CACHE[tier][glowFrame(now)];
    }

    private static app.ui.Sprite[][] createGlow() {
        // Slot 0 stays null because tier 0 has no glow. Each of tiers 1-3 gets 48 frames, rendered
        // at frame * 50 ms, which glowFrame maps back to the same frame.
        app.ui.Sprite[][] cache = new app.ui.Sprite[4][];
        for (int tier = 1; tier <= 3; tier++) {
            cache[tier] = new app.ui.Sprite[GLOW_FRAMES];
            for (int frame = 0; frame < GLOW_FRAMES; frame++) {
                long time = (long) frame * GLOW_CYCLE / GLOW_FRAMES;
                cache[tier][frame] = new Sprite(enhancementPixels(tier, time), SIZE);
            }
        }
        return cache;
    }

    /**
     * Draws one comet per tier colour running clockwise around the ring, each with a nine-step
     * tail fading behind its head. Tiers outside 1..3 get an all-transparent image.
     */
    public static int[] enhancementPixels(int tier, long now) {
        int[] pixels = new int[SIZE * SIZE];
        if (tier < 1 || tier > 3) {
            return pixels;
        }
        // base advances two path steps per glow frame (96 / 48), so a comet laps the ring once per
        // 2400 ms. Example: frame 25 gives base 50.
        int base = glowFrame(now) * GLOW_PATH / GLOW_FRAMES;
        int[] colors = GLOW_COLORS[tier];
        for (int colorIndex = 0; colorIndex < colors.length; colorIndex++) {
            // Heads are spread evenly: tier 3 puts its three comets 32 steps apart, and tier 2
            // puts its two 48 steps apart.
            int head = (base + colorIndex * GLOW_PATH / colors.length) % GLOW_PATH;
            // The tail is drawn from its far end toward the head, so nearer, brighter points
            // overwrite dimmer ones where they meet, such as at corners or where comets overlap.
            for (int tail = 8; tail >= 0; tail--) {
                // Adding GLOW_PATH before the modulo keeps the index non-negative when the tail
                // reaches back past position 0.
                int path = (head - tail + GLOW_PATH) % GLOW_PATH;
                int color = colors[colorIndex];
                // Middle lane: the first two steps mix 25% white into the colour and the next two
                // mix 12%. Beyond that the colour fades by 8% per step, so tail 8 keeps 36%.
                int core = tail < 2
                        ? blend(color, 0xffffffff, 25)
                        : tail < 4 ? blend(color, 0xffffffff, 12) : shade(color, 100 - tail * 8);
                glowPoint(pixels, path, 1, core);
                // Lane 0 lies on the inner side and lane 2 on the outer side. The outer lane only
                // covers the first six steps, so the tail narrows behind the head.
                glowPoint(pixels, path, 0, shade(color, tail < 3 ? 68 : 38));
                if (tail < 6) {
                    glowPoint(pixels, path, 2, shade(color, tail < 3 ? 90 : 58));
                }
            }
        }
        return pixels;
    }

    /**
     * Turns a ring position 0..95 into a pixel, with 24 positions per side in clockwise order: top
     * left to right, right side downward, bottom right to left, left side upward. offset moves
     * outward from row or column 2 or 25. Example: path 30 is side 1, progress 6, so x = 25 +
     * offset and y = 8.
     */
    private static void glowPoint(int[] pixels, int path, int offset, int color) {
        int side = path / 24;
        int progress = path % 24;
        if (side == 0) {
            point(pixels, 2 + progress, 2 - offset, color);
        } else if (side == 1) {
            point(pixels, 25 + offset, 2 + progress, color);
        } else if (side == 2) {
            point(pixels, 25 - progress, 25 + offset, color);
        } else {
            point(pixels, 2 - offset, 25 - progress, color);
        }
    }

    /**
     * Scales each channel by percent and forces full alpha, so even a dark result is non-zero and
     * Sprite never reads it as transparent. Example: shade(0xff329fff, 50) gives 0xff194f7f.
     */
    private static int shade(int color, int percent) {
        return 0xff000000
                | ((color >> 16) & 0xff) * percent / 100 << 16
                | ((color >> 8) & 0xff) * percent / 100 << 8
                | (color & 0xff) * percent / 100;
    }

    /**
     * Adds amount to every channel, clamps each at 255 and sets full alpha. Example:
     * light(0xff329fff, 95) gives 0xff91feff.
     */
    private static int light(int color, int amount) {
        return 0xff000000
                | Math.min(255, ((color >> 16) & 0xff) + amount) << 16
                | Math.min(255, ((color >> 8) & 0xff) + amount) << 8
                | Math.min(255, (color & 0xff) + amount);
    }

    /**
     * There is no bounds check, so callers keep x and y in 0..27.
     */
    private static void point(int[] pixels, int x, int y, int color) {
        pixels[y * SIZE + x] = color;
    }

    /**
     * Renders one frame of a quality's border as a 28x28 ARGB array. Qualities 9 and 8 have their
     * own renderers. Every other quality gets a two-pixel outline on each side and a 5x5 ornament
     * in each corner. An out-of-range quality gets a fully transparent image.
     */
    public static int[] pixels(int quality, long now) {
        int[] pixels = new int[SIZE * SIZE];
        if (quality < 0 || quality > QualityVisuals.MAX_QUALITY) {
            return pixels;
        }
        if (quality == QualityVisuals.MAX_QUALITY) {
            return eternalPixels(now);
        }
        if (quality == 8) {
            return noblePixels(quality, now);
        }
        // Qualities 0, 5 and 6 use fixed colours. The others take representativeColor, which for
        // quality 7 is its first gradient stop.
        int colour = quality == 0 ? 0xff7c8590
                : quality == 5 ? 0xffe5b653
                : quality == 6 ? 0xffcfa34c
                : QualityVisuals.representativeColor(quality);
        // Only quality 5 pulses: brightness falls from 100% at frame 0 to 76% at frame 8, then
        // climbs back to 97% at frame 15.
        int face = quality == 5 ? 76 + Math.abs(frame(quality, now) - 8) * 3 : 100;
        // Sides cover offsets 3..24. The corner ornaments drawn afterwards overwrite any pixels
        // they share with them.
        for (int offset = 3; offset <= 24; offset++) {
            // For quality 7, each side samples an 88-step loop that runs clockwise: top 0..21,
            // right 22..43, bottom 44..65 (right to left) and left 66..87 (bottom to top). This
            // keeps the colour continuous round the frame.
            int top = quality >= 7
                    ? QualityVisuals.colorAt(quality, offset - 3, 88, now) : shade(colour, face);
            int right = quality >= 7
                    ? QualityVisuals.colorAt(quality, offset + 19, 88, now) : shade(colour, face);
            int bottom = quality >= 7
                    ? QualityVisuals.colorAt(quality, 68 - offset, 88, now) : shade(colour, face);
            int left = quality >= 7
                    ? QualityVisuals.colorAt(quality, 90 - offset, 88, now) : shade(colour, face);
            // Each side is two pixels thick: the outermost row is at 44% brightness and the inner
            // row at full colour.
            point(pixels, offset, 0, shade(top, 44));
            point(pixels, offset, 1, top);
            point(pixels, offset, 26, bottom);
            point(pixels, offset, 27, shade(bottom, 44));
            point(pixels, 0, offset, shade(left, 44));
            point(pixels, 1, offset, left);
            point(pixels, 26, offset, right);
            point(pixels, 27, offset, shade(right, 44));
        }
        // Bit 0 of quadrant mirrors x and bit 1 mirrors y, giving the top-left, top-right,
        // bottom-left and bottom-right corners.
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            boolean mirrorX = (quadrant & 1) != 0;
            boolean mirrorY = (quadrant & 2) != 0;
            int spade = quality >= 7
                    ? QualityVisuals.colorAt(quality, quadrant * 22, 88, now)
                    : quality == 6 ? 0xffeb615b : shade(colour, face);
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 5; x++) {
                    // Corner shape by quality: 0-1 get the three-pixel diagonal x + y = 2; 5 gets
                    // the diagonal x + y = 3 plus the full row and column 1; 7 gets a diamond of
                    // radius 2 around (2,2); 2-4 and 6 get the diagonal x + y = 3 plus row and
                    // column 1 cut at 3.
                    boolean onShape = quality <= 1
                            ? x + y == 2
                            : quality > 4 && quality != 6
                            ? quality == 5
                            ? x + y == 3
                            || x == 1 && y <= 4
                            || y == 1 && x <= 4
                            : Math.abs(x - 2) + Math.abs(y - 2) <= 2
                            : x + y == 3
                            || x == 1 && y <= 3
                            || y == 1 && x <= 3;
                    if (onShape) {
                        // Pixels alternate in a checker pattern between lightened and darkened.
                        point(pixels, mirrorX ? 27 - x : x, mirrorY ? 27 - y : y,
                                (x + y) % 2 == 0 ? light(spade, 38) : shade(spade, 80));
                    }
                }
            }
        }
        return pixels;
    }

    /**
     * Mixes two colours channel by channel, with secondPercent the weight of second, and sets full
     * alpha. Example: 25 keeps 75% of first.
     */
    private static int blend(int first, int second, int secondPercent) {
        int firstPercent = 100 - secondPercent;
        return 0xff000000
                | (((first >> 16) & 0xff) * firstPercent + ((second >> 16) & 0xff) * secondPercent) / 100 << 16
                | (((first >> 8) & 0xff) * firstPercent + ((second >> 8) & 0xff) * secondPercent) / 100 << 8
                | ((first & 0xff) * firstPercent + (second & 0xff) * secondPercent) / 100;
    }

    /**
     * Places a pixel on one side of the frame, with along running clockwise and depth 0 as the
     * outermost row. Each side is the top edge rotated in 90-degree steps. Example: side 1, along
     * 13, depth 2 is x = 25, y = 13.
     */
    private static void edge(int[] pixels, int side, int along, int depth, int color) {
        if (side == 0) {
            point(pixels, along, depth, color);
        } else if (side == 1) {
            point(pixels, 27 - depth, along, color);
        } else if (side == 2) {
            point(pixels, 27 - along, 27 - depth, color);
        } else {
            point(pixels, depth, 27 - along, color);
        }
    }

    /** 永恒边框处于流光扫描阶段（周期后半段）时为true。 */
    public static boolean eternalSweep(long now) {
        // Frame 24 of 48 is reached 1700 ms into the 3400 ms cycle.
        return frame(QualityVisuals.MAX_QUALITY, now) >= 24;
    }

    /**
     * Renders the quality 9 frame: layered bands along each side, an emblem in each corner and an
     * ornament at the middle of each side. During the second half of the cycle a bright streak
     * travels clockwise round the frame.
     */
    private static int[] eternalPixels(long now) {
        int[] pixels = new int[SIZE * SIZE];
        // Sampled at a fixed time, so the dark background band is the same in every frame.
        int background = shade(QualityVisuals.colorAt(QualityVisuals.MAX_QUALITY, 0, 1, 850L), 42);
        int animation = frame(QualityVisuals.MAX_QUALITY, now);
        // During the sweep phase (frames 24..47) the streak head moves from 0 to 84 on the 88-step
        // loop; for example, frame 36 gives 44. Outside that phase the value is negative and has
        // no effect.
        int sweep = (animation - 24) * 88 / 24;
        for (int corner = 0; corner < 4; corner++) {
            for (int offset = 3; offset <= 24; offset++) {
                // Position on the clockwise 88-step loop, in the same side order as edge.
                int index = corner * 22 + offset - 3;
                int colour = QualityVisuals.colorAt(QualityVisuals.MAX_QUALITY, index, 88, now);
                int wash = blend(light(colour, 30),
                        light(QualityVisuals.representativeColor(QualityVisuals.MAX_QUALITY), 15), 40);
                // How far this pixel lies behind the streak head. Adding 88 keeps the result
                // non-negative for sweep values down to -88.
                int swept = (index - sweep + 88) % 88;
                edge(pixels, corner, offset, 0, background);
                // The three pixels just behind the head are the brightest and the next four
                // softer. Everywhere else depth 1 shows the washed colour.
                edge(pixels, corner, offset, 1, eternalSweep(now)
                        && swept < 7 ? light(colour, swept < 3 ? 150 : 85) : wash);
                // Depths 2 and 3 stop short of the corners, outside the 5x5 emblem areas.
                if (offset >= 5 && offset <= 22) {
                    edge(pixels, corner, offset, 2, background);
                }
                if (offset >= 7 && offset <= 20) {
                    edge(pixels, corner, offset, 3, light(colour, 45));
                }
            }
        }
        // Corner emblem, one character per pixel: R is metal, V is background, J and W are bright
        // highlights, and . leaves the pixel untouched.
        String[] symbol = {"R.R.R", "RVWVR", "RWJWR", "RRVRR", ".RRR."};
        for (int corner = 0; corner < 4; corner++) {
            int colour = QualityVisuals.colorAt(QualityVisuals.MAX_QUALITY, corner * 22, 88, now);
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 5; column++) {
                    char value = symbol[row].charAt(column);
                    if (value == '.') {
                        continue;
                    }
                    int metal = blend(light(colour, 40),
                            light(QualityVisuals.representativeColor(QualityVisuals.MAX_QUALITY), 20), 45);
                    int part = value == 'R' ? metal
                            : value == 'V' ? background
                                    : value == 'J' ? light(colour, 95) : light(colour, 135);
                    // Corner 1 is mirrored horizontally, corner 2 vertically and corner 3 both
                    // ways.
                    point(pixels, corner == 1 || corner == 3 ? 27 - column : column,
                            corner == 2 || corner == 3 ? 27 - row : row, part);
                }
            }
        }
        for (int corner = 0; corner < 4; corner++) {
            // Each side's ornament takes the gradient colour at its midpoint, loop position corner
            // * 22 + 11. The top side gets a longer bar (9..18 instead of 11..16) plus three
            // notches.
            int colour = QualityVisuals.colorAt(QualityVisuals.MAX_QUALITY, corner * 22 + 11, 88, now);
            int from = corner == 0 ? 9 : 11;
            int to = corner == 0 ? 18 : 16;
            for (int offset = from; offset <= to; offset++) {
                edge(pixels, corner, offset, 1, light(colour, 80));
                edge(pixels, corner, offset, 2, background);
                edge(pixels, corner, offset, 3, light(colour, 45));
            }
            if (corner == 0) {
                for (int notch : new int[] { 10, 13, 17 }) {
                    edge(pixels, corner, notch, 0, light(colour, 145));
                    edge(pixels, corner, notch, 1, light(colour, 115));
                }
            }
            edge(pixels, corner, 13, 2, light(colour, 125));
            edge(pixels, corner, 14, 2, light(colour, 125));
            edge(pixels, corner, 13, 3, light(colour, 150));
            edge(pixels, corner, 14, 3, light(colour, 110));
            edge(pixels, corner, 13, 4, light(colour, 80));
            edge(pixels, corner, 14, 4, light(colour, 80));
            if (corner == 0) {
                edge(pixels, corner, 11, 2, light(colour, 70));
                edge(pixels, corner, 16, 2, light(colour, 70));
            }
        }
        return pixels;
    }

    /**
     * Renders the frame for quality 8, which is how pixels calls it: three bands per side with a
     * short highlight sweeping clockwise throughout the cycle, a corner emblem and a mid-side
     * ornament.
     */
    private static int[] noblePixels(int quality, long now) {
        int[] pixels = new int[SIZE * SIZE];
        // The sweep runs over the whole cycle, with 24 frames covering 88 loop steps. Example:
        // frame 12 puts the head at 44.
        int sweep = frame(quality, now) * 88 / 24;
        for (int corner = 0; corner < 4; corner++) {
            for (int offset = 3; offset <= 24; offset++) {
                int index = corner * 22 + offset - 3;
                int colour = QualityVisuals.colorAt(quality, index, 88, now);
                int face = light(colour, 15);
                int swept = (index - sweep + 88) % 88;
                // The two pixels at the head get +95 and the next two +45.
                int highlight = swept < 4 ? light(face, swept < 2 ? 95 : 45) : face;
                edge(pixels, corner, offset, 0, shade(face, quality == 8 ? 43 : 60));
                edge(pixels, corner, offset, 1, highlight);
                if (offset >= 5 && offset <= 22) {
                    edge(pixels, corner, offset, 2,
                            quality == 8 ? shade(colour, 48) : shade(face, 55));
                }
            }
        }
        // For quality 8: # is the outline, j is the corner colour mixed half with the first
        // gradient stop, and * is a centre that flashes.
        String[] symbol = quality == 8
                ? new String[] { "..##.", ".#jj#", "#j*j#", "#jj#.", ".##.." }
                : new String[] { "G.G.G", "GGWGG", "GWJWG", ".GGG.", "..G.." };
        for (int corner = 0; corner < 4; corner++) {
            int colour = QualityVisuals.colorAt(quality, corner * 22, 88, now);
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 5; column++) {
                    char value = symbol[row].charAt(column);
                    if (value == '.') {
                        continue;
                    }
                    int part = value == '#' ? light(colour, 48)
                            : value == 'G' ? light(colour, 32)
                                    : value == 'W' ? light(colour, 85)
                                            : value == '*' ? light(colour, 85)
                                                    : value == 'J' ? colour
                                                            : blend(QualityVisuals.representativeColor(quality),
                                                                    colour, 50);
                    // The centre brightens on frames whose index mod 8 is 0 or 1, which is six of
                    // the 24 frames.
                    if (value == '*' && frame(quality, now) % 8 < 2) {
                        part = light(colour, 110);
                    }
                    point(pixels, corner == 1 || corner == 3 ? 27 - column : column,
                            corner == 2 || corner == 3 ? 27 - row : row, part);
                }
            }
        }
        for (int corner = 0; corner < 4; corner++) {
            int colour = QualityVisuals.colorAt(quality, corner * 22 + 11, 88, now);
            // The quality 8 ornament ends with continue, so the statements after this block do not
            // run for quality 8.
            if (quality == 8) {
                for (int offset = 11; offset <= 16; offset++) {
                    edge(pixels, corner, offset, 1, light(colour, 80));
                    edge(pixels, corner, offset, 2, shade(colour, 60));
                }
                edge(pixels, corner, 12, 3, colour);
                edge(pixels, corner, 15, 3, colour);
                edge(pixels, corner, 13, 4, light(colour, 65));
                edge(pixels, corner, 14, 4, light(colour, 65));
                continue;
            }

            for (int offset = 10; offset <= 17; offset++) {
                edge(pixels, corner, offset, 1, light(colour, 55));
                edge(pixels, corner, offset, 2, shade(colour, 60));
            }
            for (int offset = 11; offset <= 16; offset++) {
                edge(pixels, corner, offset, 3, light(colour, 30));
            }
            edge(pixels, corner, 11, 0, light(colour, 110));
            edge(pixels, corner, 13, 0, light(colour, 110));
            edge(pixels, corner, 16, 0, light(colour, 110));
            edge(pixels, corner, 13, 3, colour);
            edge(pixels, corner, 14, 3, colour);
            edge(pixels, corner, 13, 4,
                    light(colour, frame(quality, now) % 8 < 2 ? 120 : 85));
            edge(pixels, corner, 14, 4, light(colour, 90));
        }
        return pixels;
    }

    /** 品质边框的行程压缩精灵。 */
    public static final class Sprite extends RleImage {
        /**
         * Defaults to a 24x24 image. pixels must hold size * size entries.
         */
        public Sprite(int[] pixels) {
            this(pixels, 24);
        }

        /**
         * Encodes each row as runs. Each run starts with a header short, 0x2000 for transparent or
         * 0x1000 for opaque, OR'd with the run length. An opaque run is followed by one RGB555
         * short per pixel. Example: a row of 3 zero pixels then 2 coloured ones begins 0x2003,
         * 0x1002, c1, c2.
         */
        public Sprite(int[] pixels, int size) {
            // baseHeight, width, height and tiles are fields of the parent class that this constructor
            // fills in directly.
            baseHeight = size;
            width = size;
            height = size;
            tiles = new short[size][];
            for (int y = 0; y < size; y++) {
                ArrayList target = new ArrayList();
                int x = 0;
                while (x < size) {
                    // Only the exact value 0 counts as transparent.
                    boolean transparent = pixels[y * size + x] == 0;
                    int start = x;
                    // A run ends where transparency changes or the row ends, so runs never cross
                    // rows and never exceed size.
                    while (x < size && (pixels[y * size + x] == 0) == transparent) {
                        x++;
                    }
                    target.add(new Short((short) ((transparent ? 0x2000 : 0x1000) | (x - start))));
                    if (!transparent) {
                        for (int px = start; px < x; px++) {
                            target.add(new Short(RenderCanvas.toRgb555(pixels[y * size + px])));
                        }
                    }
                }
                tiles[y] = new short[target.size()];
                for (int i = 0; i < target.size(); i++) {
                    tiles[y][i] = ((Short) target.get(i)).shortValue();
                }
            }
        }
    }
}
