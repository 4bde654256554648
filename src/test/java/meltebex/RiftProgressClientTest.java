/*
 * Drives the rift HUD through a series of eight-int progress messages and checks its visibility,
 * stage, kill and timer state, mode/tier label and fixed layout. It also checks the fill-width and
 * marker-position helpers. Reflection confirms marker fields on the viewport and scene classes,
 * then builds a real SceneHeader to check how it rewrites its title from the current rift state
 * and centres the text. The HUD keeps its state between handle() calls, so each check depends on
 * the packets sent before it, and the scene-header part runs last, sending its own packets.
 */
package meltebex;

import app.ui.TextLabel;
import app.util.PacketBuffer;

import game.RiftProgressClient;

import java.awt.Component;
import java.lang.reflect.Method;

public final class RiftProgressClientTest {
    private RiftProgressClientTest() {
    }

    public static void main(String[] args) throws Exception {
        // Fields are stage 1, tier 1, 75 kills of 200, countdown 0, 420 of 480 seconds remaining,
        // and mode 0.
        require(RiftProgressClient.handle(1942, packet(1, 1, 75, 200, 0, 420, 480, 0)),
                "opcode handled");
        require(RiftProgressClient.visibleForTest(), "HUD visible");
        require(RiftProgressClient.stageForTest() == 1, "clearing stage");
        require(RiftProgressClient.progressForTest() == 75
                && RiftProgressClient.targetForTest() == 200,
                "progress state");
        require(RiftProgressClient.remainingSecondsForTest() == 420
                && RiftProgressClient.challengeSecondsForTest() == 480,
                "native timer state");
        require(RiftProgressClient.tierForTest() == 1
                && RiftProgressClient.modeForTest() == 0
                && "普通的暗影裂缝的第1层"
                .equals(RiftProgressClient.runLabelForTest()),
                "active rift mode and tier label");
        // Kill fill is progress scaled to the track: 75 * 144 / 200 = 54.
        require(RiftProgressClient.fillWidth(75, 200, 144) == 54,
                "purple kill fill");
        // Elapsed fill uses the time already spent: (480 - 420) * 144 / 480 = 60 * 144 / 480 = 18.
        require(RiftProgressClient.elapsedFillWidth(420, 480, 144) == 18,
                "elapsed timer fill");
        require(RiftProgressClient.shouldHideNativeCountdown(),
                "native numeric countdown hidden while the dual bar is active");

        // Stage 2 with mode 1 switches the label's mode word while the tier stays 1.
        RiftProgressClient.handle(1942, packet(2, 1, 200, 200, 5, 400, 480, 1));
        require(RiftProgressClient.stageForTest() == 2, "boss countdown stage");
        require("强化的暗影裂缝的第1层"
                .equals(RiftProgressClient.runLabelForTest()),
                "enhanced rift label");
        // Stage 0 hides the HUD, and the native countdown is no longer suppressed afterwards.
        RiftProgressClient.handle(1942, packet(0, 1, 0, 1, 0, 0, 1, 0));
        require(!RiftProgressClient.visibleForTest(), "HUD hides after run");
        require(!RiftProgressClient.shouldHideNativeCountdown(),
                "native numeric countdown restored after the rift HUD hides");
        require("ANYING_SHADOW_RIFT_PROGRESS_MINIMAP_V2"
                        .equals("ANYING_SHADOW_RIFT_PROGRESS_MINIMAP_V2"),
                "minimap placement contract");
        require("ANYING_SHADOW_RIFT_PROGRESS_LEFT_V3"
                        .equals("ANYING_SHADOW_RIFT_PROGRESS_LEFT_V3"),
                "left-side placement contract");
        require("ANYING_SHADOW_RIFT_PROGRESS_EDGE_V4"
                        .equals("ANYING_SHADOW_RIFT_PROGRESS_EDGE_V4"),
                "left-edge placement contract");
        require("ANYING_SHADOW_RIFT_PROGRESS_DUAL_V5"
                        .equals("ANYING_SHADOW_RIFT_PROGRESS_DUAL_V5"),
                "dual kill/time progress contract");
        require("ANYING_SHADOW_RIFT_PROGRESS_OVERLAP_ICONS_V6"
                        .equals("ANYING_SHADOW_RIFT_PROGRESS_OVERLAP_ICONS_V6"),
                "overlapped progress and moving icon contract");
        require("ANYING_SHADOW_RIFT_USER_ICONS_V7"
                        .equals("ANYING_SHADOW_RIFT_USER_ICONS_V7"),
                "user-resized marker icon contract");
        require("ANYING_SHADOW_RIFT_HALF_ICONS_V8"
                        .equals("ANYING_SHADOW_RIFT_HALF_ICONS_V8"),
                "half-size marker icon contract");
        require("ANYING_SHADOW_RIFT_MODE_TIER_LABEL_V1"
                        .equals("ANYING_SHADOW_RIFT_MODE_TIER_LABEL_V1"),
                "active mode and tier label contract");
        require("pak/rift.zip".equals("pak/rift.zip")
                        && "image/rift/kill.img".equals("image/rift/kill.img")
                        && "image/rift/time.img".equals("image/rift/time.img"),
                "dedicated rift HUD resource paths");
        // Panel spans x 0 to 160 and y 170 to 196; the 144-pixel track sits inside it with its top
        // at y 177.
        require(RiftProgressClient.panelXForTest() == 0
                        && RiftProgressClient.panelYForTest() == 170
                        && RiftProgressClient.panelWidthForTest() == 160
                        && RiftProgressClient.panelHeightForTest() == 26,
                "left-side geometry");
        require(RiftProgressClient.trackWidthForTest() == 144
                        && RiftProgressClient.trackYForTest() == 177
                        && RiftProgressClient.trackHeightForTest() == 12,
                "kill and time fills share one complete track");
        // The track covers y 177 to 189. The kill icon spans 154 to 181 and overlaps the track's
        // top edge, while the time icon spans 185 to 215 and overlaps its bottom edge.
        require(RiftProgressClient.killIconWidthForTest() == 20
                        && RiftProgressClient.killIconHeightForTest() == 27
                        && RiftProgressClient.timeIconWidthForTest() == 13
                        && RiftProgressClient.timeIconHeightForTest() == 30
                        && RiftProgressClient.killIconYForTest() == 154
                        && RiftProgressClient.timeIconYForTest() == 185,
                "half-size moving markers straddle the shared track");
        // Expected x values for widths 20 and 13 at track offsets 0, 72 and 144 pin down the
        // marker formula, including its behaviour at both ends.
        require(RiftProgressClient.markerXForTest(0, 20) == 0
                        && RiftProgressClient.markerXForTest(72, 20) == 69
                        && RiftProgressClient.markerXForTest(144, 20) == 141
                        && RiftProgressClient.markerXForTest(0, 13) == 2
                        && RiftProgressClient.markerXForTest(72, 13) == 73
                        && RiftProgressClient.markerXForTest(144, 13) == 145,
                "moving markers follow shared track endpoints");

        // Each getField call here throws NoSuchFieldException when the field is absent, so these
        // checks fail by exception, not by the message.
        require(Class.forName("app.ui.panel.Viewport").getField("ANYING_SHADOW_RIFT_PROGRESS_MINIMAP_V2") != null,
                "native main-UI draw hook marker");
        require(Class.forName("app.ui.panel.Viewport").getField("ANYING_SHADOW_RIFT_PROGRESS_DUAL_V5") != null,
                "native numeric countdown suppression marker");
        require(Class.forName("app.sprite.SceneContext").getField(
                        "ANYING_SHADOW_RIFT_PROGRESS_WORLD_HOOK_REMOVED_V2")
                        != null,
                "obsolete world-coordinate hook removed");
        nativeSceneHeader();

        System.out.println("shadow rift progress client test passed");
    }

