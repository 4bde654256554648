/*
 * Handles one network packet that adds projectile trails to the scene, running from a source cell
 * to one or two target cells.
 */
package game;

import app.sprite.SceneContext;
import app.sprite.TrailMarker;

import app.util.PacketBuffer;

import java.lang.reflect.Field;

/**
 * 同屏玩家的游侠三联射弹道视觉。
 */
public final class RangerVolleyClient {
    public static final String MARKER = "ANYING_RANGER_TRIPLE_SHOT_VISUAL_V1";
    public static final int VISUAL_OPCODE = 1988;

    private RangerVolleyClient() {
    }

    /** @return 操作码匹配时返回true（包已处理），否则返回false。 */
    public static boolean handle(Object network, int opcode, Object value) {
        if (opcode != VISUAL_OPCODE) {
            return false;
        }
        try {
            PacketBuffer in = (PacketBuffer) value;
            int sourceX = in.readInt();
            int sourceY = in.readInt();
            int lifeMs = in.readInt();
            int speed = in.readInt();
            int count = in.readByte();
            // Out-of-range header values drop the packet but still report it as handled, without
            // reading the target coordinates.
            if (count < 1 || count > 2 || lifeMs < 0 || lifeMs > 5000
                || speed < 100 || speed > 400) {
                return true;
            }
            int[][] targets = new int[count][2];
            for (int targetIndex = 0; targetIndex < count; targetIndex++) {
                targets[targetIndex][0] = in.readInt();
                targets[targetIndex][1] = in.readInt();
            }
            if (network == null) return true;
            // The scene is reached by reflection: a public getScene method on the network object,
            // then a field named world declared on that result's own class.
            Object client = network.getClass().getMethod("getScene").invoke(network);
            if (client == null) return true;
            Field sceneField = client.getClass().getDeclaredField("world");
            sceneField.setAccessible(true);
            SceneContext scene = (SceneContext) sceneField.get(client);
            if (scene == null) return true;
            for (int targetIndex = 0; targetIndex < targets.length; targetIndex++) {
                int targetX = targets[targetIndex][0];
                int targetY = targets[targetIndex][1];
                // Negative targets and targets equal to the source are skipped.
                if (targetX >= 0 && targetY >= 0
                    && (targetX != sourceX || targetY != sourceY)) {
                    // Cell coordinates are converted to pixels and both ends are raised 40 pixels.
                    // Speed and lifetime come straight from the packet.
                    scene.add(new TrailMarker(
                        1,
                        scene.cellToPixelX(sourceX),
                        scene.cellToPixelY(sourceY) - 40,
                        scene.cellToPixelX(targetX),
                        scene.cellToPixelY(targetY) - 40,
                        speed,
                        lifeMs));
                }
            }
        } catch (Throwable error) {
            // Any failure, including a short packet or failed reflection, is printed, and the
            // packet still counts as handled.
            error.printStackTrace();
        }
        return true;
    }
}
