/*
 * Standalone check of DivineBeastPanel run through main: it parses a hand-built status packet and
 * checks the progress and card-cycling helpers. It then builds the panel through its private
 * constructor, feeds it the parsed data and inspects private fields, button placement and the
 * timer after hiding. The first failed check throws AssertionError with its message; reaching the
 * end prints a pass marker.
 */
package game;

import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.Timer;

public final class DivineBeastPanelTest {
    public static void main(String[] args) throws Exception {
        PacketBuffer response = new PacketBuffer();
        // Values are written in the order the parser reads them: nonce 77, phase 2, stones 3,
        // result 4, a text, duration 4000, then a count of six entries, each an id, a name and an
        // int.
        response.writeInt(77);
        response.writeInt(2);
        response.writeInt(3);
        response.writeInt(4);
        response.writeString("灵契回应");
        response.writeInt(4000);
        response.writeInt(6);
        for (int i = 0; i < 6; i++) {
            response.writeInt(60000201 + i);
            response.writeString(new String[] {"神兽·夕影", "神兽·金魄", "神兽·撼岳", "神兽·渊主", "神兽·古魅", "神兽·破军"}[i]);
            response.writeInt(new int[] {47, 48, 53, 51, 52, 36}[i]);
        }
        // Only the first length() bytes are copied, so the parser sees exactly what was written.
        DivineBeastPanel.Data data = DivineBeastPanel.read(new PacketBuffer(Arrays.copyOf(response.data(), response.length())));
        ok(data.nonce == 77 && data.phase == 2 && data.duration == 4000
                && data.stones == 3 && data.result == 4 && data.beasts.length == 6, "status parse");
        // Progress is linear over 4000 ms: 0, 2000 and 4000 ms give 0, 50 and 100.
        ok(DivineBeastPanel.percentage(0L) == 0 && DivineBeastPanel.percentage(2000L) == 50
                && DivineBeastPanel.percentage(4000L) == 100, "four-second progress");
        // Six steps starting from 0 must land on 0 again.
        int frame = 0;
        for (int i = 0; i < 6; i++) {
            frame = DivineBeastPanel.nextIndex(frame);
        }
        ok(frame == 0, "six-card animation wraps");

        Constructor<DivineBeastPanel> constructor = DivineBeastPanel.class.getDeclaredConstructor(Object.class);
        constructor.setAccessible(true);
        DivineBeastPanel panel = constructor.newInstance(new Object());
        ok(panel.getBounds().equals(new Rectangle(0, 40, 500, 430))
                && panel.getComponentCount() == 2, "native panel bounds and controls");
        Method accept = DivineBeastPanel.class.getDeclaredMethod("accept", DivineBeastPanel.Data.class);
        accept.setAccessible(true);
        // accept is private, so it is invoked reflectively with the parsed data.
        accept.invoke(panel, data);
        Field currentField = DivineBeastPanel.class.getDeclaredField("current");
        Field stateField = DivineBeastPanel.class.getDeclaredField("state");
        Field waitingField = DivineBeastPanel.class.getDeclaredField("waiting");
        currentField.setAccessible(true);
        stateField.setAccessible(true);
        waitingField.setAccessible(true);
        // current and state must both equal the result value 4, and waiting must be false.
        ok(currentField.getInt(panel) == 4 && stateField.getInt(panel) == 4
                && !waitingField.getBoolean(panel), "result response stops immediately on the matching beast");
        boolean buttonCentered = false;
        for (Component component : panel.getComponents()) {
            Rectangle bounds = component.getBounds();
            // The button's centre line y + height/2 must lie within 4 of 416; for example, y 404
            // and height 24 give 808 + 24 - 832 = 0.
            if (bounds.width >= 118 && bounds.y >= 401 && bounds.y + bounds.height <= 430
                    && Math.abs(bounds.y * 2 + bounds.height - 832) <= 8) {
                buttonCentered = true;
            }
        }
        ok(buttonCentered, "summon button is vertically centered in bottom strip");

        panel.setVisible(false);
        Field timerField = DivineBeastPanel.class.getDeclaredField("timer");
        timerField.setAccessible(true);
        // Hiding the panel must stop its Swing timer.
        ok(!((Timer) timerField.get(panel)).isRunning(), "hidden animation stopped");
        System.out.println("DIVINE_BEAST_PANEL_TEST_PASS");
    }

    private static void ok(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