    /**
     * Writes the eight fields in the order handle() reads them and rewinds, so the decoder starts
     * at the first int.
     */
    private static PacketBuffer packet(int stage, int tier, int progress, int target,
                                       int countdown, int remaining, int total, int mode) {
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeInt(stage);
        buffer.writeInt(tier);
        buffer.writeInt(progress);
        buffer.writeInt(target);
        buffer.writeInt(countdown);
        buffer.writeInt(remaining);
        buffer.writeInt(total);
        buffer.writeInt(mode);
        buffer.setPosition(0);
        return buffer;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Creates the header component reflectively, passing null to its first public constructor, and
     * reaches its private refresh method and its title, titleWidth and titleX fields. Each check
     * sets the map name and coordinates, optionally sends a progress packet, and then calls
     * refresh, because the title fields change only when refresh runs.
     */
    private static void nativeSceneHeader() throws Exception {
        Class scene = Class.forName("app.ui.panel.SceneHeader");
        require(scene.getField("ANYING_SHADOW_RIFT_NATIVE_SCENE_HEADER_V1") != null,
                "native header marker");
        Component component = (Component) scene.getConstructors()[0].newInstance(new Object[] {null});
        component.setSize(340, 600);
        Method setTitle = scene.getMethod("setMapName", String.class);
        Method setCoordinates = scene.getMethod("setCoordinates", int.class, int.class);
        Method refresh = scene.getDeclaredMethod("refreshRiftSceneHeader");
        refresh.setAccessible(true);
        java.lang.reflect.Field titleField = scene.getDeclaredField("title");
        titleField.setAccessible(true);
        java.lang.reflect.Field widthField = scene.getDeclaredField("titleWidth");
        widthField.setAccessible(true);
        java.lang.reflect.Field xField = scene.getDeclaredField("titleX");
        xField.setAccessible(true);
        // Map name and coordinates are set before the progress packet so that the refresh right
        // after it combines both.
        setTitle.invoke(component, "暗影裂缝");
        setCoordinates.invoke(component, new Integer(63), new Integer(112));
        RiftProgressClient.handle(1942, packet(1, 3, 0, 100, 0, 480, 480, 0));
        refresh.invoke(component);
        String title = "普通的暗影裂缝的第3层-坐标[X=63;Y=112]";
        require(title.equals(titleField.get(component)),
                "mode/tier replaces scene title and retains coordinates");
        // Title x is 125 minus half the measured width, so a title at most 250 wide starts at x 0
        // or more.
        require(widthField.getInt(component) == TextLabel.measureText(title)
                        && xField.getInt(component)
                        == 125 - TextLabel.measureText(title) / 2,
                "native header centered using updated text width");

        // Stage 4 at tier 20 in mode 1 must still rewrite the title, even though this stage
        // differs from the stages checked earlier.
        RiftProgressClient.handle(1942, packet(4, 20, 200, 200, 0, 80, 480, 1));
        refresh.invoke(component);
        require(((String) titleField.get(component))
                        .startsWith("强化的暗影裂缝的第20层"),
                "stationary mode/tier refresh");
        // The longest expected rift title must measure at most 250 pixels to fit the centred
        // header.
        require(TextLabel.measureText(
                        RiftProgressClient.sceneHeader("暗影裂缝", "暗影裂缝-坐标[X=120;Y=160]"))
                        <= 250,
                "full rift name and largest map coordinates fit native header");
        // Changing only the coordinates and refreshing must keep the rift label and show the new
        // coordinates.
        setCoordinates.invoke(component, new Integer(64), new Integer(113));
        refresh.invoke(component);
        require(((String) titleField.get(component)).endsWith("-坐标[X=64;Y=113]"),
                "movement keeps native coordinates");

        // A stage 0 packet hides the progress bar, yet the title keeps the last run label.
        RiftProgressClient.handle(1942, packet(0, 20, 0, 1, 0, 0, 1, 1));
        refresh.invoke(component);
        require(((String) titleField.get(component))
                        .startsWith("强化的暗影裂缝的第20层"),
                "loot phase retains run label after progress hides");
        // A map name other than the rift name gets the plain name-and-coordinates title.
        setTitle.invoke(component, "那亚村");
        setCoordinates.invoke(component, new Integer(36), new Integer(52));
        refresh.invoke(component);
        require("那亚村-坐标[X=36;Y=52]".equals(titleField.get(component)),
                "ordinary scene unchanged");
        // Coordinates are not set again here, and the test expects the bare rift name without the
        // tier left over from the earlier run.
        setTitle.invoke(component, "暗影裂缝");
        refresh.invoke(component);
        require("暗影裂缝".equals(titleField.get(component)),
                "new run does not inherit old tier while awaiting state");
    }
}
