/*
 * Keeps the shadow-rift progress state sent by the server and draws it as a small HUD panel with
 * two stacked fill bars. `handle` checks and decodes opcode 1942 packets into static volatile
 * fields. `draw` reads those fields each frame and paints, in order, a panel, a time bar for
 * elapsed challenge time, a kill bar over it, and an icon marker at each bar's leading edge. The
 * icons are loaded once, on the first draw; if that fails, a small framed square is drawn in their
 * place. `sceneHeader` and `sceneNameChanged` use the stored tier to rewrite the scene title while
 * inside the rift.
 */
package game;

import app.ui.panel.GameContext;

import app.ui.RenderCanvas;
import app.ui.ResourceLoader;
import app.ui.Sprite;
import app.util.PacketBuffer;

public final class RiftProgressClient {
    public static final String MARKER = "ANYING_SHADOW_RIFT_PROGRESS_HUD_V1";
    public static final String MINIMAP_MARKER = "ANYING_SHADOW_RIFT_PROGRESS_MINIMAP_V2";
    public static final String LEFT_MARKER = "ANYING_SHADOW_RIFT_PROGRESS_LEFT_V3";
    public static final String EDGE_MARKER = "ANYING_SHADOW_RIFT_PROGRESS_EDGE_V4";
    public static final String DUAL_MARKER = "ANYING_SHADOW_RIFT_PROGRESS_DUAL_V5";
    public static final String OVERLAP_MARKER = "ANYING_SHADOW_RIFT_PROGRESS_OVERLAP_ICONS_V6";
    public static final String USER_ICON_MARKER = "ANYING_SHADOW_RIFT_USER_ICONS_V7";
    public static final String HALF_ICON_MARKER = "ANYING_SHADOW_RIFT_HALF_ICONS_V8";
    public static final String MODE_TIER_MARKER =
            "ANYING_SHADOW_RIFT_MODE_TIER_LABEL_V1";
    public static final String SCENE_HEADER_MARKER =
            "ANYING_SHADOW_RIFT_NATIVE_SCENE_HEADER_V1";
    public static final String RIFT_HUD_ARCHIVE = "pak/rift.zip";
    public static final String KILL_ICON_PATH = "image/rift/kill.img";
    public static final String TIME_ICON_PATH = "image/rift/time.img";

    /**
     * `handle` consumes only packets with this opcode. Every other opcode is left to other
     * handlers.
     */
    public static final int PROGRESS_OPCODE = 1942;
    /**
     * Stage values run from 0 to 4 and packets outside that range are rejected. `HIDE` turns the
     * HUD off and clears the rift affixes; any other stage shows it.
     */
    public static final int HIDE = 0;
    public static final int CLEARING = 1;
    public static final int BOSS_COUNTDOWN = 2;
    public static final int BOSS_TRANSFER = 3;
    public static final int BOSS = 4;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ENHANCED = 1;
    /**
     * The bar is inset 6 px inside the 160 px panel (6 + 148 + 6) and the track 2 px further (8 +
     * 144 + 8). Vertically the panel spans 170..196, the bar 175..191 and the track 177..189.
     */
    private static final int PANEL_X = 0;
    private static final int PANEL_Y = 170;
    private static final int PANEL_WIDTH = 160;
    private static final int PANEL_HEIGHT = 26;
    private static final int BAR_X = 6;
    private static final int BAR_Y = 175;
    private static final int BAR_WIDTH = 148;
    private static final int BAR_HEIGHT = 16;
    private static final int TRACK_X = 8;
    private static final int TRACK_Y = 177;
    private static final int TRACK_WIDTH = 144;
    private static final int TRACK_HEIGHT = 12;
    private static final int KILL_ICON_WIDTH = 20;
    private static final int KILL_ICON_HEIGHT = 27;
    private static final int TIME_ICON_WIDTH = 13;
    private static final int TIME_ICON_HEIGHT = 30;
    /**
     * The kill icon spans 154..181, so it sits above the track and overlaps its top. The time icon
     * spans 185..215 and hangs below it.
     */
    private static final int KILL_ICON_Y = 154;
    private static final int TIME_ICON_Y = 185;

