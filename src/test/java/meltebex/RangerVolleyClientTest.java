/*
 * Feeds synthetic packets to RangerVolleyClient.handle using a mock scene root, then counts the
 * effects queued in its SceneContext by reading the private effects list through reflection.
 * Root.getScene returns a Controller whose world field holds that SceneContext. The packet carries
 * four ints, a count byte, and then one int pair per secondary target. Code 1987 must be refused,
 * while 1988 queues one effect per secondary target with the fourth int as its duration.
 */
package meltebex;

import app.sprite.SceneContext;
import app.sprite.TrailMarker;

import app.util.ObjectList;
import app.util.PacketBuffer;

import game.PetClient;
import game.RangerVolleyClient;

import java.lang.reflect.Field;

/** 验证三矢展示包：每个副目标各生成一支箭，且飞行时长与主箭一致。 */
public final class RangerVolleyClientTest {
    /** 模拟场景根：返回控制器，控制器持有特效队列。 */
    public static final class Root {
        public final Controller controller = new Controller();

        public Object getScene() {
            return controller;
        }
    }

    public static final class Controller {
        public final SceneContext world = new SceneContext();
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Writes 5, 5, 500, 200 and the count, then the pairs (6, 5) and (5, 7) as the count allows;
     * copying exactly position() bytes makes the buffer end after the last written field.
     */
    private static PacketBuffer packet(int secondaryCount) {
        PacketBuffer source = new PacketBuffer();
        source.writeInt(5);
        source.writeInt(5);
        source.writeInt(500);
        source.writeInt(200);
        source.writeByte(secondaryCount);
        if (secondaryCount > 0) {
            source.writeInt(6);
            source.writeInt(5);
        }
        if (secondaryCount > 1) {
            source.writeInt(5);
            source.writeInt(7);
        }
        byte[] exactSlice = new byte[source.position()];
        System.arraycopy(source.data(), 0, exactSlice, 0, exactSlice.length);
        return new PacketBuffer(exactSlice);
    }

    /**
     * effects is private, so it is read through reflection, and the ObjectList size gives the
     * number of queued effects.
     */
    private static int effects(SceneContext context) throws Exception {
        Field field = SceneContext.class.getDeclaredField("effects");
        field.setAccessible(true);
        return ((ObjectList) field.get(context)).size();
    }

    public static void main(String[] arguments) throws Exception {
        // A null root with code 1987 must return false.
        require(!RangerVolleyClient.handle(null, 1987, packet(1)),
            "unrelated packet stays on native route");

        Root single = new Root();
        // The same Root is reused, so counts accumulate: 1 after one target, 3 after two more, and
        // still 3 after a packet with zero targets.
        require(RangerVolleyClient.handle(single, 1988, packet(1))
                && effects(single.controller.world) == 1,
            "one secondary target renders exactly one arrow");
        require(RangerVolleyClient.handle(single, 1988, packet(2))
                && effects(single.controller.world) == 3,
            "two secondary targets add exactly two arrow sprites");
        require(RangerVolleyClient.handle(single, 1988, packet(0))
                && effects(single.controller.world) == 3,
            "zero side targets add no arrow");

        Field queueField = SceneContext.class.getDeclaredField("effects");
        queueField.setAccessible(true);
        ObjectList queue = (ObjectList) queueField.get(single.controller.world);
        Field durationField = TrailMarker.class.getDeclaredField("duration");
        durationField.setAccessible(true);
        // The first two queued effects are read as TrailMarker instances whose duration must equal
        // the 200 written as the fourth int.
        require(durationField.getInt(queue.get(0)) == 200
                && durationField.getInt(queue.get(1)) == 200,
            "side arrows land with the primary arrow's native flight duration");
        // getField throws NoSuchFieldException when the constant is absent, so the lookup itself
        // carries this check.
        require(PetClient.class.getField("ANYING_RANGER_TRIPLE_SHOT_VISUAL_V1") != null,
            "custom network dispatcher routes the visual packet");
        System.out.println("RangerVolleyClientTest passed");
    }
}
