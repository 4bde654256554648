/*
 * Maps item quality 0..9 to a display name and a colour; qualities 7-9 use an animated multi-stop
 * gradient instead of a flat colour. encodedColor packs a gradient quality into a colour int, and
 * qualityFromEncodedColor recognises it again. drawEncodedLine uses this to draw such text letter
 * by letter with colorAt. QualityIconBorder samples colorAt for its animated frames.
 */
package game;

import app.ui.RenderCanvas;
import app.ui.TextLabel;

/**
 * 物品品质展示规则：名称、颜色与渐变。
 */
public final class QualityVisuals {
    public static final String MARKER = "ANYING_EQUIPMENT_QUALITY_10_TIERS_V1";
    public static final String GRADIENT_MARKER = "ANYING_QUALITY_GRADIENT_TEXT_V1";
    public static final int MAX_QUALITY = 9;
    /**
     * An alpha byte of 0x01 marks an encoded gradient quality, while every flat colour returned
     * has alpha 0xff.
     */
    private static final int SENTINEL_BASE = 0x01000000;

    private static final int[] FLAT_COLORS = {
        0xffffffff, 0xff34c840, 0xff1182f5, 0xff8800ff,
        0xfff48534, 0xffede500, 0xffff0000, 0, 0, 0
    };
    private static final String[] NAMES = {
        "普通", "优秀", "精良", "史诗", "传奇",
        "传说", "时装", "神话", "太古", "永恒"
    };
    private static final int[][] GRADIENTS = {
        null, null, null, null, null, null, null,
        { 0xff16b8d8, 0xff397cf4, 0xff56dbf2, 0xff83edff },
        { 0xffff5b36, 0xffff9638, 0xffd93629, 0xffffc067 },
        { 0xffff3fae, 0xff8b5cff, 0xff31d5ff, 0xff55f08a, 0xffffe45c, 0xffff704d }
    };
    /** 渐变动画周期（毫秒），品质越高流动越快。 */
    private static final int[] CYCLES = { 0, 0, 0, 0, 0, 0, 0, 2400, 2000, 1700 };

    private QualityVisuals() {}

    public static int displayQuality(int protocolQuality) {
        // Protocol quality is zero-based, and the shown number is one higher.
        return protocolQuality + 1;
    }

    public static String qualityName(int quality) {
        return quality < 0 || quality >= NAMES.length ? "未知" : NAMES[quality];
    }

    public static boolean isGradientQuality(int quality) {
        return quality >= 7 && quality <= MAX_QUALITY;
    }

    public static int encodedColor(int quality) {
        // Example: quality 8 encodes as 0x01000008. Out-of-range qualities fall back to white.
        if (isGradientQuality(quality)) return SENTINEL_BASE | quality;
        return quality < 0 || quality >= FLAT_COLORS.length ? 0xffffffff : FLAT_COLORS[quality];
    }

    public static int qualityFromEncodedColor(int color) {
        int encodedQuality = color & 0xff;
        // Decodes only when the top three bytes equal SENTINEL_BASE and the low byte is 7..9, so
        // an ordinary colour returns -1.
        return (color & 0xffffff00) == SENTINEL_BASE && isGradientQuality(encodedQuality)
                ? encodedQuality : -1;
    }

    public static void drawEncodedLine(RenderCanvas canvas, String line, int x, int y, int color) {
        int quality = qualityFromEncodedColor(color);
        if (quality < 0) {
            canvas.drawString(line, x, y, color);
        } else {
            drawQualityText(canvas, line, x, y, quality, System.currentTimeMillis());
        }
    }

    /** 渐变品质逐字取色并绘制阴影；其他品质使用单色绘制。 */
    public static void drawQualityText(RenderCanvas canvas, String line, int x, int y, int quality, long now) {
        if (line == null || line.length() == 0) {
            return;
        }
        if (!isGradientQuality(quality)) {
            canvas.drawString(line, x, y, encodedColor(quality));
            return;
        }
        // Each character is drawn twice, first as a black shadow one pixel down-right and then in
        // its gradient colour. The cursor then advances by the character's measured width.
        int cursor = x;
        for (int index = 0; index < line.length(); index++) {
            String ch = String.valueOf(line.charAt(index));
            int color = colorAt(quality, index, line.length(), now);
            canvas.drawString(ch, cursor + 1, y + 1, 0xff000000);
            canvas.drawString(ch, cursor, y, color);
            cursor += TextLabel.measureText(ch);
        }
    }

    /** index/count决定横向位置（1024定点）；颜色随时间沿横向流动。 */
    public static int colorAt(int quality, int index, int count, long now) {
        if (!isGradientQuality(quality)) return encodedColor(quality);
        int[] stops = GRADIENTS[quality];
        int cycle = CYCLES[quality];
        long animation = now % cycle;
        if (animation < 0L) animation += cycle;
        // offset is the time position within the cycle in 1/1024 units. relative spreads the
        // indexes over 768 of those units, so the first and last of count items are three quarters
        // of the gradient apart.
        int offset = (int) (animation * 1024L / cycle);
        int relative = count <= 1 ? 0 : index * 768 / (count - 1);
        int start = offset + relative;
        // The wrapped position times the number of stops gives a stop index and a 0..1023 fraction
        // toward the next stop, wrapping back to the first. Example: quality 8 at now 500 with
        // index 0 gives offset 256 and progress 1024, so exactly stops[1].
        int progress = (start & 1023) * stops.length;
        int stop = progress / 1024;
        return interpolate(stops[stop % stops.length], stops[(stop + 1) % stops.length],
            progress - stop * 1024);
    }

    public static int representativeColor(int quality) {
        // At time 0 with index 0 the position is 0, so a gradient quality returns its first stop.
        return isGradientQuality(quality) ? colorAt(quality, 0, 1, 0L) : encodedColor(quality);
    }

    public static int[] gradientStops(int quality) {
        // The clone means callers cannot change the shared table.
        return isGradientQuality(quality) ? (int[]) GRADIENTS[quality].clone()
            : new int[] { encodedColor(quality) };
    }

    private static int interpolate(int first, int second, int progress) {
        // progress is a 0..1024 weight on second, and >> 10 divides by 1024.
        int inverse = 1024 - progress;
        return 0xff000000
            | (((((first >> 16) & 255) * inverse + ((second >> 16) & 255) * progress) >> 10) << 16)
            | (((((first >> 8) & 255) * inverse + ((second >> 8) & 255) * progress) >> 10) << 8)
            | ((((first & 255) * inverse + (second & 255) * progress) >> 10));
    }
}