    /**
     * `handle` writes these fields and `draw` reads them, possibly on another thread. Each field
     * is volatile on its own but they are not updated as a group, so a frame may see a mix of old
     * and new values; `draw` clamps progress itself so widths stay within the track.
     */
    private static volatile boolean visible;
    private static volatile int stage;
    private static volatile int tier;
    private static volatile int mode;
    private static volatile int progress;
    /**
     * `target` and `challengeSeconds` start at 1, the smallest value a valid packet may carry.
     */
    private static volatile int target = 1;
    private static volatile int countdown;
    private static volatile int remainingSeconds;
    private static volatile int challengeSeconds = 1;
    private static volatile boolean iconLoadAttempted;
    private static volatile Sprite killIcon;
    private static volatile Sprite timeIcon;

    private RiftProgressClient() {
    }

    /**
     * Returns false only for a foreign opcode. Every opcode-1942 packet returns true, valid or
     * not, so a bad packet is still treated as handled.
     */
    public static boolean handle(int opcode, Object body) {
        if (opcode != PROGRESS_OPCODE) {
            return false;
        }
        try {
            PacketBuffer buffer = (PacketBuffer) body;
            // Eight ints are read in this fixed order: stage, tier, progress, target, countdown,
            // remaining, challenge, mode. A shorter buffer makes a read fail, which ends in the
            // catch below.
            int nextStage = buffer.readInt();
            int nextTier = buffer.readInt();
            int nextProgress = buffer.readInt();
            int nextTarget = buffer.readInt();
            int nextCountdown = buffer.readInt();
            int nextRemaining = buffer.readInt();
            int nextChallenge = buffer.readInt();
            int nextMode = buffer.readInt();
            // Progress and remaining time are checked against the packet's own target and
            // challenge length. For example, progress 51 with target 50 is rejected, as is
            // remaining 61 with challenge 60.
            if (nextStage < HIDE || nextStage > BOSS
                    || nextTier < 0 || nextTier > 100
                    || nextTarget < 1 || nextTarget > 100_000
                    || nextProgress < 0 || nextProgress > nextTarget
                    || nextCountdown < 0 || nextCountdown > 60
                    || nextChallenge < 1 || nextChallenge > 86_400
                    || nextRemaining < 0 || nextRemaining > nextChallenge
                    || nextMode < MODE_NORMAL || nextMode > MODE_ENHANCED) {
                throw new IllegalArgumentException("invalid rift progress packet");
            }
            // Fields are assigned only after every range check has passed, so a rejected packet
            // never leaves half of a new state behind.
            stage = nextStage;
            tier = nextTier;
            mode = nextMode;
            progress = nextProgress;
            target = nextTarget;
            countdown = nextCountdown;
            remainingSeconds = nextRemaining;
            challengeSeconds = nextChallenge;
            visible = nextStage != HIDE;
            // Leaving the rift also clears the active affixes held by `RiftAffixClient`.
            if (nextStage == HIDE) {
                RiftAffixClient.clearActive();
            }
        } catch (Throwable throwable) {
            // Any failure hides the HUD and zeroes tier, so `sceneHeader` falls back to the plain
            // title. This includes a body that is not a `PacketBuffer`, a short buffer, or a range
            // error. The other fields keep their previous values.
            visible = false;
            tier = 0;
            throwable.printStackTrace();
        }
        return true;
    }

