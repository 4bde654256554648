/*
 * Checks how GemClient handles equipment perfection on client EquipmentItem objects built by
 * reflection. It covers decoding from a sidecar buffer (socket count, perfection, zero byte),
 * decoding from a pickup body (perfection, zero byte), tooltip text, copying through copySockets,
 * and the fallback to 100 for a rejected or absent value. Only the copy case depends on an earlier
 * one: it reads from the first item, which must already hold 127.
 */
package meltebex;

import app.util.PacketBuffer;

import game.GemClient;

public final class EquipmentPerfectionClientTest {
    private EquipmentPerfectionClientTest() {}

    public static void main(String[] args) throws Exception {
        Object equipment = equipment(1232000100, 77L);
        GemClient.readNetwork(equipment, sidecar(0, 127));
        require(GemClient.perfectionForTest(equipment) == 127,
            "client reads authoritative perfection from equipment metadata");
        Object pickupEquipment = equipment(1221000400, 76L);
        PacketBuffer messageBody = new PacketBuffer();
        messageBody.writeInt(124);
        messageBody.writeByte(0);
        GemClient.readFullNetwork(pickupEquipment, messageBody);
        require(GemClient.perfectionForTest(pickupEquipment) == 124,
            "incremental pickup packets bind perfection to the received item");

        Tooltip tooltip = new Tooltip();
        GemClient.prepareTooltip(tooltip, pickupEquipment);
        require(tooltip.contains("完美度：124%"),
            "native equipment tooltip shows the permanent perfection value");

        Object copied = equipment(1232000100, 78L);
        GemClient.copySockets(copied, equipment);
        require(GemClient.perfectionForTest(copied) == 127, "client equipment copies keep perfection");

        // 200 falls back to 100 while 127 and 124 are kept, so accepted values reach at least 127
        // and stop below 200.
        Object invalid = equipment(1232000100, 79L);
        GemClient.readNetwork(invalid, sidecar(0, 200));
        require(GemClient.perfectionForTest(invalid) == 100,
            "invalid wire values safely fall back to the old-item baseline");
        // This item never receives any buffer, so its value is the default of 100.
        require(GemClient.perfectionForTest(equipment(1232000100, 80L)) == 100,
            "equipment without metadata displays one hundred percent");
        System.out.println("equipment perfection client test passed");
    }

    /**
     * Sets kind 1 and quality 0. Each call in main passes a different uid, so no two cases share
     * an item.
     */
    private static Object equipment(int id, long uid) throws Exception {
        Object item = Class.forName("app.equipment.EquipmentItem").newInstance();
        item.getClass().getField("kind").setInt(item, 1);
        item.getClass().getField("quality").setInt(item, 0);
        item.getClass().getField("id").setInt(item, id);
        item.getClass().getField("uid").setLong(item, uid);
        return item;
    }

    /**
     * Writes the socket count, then perfection, then a zero byte; socketCount 0 means no socket
     * entries come before perfection.
     */
    private static PacketBuffer sidecar(int socketCount, int perfection) {
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeInt(socketCount);
        buffer.writeInt(perfection);
        buffer.writeByte(0);
        return buffer;
    }

    // Field and method names copy the native tooltip, which GemClient reaches by name.
    public static final class Tooltip {
        public int lineCount;
        public String[] lines = new String[64];
        public int[] colours = new int[64];
        public int width = 100;

        /**
         * Appends a row to parallel arrays lines and colours; more than 64 rows overflow the arrays.
         */
        public void addLine(String text, int value) {
            lines[lineCount] = text;
            colours[lineCount] = value;
            lineCount++;
        }

        /**
         * Requires a whole-line equals match over the first lineCount rows, so a row with extra
         * text around the wanted value does not count.
         */
        boolean contains(String text) {
            for (int i = 0; i < lineCount; i++) {
                if (text.equals(lines[i])) return true;
            }
            return false;
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
