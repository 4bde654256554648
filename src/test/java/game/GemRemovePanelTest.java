/*
 * Runs as a plain main program against GemPanel, with no test framework. It builds a panel through
 * the private constructor that takes an Object, sets its fields by reflection and fires "confirm"
 * twice. In mode 3, with all six sockets filled, the confirm must reach the send path: the status
 * must hold the expected failure text, waiting must be false and socket 0 unchanged. Then, in mode
 * 1 with a gem set, the same full item must be rejected with the no-empty-socket status.
 */
package game;

import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public final class GemRemovePanelTest {
    /**
     * Throws AssertionError directly, so checks run whether or not assertions are enabled.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    private static Field field(String name) throws Exception {
        Field value = GemPanel.class.getDeclaredField(name);
        value.setAccessible(true);
        return value;
    }

    public static void main(String[] args) throws Exception {
        Constructor constructor = GemPanel.class.getDeclaredConstructor(Object.class);
        constructor.setAccessible(true);
        GemPanel panel = (GemPanel) constructor.newInstance(new Object());

        GemClient.Item full = new GemClient.Item();
        full.position = 5;
        full.id = 1121090500;
        full.goodsType = 2;
        full.limit = 6;
        full.capacity = 6;
        // Every socket up to capacity is filled, so no empty socket remains.
        for (int i = 0; i < full.capacity; i++) {
            full.sockets[i] = 2000010410;
        }
        GemClient.State opening = new GemClient.State();
        opening.mode = 3;
        // The state object set here is what puts the panel into mode 3.
        field("state").set(panel, opening);
        field("equipment").set(panel, full);
        field("selectedSocket").setInt(panel, 0);

        panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "confirm"));
        check(((String) field("status").get(panel)).indexOf("\u53d1\u9001\u5931\u8d25") >= 0,
                "full sockets reach the remove send path instead of the no-empty-socket guard");
        // The failed send must leave the panel accepting confirmation again and must not change
        // the socket.
        check(!field("waiting").getBoolean(panel) && full.sockets[0] == 2000010410,
                "failed transport leaves socket untouched and unlocks confirmation");

        GemClient.State insertion = new GemClient.State();
        insertion.mode = 1;
        // The same panel and full item are reused; only the state and the gem change.
        GemClient.Item gemItem = new GemClient.Item();
        gemItem.id = 2000010410;
        field("state").set(panel, insertion);
        field("gem").set(panel, gemItem);
        panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "confirm"));
        check(((String) field("status").get(panel)).indexOf("\u6ca1\u6709\u7a7a\u9576\u5d4c\u5b54") >= 0,
                "normal gem insertion still rejects a full six-socket item");
        System.out.println("GemRemovePanelTest passed: remove is allowed on full sockets; insert remains blocked");
    }
}
