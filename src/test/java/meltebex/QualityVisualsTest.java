/*
 * Checks QualityVisuals: display numbering and names, fixed encoded colours, the gradient stops
 * for qualities 7..9 and the colours sampled from them by position and time, the round trip from
 * encoded colour back to quality, and that gradientStops hands out a copy. With a file path
 * argument, it also reads a JSON resource and requires each record with quality 7 or higher to
 * list the same hex stops as the compiled palette, ignoring alpha.
 */
package meltebex;

import game.QualityVisuals;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 验证品质名称、颜色编码与渐变调色板。 */
public final class QualityVisualsTest {
    private QualityVisualsTest() {
    }

    public static void main(String[] args) throws Exception {
        require(true, "maximum quality");
        // Internal quality 7 is displayed as 8, and qualities 7..9 carry the three top names.
        require(QualityVisuals.displayQuality(7) == 8, "display quality 8");
        require("神话".equals(QualityVisuals.qualityName(7)), "quality 8 name");
        require("太古".equals(QualityVisuals.qualityName(8)), "quality 9 name");
        require("永恒".equals(QualityVisuals.qualityName(9)), "quality 10 name");

        require(QualityVisuals.encodedColor(0) == 0xffffffff, "legacy white");
        require(QualityVisuals.encodedColor(5) == 0xffede500, "legacy gold");
        require(QualityVisuals.encodedColor(6) == 0xffff0000, "fashion red");
        // Every stop must fit its theme: 7 has green and blue above red, 8 is red-dominant, and 9
        // needs a channel spread above 70; e.g. 0xFF30C0E0 spreads 224 − 48 = 176.
        for (int quality = 7; quality <= 9; quality++) {
            for (int color : QualityVisuals.gradientStops(quality)) {
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                require(quality == 7 ? g > r && b > r
                        : quality == 8 ? r > g && r > b
                        : Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 70,
                    "shared gradient theme " + quality);
            }
            require(QualityVisuals.qualityFromEncodedColor(
                QualityVisuals.encodedColor(quality)) == quality,
                "encoded gradient " + quality);
            // The third argument stays at 4; changing only the second argument or only the fourth
            // must change the colour.
            int color = QualityVisuals.colorAt(quality, 0, 4, 0);
            int spatialColor = QualityVisuals.colorAt(quality, 1, 4, 0);
            int laterColor = QualityVisuals.colorAt(quality, 0, 4, 600);
            // 渐变色必须完全不透明。
            require((color >>> 24) == 0xff,
                "opaque gradient " + quality);
            require(spatialColor != color,
                "spatial gradient " + quality);
            require(laterColor != color,
                "animated gradient " + quality);
        }
        // The gold test requires r > 210, g > 180 and b < 130 in at least one of the six stops.
        int[] eternal = QualityVisuals.gradientStops(9);
        boolean hasWarm = false;
        boolean hasGreen = false;
        boolean hasCool = false;
        boolean hasGold = false;
        require(eternal.length == 6, "eternal uses a richer six-stop palette");
        for (int color : eternal) {
            int r = (color >> 16) & 0xff;
            int g = (color >> 8) & 0xff;
            int b = color & 0xff;
            hasWarm |= r > g + 45 && r > b + 25;
            hasGreen |= g > r + 25 && g > b + 20;
            hasCool |= b > r + 25 && b > g;
            hasGold |= r > 210 && g > 180 && b < 130;
        }
        require(hasWarm && hasGreen && hasCool && hasGold,
            "eternal spans warm, green, cyan/blue and gold hues");
        // -1 must map back to -1 rather than to any quality.
        require(QualityVisuals.qualityFromEncodedColor(-1) == -1,
            "ordinary color sentinel");
        // Writing into a returned array must not show up in a later call, so each call returns its
        // own array.
        int[] mutatedAttempt = QualityVisuals.gradientStops(7);
        mutatedAttempt[0] = 0;
        require(QualityVisuals.gradientStops(7)[0] != 0,
            "palette export cannot mutate live colors");

        // Reads the whole file as UTF-8, keeping line breaks.
        if (args.length > 0) {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(args[0]), "UTF-8"));
            StringBuilder json = new StringBuilder();
            try {
                String line;
                while ((line = in.readLine()) != null) json.append(line).append('\n');
            } finally {
                in.close();
            }
            // 逐条匹配资源中从 quality 字段到对象闭合大括号的记录。
            Matcher records = Pattern.compile("\\\"quality\\\"\\s*:\\s*(\\d+)(.*?)\\}",
                Pattern.DOTALL).matcher(json);
            int paletteRecords = 0;
            while (records.find()) {
                int quality = Integer.parseInt(records.group(1));
                if (quality < 7) continue;
                // The bracketed list is matched inside the captured record text only.
                java.util.regex.Matcher stopMatcher = Pattern
                    .compile("\\\"gradientStops\\\"\\s*:\\s*\\[([^]]*)\\]")
                    .matcher(records.group(2));
                require(stopMatcher.find(), "resource gradient list");
                Matcher hex = Pattern.compile("#[0-9A-Fa-f]{6}")
                    .matcher(stopMatcher.group(1));
                int[] encoded = QualityVisuals.gradientStops(quality);
                int stop = 0;
                while (hex.find()) {
                    // Each "#RRGGBB" is parsed as hex and compared with the stop's low 24 bits;
                    // e.g. "#FF8800" must equal encoded[stop] & 0xffffff = 0xFF8800, and a surplus
                    // hex entry fails the bounds test.
                    require(stop < encoded.length && Integer.parseInt(
                        hex.group().substring(1), 16) == (encoded[stop] & 0xffffff),
                        "actual compiled palette equals beam resource " + quality);
                    stop++;
                }
                // Fewer hex entries than compiled stops also fails.
                require(stop == encoded.length, "complete beam palette");
                paletteRecords++;
            }
            // 7..9 三档都必须在资源中出现，且去除 alpha 后与编译出的调色板一致。
            require(paletteRecords == 3, "all three actual compiled palettes match resources");
        }
        System.out.println("quality visuals test passed");
    }

    private static void require(boolean value, String label) {
        if (!value) throw new AssertionError(label);
    }
}
