/*
 * Drives PetClient.handle with hand-built attack (1908), position (1912) and hurt (1911) packets,
 * then reads the per-pet state that PetClient keeps in its private static STATES map, keyed by the
 * pet object. After the first walking step, the test replays an older hurt and sends an attack
 * with an older pet cell, and neither may move the known cell back. Each following walk must
 * therefore stay one cell long. The state object is fetched only once, so every later check relies
 * on handle updating it in place.
 */
package meltebex;

import app.util.PacketBuffer;

import game.PetClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public final class PetAttackClientTest {
    public static void main(String[] args) throws Exception {
        Object pet = new Object();
        PacketBuffer packet = new PacketBuffer();
        // Field order: int target id, then shorts for pet x, pet y, target x, target y and attack
        // duration.
        packet.writeInt(60000001);
        packet.writeShort(44);
        packet.writeShort(57);
        packet.writeShort(45);
        packet.writeShort(57);
        packet.writeShort(900);
        // Copies only the first length() bytes of data(), so the reading buffer holds exactly the
        // encoded fields.
        byte[] bytes = new byte[packet.length()];
        System.arraycopy(packet.data(), 0, bytes, 0, bytes.length);
        if (!PetClient.handle(pet, 1908, new PacketBuffer(bytes))) {
            throw new AssertionError("pet attack packet not handled");
        }
        Field statesField = PetClient.class.getDeclaredField("STATES");
        statesField.setAccessible(true);
        Map<?, ?> states = (Map<?, ?>) statesField.get(null);
        Object state = states.get(pet);
        require(state != null, "client state");
        require(booleanField(state, "hasPendingAttack"), "pending server attack");
        require(intField(state, "pendingTargetId") == 60000001, "target id");
        require(intField(state, "pendingPetX") == 44, "pet x");
        require(intField(state, "pendingPetY") == 57, "pet y");
        require(intField(state, "pendingTargetX") == 45, "target x");
        require(intField(state, "pendingTargetY") == 57, "target y");
        require(intField(state, "pendingAttackDuration") == 900, "duration");
        PacketBuffer ready = new PacketBuffer();
        // Position layout: int pet id, then shorts x and y and a duration of 450.
        ready.writeInt(42);
        ready.writeShort(46);
        ready.writeShort(58);
        ready.writeShort(450);
        byte[] readyBytes = new byte[ready.length()];
        System.arraycopy(ready.data(), 0, readyBytes, 0, readyBytes.length);
        require(PetClient.handle(pet, 1912, new PacketBuffer(readyBytes)),
                "position packet handled");
        require(booleanField(state, "serverPositionKnown"), "server position known");
        require(intField(state, "serverPositionPetId") == 42, "position pet id");
        require(intField(state, "x") == 46 && intField(state, "y") == 58,
                "server position coordinates");
        // visualRegistered is private and static, so it is called with a null receiver after
        // setAccessible. The three cases expect false with no renderers, true for a renderer whose
        // getInfo() returns this data, and false for one that returns another object.
        Method visualRegistered = PetClient.class.getDeclaredMethod(
                "visualRegistered", Object.class, Object.class);
        visualRegistered.setAccessible(true);
        TestController controller = new TestController();
        Object data = new Object();
        require(!booleanValue(visualRegistered, controller, data),
                "cleared scene has no pet renderer");
        controller.monsters.values.add(new TestRenderer(data));
        require(booleanValue(visualRegistered, controller, data),
                "registered pet renderer found");
        controller.monsters.values.clear();
        controller.monsters.values.add(new TestRenderer(new Object()));
        require(!booleanValue(visualRegistered, controller, data),
                "stale renderer is not accepted as current pet");
        TestData creationData = new TestData();
        TestRenderer activeRenderer = new TestRenderer(creationData);
        controller.monsters.values.clear();
        controller.monsters.values.add(activeRenderer);
        // Putting the controller and visual data into the state lets the hurt handler reach
        // activeRenderer through controller.monsters and write the displayed cell into
        // creationData.
        setObjectField(state, "controller", controller);
        setObjectField(state, "visualData", creationData);
        PacketBuffer hurt = new PacketBuffer();
        // Hurt layout: int pet id, shorts x and y, three ints and a final byte. The test checks 29
        // as the floating number and 228 as the renderer's life, and asserts nothing about 257 or
        // the byte.
        hurt.writeInt(42);
        hurt.writeShort(46);
        hurt.writeShort(58);
        hurt.writeInt(29);
        hurt.writeInt(228);
        hurt.writeInt(257);
        hurt.writeByte(0);
        byte[] hurtBytes = new byte[hurt.length()];
        System.arraycopy(hurt.data(), 0, hurtBytes, 0, hurtBytes.length);
        require(PetClient.handle(pet, 1911, new PacketBuffer(hurtBytes)),
                "hurt packet handled");
        require(activeRenderer.life == 228, "pet renderer life synchronized");
        // numberType and numberDelay start at -1, so reading 0 in both proves addFloatingNumber
        // ran.
        require(activeRenderer.numberType == 0
                        && activeRenderer.numberValue == 29
                        && activeRenderer.numberDelay == 0,
                "native pet damage number queued");
        // The damage number is placed at the cell carried in the packet, written into cellX/cellY of the
        // visual data.
        require(creationData.cellX == 46
                        && creationData.cellY == 58,
                "damage number uses authoritative pet cell");
        // Moving from 46 to 47 is a single cell, so TestController records no snap and must
        // receive the native 450 ms duration.
        PacketBuffer lowerStep = new PacketBuffer();
        lowerStep.writeInt(42);
        lowerStep.writeShort(47);
        lowerStep.writeShort(58);
        lowerStep.writeShort(450);
        require(PetClient.handle(pet, 1912, new PacketBuffer(
                Arrays.copyOf(lowerStep.data(), lowerStep.length()))),
                "walking position handled");
        require(controller.fromX == 46 && controller.toX == 47
                        && controller.duration == 450 && !controller.snapped,
                "first normal step keeps native walk duration");
        // The same hurt bytes, still carrying cell 46, arrive after the pet has reached 47, so the
        // known x and the data cell must stay at 47.
        require(PetClient.handle(pet, 1911, new PacketBuffer(hurtBytes)),
                "delayed previous-cell hurt handled");
        require(intField(state, "x") == 47 && creationData.cellX == 47,
                "hurt cannot rewind known movement cell");
        PacketBuffer follow = new PacketBuffer();
        follow.writeInt(42);
        follow.writeShort(48);
        follow.writeShort(58);
        follow.writeShort(450);
        PetClient.handle(pet, 1912, new PacketBuffer(
                Arrays.copyOf(follow.data(), follow.length())));
        // Had the hurt put x back to 46, this step would run from 46 to 48, a two-cell jump that
        // TestController flags as snapped.
        require(controller.fromX == 47 && controller.toX == 48
                        && !controller.snapped,
                "next walking step cannot become two-cell native snap after delayed hurt");
        // This attack carries pet cell 46 and target cell 49, which is behind the known cell 48,
        // so 48 must be kept.
        PacketBuffer attackAt47 = new PacketBuffer();
        attackAt47.writeInt(60000001);
        attackAt47.writeShort(46);
        attackAt47.writeShort(58);
        attackAt47.writeShort(49);
        attackAt47.writeShort(58);
        attackAt47.writeShort(900);
        PetClient.handle(pet, 1908, new PacketBuffer(
                Arrays.copyOf(attackAt47.data(), attackAt47.length())));
        require(intField(state, "x") == 48 && creationData.cellX == 48,
                "delayed attack pose cannot rewind walking stream");
        PacketBuffer continuing = new PacketBuffer();
        continuing.writeInt(42);
        continuing.writeShort(49);
        continuing.writeShort(58);
        continuing.writeShort(450);
        PetClient.handle(pet, 1912, new PacketBuffer(
                Arrays.copyOf(continuing.data(), continuing.length())));
        // With x still at 48, the step to 49 is a single cell and must not snap.
        require(controller.fromX == 48 && controller.toX == 49
                        && !controller.snapped,
                "walking remains adjacent after delayed attack");
        System.out.println("pet attack client test passed");
    }

    /**
     * Unboxes the Boolean returned by the static method, which is invoked with a null receiver.
     */
    private static boolean booleanValue(final Method method,
            final Object controller, final Object data) throws Exception {
        return (Boolean) method.invoke(null, controller, data);
    }

    /**
     * getDeclaredField searches only the runtime class and not its superclasses, so the state's
     * fields must be declared on that class itself.
     */
    private static int intField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(target);
    }

    private static boolean booleanField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(target);
    }

    private static void setObjectField(final Object target, final String name,
            final Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Records only the last call to updateUnitPosition; speed and the y values are not stored.
     */
    public static final class TestController {
        public final TestRenderers monsters = new TestRenderers();
        int fromX;
        int toX;
        int duration;
        boolean snapped;

        public void updateUnitPosition(final int speed, final int fromX,
                final int fromY, final int toX, final int toY,
                final int duration) {
            this.fromX = fromX;
            this.toX = toX;
            this.duration = duration;
            // snapped marks a move of more than one cell on either axis, e.g. 46 to 48 gives 2.
            this.snapped = Math.abs(fromX - toX) > 1
                    || Math.abs(fromY - toY) > 1;
        }
    }

    public static final class TestRenderers {
        final ArrayList values = new ArrayList();

        public int size() {
            return values.size();
        }

        public Object get(int index) {
            return values.get(index);
        }
    }

    public static final class TestRenderer {
        private final Object data;
        int life;
        int numberType = -1;
        int numberValue;
        int numberDelay = -1;

        TestRenderer(Object data) {
            this.data = data;
        }

        public Object getInfo() {
            return data;
        }

        /**
         * The hurt handler's life value arrives here, and the test expects 228.
         */
        public void setBaseValue(int life) {
            this.life = life;
        }

        /**
         * startAnim stores nothing, so attack animation calls are not checked.
         */
        public void startAnim(int action, int frame, int x, int y,
                      int drawX, int drawY, int depth) {
        }

        public void addFloatingNumber(final int animation, final int amount,
                final int delay) {
            numberType = animation;
            numberValue = amount;
            numberDelay = delay;
        }
    }

    /**
     * cellX and cellY receive the displayed pet cell from the hurt and attack handlers.
     */
    public static final class TestData {
        public int id = 59999001;
        public int facing;
        public int cellX;
        public int cellY;
    }
}