    /**
     * Does nothing while the HUD is hidden or when handed anything other than a `RenderCanvas`.
     */
    public static void draw(Object graphics) {
        if (!visible || !(graphics instanceof RenderCanvas)) {
            return;
        }
        RenderCanvas output = (RenderCanvas) graphics;
        int shownProgress = progress;
        // `total` is at least 1. Progress is clamped into 0..total, so a mixed read of `progress`
        // and `target` cannot overfill the track.
        int total = Math.max(1, target);
        if (shownProgress < 0) {
            shownProgress = 0;
        } else if (shownProgress > total) {
            shownProgress = total;
        }
        // Example: progress 30 of 120 gives 144 * 30 / 120 = 36 px of kill fill.
        int killWidth = fillWidth(shownProgress, total, TRACK_WIDTH);
        // The time bar grows as time runs out. Example: 45 of 60 seconds remaining means 15
        // elapsed, so 144 * 15 / 60 = 36 px.
        int timeWidth = elapsedFillWidth(
                remainingSeconds, challengeSeconds, TRACK_WIDTH);
        // Layers are painted back to front: panel, bar shade with a double frame, empty track,
        // time fill, then the translucent kill fill over it. The markers come last so they sit
        // above both bars.
        nativeBox(output, PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
        output.shadeRect(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT, 0xe00b0907);
        output.drawFrame(BAR_X, BAR_Y, BAR_WIDTH, BAR_HEIGHT, 0xff181818);
        output.drawFrame(BAR_X + 1, BAR_Y + 1, BAR_WIDTH - 2, BAR_HEIGHT - 2, 0xff6f6355);
        output.shadeRect(TRACK_X, TRACK_Y, TRACK_WIDTH, TRACK_HEIGHT, 0xe0191514);
        if (timeWidth > 0) {
            output.shadeRect(TRACK_X, TRACK_Y, timeWidth, TRACK_HEIGHT, 0xffe2dec8);
            // A brighter line marks the top edge of the fill, ending on its last filled pixel.
            output.drawLine(TRACK_X, TRACK_Y, TRACK_X + timeWidth - 1, TRACK_Y,
                    0xffffd56a);
        }
        if (killWidth > 0) {
            output.shadeRect(TRACK_X, TRACK_Y, killWidth, TRACK_HEIGHT, 0xc07320a8);
            output.drawLine(TRACK_X, TRACK_Y,
                    TRACK_X + killWidth - 1, TRACK_Y, 0xffe6a0ff);
        }
        // After the first attempt this is only a flag check, so calling it every frame is cheap.
        ensureIcons();
        drawMarker(output, killIcon,
                markerX(killWidth, KILL_ICON_WIDTH),
                KILL_ICON_Y, KILL_ICON_WIDTH,
                KILL_ICON_HEIGHT, 0xffe6a0ff);
        drawMarker(output, timeIcon,
                markerX(timeWidth, TIME_ICON_WIDTH),
                TIME_ICON_Y, TIME_ICON_WIDTH,
                TIME_ICON_HEIGHT, 0xffffd56a);
    }

    /**
     * Double-checked locking on the volatile flag ensures the archive and images are requested at
     * most once. The flag is set in `finally`, so a failed load is never retried. If the kill icon
     * loads and the time icon does not, the kill icon stays set and is drawn while the time marker
     * uses the drawn square.
     */
    private static void ensureIcons() {
        if (iconLoadAttempted) {
            return;
        }
        synchronized (RiftProgressClient.class) {
            if (iconLoadAttempted) {
                return;
            }
            try {
                ResourceLoader.DEFAULT.addArchive(RIFT_HUD_ARCHIVE);
                killIcon = ResourceLoader.DEFAULT.load(KILL_ICON_PATH, false);
                timeIcon = ResourceLoader.DEFAULT.load(TIME_ICON_PATH, false);
                if (killIcon == null || timeIcon == null) {
                    throw new IllegalStateException("rift HUD marker icon missing");
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                iconLoadAttempted = true;
            }
        }
    }

    /**
     * With no icon, a 6x6 square with a diagonal is drawn centred in the icon's box. Example: a
     * 20x27 kill box gives offsets (20-6)/2 = 7 and (27-6)/2 = 10.
     */
    private static void drawMarker(RenderCanvas output,
            Sprite icon, int x, int y, int width, int height, int color) {
        if (icon != null) {
            output.drawSpriteAt(icon, x, y);
            return;
        }
        int size = 6;
        int markerX = x + Math.max(0, (width - size) / 2);
        int markerY = y + Math.max(0, (height - size) / 2);
        output.shadeRect(markerX, markerY, size, size, 0xe0100d08);
        output.drawFrame(markerX, markerY, size, size, color);
        output.drawLine(markerX + 1, markerY + 1,
                markerX + size - 2, markerY + size - 2, color);
    }

    /**
     * Centres the icon on the last filled pixel of the track. Example: fill 36 and icon width 20
     * give edge 8 + 36 - 1 = 43, so x = 43 - 10 = 33. An empty fill puts the edge at the track
     * start (8 - 10 is clamped to 0), and fill is capped at the track width.
     */
    private static int markerX(int width, int iconWidth) {
        int progressEdge = TRACK_X + Math.max(0, Math.min(width, TRACK_WIDTH)) - 1;
        if (width <= 0) {
            progressEdge = TRACK_X;
        }
        return Math.max(0, progressEdge - iconWidth / 2);
    }

    /**
     * The native countdown should stay hidden for as long as this HUD is shown.
     */
    public static boolean shouldHideNativeCountdown() {
        return visible;
    }

    /**
     * Fills the box, then draws a plain frame if the UI atlas is absent or the box is under 13x12.
     * Otherwise it assembles the border from atlas pieces: a left edge with top cap, tiled middle
     * and bottom cap; a top line; a bottom edge of corner, three shaded lines and a right corner;
     * and a right edge with its own cap, tiles and end piece.
     */
    private static void nativeBox(RenderCanvas output,
            int x, int y, int width, int height) {
        output.shadeRect(x, y, width, height, 0xe0100d08);
        if (GameContext.uiAtlas == null || width < 13 || height < 12) {
            output.drawFrame(x, y, width, height, 0xff684434);
            return;
        }
        int left = 2;
        int right = 6;
        int top = 7;
        int bottom = 3;
        int topY = y + top;
        int bottomY = y + height - bottom;
        // For the 160x26 panel at y 170: `topY` = 177, `bottomY` = 193 and `middleHeight` = 14.
        // The left edge therefore needs one 14-row tile before its 5-row bottom cap.
        int middleHeight = bottomY - 2 - topY;
        output.drawSpriteRegion(GameContext.uiAtlas, x, y, 784, 68, left, top);
        // Tiles are at most 16 rows tall. The last one is cut short so the tiles end exactly at
        // `topY` + `middleHeight`.
        for (int stripeY = topY; stripeY < topY + middleHeight; ) {
            int draw = Math.min(16, topY + middleHeight - stripeY);
            output.drawSpriteRegion(GameContext.uiAtlas, x, stripeY, 784, 75, left, draw);
            stripeY += draw;
        }
        output.drawSpriteRegion(GameContext.uiAtlas, x,
                topY + middleHeight, 784, 91, left, bottom + 2);
        output.drawLine(x + left, y, x + width - left, y, 0xffb8b1b0);

        output.drawSpriteRegion(GameContext.uiAtlas, x, y + height - bottom, 784, 93, top, bottom);
        output.drawLine(x + top, y + height - bottom,
                x + width - right, y + height - bottom, 0xff514c43);
        output.drawLine(x + top, y + height - bottom + 1,
                x + width - right, y + height - bottom + 1, 0xffb7aca7);
        output.drawLine(x + top, y + height - bottom + 2,
                x + width - right, y + height - bottom + 2, 0xff4b2614);
        output.drawSpriteRegion(GameContext.uiAtlas, x + width - right,
                y + height - bottom, 808, 93, right, bottom);

        // The right edge ends 7 rows above the bottom. For the panel that is y 189, so 12 rows are
        // tiled from 177 before the 4-row end piece.
        int rightEndY = y + height - top;
        output.drawSpriteRegion(GameContext.uiAtlas, x + width - left, y, 812, 68, left, top);
        for (int stripeY = topY; stripeY < rightEndY; ) {
            int draw = Math.min(14, rightEndY - stripeY);
            output.drawSpriteRegion(GameContext.uiAtlas, x + width - left, stripeY, 812, 75, left, draw);
            stripeY += draw;
        }
        output.drawSpriteRegion(GameContext.uiAtlas, x + width - left, rightEndY, 812, 89, left, 4);
    }

    /**
     * Gives the filled pixels for value/max of `width`, rounded down. The value is clamped into
     * 0..max first, and the product is taken in long so large inputs cannot overflow int. It
     * returns 0 when max or width is below 1.
     */
    public static int fillWidth(int value, int max, int width) {
        if (max < 1 || width < 1) {
            return 0;
        }
        return (int) ((long) width * Math.max(0, Math.min(value, max)) / max);
    }

    /**
     * Turns remaining time into elapsed time (total minus the clamped remaining) before scaling.
     * Full time left gives 0 px and none left gives the whole width.
     */
    public static int elapsedFillWidth(int remaining,
            int total, int width) {
        if (total < 1 || width < 1) {
            return 0;
        }
        return fillWidth(total - Math.max(0, Math.min(remaining, total)), total, width);
    }

    public static boolean visibleForTest() { return visible; }
    public static int stageForTest() { return stage; }
    public static int progressForTest() { return progress; }
    public static int targetForTest() { return target; }
    public static int remainingSecondsForTest() {
        return remainingSeconds;
    }
    public static int challengeSecondsForTest() {
        return challengeSeconds;
    }
    public static int modeForTest() { return mode; }
    public static int tierForTest() { return tier; }
    public static String runLabelForTest() {
        return runLabel();
    }
    public static int panelXForTest() { return PANEL_X; }
    public static int panelYForTest() { return PANEL_Y; }
    public static int panelWidthForTest() { return PANEL_WIDTH; }
    public static int panelHeightForTest() { return PANEL_HEIGHT; }
    public static int trackWidthForTest() { return TRACK_WIDTH; }
    public static int trackYForTest() { return TRACK_Y; }
    public static int trackHeightForTest() { return TRACK_HEIGHT; }
    public static int killIconWidthForTest() {
        return KILL_ICON_WIDTH;
    }
    public static int killIconHeightForTest() {
        return KILL_ICON_HEIGHT;
    }
    public static int timeIconWidthForTest() {
        return TIME_ICON_WIDTH;
    }
    public static int timeIconHeightForTest() {
        return TIME_ICON_HEIGHT;
    }
    public static int killIconYForTest() {
        return KILL_ICON_Y;
    }
    public static int timeIconYForTest() {
        return TIME_ICON_Y;
    }
    public static int markerXForTest(int width, int iconWidth) {
        return markerX(width, iconWidth);
    }

    /**
     * Picks one of two fixed words by mode and builds the label around the current tier number.
     */
    private static String runLabel() {
        return (mode == MODE_NORMAL ? "普通" : "强化")
                + "的暗影裂缝的第" + tier + "层";
    }

    /**
     * Tier 0 makes `sceneHeader` return the plain fallback title until the next progress packet
     * sets a tier again.
     */
    public static void sceneNameChanged() {
        // Forget the tier whenever the scene changes.
        tier = 0;
    }

    /**
     * Rewrites the title only when the scene name equals the fixed rift name and tier is 1..100.
     * The fallback is kept from its location marker onward, and left off when it is null or lacks
     * the marker; in all other cases the fallback is returned unchanged, null included.
     */
    public static String sceneHeader(String sceneName, String fallback) {
        if ("暗影裂缝".equals(sceneName) && tier >= 1 && tier <= 100) {
            int locationIndex = fallback == null
                    ? -1 : fallback.indexOf("-坐标[");
            return runLabel()
                    + (locationIndex < 0 ? "" : fallback.substring(locationIndex));
        }
        return fallback;
    }
}
